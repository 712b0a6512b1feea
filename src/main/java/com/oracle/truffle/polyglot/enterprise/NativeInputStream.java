package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;

import org.graalvm.nativebridge.NativeObject;

/**
 * Base of the host's proxy for an InputStream inside an isolate.
 */
abstract class NativeInputStream extends InputStream {

    final NativeObject isolateInputStream;

    NativeInputStream(NativeObject isolateInputStream) {
        this.isolateInputStream = isolateInputStream;
    }
}
