/*
 * Checks guest-side proxies of host streams and callbacks: an InputStream, an OutputStream, a
 * LogHandler and a MessageEndpoint. Each host object is an anonymous subclass or implementation
 * that records what it receives, sets flags, or throws chosen exceptions; the test calls through
 * the proxy and checks that the host saw the same bytes, records and messages. Stream tests trace
 * buffer offsets and positions to show data lands exactly where asked and that nothing is copied
 * at end of stream. Exception tests show host exceptions reaching the guest with their own class,
 * message and stack, or as a plain RuntimeException when that is not possible.
 */
package com.oracle.truffle.polyglot.enterprise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.LogHandler;
import org.graalvm.polyglot.io.MessageEndpoint;
import org.junit.jupiter.api.Test;

class HostStreamsTest extends GuestSideTest {

    /**
     * Ten known ASCII bytes used as content, so every position can be traced to a digit.
     */
    private static final byte[] DIGITS = "0123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    void guestReadsHostInputStream() throws IOException {
        boolean[] closed = new boolean[1];
        // The subclass only records close, so the test can see the guest's close reach the host
        // stream.
        InputStream in = HSInputStreamGen.createNativeToHS(host(new ByteArrayInputStream(DIGITS) {
            @Override
            public void close() {
                closed[0] = true;
            }
        }), env);
        assertTrue(in.markSupported());
        // After reading 0 the stream is at position 1, where mark then sets its return point.
        assertEquals('0', in.read());
        in.mark(10);
        byte[] buffer = new byte[6];
        // Two bytes, 1 and 2, go to indices 1 and 2; readNBytes then puts 3, 4 and 5 at indices 3
        // to 5, and index 0 stays 0.
        assertEquals(2, in.read(buffer, 1, 2));
        assertEquals(3, in.readNBytes(buffer, 3, 3));
        assertArrayEquals(new byte[]{0, '1', '2', '3', '4', '5'}, buffer);
        // reset goes back to the mark at position 1, so the next two bytes are 1 and 2 again.
        in.reset();
        assertArrayEquals(new byte[]{'1', '2'}, in.readNBytes(2));
        // skip passes 3 and skipNBytes passes 4, leaving the five bytes 5 to 9.
        assertEquals(1, in.skip(1));
        in.skipNBytes(1);
        assertEquals(5, in.available());
        assertArrayEquals(new byte[]{'5', '6', '7', '8', '9'}, in.readAllBytes());
        in.close();
        assertTrue(closed[0]);
    }

    @Test
    void endOfStreamCopiesNothing() throws IOException {
        // An empty host stream, used to show that end of stream copies nothing into the guest's
        // buffer.
        InputStream in = HSInputStreamGen.createNativeToHS(host(new ByteArrayInputStream(new byte[0])), env);
        byte[] buffer = {7, 7};
        // read reports end of stream with -1 and readNBytes with 0, and the buffer keeps its 7, 7.
        assertEquals(-1, in.read(buffer, 0, 2));
        assertEquals(0, in.readNBytes(buffer, 0, 2));
        assertArrayEquals(new byte[]{7, 7}, buffer);
        assertEquals(-1, in.read());
    }

    @Test
    void hostExceptionsComeBackWithTheirOwnType() {
        // The host stream throws a checked IOException from read and an UncheckedIOException from
        // readAllBytes.
        InputStream in = HSInputStreamGen.createNativeToHS(host(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("device gone");
            }

            @Override
            public byte[] readAllBytes() {
                throw new UncheckedIOException("wrapped", new IOException());
            }
        }), env);
        IOException ioException = assertThrows(IOException.class, in::read);
        assertEquals("device gone", ioException.getMessage());
        // The top stack frame names read, the method that threw, so the stack is carried along
        // with the message.
        assertEquals("read", ioException.getStackTrace()[0].getMethodName());
        // A class without a constructor that takes the message comes back as the plainest
        // exception that names it.
        RuntimeException other = assertThrows(RuntimeException.class, in::readAllBytes);
        assertEquals(RuntimeException.class, other.getClass());
        // The message joins the original class name and the original message.
        assertEquals("java.io.UncheckedIOException: wrapped", other.getMessage());
    }

    @Test
    void guestWritesHostOutputStream() throws IOException {
        boolean[] flushedAndClosed = new boolean[2];
        // Flags record that flush and close reached the host stream.
        ByteArrayOutputStream hostStream = new ByteArrayOutputStream() {
            @Override
            public void flush() {
                flushedAndClosed[0] = true;
            }

            @Override
            public void close() {
                flushedAndClosed[1] = true;
            }
        };
        var out = HSOutputStreamGen.createNativeToHS(host(hostStream), env);
        out.write('0');
        // Offset 4 and length 3 send only 4, 5 and 6, so the host holds 0456.
        out.write(DIGITS, 4, 3);
        out.flush();
        out.close();
        assertEquals("0456", hostStream.toString(StandardCharsets.US_ASCII));
        assertArrayEquals(new boolean[]{true, true}, flushedAndClosed);
    }

    @Test
    void hostLogHandlerReceivesAnEqualRecord() {
        List<LogRecord> published = new ArrayList<>();
        boolean[] flushed = new boolean[1];
        LogHandler hostHandler = new LogHandler() {
            @Override
            public void publish(LogRecord logRecord) {
                published.add(logRecord);
            }

            @Override
            public void flush() {
                flushed[0] = true;
            }
        };
        var handler = HSLogHandlerGen.createNativeToHS(host(hostHandler), env);
        // Placeholders and parameters, one of them null, so the null element must survive the
        // crossing.
        LogRecord logRecord = new LogRecord(Level.WARNING, "{0} of {1} failed {2}");
        logRecord.setLoggerName("engine.io");
        logRecord.setParameters(new Object[]{3, "reads", null});
        // A nanosecond part checks the instant is carried at full precision.
        logRecord.setInstant(Instant.ofEpochSecond(1_700_000_000L, 123_456_789));
        logRecord.setSourceClassName("Reader");
        logRecord.setSourceMethodName("fill");
        logRecord.setThrown(new IOException("short read"));
        handler.publish(logRecord);
        handler.flush();

        LogRecord received = published.get(0);
        assertEquals(Level.WARNING, received.getLevel());
        assertEquals("engine.io", received.getLoggerName());
        // The message is compared unformatted, so its placeholders must not be filled in on the
        // way.
        assertEquals(logRecord.getMessage(), received.getMessage());
        assertArrayEquals(logRecord.getParameters(), received.getParameters());
        assertEquals(logRecord.getInstant(), received.getInstant());
        // A LogRecord gets its sequence number when it is created, so the host must receive the
        // original number and not a new one.
        assertEquals(logRecord.getSequenceNumber(), received.getSequenceNumber());
        assertEquals("Reader", received.getSourceClassName());
        assertEquals("fill", received.getSourceMethodName());
        // The thrown exception arrives as an IOException with its message.
        assertInstanceOf(IOException.class, received.getThrown());
        assertEquals("short read", received.getThrown().getMessage());
        assertTrue(flushed[0]);
    }

    @Test
    void recordWithoutParametersOrThrownStaysSo() {
        List<LogRecord> published = new ArrayList<>();
        var handler = HSLogHandlerGen.createNativeToHS(host(new LogHandler() {
            @Override
            public void publish(LogRecord logRecord) {
                published.add(logRecord);
            }

            @Override
            public void flush() {
            }
        }), env);
        // A null message and no parameters or thrown; each must arrive as null rather than as an
        // empty value.
        handler.publish(new LogRecord(Level.FINE, null));
        assertEquals(Level.FINE, published.get(0).getLevel());
        assertNull(published.get(0).getMessage());
        assertNull(published.get(0).getParameters());
        assertNull(published.get(0).getThrown());
    }

    @Test
    void hostMessageEndpointReceivesWhatIsSent() throws IOException {
        List<String> received = new ArrayList<>();
        MessageEndpoint hostEndpoint = new MessageEndpoint() {
            @Override
            public void sendText(String text) {
                received.add("text " + text);
            }

            @Override
            public void sendBinary(ByteBuffer data) {
                // Records the remaining count and the byte at absolute index 0 of the buffer the
                // host receives.
                received.add("binary " + data.remaining() + " " + data.get(0));
            }

            @Override
            public void sendPing(ByteBuffer data) {
                received.add("ping " + StandardCharsets.US_ASCII.decode(data));
            }

            @Override
            public void sendPong(ByteBuffer data) {
                received.add("pong " + StandardCharsets.US_ASCII.decode(data));
            }

            @Override
            public void sendClose() {
                received.add("close");
            }
        };
        MessageEndpoint endpoint = HSMessageEndpointGen.createNativeToHS(env, JObject.of(hostEndpoint));
        // A 1000-byte buffer with 42 at index 10; from position 10, 990 bytes remain.
        byte[] large = new byte[1000];
        Arrays.fill(large, (byte) 5);
        large[10] = 42;
        ByteBuffer binary = ByteBuffer.wrap(large).position(10);

        endpoint.sendText("hello");
        endpoint.sendBinary(binary);
        // Offset 2 and length 3 of the digits give 234.
        endpoint.sendPing(ByteBuffer.wrap(DIGITS, 2, 3));
        endpoint.sendPong(ByteBuffer.wrap(DIGITS));
        endpoint.sendClose();
        // Binary arrives as 990 bytes with 42 at index 0, so the host gets only the remaining
        // bytes, starting at its own index 0.
        assertEquals(List.of("text hello", "binary 990 42", "ping 234", "pong 0123456789", "close"), received);
        // The caller's buffer is still at position 10, so sending does not consume it.
        assertEquals(10, binary.position());
    }
}
