/*
 * Stand-in for the isolate runtime's cache of JVM classes: a class crosses as a handle.
 */
package org.graalvm.nativebridge;

import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

public final class JNIClassCache {

    private JNIClassCache() {
    }

    public static JClass lookupClass(JNIEnv env, Class<?> clazz) {
        // Each call makes a new handle and nothing is cached.
        return (JClass) JObject.of(clazz);
    }
}
