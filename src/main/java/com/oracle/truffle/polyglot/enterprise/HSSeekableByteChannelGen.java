package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativeimage.StackValue;

/**
 * Forwards SeekableByteChannel calls across JNI to EndPoint, which drives the channel passed as
 * the first argument. Buffer contents cross as byte arrays, and the caller's buffer positions move
 * as they would on a local channel.
 */
final class HSSeekableByteChannelGen {

    static HSSeekableByteChannel createNativeToHS(JNIEnv env,
                    JObject hsSeekableByteChannel) {
        return new StartPoint(env, hsSeekableByteChannel);
    }

    private static final class StartPoint extends HSSeekableByteChannel {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        final JNIData jniMethods_;

        StartPoint(JNIEnv env, JObject hsSeekableByteChannel) {
            super(env, hsSeekableByteChannel);
            // Method IDs are resolved on first construction and shared through JNIData.cache.
            JNIData cache = JNIData.cache;
            if (cache == null) {
                cache = JNIData.cache = new JNIData(env);
            }
            this.jniMethods_ = cache;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // The other side fills a host array of dst.remaining() bytes from index 0. The
                // bytes read are then put into dst, which moves its position by that count.
                JByteArray jniBuffer = JNIUtil.NewByteArray(env, dst.remaining());
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                args.addressOf(1).setJObject(jniBuffer);
                int res = ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.readMethod, args);
                // A result of -1 means end of stream and leaves dst untouched.
                if (res > 0) {
                    dst.put(JNIUtil.createArray(env, jniBuffer), 0, res);
                }
                return res;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // The bytes from src's position to its limit are sent; src's position then moves
                // by the count that the channel wrote.
                byte[] bytes = new byte[src.remaining()];
                src.get(src.position(), bytes);
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                args.addressOf(1).setJObject(JNIUtil.createHSArray(env, bytes));
                int res = ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.writeMethod, args);
                src.position(src.position() + res);
                return res;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public long position() throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                return ForeignException.getJNICalls().callStaticLong(env, jniMethods_.endPointClass, jniMethods_.position1Method, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public SeekableByteChannel position(long newPosition) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                args.addressOf(1).setLong(newPosition);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.position2Method, args);
                // The host channel returns itself; its proxy here is this object.
                return this;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public long size() throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                return ForeignException.getJNICalls().callStaticLong(env, jniMethods_.endPointClass, jniMethods_.sizeMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public SeekableByteChannel truncate(long size) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                args.addressOf(1).setLong(size);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.truncateMethod, args);
                return this;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public boolean isOpen() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.isOpenMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.closeMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * read and write share a descriptor and differ by name; the two position methods share a
         * name and differ by descriptor.
         */
        static final class JNIData {

            final JClass endPointClass;
            final JNIMethod readMethod;
            final JNIMethod writeMethod;
            final JNIMethod position1Method;
            final JNIMethod position2Method;
            final JNIMethod sizeMethod;
            final JNIMethod truncateMethod;
            final JNIMethod isOpenMethod;
            final JNIMethod closeMethod;

            JNIData(JNIEnv env) {
                this.endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                this.readMethod = JNIMethod.findMethod(env, endPointClass, true, "read", "(Ljava/nio/channels/SeekableByteChannel;[B)I");
                this.writeMethod = JNIMethod.findMethod(env, endPointClass, true, "write", "(Ljava/nio/channels/SeekableByteChannel;[B)I");
                this.position1Method = JNIMethod.findMethod(env, endPointClass, true, "position", "(Ljava/nio/channels/SeekableByteChannel;)J");
                this.position2Method = JNIMethod.findMethod(env, endPointClass, true, "position", "(Ljava/nio/channels/SeekableByteChannel;J)V");
                this.sizeMethod = JNIMethod.findMethod(env, endPointClass, true, "size", "(Ljava/nio/channels/SeekableByteChannel;)J");
                this.truncateMethod = JNIMethod.findMethod(env, endPointClass, true, "truncate", "(Ljava/nio/channels/SeekableByteChannel;J)V");
                this.isOpenMethod = JNIMethod.findMethod(env, endPointClass, true, "isOpen", "(Ljava/nio/channels/SeekableByteChannel;)Z");
                this.closeMethod = JNIMethod.findMethod(env, endPointClass, true, "close", "(Ljava/nio/channels/SeekableByteChannel;)V");
            }

            static JNIData cache;
        }
    }

    /**
     * Receiving side. Channel failures are wrapped in ForeignException so StartPoint can rethrow
     * them.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static int read(SeekableByteChannel channel, byte[] dst) {
            try {
                return channel.read(ByteBuffer.wrap(dst));
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int write(SeekableByteChannel channel, byte[] src) {
            try {
                return channel.write(ByteBuffer.wrap(src));
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long position(SeekableByteChannel channel) {
            try {
                return channel.position();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void position(SeekableByteChannel channel, long newPosition) {
            try {
                channel.position(newPosition);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long size(SeekableByteChannel channel) {
            try {
                return channel.size();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void truncate(SeekableByteChannel channel, long size) {
            try {
                channel.truncate(size);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isOpen(SeekableByteChannel channel) {
            try {
                return channel.isOpen();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void close(SeekableByteChannel channel) {
            try {
                channel.close();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }
    }
}
