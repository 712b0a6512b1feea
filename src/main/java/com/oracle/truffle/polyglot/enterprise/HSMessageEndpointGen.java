/*
 * Implements a message endpoint in native code that forwards each send call over JNI to a host
 * endpoint object living in the HotSpot VM. StartPoint resolves the static methods of EndPoint
 * once into a shared JNIData table. For every call it builds a JValue argument array whose first
 * slot is the host handle and whose second slot is the converted payload. Text becomes a HotSpot
 * string, while binary, ping and pong buffers are marshalled into a byte array that EndPoint
 * decodes with the same ByteBuffer marshaller before calling the real MessageEndpoint. Failures
 * travel back the other way: EndPoint wraps any Throwable in a ForeignException, and StartPoint
 * rethrows the original exception as rebuilt by the Throwable marshaller.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.BinaryOutput.CCharPointerBinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.polyglot.io.MessageEndpoint;

final class HSMessageEndpointGen {

    /**
     * Wraps a JNI reference to a host MessageEndpoint by handing it to the superclass constructor;
     * the inherited getHandle supplies that reference as the first argument of every upcall below.
     */
    static HSMessageEndpoint createNativeToHS(JNIEnv env,
                    JObject hsMessageEndpoint) {
        return new HSMessageEndpointGen.StartPoint(env, hsMessageEndpoint);
    }

    private static final class StartPoint extends HSMessageEndpoint {

        /**
         * Both sides look up the ByteBuffer marshaller from the same PolyglotJNIConfig instance,
         * so the bytes written here are in the format EndPoint reads back with its own lookup.
         */
        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(ByteBuffer.class);
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * Table holding the host class and its five method IDs, shared by every instance once the
         * static cache has been set.
         */
        final JNIData jniMethods_;

        StartPoint(JNIEnv env, JObject hsMessageEndpoint) {
            super(env, hsMessageEndpoint);
            // The JNIData lookups run only while the static cache is still null; the first
            // construction stores the table, and later instances reuse it without any further
            // class or method lookups.
            JNIData cache = JNIData.cache;
            if (cache == null) {
                cache = JNIData.cache = new JNIData(env);
            }
            this.jniMethods_ = cache;
        }

        @Override
        public void sendText(String text) throws IOException {
            try {
                // The environment is fetched from the current JNI scope on each call rather than
                // reusing the constructor's env, because a JNIEnv is valid only on the thread it
                // belongs to.
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                // The Java string is recreated as a HotSpot string so EndPoint.sendText receives a
                // java.lang.String matching its descriptor.
                args.addressOf(1).setJObject(JNIUtil.createHSString(env, text));
                // Invokes the static EndPoint.sendText in the HotSpot VM; a ForeignException
                // raised there carries the host throwable, which the catch below rebuilds and
                // throws.
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.sendTextMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public void sendBinary(ByteBuffer data) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // A 256-byte stack buffer covers small payloads without heap allocation; the same
                // 256 must appear in the size comparison and capacity below.
                CCharPointer stackBuffer = StackValue.get(256);
                // The marshaller's size estimate chooses the buffer. For example, an estimate of
                // 100 uses the stack buffer with capacity 256, while an estimate of 1000 mallocs
                // exactly 1000 bytes of unmanaged memory.
                int bufferSize = byteBufferMarshaller.inferSize(data);
                CCharPointer buffer;
                int offset;
                if (bufferSize > 256) {
                    buffer = UnmanagedMemory.malloc(bufferSize);
                    // offset holds the byte capacity that is passed to BinaryOutput.create, which
                    // here is the malloc size.
                    offset = bufferSize;
                } else {
                    buffer = stackBuffer;
                    offset = 256;
                }
                try {
                    JByteArray binary;
                    try (CCharPointerBinaryOutput outStream = BinaryOutput.create(buffer, offset, false)) {
                        byteBufferMarshaller.write(outStream, data);
                        // The position after writing is the number of marshalled bytes, which can
                        // be below the capacity, so only that many bytes are copied across.
                        int len = outStream.getPosition();

                        // The bytes are copied into a new HotSpot byte array because
                        // EndPoint.sendBinary takes a byte[] and cannot read the native buffer
                        // directly.
                        binary = JNIUtil.NewByteArray(env, len);
                        JNIUtil.SetByteArrayRegion(env, binary, 0, len, outStream.getAddress());
                    }
                    JValue args = StackValue.get(2, JValue.class);
                    args.addressOf(0).setJObject(getHandle());
                    args.addressOf(1).setJObject(binary);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.sendBinaryMethod, args);
                } finally {
                    // Only memory obtained from malloc is freed, since the stack buffer goes away
                    // when the method returns; doing this in finally releases the heap buffer even
                    // when marshalling or the upcall throws.
                    if (buffer != stackBuffer) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Performs the same marshalling as sendBinary but ends in EndPoint.sendPing; any change to
         * the buffer handling has to be mirrored in sendBinary and sendPong.
         */
        @Override
        public void sendPing(ByteBuffer data) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer stackBuffer = StackValue.get(256);
                int bufferSize = byteBufferMarshaller.inferSize(data);
                CCharPointer buffer;
                int offset;
                if (bufferSize > 256) {
                    buffer = UnmanagedMemory.malloc(bufferSize);
                    offset = bufferSize;
                } else {
                    buffer = stackBuffer;
                    offset = 256;
                }
                try {
                    JByteArray binary;
                    try (CCharPointerBinaryOutput outStream = BinaryOutput.create(buffer, offset, false)) {
                        byteBufferMarshaller.write(outStream, data);
                        int len = outStream.getPosition();

                        binary = JNIUtil.NewByteArray(env, len);
                        JNIUtil.SetByteArrayRegion(env, binary, 0, len, outStream.getAddress());
                    }
                    JValue args = StackValue.get(2, JValue.class);
                    args.addressOf(0).setJObject(getHandle());
                    args.addressOf(1).setJObject(binary);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.sendPingMethod, args);
                } finally {
                    if (buffer != stackBuffer) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Identical to sendPing except that it targets EndPoint.sendPong.
         */
        @Override
        public void sendPong(ByteBuffer data) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer stackBuffer = StackValue.get(256);
                int bufferSize = byteBufferMarshaller.inferSize(data);
                CCharPointer buffer;
                int offset;
                if (bufferSize > 256) {
                    buffer = UnmanagedMemory.malloc(bufferSize);
                    offset = bufferSize;
                } else {
                    buffer = stackBuffer;
                    offset = 256;
                }
                try {
                    JByteArray binary;
                    try (CCharPointerBinaryOutput outStream = BinaryOutput.create(buffer, offset, false)) {
                        byteBufferMarshaller.write(outStream, data);
                        int len = outStream.getPosition();

                        binary = JNIUtil.NewByteArray(env, len);
                        JNIUtil.SetByteArrayRegion(env, binary, 0, len, outStream.getAddress());
                    }
                    JValue args = StackValue.get(2, JValue.class);
                    args.addressOf(0).setJObject(getHandle());
                    args.addressOf(1).setJObject(binary);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.sendPongMethod, args);
                } finally {
                    if (buffer != stackBuffer) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Passes only the handle, so the argument array has a single slot, matching the
         * one-parameter sendClose descriptor.
         */
        @Override
        public void sendClose() throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.sendCloseMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * The class is resolved through JNIClassCache, and each method ID is looked up by name and
         * JNI descriptor on that class.
         */
        static final class JNIData {

            final JClass endPointClass;
            final JNIMethod sendTextMethod;
            final JNIMethod sendBinaryMethod;
            final JNIMethod sendPingMethod;
            final JNIMethod sendPongMethod;
            final JNIMethod sendCloseMethod;

            JNIData(JNIEnv env) {
                this.endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                // Each descriptor must stay in step with the parameter types of the matching
                // EndPoint method: the leading MessageEndpoint is the host object behind the
                // handle, and [B is the marshalled byte array.
                this.sendTextMethod = JNIMethod.findMethod(env, endPointClass, true, "sendText", "(Lorg/graalvm/polyglot/io/MessageEndpoint;Ljava/lang/String;)V");
                this.sendBinaryMethod = JNIMethod.findMethod(env, endPointClass, true, "sendBinary", "(Lorg/graalvm/polyglot/io/MessageEndpoint;[B)V");
                this.sendPingMethod = JNIMethod.findMethod(env, endPointClass, true, "sendPing", "(Lorg/graalvm/polyglot/io/MessageEndpoint;[B)V");
                this.sendPongMethod = JNIMethod.findMethod(env, endPointClass, true, "sendPong", "(Lorg/graalvm/polyglot/io/MessageEndpoint;[B)V");
                this.sendCloseMethod = JNIMethod.findMethod(env, endPointClass, true, "sendClose", "(Lorg/graalvm/polyglot/io/MessageEndpoint;)V");
            }

            /**
             * Null until the first StartPoint constructor fills it.
             */
            static JNIData cache;
        }

    }

    /**
     * Host-side entry points reached from StartPoint through JNI. Each receives the real
     * MessageEndpoint as its first argument and converts any Throwable into a ForeignException so
     * that it crosses back to native code.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<ByteBuffer> byteBufferMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(ByteBuffer.class);
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static void sendText(MessageEndpoint endPoint, String text) {
            try {
                endPoint.sendText(text);
            } catch (Throwable throwable) {
                // Catching Throwable rather than only IOException means runtime errors from the
                // endpoint also reach the native caller, rebuilt there by the Throwable
                // marshaller.
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendBinary(MessageEndpoint endPoint, byte[] data) {
            try {
                // Decodes the byte array produced by StartPoint's byteBufferMarshaller.write back
                // into a ByteBuffer before delegating to the endpoint.
                BinaryInput stream = BinaryInput.create(data);
                endPoint.sendBinary(byteBufferMarshaller.read(stream));
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendPing(MessageEndpoint endPoint, byte[] data) {
            try {
                BinaryInput stream = BinaryInput.create(data);
                endPoint.sendPing(byteBufferMarshaller.read(stream));
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendPong(MessageEndpoint endPoint, byte[] data) {
            try {
                BinaryInput stream = BinaryInput.create(data);
                endPoint.sendPong(byteBufferMarshaller.read(stream));
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendClose(MessageEndpoint endPoint) {
            try {
                endPoint.sendClose();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }
    }
}
