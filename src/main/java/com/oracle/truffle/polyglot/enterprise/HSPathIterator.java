package com.oracle.truffle.polyglot.enterprise;

import java.nio.file.Path;
import java.util.Iterator;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

/**
 * Base of the guest's proxy for a host Path iterator.
 */
abstract class HSPathIterator extends HSObject implements Iterator<Path> {

    HSPathIterator(JNIEnv env, JObject handle) {
        super(env, handle);
    }
}
