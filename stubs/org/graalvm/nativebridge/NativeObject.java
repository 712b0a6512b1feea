/*
 * Stand-in for the isolate runtime's reference to an isolate object: its isolate and handle.
 */
package org.graalvm.nativebridge;

public class NativeObject {

    private final NativeIsolate isolate;
    private final long objectHandle;

    public NativeObject(NativeIsolate isolate, long objectHandle) {
        this.isolate = isolate;
        this.objectHandle = objectHandle;
    }

    public NativeIsolate getIsolate() {
        return isolate;
    }

    public long getHandle() {
        return objectHandle;
    }
}
