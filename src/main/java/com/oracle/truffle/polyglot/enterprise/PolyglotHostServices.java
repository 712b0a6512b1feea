/*
 * Declares the host calls the guest side uses: attaching and detaching polyglot threads, reading
 * the host's stack overflow limit, checking for a running host callback of an engine, and
 * classifying process handlers and file systems.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * Services that the host offers the guest side. The host hands in its implementation.
 */
interface PolyglotHostServices {

    void attachPolyglotThread(long encodedEngineDispatch, long hostThread, long encodedOptionsThread);

    void detachPolyglotThread(long encodedEngineDispatch, long contextThread, long encodedOptionsThread);

    long retrieveHostStackOverflowLimit();

    boolean isInCurrentEngineHostCallback(long encodedEngineDispatch, long singleEngineId);

    boolean isDefaultProcessHandler(ProcessHandler processHandler);

    boolean isInternalFileSystem(FileSystem fileSystem);
}
