/*
 * Holds the NativeObject of a reader inside the isolate for host-side Reader subclasses, which
 * implement read and close themselves.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.Reader;

import org.graalvm.nativebridge.NativeObject;

/**
 * Base of the host's proxy for a Reader inside an isolate.
 */
abstract class NativeReader extends Reader {

    final NativeObject isolateReader;

    NativeReader(NativeObject isolateReader) {
        this.isolateReader = isolateReader;
    }
}
