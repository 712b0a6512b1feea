/*
 * Lets the native side call a PolyglotHostServices object that lives in the JVM, through JNI.
 * StartPoint wraps a JNI handle to that object. Each of its six methods packs the handle and its
 * arguments into a stack-allocated JValue array and makes a static JNI call to the matching
 * EndPoint method, which delegates to the receiver. JNIData resolves the EndPoint class and its
 * method IDs once and shares them across StartPoint instances through a static field. Exceptions
 * cross the boundary as ForeignException: EndPoint encodes any Throwable with the Throwable
 * marshaller, and StartPoint turns it back into an exception thrown at the caller.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;
import org.graalvm.word.WordFactory;

final class HSPolyglotHostServicesGen {

    @SuppressWarnings("unused")
    static HSPolyglotHostServices createNativeToHS(JNIEnv env, JObject handle) {
        return new HSPolyglotHostServicesGen.StartPoint(env, handle);
    }

    private static final class StartPoint extends HSPolyglotHostServices {

        /**
         * EndPoint looks up its Throwable marshaller from the same configuration, so both sides
         * encode and decode throwables the same way.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * Points at the shared cached JNIData, so it is set for every instance once construction
         * finishes.
         */
        final JNIData jniMethods_;

        StartPoint(JNIEnv env, JObject handle) {
            super(env, handle);
            // Check-then-set on the static cache: the first instance builds the lookups with its
            // env, and later instances reuse them without more JNI lookups.
            JNIData jniData = JNIData.cache_;
            if (jniData == null) {
                jniData = new JNIData(env);
                JNIData.cache_ = jniData;
            }
            jniMethods_ = jniData;
        }

        /**
         * Forwards to EndPoint.attachPolyglotThread; the three longs pass through unchanged, and
         * their meaning is left to the receiver.
         */
        public void attachPolyglotThread(long encodedEngineDispatch, long hostThread, long encodedOptionsThread) {
            try {
                JNIEnv env = JNIMethodScope.env();
                // Four slots hold the receiver handle and then the three longs, in the order the
                // descriptor (PolyglotHostServices;JJJ)V declares; reordering them would shift the
                // parameters on the receiving side.
                JValue args = StackValue.get(4, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setLong(encodedEngineDispatch);
                args.addressOf(2).setLong(hostThread);
                args.addressOf(3).setLong(encodedOptionsThread);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.attachPolyglotThreadMethod, args);
            } catch (ForeignException foreignException) {
                // The ForeignException carries the throwable raised on the other side, and
                // throwOriginalException decodes it with the marshaller. Either way the call ends
                // exceptionally, so no return value is needed after the catch.
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Same pattern as attachPolyglotThread, calling EndPoint.detachPolyglotThread;
         * contextThread fills the slot that hostThread fills there.
         */
        public void detachPolyglotThread(long encodedEngineDispatch, long contextThread, long encodedOptionsThread) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(4, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setLong(encodedEngineDispatch);
                args.addressOf(2).setLong(contextThread);
                args.addressOf(3).setLong(encodedOptionsThread);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.detachPolyglotThreadMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Only the receiver handle is passed, in a single slot.
         */
        public long retrieveHostStackOverflowLimit() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                // The JNI long result is returned as is; a failure goes to the catch below instead
                // of producing a value.
                return ForeignException.getJNICalls().callStaticLong(env, jniMethods_.endPointClass, jniMethods_.retrieveHostStackOverflowLimitMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Three slots hold the handle, encodedEngineDispatch and singleEngineId, matching
         * (PolyglotHostServices;JJ)Z; the JNI boolean comes back as a Java boolean.
         */
        public boolean isInCurrentEngineHostCallback(long encodedEngineDispatch, long singleEngineId) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(3, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setLong(encodedEngineDispatch);
                args.addressOf(2).setLong(singleEngineId);
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.isInCurrentEngineHostCallbackMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        public boolean isDefaultProcessHandler(ProcessHandler processHandler) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                // A null processHandler is sent as a null JNI reference, so the receiver sees
                // null. A non-null one must be an HSObject, or the cast throws ClassCastException
                // here, before any JNI call, and the ForeignException handler does not catch it.
                args.addressOf(1).setJObject(processHandler != null ? ((HSObject) processHandler).getHandle() : WordFactory.nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.isDefaultProcessHandlerMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Mirrors isDefaultProcessHandler: the FileSystem is sent as its HSObject handle, or as a
         * null reference when fileSystem is null.
         */
        public boolean isInternalFileSystem(FileSystem fileSystem) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setJObject(fileSystem != null ? ((HSObject) fileSystem).getHandle() : WordFactory.nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.isInternalFileSystemMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Holds the EndPoint class reference and six method IDs, all resolved in the constructor.
         * If a lookup fails during construction, cache_ stays unset, so the next StartPoint tries
         * again.
         */
        static final class JNIData {
            /**
             * Written by the StartPoint constructor on first use, without synchronization, and
             * read by every later instance.
             */
            static JNIData cache_;
            final JClass endPointClass;
            final JNIMethod attachPolyglotThreadMethod;
            final JNIMethod detachPolyglotThreadMethod;
            final JNIMethod retrieveHostStackOverflowLimitMethod;
            final JNIMethod isInCurrentEngineHostCallbackMethod;
            final JNIMethod isDefaultProcessHandlerMethod;
            final JNIMethod isInternalFileSystemMethod;

            JNIData(JNIEnv env) {
                // The class is looked up through JNIClassCache from EndPoint.class, so every
                // method ID below belongs to EndPoint.
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                // Each descriptor lists PolyglotHostServices first because the EndPoint methods
                // are static and take the receiver as an explicit parameter. The rest must match
                // EndPoint's parameter and return types, for example JJJ then V for three longs
                // and a void return.
                attachPolyglotThreadMethod = JNIMethod.findMethod(env,
                                endPointClass,
                                true,
                                "attachPolyglotThread",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;JJJ)V");
                detachPolyglotThreadMethod = JNIMethod.findMethod(env,
                                endPointClass,
                                true,
                                "detachPolyglotThread",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;JJJ)V");
                retrieveHostStackOverflowLimitMethod = JNIMethod.findMethod(env,
                                endPointClass,
                                true,
                                "retrieveHostStackOverflowLimit",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;)J");
                isInCurrentEngineHostCallbackMethod = JNIMethod.findMethod(env,
                                endPointClass,
                                true,
                                "isInCurrentEngineHostCallback",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;JJ)Z");
                // The ProcessHandler parameter is an object type in the descriptor, which is why
                // the caller passes it as a JNI reference rather than a primitive.
                isDefaultProcessHandlerMethod = JNIMethod.findMethod(env,
                                endPointClass,
                                true,
                                "isDefaultProcessHandler",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;Lorg/graalvm/polyglot/io/ProcessHandler;)Z");
                isInternalFileSystemMethod = JNIMethod.findMethod(env,
                                endPointClass,
                                true,
                                "isInternalFileSystem",
                                "(Lcom/oracle/truffle/polyglot/enterprise/PolyglotHostServices;Lorg/graalvm/polyglot/io/FileSystem;)Z");
            }
        }
    }

    /**
     * Receiving side of the calls: each static entry point gets the object behind the handle as
     * its receiver and delegates the call to it.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * Any Throwable from the receiver, errors included, is encoded with the marshaller into a
         * ForeignException, so the calling side can rethrow it.
         */
        @SuppressWarnings("unchecked")
        @JNIEntryPoint
        static void attachPolyglotThread(PolyglotHostServices receiver, long encodedEngineDispatch, long hostThread, long encodedOptionsThread) {
            try {
                receiver.attachPolyglotThread(encodedEngineDispatch, hostThread, encodedOptionsThread);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @SuppressWarnings("unchecked")
        @JNIEntryPoint
        static void detachPolyglotThread(PolyglotHostServices receiver, long encodedEngineDispatch, long contextThread, long encodedOptionsThread) {
            try {
                receiver.detachPolyglotThread(encodedEngineDispatch, contextThread, encodedOptionsThread);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * Returns the receiver's long unchanged; a failure is encoded the same way as in
         * attachPolyglotThread.
         */
        @SuppressWarnings("unchecked")
        @JNIEntryPoint
        static long retrieveHostStackOverflowLimit(PolyglotHostServices receiver) {
            try {
                return receiver.retrieveHostStackOverflowLimit();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @SuppressWarnings("unchecked")
        @JNIEntryPoint
        static boolean isInCurrentEngineHostCallback(PolyglotHostServices receiver, long encodedEngineDispatch, long singleEngineId) {
            try {
                return receiver.isInCurrentEngineHostCallback(encodedEngineDispatch, singleEngineId);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        /**
         * A null handler on the calling side arrives here as a Java null and is handed to the
         * receiver as is.
         */
        @SuppressWarnings("unchecked")
        @JNIEntryPoint
        static boolean isDefaultProcessHandler(PolyglotHostServices receiver, ProcessHandler processHandler) {
            try {
                return receiver.isDefaultProcessHandler(processHandler);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @SuppressWarnings("unchecked")
        @JNIEntryPoint
        static boolean isInternalFileSystem(PolyglotHostServices receiver, FileSystem fileSystem) {
            try {
                return receiver.isInternalFileSystem(fileSystem);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
