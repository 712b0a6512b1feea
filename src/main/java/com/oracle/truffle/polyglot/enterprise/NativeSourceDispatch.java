/*
 * Gives host source dispatches their polyglot implementation, plus two static helpers that unwrap
 * an IsolateSource into the dispatch serving it and into its receiver.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.AbstractSourceDispatch;

/**
 * Base of the host's dispatch for sources inside an isolate. Its receivers are NativeObjects
 * whose handles stand for IsolateSource objects.
 */
abstract class NativeSourceDispatch extends AbstractSourceDispatch {

    /**
     * A source inside the isolate: the dispatch that answers for it, and its receiver.
     */
    record IsolateSource(AbstractSourceDispatch dispatch, Object receiver) {
    }

    NativeSourceDispatch(AbstractPolyglotImpl polyglotImpl) {
        super(polyglotImpl);
    }

    static AbstractSourceDispatch resolveNativeDelegate(Object source) {
        // The source must be an IsolateSource; any other object throws ClassCastException at this
        // cast.
        return ((IsolateSource) source).dispatch();
    }

    static Object resolveReceiver(Object source) {
        // A null source gives a null receiver rather than failing.
        return source == null ? null : ((IsolateSource) source).receiver();
    }
}
