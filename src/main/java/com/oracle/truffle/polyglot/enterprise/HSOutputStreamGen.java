/*
 * Provides an OutputStream in native code whose write, flush and close calls are forwarded over
 * JNI to an OutputStream in the HotSpot VM. StartPoint resolves the static methods of EndPoint
 * once into a shared JNIData table and passes the host stream's handle as the first argument of
 * every call. EndPoint then invokes the matching method on the real stream. Any Throwable on the
 * host side is wrapped in a ForeignException and rethrown natively as the original exception
 * through the Throwable marshaller.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.OutputStream;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativeimage.StackValue;

final class HSOutputStreamGen {

    /**
     * The stream is built around an existing polyglot object; env is used only to resolve the JNI
     * method table on first use.
     */
    static HSOutputStream createNativeToHS(HSPolyglotObject hsPolyglotObject,
                    JNIEnv env) {
        return new HSOutputStreamGen.StartPoint(hsPolyglotObject, env);
    }

    private static final class StartPoint extends HSOutputStream {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        final JNIData jniMethods_;

        StartPoint(HSPolyglotObject hsPolyglotObject, JNIEnv env) {
            super(hsPolyglotObject);
            // Method lookup happens only while the static cache is null; later instances share the
            // stored table.
            JNIData cache = JNIData.cache;
            if (cache == null) {
                cache = JNIData.cache = new JNIData(env);
            }
            this.jniMethods_ = cache;
        }

        public void write(int b) throws IOException {
            try {
                // The per-call environment comes from the active JNI scope because a JNIEnv
                // belongs to a single thread.
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(hostOutputStream.getHandle());
                // The byte is passed as a plain int, matching the (OutputStream, I) descriptor,
                // and the host OutputStream.write keeps only its low eight bits.
                args.addressOf(1).setInt(b);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.write1Method, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        public void flush() throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(hostOutputStream.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.flushMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        public void close() throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(hostOutputStream.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.closeMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // Only the requested slice is copied. For off 5 and len 3, b[5..7] lands at
                // indexes 0..2 of a new three-element host array.
                JByteArray jArr = JNIUtil.NewByteArray(env, len);
                JNIUtil.arrayCopy(env, b, off, jArr, 0, len);

                JValue args = StackValue.get(4, JValue.class);
                args.addressOf(0).setJObject(hostOutputStream.getHandle());
                args.addressOf(1).setJObject(jArr);
                // Because the copy starts at index 0 of the host array, the host call receives
                // offset 0 and the original len rather than off.
                args.addressOf(2).setInt(0);
                args.addressOf(3).setInt(len);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.write2Method, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        static final class JNIData {

            final JClass endPointClass;
            /**
             * write1Method and write2Method share the name write and differ only by descriptor:
             * the int overload versus the overload taking an array, an offset and a length.
             */
            final JNIMethod write1Method;
            final JNIMethod flushMethod;
            final JNIMethod closeMethod;
            final JNIMethod write2Method;

            JNIData(JNIEnv env) {
                this.endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                this.write1Method = JNIMethod.findMethod(env, endPointClass, true, "write", "(Ljava/io/OutputStream;I)V");
                this.flushMethod = JNIMethod.findMethod(env, endPointClass, true, "flush", "(Ljava/io/OutputStream;)V");
                this.closeMethod = JNIMethod.findMethod(env, endPointClass, true, "close", "(Ljava/io/OutputStream;)V");
                this.write2Method = JNIMethod.findMethod(env, endPointClass, true, "write", "(Ljava/io/OutputStream;[BII)V");
            }

            /**
             * Null until the first StartPoint constructor stores it.
             */
            static JNIData cache;
        }

    }

    /**
     * Host-side targets of the upcalls. Each delegates to the given OutputStream and wraps any
     * Throwable, including IOException, in a ForeignException for the native caller.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static void write(OutputStream hostOutputStream, int b) {
            try {
                hostOutputStream.write(b);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void flush(OutputStream hostOutputStream) {
            try {
                hostOutputStream.flush();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void close(OutputStream hostOutputStream) {
            try {
                hostOutputStream.close();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void write(OutputStream hostOutputStream, byte[] b, int off, int len) {
            try {
                hostOutputStream.write(b, off, len);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }
    }
}
