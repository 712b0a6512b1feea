package com.oracle.truffle.polyglot.enterprise;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.polyglot.io.FileSystem;

/**
 * Plays the engine's part in both directions: the guest side reads a host InputStream and lists a
 * folder through a host FileSystem, and the host side reads a Reader inside the isolate.
 */
public final class Example {

    public static void main(String[] args) throws IOException {
        NativeIsolate isolate = NativeIsolate.get(CurrentIsolate.getIsolate().rawValue());
        Path folder = Files.createTempDirectory("example");
        Files.writeString(folder.resolve("a.txt"), "a");
        Files.writeString(folder.resolve("b.txt"), "b");

        // Guest side: the host hands in its objects as JNI references on a call into the isolate.
        JNIEnv env = new JNIEnv();
        try (JNIMethodScope scope = new JNIMethodScope("Example", env)) {
            InputStream hostInput = new ByteArrayInputStream("bytes of a host stream".getBytes(StandardCharsets.UTF_8));
            InputStream in = HSInputStreamGen.createNativeToHS(new HSPolyglotObject(env, JObject.of(hostInput)), env);
            System.out.println("guest read from a host InputStream: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));

            FileSystem fileSystem = HSFileSystemGen.createNativeToHS(env, JObject.of(FileSystem.newDefaultFileSystem()));
            Path dir = fileSystem.parsePath(folder.toString());
            try (DirectoryStream<Path> entries = fileSystem.newDirectoryStream(dir, entry -> entry.getFileName().toString().endsWith(".txt"))) {
                for (Path entry : entries) {
                    System.out.println("guest listed through a host FileSystem: " + entry.getFileName());
                    fileSystem.delete(entry);
                }
            }
            fileSystem.delete(dir);
        }

        // Host side: a Reader inside the isolate, known by its handle.
        long readerHandle = NativeObjectHandles.create(new StringReader("characters of an isolate reader"));
        try (Reader reader = NativeReaderGen.create(new NativeObject(isolate, readerHandle))) {
            StringBuilder chars = new StringBuilder();
            char[] buffer = new char[8];
            for (int n = reader.read(buffer, 0, buffer.length); n != -1; n = reader.read(buffer, 0, buffer.length)) {
                chars.append(buffer, 0, n);
            }
            System.out.println("host read from an isolate Reader: " + chars);
        }
    }
}
