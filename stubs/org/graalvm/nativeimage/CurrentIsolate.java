/*
 * Stand-in for the isolate runtime's current isolate: the stand-in runs one isolate, inside this
 * JVM, with a fixed id.
 */
package org.graalvm.nativeimage;

public final class CurrentIsolate {

    /**
     * A fixed id, not the address of a real isolate.
     */
    private static final Isolate ISOLATE = () -> 1L;

    private CurrentIsolate() {
    }

    public static Isolate getIsolate() {
        return ISOLATE;
    }
}
