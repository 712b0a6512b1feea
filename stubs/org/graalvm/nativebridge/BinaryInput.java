/*
 * Stand-in for the isolate runtime's binary input: reads what BinaryOutput wrote, from a JVM
 * array or from the first length bytes of a native block.
 */
package org.graalvm.nativebridge;

import java.nio.charset.StandardCharsets;

import org.graalvm.nativeimage.c.type.CCharPointer;

public final class BinaryInput {

    private final byte[] bytes;
    private int position;

    private BinaryInput(byte[] bytes) {
        this.bytes = bytes;
    }

    public static BinaryInput create(byte[] array) {
        return new BinaryInput(array);
    }

    public static BinaryInput create(CCharPointer address, int length) {
        byte[] copy = new byte[length];
        for (int i = 0; i < length; i++) {
            copy[i] = address.read(i);
        }
        return new BinaryInput(copy);
    }

    public int readByte() {
        return bytes[position++];
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (readByte() & 0xff);
        }
        return value;
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public String readUTF() {
        byte[] utf8 = new byte[readInt()];
        read(utf8, 0, utf8.length);
        return new String(utf8, StandardCharsets.UTF_8);
    }

    public void read(byte[] buffer, int offset, int length) {
        System.arraycopy(bytes, position, buffer, offset, length);
        position += length;
    }
}
