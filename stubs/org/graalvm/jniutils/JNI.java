/*
 * Stand-in for the isolate runtime's JNI types. Both sides run in one JVM here: a handle carries
 * a plain Java reference, and an env carries the exception that a native call leaves pending.
 */
package org.graalvm.jniutils;

public final class JNI {

    private JNI() {
    }

    /** The env of a JNI call. What Throw leaves pending is raised when the native call returns. */
    public static final class JNIEnv {

        private Throwable pendingException;

        public void setPendingException(Throwable exception) {
            pendingException = exception;
        }

        /** Gives back and clears what is pending, or null. */
        public Throwable takePendingException() {
            Throwable exception = pendingException;
            pendingException = null;
            return exception;
        }
    }

    /** A reference into the JVM's heap. One implementation serves every kind below. */
    public interface JObject {

        /** The Java object behind this handle, or null. */
        Object referent();

        default boolean isNonNull() {
            return referent() != null;
        }

        static JObject of(Object referent) {
            return new Handle(referent);
        }
    }

    public interface JClass extends JObject {
    }

    public interface JString extends JObject {
    }

    public interface JByteArray extends JObject {
    }

    public interface JCharArray extends JObject {
    }

    private record Handle(Object referent) implements JClass, JString, JByteArray, JCharArray {
    }

    /** The argument slots of a call; addressOf(i) is slot i. */
    public static final class JValue {

        final Object[] slots;
        private final int index;

        public JValue(int count) {
            this(new Object[count], 0);
        }

        private JValue(Object[] slots, int index) {
            this.slots = slots;
            this.index = index;
        }

        public JValue addressOf(int slot) {
            return new JValue(slots, slot);
        }

        public void setJObject(JObject value) {
            slots[index] = value == null ? null : value.referent();
        }

        public void setInt(int value) {
            slots[index] = value;
        }

        public void setLong(long value) {
            slots[index] = value;
        }
    }
}
