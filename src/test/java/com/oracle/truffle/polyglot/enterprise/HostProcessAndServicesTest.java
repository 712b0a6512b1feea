/*
 * Checks guest-side proxies of a host Process and of host PolyglotHostServices. The process tests
 * start real host commands, cat and sleep, wrap them with the inherited host and env, and drive
 * their whole life from the guest: streams, timed and untimed waits, exit codes, destroy and
 * interrupts. The services test installs an anonymous host implementation that records its
 * arguments or computes answers from them, then calls each method through the proxy and checks
 * what the host received and returned.
 */
package com.oracle.truffle.polyglot.enterprise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;
import org.junit.jupiter.api.Test;

class HostProcessAndServicesTest extends GuestSideTest {

    @Test
    void guestDrivesHostProcess() throws Exception {
        // cat copies its stdin to stdout and exits with 0 once stdin is closed.
        Process hostProcess = new ProcessBuilder("cat").start();
        Process process = HSProcessGen.createNativeToHS(host(hostProcess), env);
        assertTrue(process.isAlive());
        assertEquals(hostProcess.pid(), process.pid());
        assertEquals(hostProcess.pid(), process.toHandle().pid());
        assertTrue(process.supportsNormalTermination());
        // The short timed wait returns false because cat is still waiting for input.
        assertFalse(process.waitFor(10, TimeUnit.MILLISECONDS));
        // Closing stdin through try-with-resources is what lets cat finish.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write("echoed\n".getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes returns only when cat closes its stdout, so the whole echoed line is read.
        assertEquals("echoed\n", new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Nothing was written to stderr, so its first read is already end of stream.
        assertEquals(-1, process.getErrorStream().read());
        assertEquals(0, process.waitFor());
        assertEquals(0, process.exitValue());
        assertFalse(process.isAlive());

        Process sleeping = HSProcessGen.createNativeToHS(host(new ProcessBuilder("sleep", "60").start()), env);
        // destroy asks for normal termination; the ten-second wait must see the exit long before
        // the sixty-second sleep ends.
        sleeping.destroy();
        assertTrue(sleeping.waitFor(10, TimeUnit.SECONDS));
        Process sleepingLonger = HSProcessGen.createNativeToHS(host(new ProcessBuilder("sleep", "60").start()), env);
        // exitValue of a running process throws IllegalThreadStateException, which must reach the
        // guest with that type.
        assertThrows(IllegalThreadStateException.class, sleepingLonger::exitValue);
        Process killed = sleepingLonger.destroyForcibly();
        // destroyForcibly returns the process, and the proxy must hand back an HSProcess rather
        // than something else.
        assertInstanceOf(HSProcess.class, killed);
        // A forcibly killed process reports 128 plus the kill signal number 9.
        assertEquals(128 + 9, killed.waitFor());
    }

    @Test
    void interruptedWaitComesBackAsInterruptedException() throws IOException {
        Process hostProcess = new ProcessBuilder("sleep", "60").start();
        Process process = HSProcessGen.createNativeToHS(host(hostProcess), env);
        // With the interrupt flag set before the call, the wait throws InterruptedException at
        // once.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedException.class, process::waitFor);
        } finally {
            // Clearing the flag and killing sleep keep later tests unaffected; otherwise the
            // process would live on for sixty seconds.
            Thread.interrupted();
            hostProcess.destroyForcibly();
        }
    }

    @Test
    void hostServicesReceiveTheCalls() {
        FileSystem hostFileSystem = FileSystem.newDefaultFileSystem();
        List<Object> received = new ArrayList<>();
        // Each method leaves a trace the test can tell apart: attach stores its arguments as
        // given, detach stores them negated, and the predicates compare their inputs.
        PolyglotHostServices hostServices = new PolyglotHostServices() {
            @Override
            public void attachPolyglotThread(long encodedEngineDispatch, long hostThread, long encodedOptionsThread) {
                received.add(new long[]{encodedEngineDispatch, hostThread, encodedOptionsThread});
            }

            @Override
            public void detachPolyglotThread(long encodedEngineDispatch, long contextThread, long encodedOptionsThread) {
                // Negated so that detach entries cannot be mistaken for attach entries.
                received.add(new long[]{-encodedEngineDispatch, -contextThread, -encodedOptionsThread});
            }

            @Override
            public long retrieveHostStackOverflowLimit() {
                return 1L << 40;
            }

            @Override
            public boolean isInCurrentEngineHostCallback(long encodedEngineDispatch, long singleEngineId) {
                return encodedEngineDispatch == singleEngineId;
            }

            @Override
            public boolean isDefaultProcessHandler(ProcessHandler processHandler) {
                return processHandler == null;
            }

            @Override
            public boolean isInternalFileSystem(FileSystem fileSystem) {
                return fileSystem == hostFileSystem;
            }
        };
        PolyglotHostServices services = HSPolyglotHostServicesGen.createNativeToHS(env, JObject.of(hostServices));
        services.attachPolyglotThread(1, 2, 3);
        services.detachPolyglotThread(4, 5, 6);
        assertArrayEquals(new long[]{1, 2, 3}, (long[]) received.get(0));
        assertArrayEquals(new long[]{-4, -5, -6}, (long[]) received.get(1));
        assertEquals(1L << 40, services.retrieveHostStackOverflowLimit());
        assertTrue(services.isInCurrentEngineHostCallback(7, 7));
        assertFalse(services.isInCurrentEngineHostCallback(7, 8));
        // The null ProcessHandler must cross as null for the host's null check to answer true.
        assertTrue(services.isDefaultProcessHandler(null));
        // A proxy over the very host file system object must arrive back at the host as that same
        // object, while a proxy over another default instance must not.
        assertTrue(services.isInternalFileSystem(HSFileSystemGen.createNativeToHS(env, JObject.of(hostFileSystem))));
        assertFalse(services.isInternalFileSystem(HSFileSystemGen.createNativeToHS(env, JObject.of(FileSystem.newDefaultFileSystem()))));
    }
}
