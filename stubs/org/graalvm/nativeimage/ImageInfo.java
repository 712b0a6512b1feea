/*
 * Stand-in for the isolate runtime's build-time facts: both sides run on the JVM here.
 */
package org.graalvm.nativeimage;

public final class ImageInfo {

    private ImageInfo() {
    }

    public static boolean inImageCode() {
        // Always false here, though code in a native image gets true.
        return false;
    }
}
