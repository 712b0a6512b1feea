package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.InputStream;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;

/**
 * Creates input stream proxies whose calls run on an InputStream that lives in a native isolate,
 * and the isolate-side entry points that serve those calls.
 */
@SuppressWarnings("javadoc")
final class NativeInputStreamGen {

    static NativeInputStream createHSToNative(NativeObject nativeObject) {
        return new StartPoint(nativeObject);
    }

    static NativeInputStream createNativeToNative(NativeObject nativeObject) {
        return new StartPoint(nativeObject);
    }

    /**
     * Picks the factory by where this code is running. Both factories return the same StartPoint.
     */
    static NativeInputStream create(NativeObject nativeObject) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(nativeObject);
        } else {
            return createHSToNative(nativeObject);
        }
    }

    /**
     * Caller-side proxy. Each method enters the isolate, calls the matching native method with the
     * isolate thread id and the stream handle, and leaves the isolate in a finally block.
     */
    private static final class StartPoint extends NativeInputStream {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        StartPoint(NativeObject isolateInputStream) {
            super(isolateInputStream);
        }

        @Override
        public int read() throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return read0(isolateThread.getIsolateThreadId(), this.isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return read0(isolateThread.getIsolateThreadId(), this.isolateInputStream.getHandle(), b, off, len);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public long skip(long n) throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return skip0(isolateThread.getIsolateThreadId(), this.isolateInputStream.getHandle(), n);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public int available() throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return available0(isolateThread.getIsolateThreadId(), this.isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public boolean markSupported() {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                return markSupported0(isolateThread.getIsolateThreadId(), this.isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void mark(int readlimit) {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                mark0(isolateThread.getIsolateThreadId(), this.isolateInputStream.getHandle(), readlimit);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void reset() throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                reset0(isolateThread.getIsolateThreadId(), this.isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void close() throws IOException {
            NativeIsolateThread isolateThread = isolateInputStream.getIsolate().enter();
            try {
                close0(isolateThread.getIsolateThreadId(), this.isolateInputStream.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * The two read0 overloads are told apart on the isolate side only by the JNI signature
         * suffix in their entry-point names ("__JJ" and "__JJ_3BII").
         */
        private static native int read0(long isolateThread, long stream) throws IOException;

        private static native int read0(long isolateThread, long stream, byte[] b, int off, int len) throws IOException;

        private static native long skip0(long isolateThread, long stream, long n) throws IOException;

        private static native int available0(long isolateThread, long stream) throws IOException;

        private static native boolean markSupported0(long isolateThread, long stream);

        private static native void mark0(long isolateThread, long stream, int readlimit);

        private static native void reset0(long isolateThread, long stream) throws IOException;

        private static native void close0(long isolateThread, long stream) throws IOException;
    }

    /**
     * Isolate-side implementations of the StartPoint native methods, each named by the JNI-mangled
     * name of its native method.
     */
    private static final class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_read0__JJ", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static int read(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long streamHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeInputStreamGen::read", env);) {
                InputStream stream = NativeObjectHandles.resolve(streamHandle, InputStream.class);
                return stream.read();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_read0__JJ_3BII", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static int read(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long streamHandle, JByteArray arg0, int arg1, int arg2) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeInputStreamGen::read", env);) {
                InputStream stream = NativeObjectHandles.resolve(streamHandle, InputStream.class);
                // Reads into a local buffer of len bytes; only the bytes read are copied into the
                // caller's array at its offset, so -1 and 0 leave it untouched.
                byte[] b = new byte[arg2];
                int result = stream.read(b, 0, arg2);
                if (result > 0) {
                    JNIUtil.arrayCopy(env, b, 0, arg0, arg1, result);
                }
                return result;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_skip0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static long skip(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long streamHandle, long arg0) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeInputStreamGen::skip", env);) {
                InputStream stream = NativeObjectHandles.resolve(streamHandle, InputStream.class);
                return stream.skip(arg0);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0L;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_available0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static int available(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long streamHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeInputStreamGen::available", env);) {
                InputStream stream = NativeObjectHandles.resolve(streamHandle, InputStream.class);
                return stream.available();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_markSupported0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static boolean markSupported(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long streamHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeInputStreamGen::markSupported", env);) {
                InputStream stream = NativeObjectHandles.resolve(streamHandle, InputStream.class);
                return stream.markSupported();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_mark0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void mark(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long streamHandle, int arg0) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeInputStreamGen::mark", env);) {
                InputStream stream = NativeObjectHandles.resolve(streamHandle, InputStream.class);
                stream.mark(arg0);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_reset0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void reset(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long streamHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeInputStreamGen::reset", env);) {
                InputStream stream = NativeObjectHandles.resolve(streamHandle, InputStream.class);
                stream.reset();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_close0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void close(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long streamHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeInputStreamGen::close", env);) {
                InputStream stream = NativeObjectHandles.resolve(streamHandle, InputStream.class);
                stream.close();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }
    }
}
