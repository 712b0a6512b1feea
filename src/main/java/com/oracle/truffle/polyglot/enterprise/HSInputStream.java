package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;

/**
 * Base of the guest's proxy for a host InputStream.
 */
abstract class HSInputStream extends InputStream {

    final HSPolyglotObject hostInputStream;

    HSInputStream(HSPolyglotObject hostInputStream) {
        this.hostInputStream = hostInputStream;
    }
}
