/*
 * Stand-in for the isolate runtime's stack allocation: a block of bytes, or argument slots.
 */
package org.graalvm.nativeimage;

import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.nativeimage.c.type.CCharPointer;

public final class StackValue {

    private StackValue() {
    }

    public static CCharPointer get(int size) {
        return new CCharPointer(size);
    }

    /** Gives count slots; the stand-in knows only JValue slots. */
    public static <T> T get(int count, Class<T> type) {
        // Any type but JValue fails this cast here.
        return type.cast(new JValue(count));
    }
}
