/*
 * Stand-in for the isolate runtime's malloc and free.
 */
package org.graalvm.nativeimage;

import org.graalvm.nativeimage.c.type.CCharPointer;

public final class UnmanagedMemory {

    private UnmanagedMemory() {
    }

    public static CCharPointer malloc(int size) {
        return new CCharPointer(size);
    }

    public static void free(CCharPointer pointer) {
        pointer.free();
    }
}
