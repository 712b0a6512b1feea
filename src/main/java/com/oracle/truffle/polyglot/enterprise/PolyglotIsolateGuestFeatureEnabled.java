/*
 * Answers true on every call, so whatever is conditioned on this supplier always holds.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.function.BooleanSupplier;

/**
 * Says whether the guest-side entry points are in the isolate library. This library always builds
 * its guest side, so they are.
 */
final class PolyglotIsolateGuestFeatureEnabled implements BooleanSupplier {

    @Override
    public boolean getAsBoolean() {
        return true;
    }
}
