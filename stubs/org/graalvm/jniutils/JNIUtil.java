/*
 * Stand-in for the isolate runtime's JNI helpers: strings and arrays cross as new copies, as
 * crossing heaps does, and regions copy between a JVM array and a native block.
 */
package org.graalvm.jniutils;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JCharArray;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.nativeimage.c.type.CCharPointer;

public final class JNIUtil {

    private JNIUtil() {
    }

    public static JString createHSString(JNIEnv env, String string) {
        return (JString) JObject.of(string == null ? null : new String(string));
    }

    public static String createString(JNIEnv env, JString string) {
        return string.isNonNull() ? new String((String) string.referent()) : null;
    }

    public static JByteArray createHSArray(JNIEnv env, byte[] array) {
        return (JByteArray) JObject.of(array == null ? null : array.clone());
    }

    public static byte[] createArray(JNIEnv env, JByteArray array) {
        return array.isNonNull() ? bytes(array).clone() : null;
    }

    public static JByteArray NewByteArray(JNIEnv env, int length) {
        return (JByteArray) JObject.of(new byte[length]);
    }

    public static int GetArrayLength(JNIEnv env, JByteArray array) {
        return bytes(array).length;
    }

    public static void arrayCopy(JNIEnv env, byte[] src, int srcPos, JByteArray dest, int destPos, int length) {
        System.arraycopy(src, srcPos, bytes(dest), destPos, length);
    }

    public static void arrayCopy(JNIEnv env, JByteArray src, int srcPos, byte[] dest, int destPos, int length) {
        System.arraycopy(bytes(src), srcPos, dest, destPos, length);
    }

    public static void arrayCopy(JNIEnv env, char[] src, int srcPos, JCharArray dest, int destPos, int length) {
        System.arraycopy(src, srcPos, (char[]) dest.referent(), destPos, length);
    }

    public static void SetByteArrayRegion(JNIEnv env, JByteArray array, int start, int length, CCharPointer buffer) {
        byte[] target = bytes(array);
        // Bytes are copied one by one, so a range past the end throws only after the earlier bytes
        // are written, whereas JNI's SetByteArrayRegion checks the range first and copies nothing.
        for (int i = 0; i < length; i++) {
            target[start + i] = buffer.read(i);
        }
    }

    public static void GetByteArrayRegion(JNIEnv env, JByteArray array, int start, int length, CCharPointer buffer) {
        byte[] source = bytes(array);
        for (int i = 0; i < length; i++) {
            buffer.write(i, source[start + i]);
        }
    }

    private static byte[] bytes(JByteArray array) {
        return (byte[]) array.referent();
    }
}
