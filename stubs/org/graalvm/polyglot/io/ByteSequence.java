/*
 * Stand-in for the engine API's read-only sequence of bytes.
 */
package org.graalvm.polyglot.io;

public interface ByteSequence {

    byte[] toByteArray();

    static ByteSequence create(byte[] bytes) {
        byte[] copy = bytes.clone();
        return copy::clone;
    }
}
