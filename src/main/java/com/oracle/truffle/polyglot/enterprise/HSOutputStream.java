package com.oracle.truffle.polyglot.enterprise;

import java.io.OutputStream;

/**
 * Base of the guest's proxy for a host OutputStream.
 */
abstract class HSOutputStream extends OutputStream {

    final HSPolyglotObject hostOutputStream;

    HSOutputStream(HSPolyglotObject hostOutputStream) {
        this.hostOutputStream = hostOutputStream;
    }
}
