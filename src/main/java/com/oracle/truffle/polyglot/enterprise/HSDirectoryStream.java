package com.oracle.truffle.polyglot.enterprise;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

/**
 * Base of the guest's proxy for a host DirectoryStream.
 */
abstract class HSDirectoryStream extends HSObject implements DirectoryStream<Path> {

    HSDirectoryStream(JNIEnv env, JObject handle) {
        super(env, handle);
    }
}
