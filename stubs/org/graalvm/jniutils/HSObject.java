/*
 * Stand-in for the isolate runtime's holder of a reference to a host object.
 */
package org.graalvm.jniutils;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

public class HSObject {

    private final JObject handle;

    public HSObject(JNIEnv env, JObject handle) {
        this.handle = handle;
    }

    public JObject getHandle() {
        return handle;
    }
}
