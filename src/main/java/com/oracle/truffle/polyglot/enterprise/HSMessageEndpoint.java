package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.polyglot.io.MessageEndpoint;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

/**
 * Base of the guest's proxy for a host MessageEndpoint.
 */
abstract class HSMessageEndpoint extends HSObject implements MessageEndpoint {

    HSMessageEndpoint(JNIEnv env, JObject handle) {
        super(env, handle);
    }
}
