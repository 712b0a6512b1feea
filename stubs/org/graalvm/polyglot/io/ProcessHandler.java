/*
 * Stand-in for the engine API's handler that starts subprocesses; the bridges only pass it on.
 */
package org.graalvm.polyglot.io;

/**
 * This declares no start method, unlike the engine API's handler.
 */
public interface ProcessHandler {
}
