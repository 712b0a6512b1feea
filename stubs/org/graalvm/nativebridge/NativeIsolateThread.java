/*
 * Stand-in for the isolate runtime's thread attached to an isolate.
 */
package org.graalvm.nativebridge;

public final class NativeIsolateThread {

    private final long isolateThreadId;

    NativeIsolateThread(long isolateThreadId) {
        this.isolateThreadId = isolateThreadId;
    }

    public long getIsolateThreadId() {
        return isolateThreadId;
    }

    /**
     * Does nothing here, though leaving ends the thread's use of the isolate.
     */
    public void leave() {
    }
}
