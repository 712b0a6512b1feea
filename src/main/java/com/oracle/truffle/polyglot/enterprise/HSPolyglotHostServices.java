package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

/**
 * Base of the guest's proxy for the host's PolyglotHostServices.
 */
abstract class HSPolyglotHostServices extends HSObject implements PolyglotHostServices {

    HSPolyglotHostServices(JNIEnv env, JObject handle) {
        super(env, handle);
    }
}
