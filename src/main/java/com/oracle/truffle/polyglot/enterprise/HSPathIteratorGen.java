/*
 * Exposes an iterator over paths in native code by forwarding hasNext, next and remove through JNI
 * to an Iterator<Path> in the HotSpot VM. StartPoint passes its handle as the only argument to the
 * static EndPoint methods, whose IDs are resolved once into a shared JNIData table. Paths returned
 * by next come back as JNI references and are wrapped as native objects through HSPathGen. Host
 * exceptions are wrapped in a ForeignException and rethrown natively through the Throwable
 * marshaller.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.nio.file.Path;
import java.util.Iterator;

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

final class HSPathIteratorGen {

    static HSPathIterator createNativeToHS(JNIEnv env,
                    JObject hsTPathIterator) {
        return new StartPoint(env, hsTPathIterator);
    }

    private static final class StartPoint extends HSPathIterator {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        final JNIData jniMethods_;

        StartPoint(JNIEnv env, JObject hsTPathIterator) {
            super(env, hsTPathIterator);
            // The method table is built only while the static cache is still null; afterwards all
            // instances share it.
            JNIData cache = JNIData.cache;
            if (cache == null) {
                cache = JNIData.cache = new JNIData(env);
            }
            this.jniMethods_ = cache;
        }

        public boolean hasNext() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                // The boolean result comes back directly through callStaticBoolean, with no object
                // wrapping.
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.hasNextMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        public void remove() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.removeMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        public Path next() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                // The host Path arrives as a JNI object reference.
                JObject result = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.nextMethod, args);
                // A null reference maps to null instead of a wrapper around an empty handle; any
                // other reference becomes a native Path object created by HSPathGen.
                return result.isNonNull() ? HSPathGen.createNativeToHS(env, result) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        static final class JNIData {

            final JClass endPointClass;
            final JNIMethod hasNextMethod;
            final JNIMethod removeMethod;
            final JNIMethod nextMethod;

            JNIData(JNIEnv env) {
                this.endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                this.hasNextMethod = JNIMethod.findMethod(env, endPointClass, true, "hasNext", "(Ljava/util/Iterator;)Z");
                this.removeMethod = JNIMethod.findMethod(env, endPointClass, true, "remove", "(Ljava/util/Iterator;)V");
                // The return type Ljava/nio/file/Path; in the descriptor must match EndPoint.next
                // so that the result can be read with callStaticJObject.
                this.nextMethod = JNIMethod.findMethod(env, endPointClass, true, "next", "(Ljava/util/Iterator;)Ljava/nio/file/Path;");
            }

            /**
             * Null until the first StartPoint constructor stores it.
             */
            static JNIData cache;
        }

    }

    /**
     * Host-side targets of the upcalls. Each delegates to the given iterator and converts any
     * Throwable into a ForeignException for the native side.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static boolean hasNext(Iterator<Path> iterator) {
            try {
                return iterator.hasNext();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void remove(Iterator<Path> iterator) {
            try {
                iterator.remove();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path next(Iterator<Path> iterator) {
            try {
                return iterator.next();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }
    }
}
