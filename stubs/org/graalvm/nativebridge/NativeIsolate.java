/*
 * Stand-in for the isolate runtime's isolate, as the host sees it. The stand-in runs one isolate
 * inside this JVM, and loads the library that links the native methods into it.
 */
package org.graalvm.nativebridge;

import org.graalvm.nativeimage.CurrentIsolate;

public final class NativeIsolate {

    static {
        System.loadLibrary("isolatelink");
    }

    private static final NativeIsolate ISOLATE = new NativeIsolate(CurrentIsolate.getIsolate().rawValue());

    private final long isolateId;

    private NativeIsolate(long isolateId) {
        this.isolateId = isolateId;
    }

    public static NativeIsolate get(long isolateId) {
        if (isolateId != ISOLATE.isolateId) {
            throw new IllegalArgumentException("No isolate with id " + isolateId);
        }
        return ISOLATE;
    }

    public NativeIsolateThread enter() {
        // Nothing attaches to an isolate here: the thread id is just the Java thread's id.
        return new NativeIsolateThread(Thread.currentThread().getId());
    }
}
