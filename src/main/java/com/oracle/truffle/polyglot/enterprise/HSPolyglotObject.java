package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

/**
 * A host object held by the guest side, which a bridge base class wraps.
 */
final class HSPolyglotObject extends HSObject {

    HSPolyglotObject(JNIEnv env, JObject handle) {
        super(env, handle);
    }
}
