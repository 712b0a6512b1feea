/*
 * Checks the reverse direction: host-side views of a Reader and of source dispatch objects that
 * live in the isolate. Each isolate object is registered in NativeObjectHandles and paired with
 * the current isolate as a NativeObject, and the NativeReaderGen and NativeSourceDispatchGen
 * factories build the host views over it. TestSourceDispatch is the isolate's own
 * AbstractSourceDispatch over TestSource records, and the source tests compare every host answer
 * with what that dispatch computes, including line arithmetic, byte streams, equality, nulls and
 * exceptions.
 */
package com.oracle.truffle.polyglot.enterprise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.AbstractSourceDispatch;
import org.graalvm.polyglot.io.ByteSequence;
import org.junit.jupiter.api.Test;

class IsolateReaderAndSourceTest {

    /**
     * The isolate the tests run in, taken from its raw value; every NativeObject here refers to
     * it.
     */
    private static final NativeIsolate ISOLATE = NativeIsolate.get(CurrentIsolate.getIsolate().rawValue());
    /**
     * Empty implementation, needed only as the constructor argument of the dispatches on both
     * sides.
     */
    private static final AbstractPolyglotImpl POLYGLOT = new AbstractPolyglotImpl() {
    };

    /** The host's reference to an object that lives in the isolate. */
    private static NativeObject inIsolate(Object isolateObject) {
        // Registers the object in the handle table and pairs the handle with the isolate.
        return new NativeObject(ISOLATE, NativeObjectHandles.create(isolateObject));
    }

    @Test
    void hostReadsIsolateReader() throws IOException {
        Reader reader = NativeReaderGen.create(inIsolate(new StringReader("abcdefgh")));
        assertTrue(reader.ready());
        assertTrue(reader.markSupported());
        assertEquals('a', reader.read());
        // After reading a the reader is at 1, where the mark is set.
        reader.mark(10);
        char[] buffer = new char[6];
        // b, c and d go to indices 2 to 4 of the six-char buffer, and the other slots stay 0.
        assertEquals(3, reader.read(buffer, 2, 3));
        assertArrayEquals(new char[]{0, 0, 'b', 'c', 'd', 0}, buffer);
        reader.reset();
        // reset returns to 1, skip passes b and c, and the next read gets d, e, f and g.
        assertEquals(2, reader.skip(2));
        assertEquals(4, reader.read(buffer, 0, 4));
        assertEquals("defg", new String(buffer, 0, 4));
        assertEquals('h', reader.read());
        // At end of input read returns -1 and leaves the buffer's defg in place.
        assertEquals(-1, reader.read(buffer, 0, 6));
        assertEquals("defg", new String(buffer, 0, 4));
        reader.close();
        // A read after close throws the StringReader's own IOException, so the isolate's message
        // crosses intact.
        IOException closed = assertThrows(IOException.class, reader::read);
        assertEquals("Stream closed", closed.getMessage());
    }

    @Test
    void isolateExceptionComesBackWithItsOwnType() {
        Reader reader = NativeReaderGen.create(inIsolate(new Reader() {
            @Override
            public int read(char[] cbuf, int off, int len) {
                // The message carries the offset this reader received, so the test can see what
                // arrived.
                throw new IllegalStateException("decoder failed at " + off);
            }

            @Override
            public void close() {
            }
        }));
        IllegalStateException exception = assertThrows(IllegalStateException.class, () -> reader.read(new char[4], 1, 2));
        // The host passed offset 1 but the isolate reader saw 0, so the isolate side reads into a
        // buffer of its own starting at 0.
        assertEquals("decoder failed at 0", exception.getMessage());
    }

    @Test
    void hostQueriesIsolateSource() throws IOException {
        String text = "first line\n" + "x".repeat(300) + "\nlast";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        TestSource receiver = new TestSource("Main.x", "/src/Main.x", text, bytes);
        AbstractSourceDispatch isolateDispatch = new TestSourceDispatch();
        NativeObject source = inIsolate(new NativeSourceDispatch.IsolateSource(isolateDispatch, receiver));
        NativeSourceDispatch dispatch = NativeSourceDispatchGen.create(POLYGLOT);

        assertEquals("Main.x", dispatch.getName(source));
        assertEquals("/src/Main.x", dispatch.getPath(source));
        assertTrue(dispatch.isCached(source));
        assertFalse(dispatch.isInteractive(source));
        assertEquals(new URL("file:/src/Main.x"), dispatch.getURL(source));
        assertEquals(URI.create("file:/src/Main.x"), dispatch.getURI(source));
        assertEquals(text.length(), dispatch.getLength(source));
        assertEquals(text, dispatch.getCharacters(source).toString());
        assertEquals("last", dispatch.getCharacters(source, 3).toString());
        assertEquals(3, dispatch.getLineCount(source));
        assertEquals(2, dispatch.getLineNumber(source, 12));
        assertEquals(2, dispatch.getColumnNumber(source, 12));
        assertEquals(11, dispatch.getLineStartOffset(source, 2));
        assertEquals(300, dispatch.getLineLength(source, 2));
        assertEquals("TestSource Main.x", dispatch.toString(source));
        assertEquals("Main.x".hashCode(), dispatch.hashCode(source));
        assertFalse(dispatch.isInternal(source));
        assertArrayEquals(bytes, dispatch.getBytes(source).toByteArray());
        assertArrayEquals(bytes, dispatch.getByteArray(source));
        assertTrue(dispatch.hasCharacters(source));
        assertTrue(dispatch.hasBytes(source));
        assertEquals("text/x-test", dispatch.getMimeType(source));
        assertEquals("test", dispatch.getLanguage(source));
        try (InputStream in = dispatch.getInputStream(source)) {
            assertEquals('f', in.read());
            byte[] buffer = new byte[5];
            assertEquals(4, in.read(buffer, 1, 4));
            // After f is read, four bytes go to indices 1 to 4 and spell irst.
            assertEquals("irst", new String(buffer, 1, 4, StandardCharsets.UTF_8));
            // Skips the space; the next byte, l, is read after mark and then reset.
            assertEquals(1, in.skip(1));
            assertTrue(in.markSupported());
            in.mark(4);
            assertEquals('l', in.read());
            in.reset();
            // Reads of 1 and 4 bytes and a skip of 1 leave the stream at 6, where reset returns
            // it, so all but 6 bytes remain.
            assertEquals(bytes.length - 6, in.available());
        }
        try (Reader reader = dispatch.getReader(source)) {
            assertEquals('f', reader.read());
        }
        NativeObject sameSource = inIsolate(new NativeSourceDispatch.IsolateSource(isolateDispatch, receiver));
        // A second IsolateSource over the same receiver is a different object, yet equals is true,
        // so the dispatch compares the receivers, which are identical.
        assertTrue(dispatch.equals(source, sameSource));
        // A different receiver fails the dispatch's identity check.
        assertFalse(dispatch.equals(source, inIsolate(new NativeSourceDispatch.IsolateSource(isolateDispatch, new TestSource("Other.x", null, "", null)))));
    }

    @Test
    void nullAnswersAndIsolateErrorsCrossAsThemselves() {
        // Every record field is null, so each dispatch answer built from it is null or fails.
        NativeObject source = inIsolate(new NativeSourceDispatch.IsolateSource(new TestSourceDispatch(), new TestSource(null, null, null, null)));
        NativeSourceDispatch dispatch = NativeSourceDispatchGen.create(POLYGLOT);
        // Null answers, including the missing streams and characters, must cross as null.
        assertNull(dispatch.getName(source));
        assertNull(dispatch.getInputStream(source));
        assertNull(dispatch.getReader(source));
        assertNull(dispatch.getCharacters(source));
        // A null second source gives false, since the receiver is not null.
        assertFalse(dispatch.equals(source, null));
        // The isolate's IllegalArgumentException must reach the host with its type and message.
        IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> dispatch.getLineLength(source, 9));
        assertEquals("No line 9", exception.getMessage());
    }

    /**
     * Content of one test source; any field may be null.
     */
    private record TestSource(String name, String path, String characters, byte[] bytes) {

        String[] lines() {
            // Limit -1 keeps trailing empty strings, so text ending in a newline counts one more
            // line; null characters make this throw NullPointerException.
            return characters.split("\n", -1);
        }
    }

    /** The isolate's own dispatch for its sources, which the host reaches through the bridge. */
    private static final class TestSourceDispatch extends AbstractSourceDispatch {

        TestSourceDispatch() {
            super(POLYGLOT);
        }

        private static TestSource source(Object receiver) {
            // Every receiver in these tests is a TestSource record, so the cast only fails on
            // misuse.
            return (TestSource) receiver;
        }

        @Override
        public String getName(Object receiver) {
            return source(receiver).name();
        }

        @Override
        public String getPath(Object receiver) {
            return source(receiver).path();
        }

        @Override
        public boolean isCached(Object receiver) {
            return true;
        }

        @Override
        public boolean isInteractive(Object receiver) {
            return false;
        }

        @Override
        public URL getURL(Object receiver) {
            try {
                // toURL can throw MalformedURLException, an IOException, which is wrapped because
                // getURL declares none.
                return getURI(receiver).toURL();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public URI getURI(Object receiver) {
            // For path /src/Main.x this gives file:/src/Main.x.
            return URI.create("file:" + source(receiver).path());
        }

        @Override
        public int getLength(Object receiver) {
            return source(receiver).characters().length();
        }

        @Override
        public CharSequence getCharacters(Object receiver) {
            return source(receiver).characters();
        }

        @Override
        public CharSequence getCharacters(Object receiver, int lineNumber) {
            // Line numbers start at 1, so line n is lines()[n - 1].
            return source(receiver).lines()[lineNumber - 1];
        }

        @Override
        public int getLineCount(Object receiver) {
            return source(receiver).lines().length;
        }

        @Override
        public int getLineNumber(Object receiver, int offset) {
            return source(receiver).characters().substring(0, offset).split("\n", -1).length;
        }

        @Override
        public int getColumnNumber(Object receiver, int offset) {
            return offset - source(receiver).characters().lastIndexOf('\n', offset - 1);
        }

        @Override
        public int getLineStartOffset(Object receiver, int lineNumber) {
            String[] lines = source(receiver).lines();
            return Arrays.stream(lines, 0, lineNumber - 1).mapToInt(line -> line.length() + 1).sum();
        }

        @Override
        public int getLineLength(Object receiver, int lineNumber) {
            // Checking null characters first keeps lines() from being called on null; a line past
            // the count gets the same IllegalArgumentException.
            if (source(receiver).characters() == null || lineNumber > getLineCount(receiver)) {
                throw new IllegalArgumentException("No line " + lineNumber);
            }
            return source(receiver).lines()[lineNumber - 1].length();
        }

        @Override
        public String toString(Object receiver) {
            return "TestSource " + source(receiver).name();
        }

        @Override
        public int hashCode(Object receiver) {
            return source(receiver).name().hashCode();
        }

        @Override
        public boolean isInternal(Object receiver) {
            return false;
        }

        @Override
        public ByteSequence getBytes(Object receiver) {
            return ByteSequence.create(source(receiver).bytes());
        }

        @Override
        public byte[] getByteArray(Object receiver) {
            return source(receiver).bytes();
        }

        @Override
        public boolean hasCharacters(Object receiver) {
            return source(receiver).characters() != null;
        }

        @Override
        public boolean hasBytes(Object receiver) {
            return source(receiver).bytes() != null;
        }

        @Override
        public String getMimeType(Object receiver) {
            return "text/x-test";
        }

        @Override
        public String getLanguage(Object receiver) {
            return "test";
        }

        @Override
        public InputStream getInputStream(Object receiver) {
            // No bytes gives a null stream, which the host must receive as null.
            return hasBytes(receiver) ? new ByteArrayInputStream(source(receiver).bytes()) : null;
        }

        @Override
        public Reader getReader(Object receiver) {
            // No characters gives a null reader, which the host must receive as null.
            return hasCharacters(receiver) ? new StringReader(source(receiver).characters()) : null;
        }

        @Override
        public boolean equals(Object receiver, Object other) {
            // Identity of the receivers, not of the IsolateSource wrappers, decides equality.
            return receiver == other;
        }
    }
}
