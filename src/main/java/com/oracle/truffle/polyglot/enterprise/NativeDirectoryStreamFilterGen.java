package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CEntryPoint.IsolateThreadContext;

/**
 * Creates the host's proxy for a directory filter that lives in a native isolate, and the
 * isolate-side entry point that runs the filter on a host path.
 */
@SuppressWarnings("javadoc")
final class NativeDirectoryStreamFilterGen {

    static DirectoryStream.Filter<Path> create(NativeIsolate isolate, long filterHandle) {
        return new StartPoint(isolate, filterHandle);
    }

    /**
     * Caller-side proxy. accept enters the filter's isolate, passes the host path as a JNI
     * reference, and leaves the isolate in a finally block.
     */
    private static final class StartPoint extends NativeObject implements DirectoryStream.Filter<Path> {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        StartPoint(NativeIsolate isolate, long filterHandle) {
            super(isolate, filterHandle);
        }

        @Override
        public boolean accept(Path entry) throws IOException {
            NativeIsolateThread isolateThread = getIsolate().enter();
            try {
                return accept0(isolateThread.getIsolateThreadId(), getHandle(), entry);
            } catch (ForeignException e) {
                throw e.throwOriginalException(throwableMarshaller);
            } finally {
                isolateThread.leave();
            }
        }

        private static native boolean accept0(long isolateThread, long filter, Path entry) throws IOException;
    }

    private static final class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeDirectoryStreamFilterGen_00024StartPoint_accept0", include = PolyglotIsolateGuestFeatureEnabled.class)
        @SuppressWarnings({"unused", "try", "unchecked"})
        static boolean accept(JNIEnv env, JClass receiverClass, @IsolateThreadContext long isolateThreadId, long filterHandle, JObject entry) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeDirectoryStreamFilterGen::accept", env);) {
                DirectoryStream.Filter<Path> filter = NativeObjectHandles.resolve(filterHandle, DirectoryStream.Filter.class);
                // The entry stays a host path, which the guest's filter sees through HSPathGen.
                return filter.accept(entry.isNonNull() ? HSPathGen.createNativeToHS(env, entry) : null);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return false;
            }
        }
    }
}
