package com.oracle.truffle.polyglot.enterprise;

import java.nio.channels.SeekableByteChannel;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

/**
 * Base of the guest's proxy for a host SeekableByteChannel.
 */
abstract class HSSeekableByteChannel extends HSObject implements SeekableByteChannel {

    HSSeekableByteChannel(JNIEnv env, JObject handle) {
        super(env, handle);
    }
}
