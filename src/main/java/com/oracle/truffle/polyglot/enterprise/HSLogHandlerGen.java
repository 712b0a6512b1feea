/*
 * Forwards log handling from the native side to an AbstractPolyglotImpl.LogHandler in the host VM.
 * StartPoint serializes each LogRecord with the LogRecord marshaller, copies the bytes into a JNI
 * byte array and calls the static EndPoint.publishImpl, which decodes the record and publishes it;
 * flushImpl is forwarded with only the handler handle. JNIData holds the class and method IDs,
 * built by the first StartPoint and shared afterwards. Host exceptions come back as
 * ForeignException and are rethrown in their original form.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.logging.LogRecord;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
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

// @formatter:off
final class HSLogHandlerGen {

    /**
     * env is needed only to build JNIData the first time a StartPoint is created.
     */
    static HSLogHandler createNativeToHS(HSPolyglotObject receiver, JNIEnv env) {
        return new HSLogHandlerGen.StartPoint(receiver, env);
    }

    private static final class StartPoint extends HSLogHandler {

        private static final BinaryMarshaller<LogRecord> logRecordMarshaller_;
        private static final BinaryMarshaller<Throwable> throwableMarshaller_;

        final HSLogHandlerGen.StartPoint.JNIData jniMethods_ ;

        static {
            // Both marshallers come from the same config: the LogRecord one encodes records for
            // publishImpl and the Throwable one restores host exceptions.
            final JNIConfig config = PolyglotJNIConfig.getInstance();
            logRecordMarshaller_ = config.<LogRecord> lookupMarshaller(LogRecord.class);
            throwableMarshaller_ = config.<Throwable> lookupMarshaller(Throwable.class);
        }
        
        static final class JNIData {

            static HSLogHandlerGen.StartPoint.JNIData cache_;

            final JClass endPointClass;
            final JNIMethod publishImplMethod;
            final JNIMethod flushImplMethod;

            JNIData(JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, HSLogHandlerGen.EndPoint.class);
                // The descriptors fix the argument types: the host LogHandler first, then, for
                // publishImpl, the encoded record as a byte array.
                publishImplMethod = JNIMethod.findMethod(env, endPointClass, true, "publishImpl", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$LogHandler;[B)V");
                flushImplMethod = JNIMethod.findMethod(env, endPointClass, true, "flushImpl", "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$LogHandler;)V");
            }
        }

        StartPoint(HSPolyglotObject receiver,JNIEnv env) {
            super(receiver);
            // Built on first construction and reused by every later StartPoint.
            HSLogHandlerGen.StartPoint.JNIData cache = HSLogHandlerGen.StartPoint.JNIData.cache_;
            if (cache == null) {
                cache = HSLogHandlerGen.StartPoint.JNIData.cache_ = new HSLogHandlerGen.StartPoint.JNIData(env);
            }
            jniMethods_ = cache;
        }

        @Override
        void publishImpl(java.util.logging.LogRecord p0){
            try {
                JNIEnv env = JNIMethodScope.env();
                // Records whose inferred size fits in 256 bytes are encoded into stack memory,
                // while larger ones get memory from malloc. Example: an inferred size of 120
                // encodes into the stack buffer with capacity 256, while 1000 mallocs exactly 1000
                // bytes.
                int jniBufferSize = 256;
                CCharPointer p0Buffer = StackValue.get(jniBufferSize);
                int bufferSize = logRecordMarshaller_.inferSize(p0);
                boolean allocated = bufferSize > jniBufferSize;
                CCharPointer buffer = allocated? UnmanagedMemory.malloc(bufferSize) :p0Buffer;
                // In the stack case the output is given the full 256 bytes rather than just the
                // inferred size.
                bufferSize = allocated? bufferSize : jniBufferSize;
                try {
                    JByteArray p0Array;
                    try (BinaryOutput.CCharPointerBinaryOutput out = BinaryOutput.create(buffer, bufferSize, false)) {
                        logRecordMarshaller_.write(out, p0);
                        // The output position after writing is the number of encoded bytes, which
                        // sets the length of the JNI array.
                        int encodedLen = out.getPosition();
                        p0Array = JNIUtil.NewByteArray(env, encodedLen);
                        // The encoded bytes now live in the Java array, which is the only copy the
                        // host receives.
                        JNIUtil.SetByteArrayRegion(env, p0Array, 0, encodedLen, out.getAddress());
                    }
                    JValue args = StackValue.get(2, JValue.class);
                    args.addressOf(0).setJObject(hostHandler.getHandle());
                    args.addressOf(1).setJObject(p0Array);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.publishImplMethod, args);
                } finally {
                    if (allocated) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        void flushImpl(){
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(hostHandler.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.flushImplMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }
    }

    /**
     * Host side of the bridge; it decodes records with the LogRecord marshaller it looks up in the
     * same way as StartPoint.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<LogRecord> logRecordMarshaller_;
        private static final BinaryMarshaller<Throwable> throwableMarshaller_;

        static {
            final JNIConfig config = PolyglotJNIConfig.getInstance();
            logRecordMarshaller_ = config.<LogRecord> lookupMarshaller(LogRecord.class);
            throwableMarshaller_ = config.<Throwable> lookupMarshaller(Throwable.class);
        }
        
        @JNIEntryPoint
        static void publishImpl(org.graalvm.polyglot.impl.AbstractPolyglotImpl.LogHandler receiver,byte[] p0) {
            try {
                // p0 holds exactly the bytes StartPoint encoded, which the marshaller reads back
                // into a LogRecord before it is published.
                BinaryInput in = BinaryInput.create(p0);
                java.util.logging.LogRecord marshalledP0 = logRecordMarshaller_.read(in);
                receiver.publish(marshalledP0);
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static void flushImpl(org.graalvm.polyglot.impl.AbstractPolyglotImpl.LogHandler receiver){
            try {
                receiver.flush();
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }
    }
}
