package com.oracle.truffle.polyglot.enterprise;

/**
 * Base of the guest's proxy for a host Process.
 */
abstract class HSProcess extends Process {

    final HSPolyglotObject delegate;

    HSProcess(HSPolyglotObject delegate) {
        this.delegate = delegate;
    }
}
