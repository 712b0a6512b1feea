/*
 * Stand-in for the isolate runtime's binary output: big-endian values written into a JVM array or
 * a native block, either of which moves to a larger one when a write passes its capacity.
 */
package org.graalvm.nativebridge;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;

public abstract class BinaryOutput {

    int position;

    BinaryOutput() {
    }

    /** Makes room for size bytes in all. */
    abstract void ensureCapacity(int size);

    abstract void put(int index, byte value);

    public final void writeByte(int value) {
        ensureCapacity(position + 1);
        put(position++, (byte) value);
    }

    public final void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public final void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte(value >>> shift);
        }
    }

    public final void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    /** Writes the string's UTF-8 length and bytes. */
    public final void writeUTF(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        write(bytes, 0, bytes.length);
    }

    public final void write(byte[] bytes, int offset, int length) {
        ensureCapacity(position + length);
        for (int i = 0; i < length; i++) {
            put(position++, bytes[offset + i]);
        }
    }

    public final int getPosition() {
        return position;
    }

    public static ByteArrayBinaryOutput create(byte[] array) {
        return new ByteArrayBinaryOutput(array);
    }

    /** An output over a native block of the given capacity, which it frees only if it owns it. */
    public static CCharPointerBinaryOutput create(CCharPointer address, int length, boolean dynamicallyAllocated) {
        return new CCharPointerBinaryOutput(address, length, dynamicallyAllocated);
    }

    public static final class ByteArrayBinaryOutput extends BinaryOutput {

        private byte[] array;

        private ByteArrayBinaryOutput(byte[] array) {
            this.array = array;
        }

        public static ByteArrayBinaryOutput create(int initialSize) {
            return new ByteArrayBinaryOutput(new byte[initialSize]);
        }

        /** The array in use, whose first getPosition() bytes are those written. */
        public byte[] getArray() {
            return array;
        }

        @Override
        void ensureCapacity(int size) {
            if (size > array.length) {
                array = Arrays.copyOf(array, Math.max(size, 2 * array.length));
            }
        }

        @Override
        void put(int index, byte value) {
            array[index] = value;
        }
    }

    public static final class CCharPointerBinaryOutput extends BinaryOutput implements AutoCloseable {

        private CCharPointer address;
        private int capacity;
        private boolean owned;

        private CCharPointerBinaryOutput(CCharPointer address, int capacity, boolean owned) {
            this.address = address;
            this.capacity = capacity;
            this.owned = owned;
        }

        /** An output over a block that it allocates, and frees on close. */
        public static CCharPointerBinaryOutput create(int initialSize) {
            return new CCharPointerBinaryOutput(UnmanagedMemory.malloc(initialSize), initialSize, true);
        }

        /** The block in use. */
        public CCharPointer getAddress() {
            return address;
        }

        @Override
        void ensureCapacity(int size) {
            if (size > capacity) {
                int newCapacity = Math.max(size, 2 * capacity);
                CCharPointer larger = UnmanagedMemory.malloc(newCapacity);
                for (int i = 0; i < position; i++) {
                    larger.write(i, address.read(i));
                }
                close();
                address = larger;
                capacity = newCapacity;
                owned = true;
            }
        }

        @Override
        void put(int index, byte value) {
            address.write(index, value);
        }

        @Override
        public void close() {
            if (owned) {
                UnmanagedMemory.free(address);
                owned = false;
            }
        }
    }
}
