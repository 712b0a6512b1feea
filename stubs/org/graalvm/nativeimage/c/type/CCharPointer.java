/*
 * Stand-in for the isolate runtime's pointer to native bytes: a block of bytes that a stack
 * value or malloc gives, and that free releases.
 */
package org.graalvm.nativeimage.c.type;

public final class CCharPointer {

    private byte[] bytes;

    public CCharPointer(int size) {
        bytes = new byte[size];
    }

    public byte read(int index) {
        // An index outside the block throws here, unlike a native CCharPointer, which reads memory
        // without any bounds check.
        return bytes[index];
    }

    public void write(int index, byte value) {
        bytes[index] = value;
    }

    /** Releases the block; any later use of it fails. */
    public void free() {
        bytes = null;
    }
}
