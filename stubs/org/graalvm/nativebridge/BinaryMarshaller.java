/*
 * Stand-in for the isolate runtime's marshaller: writes and reads one type as bytes.
 */
package org.graalvm.nativebridge;

public interface BinaryMarshaller<T> {

    void write(BinaryOutput output, T object);

    T read(BinaryInput input);

    /** An estimate of the bytes that write takes; an output grows when it is short. */
    int inferSize(T object);
}
