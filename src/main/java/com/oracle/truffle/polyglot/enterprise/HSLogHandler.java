package com.oracle.truffle.polyglot.enterprise;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Base of the guest's log handler that publishes to the host's log handler.
 */
abstract class HSLogHandler extends Handler {

    final HSPolyglotObject hostHandler;

    HSLogHandler(HSPolyglotObject hostHandler) {
        this.hostHandler = hostHandler;
    }

    @Override
    public void publish(LogRecord logRecord) {
        publishImpl(logRecord);
    }

    @Override
    public void flush() {
        flushImpl();
    }

    @Override
    public void close() {
        flush();
    }

    abstract void publishImpl(LogRecord logRecord);

    abstract void flushImpl();
}
