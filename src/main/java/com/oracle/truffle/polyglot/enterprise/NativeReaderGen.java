/*
 * Exposes a java.io.Reader that lives in another isolate as a local NativeReader, and forwards
 * each Reader call across the isolate boundary. StartPoint is the caller side: each override
 * enters the isolate that owns the wrapped NativeObject, passes the isolate thread id and the
 * object's handle to a native method, and leaves the isolate afterwards. Those native methods are
 * bound by their JNI names to the CEntryPoint methods in EndPoint, which resolve the handle back
 * to the real Reader, run the call and return the result. Exceptions travel back the other way:
 * EndPoint marshals any Throwable into a ForeignException raised through JNI, and StartPoint turns
 * it back into the original exception.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.Reader;

import org.graalvm.jniutils.JNI.JCharArray;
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
 * Groups the caller-side and callee-side halves of the reader bridge; because StartPoint is
 * private, code outside this class obtains the bridge through the factories below.
 */
@SuppressWarnings("javadoc")
final class NativeReaderGen {

    static NativeReader createHSToNative(NativeObject nativeObject) {
        return new StartPoint(nativeObject);
    }

    static NativeReader createNativeToNative(NativeObject nativeObject) {
        return new StartPoint(nativeObject);
    }

    /**
     * Chooses the factory by whether the code runs inside a native image; both factories return a
     * StartPoint, so the result is the same kind of object either way.
     */
    static NativeReader create(NativeObject nativeObject) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(nativeObject);
        } else {
            return createHSToNative(nativeObject);
        }
    }

    /**
     * Caller-side Reader. Every override follows the same sequence of entering the isolate, making
     * the native call and leaving the isolate. The isolate must be entered first because the entry
     * point needs a valid isolate thread id, and leaving it in finally releases the isolate thread
     * even when the call throws.
     */
    private static final class StartPoint extends NativeReader {

        /**
         * Decodes the serialized exception carried by a ForeignException back into a Throwable; it
         * is looked up once, when the class initializes.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        StartPoint(NativeObject isolateReader) {
            super(isolateReader);
        }

        @Override
        public int read() throws IOException {
            // Enters the isolate; the returned thread's id becomes the isolate context argument of
            // the matching entry point.
            NativeIsolateThread isolateThread = isolateReader.getIsolate().enter();
            try {
                return read0(isolateThread.getIsolateThreadId(), this.isolateReader.getHandle());
            } catch (ForeignException e) {
                // Throws the exception rebuilt from the isolate's Throwable rather than the
                // ForeignException wrapper, so an IOException raised by the remote Reader reaches
                // the caller as an IOException.
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                // Runs on success and on failure alike, so every enter is matched by exactly one
                // leave.
                isolateThread.leave();
            }
        }

        /**
         * Passes n unchanged; how a negative n is handled is left to the remote Reader's skip.
         */
        @Override
        public long skip(long n) throws IOException {
            NativeIsolateThread isolateThread = isolateReader.getIsolate().enter();
            try {
                return skip0(isolateThread.getIsolateThreadId(), this.isolateReader.getHandle(), n);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public boolean ready() throws IOException {
            NativeIsolateThread isolateThread = isolateReader.getIsolate().enter();
            try {
                return ready0(isolateThread.getIsolateThreadId(), this.isolateReader.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public boolean markSupported() {
            NativeIsolateThread isolateThread = isolateReader.getIsolate().enter();
            try {
                return markSupported0(isolateThread.getIsolateThreadId(), this.isolateReader.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void mark(int readAheadLimit) throws IOException {
            NativeIsolateThread isolateThread = isolateReader.getIsolate().enter();
            try {
                mark0(isolateThread.getIsolateThreadId(), this.isolateReader.getHandle(), readAheadLimit);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void reset() throws IOException {
            NativeIsolateThread isolateThread = isolateReader.getIsolate().enter();
            try {
                reset0(isolateThread.getIsolateThreadId(), this.isolateReader.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        @Override
        public void close() throws IOException {
            NativeIsolateThread isolateThread = isolateReader.getIsolate().enter();
            try {
                close0(isolateThread.getIsolateThreadId(), this.isolateReader.getHandle());
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * Passes the caller's own array; the entry point fills it through JNI instead of returning
         * the characters.
         */
        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            NativeIsolateThread isolateThread = isolateReader.getIsolate().enter();
            try {
                return read0(isolateThread.getIsolateThreadId(), this.isolateReader.getHandle(), cbuf, off, len);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        /**
         * These native methods have no Java body. The JVM links each one to the EndPoint entry
         * point that carries its JNI mangled name, in which the nested-class marker $ is written
         * as _00024.
         */
        private static native int read0(long isolateThread, long reader) throws IOException;

        private static native long skip0(long isolateThread, long reader, long n) throws IOException;

        private static native boolean ready0(long isolateThread, long reader) throws IOException;

        private static native boolean markSupported0(long isolateThread, long reader);

        private static native void mark0(long isolateThread, long reader, int readAheadLimit) throws IOException;

        private static native void reset0(long isolateThread, long reader) throws IOException;

        private static native void close0(long isolateThread, long reader) throws IOException;

        /**
         * This overloads read0, so both read0 entry point names carry the argument signature: __JJ
         * for two longs, and __JJ_3CII for two longs, a char array and two ints.
         */
        private static native int read0(long isolateThread, long reader, char[] cbuf, int off, int len) throws IOException;

    }

    /**
     * Callee-side half, compiled into the isolate image. It is reached through the JNI names above
     * and is not called from the Java code here.
     */
    private static final class EndPoint {

        /**
         * Serializes a caught Throwable so that the caller side can rebuild it.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * Exported only when PolyglotIsolateGuestFeatureEnabled reports the feature as enabled.
         * The receiverClass and isolateThreadId parameters match the JNI static-method signature
         * and select the isolate thread; the body does not read them.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_read0__JJ", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static int read(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long readerHandle) {
            // The scope ties JNI use for this call to env and is closed before the method returns,
            // whether the body returned normally or threw.
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::read", env);) {
                // Maps the long handle back to the Reader object registered in this isolate.
                Reader reader = NativeObjectHandles.resolve(readerHandle, Reader.class);
                return reader.read();
            } catch (Throwable t) {
                // Sets a pending exception in the calling JVM thread through env; the caller sees
                // it as a ForeignException once the native method returns.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                // Placeholder return value; because an exception is pending, the caller never
                // reads it.
                return 0;
            }
        }

        /**
         * Returns whatever count the Reader reports, which can be smaller than arg0 when the
         * stream ends.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_skip0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static long skip(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long readerHandle, long arg0) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::skip", env);) {
                Reader reader = NativeObjectHandles.resolve(readerHandle, Reader.class);
                return reader.skip(arg0);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0L;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_ready0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static boolean ready(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long readerHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::ready", env);) {
                Reader reader = NativeObjectHandles.resolve(readerHandle, Reader.class);
                return reader.ready();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_markSupported0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static boolean markSupported(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long readerHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::markSupported", env);) {
                Reader reader = NativeObjectHandles.resolve(readerHandle, Reader.class);
                return reader.markSupported();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return false;
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_mark0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void mark(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long readerHandle, int arg0) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::mark", env);) {
                Reader reader = NativeObjectHandles.resolve(readerHandle, Reader.class);
                reader.mark(arg0);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_reset0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void reset(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long readerHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::reset", env);) {
                Reader reader = NativeObjectHandles.resolve(readerHandle, Reader.class);
                reader.reset();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_close0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static void close(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long readerHandle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::close", env);) {
                Reader reader = NativeObjectHandles.resolve(readerHandle, Reader.class);
                reader.close();
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
            }
        }

        /**
         * Bulk read, where arg0 is the caller's array, arg1 its offset and arg2 the maximum number
         * of characters to read.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_read0__JJ_3CII", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try"})
        static int read(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long readerHandle, JCharArray arg0, int arg1, int arg2) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeReaderGen::read", env);) {
                Reader reader = NativeObjectHandles.resolve(readerHandle, Reader.class);
                // Reads into a local buffer of size arg2 because the caller's array lives outside
                // this isolate. A negative arg2 makes this allocation throw, and that failure
                // travels back through the catch block like any other.
                char[] cbuf = new char[arg2];
                // The local offset is always 0; the caller's offset is applied only when the
                // characters are copied back.
                int result = reader.read(cbuf, 0, arg2);
                // Copies only when the count is positive, so -1 at end of stream and 0 both leave
                // the caller's array untouched.
                if (result > 0) {
                    // Writes result characters into arg0 starting at arg1. For example, with arg1
                    // = 5, arg2 = 10 and a read of 4, cbuf[5] to cbuf[8] receive local cbuf[0] to
                    // cbuf[3], and the rest of the caller's array is unchanged.
                    JNIUtil.arrayCopy(env, cbuf, 0, arg0, arg1, result);
                }
                return result;
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }
    }
}
