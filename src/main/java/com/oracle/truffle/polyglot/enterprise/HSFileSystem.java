package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.polyglot.io.FileSystem;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

/**
 * Base of the guest's proxy for a host FileSystem.
 */
abstract class HSFileSystem extends HSObject implements FileSystem {

    HSFileSystem(JNIEnv env, JObject handle) {
        super(env, handle);
    }
}
