/*
 * Stand-in for the isolate runtime's carrier of an exception across the boundary: it keeps the
 * bytes that a marshaller wrote for the exception, and throws the decoded original.
 */
package org.graalvm.nativebridge;

import java.util.Arrays;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.nativebridge.BinaryOutput.ByteArrayBinaryOutput;

public final class ForeignException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private static final JNICalls JNI_CALLS = new JNICalls();

    private final byte[] rawData;

    private ForeignException(byte[] rawData) {
        super(null, null, false, false);
        this.rawData = rawData;
    }

    public static JNICalls getJNICalls() {
        return JNI_CALLS;
    }

    public static ForeignException forThrowable(Throwable exception, BinaryMarshaller<Throwable> marshaller) {
        ByteArrayBinaryOutput output = ByteArrayBinaryOutput.create(marshaller.inferSize(exception));
        marshaller.write(output, exception);
        return new ForeignException(Arrays.copyOf(output.getArray(), output.getPosition()));
    }

    /** Throws the decoded original, checked ones too; the return type lets callers write throw. */
    public RuntimeException throwOriginalException(BinaryMarshaller<Throwable> marshaller) {
        throw ForeignException.<RuntimeException> sneakyThrow(marshaller.read(BinaryInput.create(rawData)));
    }

    /** Leaves this exception pending on env, as JNI's Throw does. */
    public void throwUsingJNI(JNIEnv env) {
        env.setPendingException(this);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
