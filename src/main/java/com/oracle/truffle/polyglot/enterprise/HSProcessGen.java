/*
 * Forwards java.lang.Process calls from native-image code to a Process object held in a JVM, using
 * JNI. StartPoint runs on the native side and extends HSProcess. For each method it puts the
 * delegate's JNI handle, plus any marshalled arguments, into a JValue array and calls the matching
 * static method of EndPoint through method ids stored in JNIData. EndPoint runs in the JVM, calls
 * the real Process, and returns a primitive, an object reference or a marshalled byte array. A
 * Throwable raised in the JVM travels back wrapped in a ForeignException and is rethrown on the
 * native side as the original exception, using the same Throwable marshaller on both sides.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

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
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;

/**
 * Holds only a static factory and the two nested sides of the bridge; no instance of this outer
 * class is created.
 */
final class HSProcessGen {

    /**
     * Wraps the JNI handle in delegate as a Process. The env is used only when the first
     * StartPoint builds the shared JNIData; destroyForcibly also calls this to wrap the Process it
     * gets back.
     */
    static HSProcess createNativeToHS(HSPolyglotObject delegate, JNIEnv env) {
        return new StartPoint(delegate, env);
    }

    /**
     * Native-side proxy; every override follows one pattern: get the thread's JNIEnv, fill a
     * stack-allocated argument array, call EndPoint statically, and turn a ForeignException back
     * into the original exception.
     */
    private static final class StartPoint extends HSProcess {

        /**
         * These marshallers must encode the same way as EndPoint's: processHandle decodes toHandle
         * results, timeUnit encodes the waitFor unit, throwable rebuilds remote exceptions.
         */
        private static final BinaryMarshaller<ProcessHandle> processHandleMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<TimeUnit> timeUnitMarshaller;
        static {
            JNIConfig jniConfig = PolyglotJNIConfig.getInstance();
            processHandleMarshaller = jniConfig.lookupMarshaller(ProcessHandle.class);
            throwableMarshaller = jniConfig.lookupMarshaller(Throwable.class);
            timeUnitMarshaller = jniConfig.lookupMarshaller(TimeUnit.class);
        }

        /**
         * Shared by every StartPoint through JNIData.cache_, so class and method lookups are paid
         * once rather than per proxy.
         */
        final JNIData jniMethods_;

        StartPoint(HSPolyglotObject delegate, JNIEnv env) {
            super(delegate);
            // The cache is a plain static field without locking, so concurrent first constructions
            // may each build a JNIData; each instance keeps whichever one it stored or read.
            JNIData jni = JNIData.cache_;
            if (jni == null) {
                jni = JNIData.cache_ = new JNIData(env);
            }
            this.jniMethods_ = jni;
        }

        @Override
        public int waitFor() throws InterruptedException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // StackValue memory lives in this frame only, which is enough because the JNI call
                // completes before the method returns.
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                return ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.waitFor1Method, parameters);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public boolean waitFor(long timeout, java.util.concurrent.TimeUnit unit) throws InterruptedException {
            try {
                JNIEnv env = JNIMethodScope.env();
                final JByteArray buffer3;
                // Fixed 256-byte stack buffer covers the common case without heap allocation.
                final int bufferCapacity3 = 256;
                CCharPointer cBuffer3 = StackValue.get(bufferCapacity3);
                CCharPointer cBuffer11;
                int bufferCapacity11;
                // Fall back to unmanaged memory when the marshalled unit does not fit on the stack
                int inferredSize3 = timeUnitMarshaller.inferSize(unit);
                // For example, an inferred size of 12 uses the stack buffer directly, while 300
                // mallocs exactly 300 bytes, which the finally block frees.
                if (inferredSize3 > bufferCapacity3) {
                    bufferCapacity11 = inferredSize3;
                    cBuffer11 = UnmanagedMemory.malloc(bufferCapacity11);
                } else {
                    bufferCapacity11 = bufferCapacity3;
                    cBuffer11 = cBuffer3;
                }
                try {
                    try (BinaryOutput.CCharPointerBinaryOutput output = BinaryOutput.create(cBuffer11, bufferCapacity11, false)) {
                        timeUnitMarshaller.write(output, unit);
                        // Position after writing is the number of bytes actually produced, which
                        // may be smaller than the buffer capacity, so only that prefix is copied
                        // into the new Java array.
                        int size = output.getPosition();
                        buffer3 = JNIUtil.NewByteArray(env, size);
                        JNIUtil.SetByteArrayRegion(env, buffer3, 0, size, output.getAddress());
                    }
                    // Slot order must match the descriptor (Process, long, byte[]): handle,
                    // timeout, encoded unit.
                    JValue parameters = StackValue.get(3, JValue.class);
                    parameters.addressOf(0).setJObject(delegate.getHandle());
                    parameters.addressOf(1).setLong(timeout);
                    parameters.addressOf(2).setJObject(buffer3);
                    return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.waitFor2Method, parameters);
                } finally {
                    // Comparing pointers tells whether the buffer came from malloc; freeing the
                    // stack buffer would corrupt memory, and skipping the free of a malloc'd one
                    // would leak it.
                    if (cBuffer11 != cBuffer3) {
                        UnmanagedMemory.free(cBuffer11);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public int exitValue() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                return ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.exitValueMethod, parameters);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public void destroy() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.destroyMethod, parameters);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public boolean supportsNormalTermination() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.supportsNormalTerminationMethod, parameters);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public boolean isAlive() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.isAliveMethod, parameters);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public long pid() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                return ForeignException.getJNICalls().callStaticLong(env, jniMethods_.endPointClass, jniMethods_.pidMethod, parameters);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public ProcessHandle toHandle() {
            try {
                JNIEnv env = JNIMethodScope.env();
                final int bufferCapacity2 = 256;
                CCharPointer cBuffer2 = StackValue.get(bufferCapacity2);
                CCharPointer cBuffer21;
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                @SuppressWarnings("unchecked") JByteArray ret = (JByteArray) ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.toHandleMethod, parameters);
                // The array length decides the buffer: for example, 40 bytes fit the 256-byte
                // stack buffer, while 1000 bytes are malloc'd and freed in the finally block.
                int length2 = JNIUtil.GetArrayLength(env, ret);
                if (length2 <= bufferCapacity2) {
                    cBuffer21 = cBuffer2;
                } else {
                    cBuffer21 = UnmanagedMemory.malloc(length2);
                }
                try {
                    JNIUtil.GetByteArrayRegion(env, ret, 0, length2, cBuffer21);
                    // The input is limited to length2, so any unused tail of the stack buffer is
                    // never read.
                    BinaryInput input1 = BinaryInput.create(cBuffer21, length2);
                    return processHandleMarshaller.read(input1);
                } finally {
                    if (cBuffer21 != cBuffer2) {
                        UnmanagedMemory.free(cBuffer21);
                    }
                }
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public java.lang.Process destroyForcibly() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                @SuppressWarnings("unchecked") JObject ret = (JObject) ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.destroyForciblyMethod, parameters);
                return ret.isNonNull() ? HSProcessGen.createNativeToHS(new HSPolyglotObject(env, ret), env) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public java.io.InputStream getInputStream() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                @SuppressWarnings("unchecked") JObject ret = (JObject) ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.getInputStreamMethod, parameters);
                return ret.isNonNull() ? HSInputStreamGen.createNativeToHS(new HSPolyglotObject(env, ret), env) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public java.io.InputStream getErrorStream() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                @SuppressWarnings("unchecked") JObject ret = (JObject) ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.getErrorStreamMethod, parameters);
                return ret.isNonNull() ? HSInputStreamGen.createNativeToHS(new HSPolyglotObject(env, ret), env) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        public java.io.OutputStream getOutputStream() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue parameters = StackValue.get(1, JValue.class);
                parameters.addressOf(0).setJObject(delegate.getHandle());
                @SuppressWarnings("unchecked") JObject ret = (JObject) ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.getOutputStreamMethod, parameters);
                return ret.isNonNull() ? HSOutputStreamGen.createNativeToHS(new HSPolyglotObject(env, ret), env) : null;
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            }
        }


        /**
         * Resolved JNI class and method ids for EndPoint; all fields are final and set once in the
         * constructor, and instances are shared through cache_.
         */
        static final class JNIData {


            final JNIMethod waitFor1Method;
            final JNIMethod waitFor2Method;
            final JNIMethod exitValueMethod;
            final JNIMethod destroyMethod;
            final JNIMethod supportsNormalTerminationMethod;
            final JNIMethod isAliveMethod;
            final JNIMethod pidMethod;
            final JNIMethod toHandleMethod;
            final JNIMethod destroyForciblyMethod;
            final JNIMethod getInputStreamMethod;
            final JNIMethod getErrorStreamMethod;
            final JNIMethod getOutputStreamMethod;
            final JClass endPointClass;

            /**
             * Written by StartPoint's constructor on first use and read by every later one.
             */
            static JNIData cache_;

            JNIData(JNIEnv env) {


                // All method ids below are resolved against this class, so it must be looked up
                // first.
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);

                // The two waitFor overloads share a name and differ only by JNI descriptor: J is a
                // long and [B a byte array, matching EndPoint's parameter lists exactly; a
                // mismatch would make the lookup fail.
                waitFor1Method = JNIMethod.findMethod(env, endPointClass, true, "waitFor", "(Ljava/lang/Process;)I");
                waitFor2Method = JNIMethod.findMethod(env, endPointClass, true, "waitFor", "(Ljava/lang/Process;J[B)Z");
                exitValueMethod = JNIMethod.findMethod(env, endPointClass, true, "exitValue", "(Ljava/lang/Process;)I");
                destroyMethod = JNIMethod.findMethod(env, endPointClass, true, "destroy", "(Ljava/lang/Process;)V");
                supportsNormalTerminationMethod = JNIMethod.findMethod(env, endPointClass, true, "supportsNormalTermination", "(Ljava/lang/Process;)Z");
                isAliveMethod = JNIMethod.findMethod(env, endPointClass, true, "isAlive", "(Ljava/lang/Process;)Z");
                pidMethod = JNIMethod.findMethod(env, endPointClass, true, "pid", "(Ljava/lang/Process;)J");
                // Declared as returning byte[] because the ProcessHandle is passed back in
                // marshalled form, not as an object reference.
                toHandleMethod = JNIMethod.findMethod(env, endPointClass, true, "toHandle", "(Ljava/lang/Process;)[B");
                destroyForciblyMethod = JNIMethod.findMethod(env, endPointClass, true, "destroyForcibly", "(Ljava/lang/Process;)Ljava/lang/Process;");
                getInputStreamMethod = JNIMethod.findMethod(env, endPointClass, true, "getInputStream", "(Ljava/lang/Process;)Ljava/io/InputStream;");
                getErrorStreamMethod = JNIMethod.findMethod(env, endPointClass, true, "getErrorStream", "(Ljava/lang/Process;)Ljava/io/InputStream;");
                getOutputStreamMethod = JNIMethod.findMethod(env, endPointClass, true, "getOutputStream", "(Ljava/lang/Process;)Ljava/io/OutputStream;");
            }
        }
    }

    /**
     * JVM-side targets called through JNI; each receives the Process the native side holds a
     * handle to, and calls the same-named method on it.
     */
    private static class EndPoint {

        /**
         * These mirror StartPoint's marshallers, so bytes written on one side decode correctly on
         * the other.
         */
        private static final BinaryMarshaller<ProcessHandle> processHandleMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<TimeUnit> timeUnitMarshaller;
        static {
            JNIConfig jniConfig = PolyglotJNIConfig.getInstance();
            processHandleMarshaller = jniConfig.lookupMarshaller(ProcessHandle.class);
            throwableMarshaller = jniConfig.lookupMarshaller(Throwable.class);
            timeUnitMarshaller = jniConfig.lookupMarshaller(TimeUnit.class);
        }

        @JNIEntryPoint
        static int waitFor(java.lang.Process process) {
            try {
                return process.waitFor();
            } catch (Throwable throwable) {
                // Catching Throwable, not just checked exceptions, ensures that errors also reach
                // the native caller as a ForeignException.
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean waitFor(java.lang.Process process, long timeout, final byte[] buffer2) {
            try {
                BinaryInput input2 = BinaryInput.create(buffer2);
                java.util.concurrent.TimeUnit unit;
                unit = timeUnitMarshaller.read(input2);
                return process.waitFor(timeout, unit);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int exitValue(java.lang.Process process) {
            try {
                return process.exitValue();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void destroy(java.lang.Process process) {
            try {
                process.destroy();
                return;
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean supportsNormalTermination(java.lang.Process process) {
            try {
                return process.supportsNormalTermination();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean isAlive(java.lang.Process process) {
            try {
                return process.isAlive();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static long pid(java.lang.Process process) {
            try {
                return process.pid();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static byte[] toHandle(java.lang.Process process) {
            try {
                java.lang.ProcessHandle handle = process.toHandle();
                int size = processHandleMarshaller.inferSize(handle);
                BinaryOutput.ByteArrayBinaryOutput output1 = BinaryOutput.ByteArrayBinaryOutput.create(size);
                processHandleMarshaller.write(output1, handle);
                return output1.getArray();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static java.lang.Process destroyForcibly(java.lang.Process process) {
            try {
                return process.destroyForcibly();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static java.io.InputStream getInputStream(java.lang.Process process) {
            try {
                return process.getInputStream();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static java.io.InputStream getErrorStream(java.lang.Process process) {
            try {
                return process.getErrorStream();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static java.io.OutputStream getOutputStream(java.lang.Process process) {
            try {
                return process.getOutputStream();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }
    }

}
