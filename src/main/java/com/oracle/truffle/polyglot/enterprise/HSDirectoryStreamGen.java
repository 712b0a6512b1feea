package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.nio.file.DirectoryStream;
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

/**
 * Forwards DirectoryStream<Path> calls across JNI to EndPoint, which drives the stream passed as
 * the first argument.
 */
final class HSDirectoryStreamGen {

    static HSDirectoryStream createNativeToHS(JNIEnv env,
                    JObject hsDirectoryStream) {
        return new StartPoint(env, hsDirectoryStream);
    }

    private static final class StartPoint extends HSDirectoryStream {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        final JNIData jniMethods_;

        StartPoint(JNIEnv env, JObject hsDirectoryStream) {
            super(env, hsDirectoryStream);
            // Method IDs are resolved on first construction and shared through JNIData.cache.
            JNIData cache = JNIData.cache;
            if (cache == null) {
                cache = JNIData.cache = new JNIData(env);
            }
            this.jniMethods_ = cache;
        }

        @Override
        public Iterator<Path> iterator() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(getHandle());
                JObject result = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.iteratorMethod, args);
                // The entries stay on the other side and are walked through HSPathIteratorGen.
                return result.isNonNull() ? HSPathIteratorGen.createNativeToHS(env, result) : null;
            } catch (ForeignException foreignException) {
                // A second iterator() call fails on the other side with IllegalStateException,
                // which reappears here with its original type.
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

        static final class JNIData {

            final JClass endPointClass;
            final JNIMethod iteratorMethod;
            final JNIMethod closeMethod;

            JNIData(JNIEnv env) {
                this.endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                this.iteratorMethod = JNIMethod.findMethod(env, endPointClass, true, "iterator", "(Ljava/nio/file/DirectoryStream;)Ljava/util/Iterator;");
                this.closeMethod = JNIMethod.findMethod(env, endPointClass, true, "close", "(Ljava/nio/file/DirectoryStream;)V");
            }

            static JNIData cache;
        }
    }

    /**
     * Receiving side. Stream failures are wrapped in ForeignException so StartPoint can rethrow
     * them.
     */
    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static Iterator<Path> iterator(DirectoryStream<Path> stream) {
            try {
                return stream.iterator();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void close(DirectoryStream<Path> stream) {
            try {
                stream.close();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }
    }
}
