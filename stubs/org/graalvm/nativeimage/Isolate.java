/*
 * Stand-in for the isolate runtime's isolate pointer.
 */
package org.graalvm.nativeimage;

public interface Isolate {

    long rawValue();
}
