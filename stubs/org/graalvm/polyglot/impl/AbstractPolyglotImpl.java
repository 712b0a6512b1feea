/*
 * Stand-in for the engine's implementation API: the log handler that the host hands in, and the
 * dispatch that answers for a source receiver.
 */
package org.graalvm.polyglot.impl;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.util.logging.LogRecord;

import org.graalvm.polyglot.io.ByteSequence;

/**
 * Holds only the log handler type and the source dispatch. This stub's dispatch constructor
 * ignores its engine argument, whereas GraalVM's constructor rejects null with
 * Objects.requireNonNull.
 */
public abstract class AbstractPolyglotImpl {

    public interface LogHandler {

        void publish(LogRecord logRecord);

        void flush();
    }

    public abstract static class AbstractSourceDispatch {

        protected AbstractSourceDispatch(AbstractPolyglotImpl engineImpl) {
        }

        public abstract String getName(Object receiver);

        public abstract String getPath(Object receiver);

        public abstract boolean isCached(Object receiver);

        public abstract boolean isInteractive(Object receiver);

        public abstract URL getURL(Object receiver);

        public abstract URI getURI(Object receiver);

        public abstract int getLength(Object receiver);

        public abstract CharSequence getCharacters(Object receiver);

        public abstract CharSequence getCharacters(Object receiver, int lineNumber);

        public abstract int getLineCount(Object receiver);

        public abstract int getLineNumber(Object receiver, int offset);

        public abstract int getColumnNumber(Object receiver, int offset);

        public abstract int getLineStartOffset(Object receiver, int lineNumber);

        public abstract int getLineLength(Object receiver, int lineNumber);

        public abstract String toString(Object receiver);

        public abstract int hashCode(Object receiver);

        public abstract boolean isInternal(Object receiver);

        public abstract ByteSequence getBytes(Object receiver);

        public abstract byte[] getByteArray(Object receiver);

        public abstract boolean hasCharacters(Object receiver);

        public abstract boolean hasBytes(Object receiver);

        public abstract String getMimeType(Object receiver);

        public abstract String getLanguage(Object receiver);

        public abstract InputStream getInputStream(Object receiver);

        public abstract Reader getReader(Object receiver);

        public abstract boolean equals(Object receiver, Object other);
    }
}
