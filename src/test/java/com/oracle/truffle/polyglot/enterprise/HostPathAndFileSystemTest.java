/*
 * Checks that guest-side Path and FileSystem proxies, built over a host default file system and
 * host paths, answer exactly as the host objects would. Each test makes real files under the JUnit
 * temporary folder, drives them through a proxy, and then checks the effect with plain java.nio
 * Files calls on the host side. The fileSystem field is rebuilt before every test, and guestPath
 * wraps any host path on demand, so proxies from both sources can be mixed in one call. Other
 * cases cover null and empty arguments, a directory filter that calls back into the guest, byte
 * channels, exception types, and long attribute sets and URIs.
 */
package com.oracle.truffle.polyglot.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.polyglot.io.FileSystem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs on the guest side; env, used to build every proxy, is inherited from GuestSideTest.
 */
class HostPathAndFileSystemTest extends GuestSideTest {

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so tests never see
     * each other's files.
     */
    @TempDir
    Path folder;

    /**
     * Guest-side proxy of a host default file system, through which the tests reach the host disk.
     */
    private FileSystem fileSystem;

    @BeforeEach
    void openFileSystem() {
        // Rebuilt before each test, so every test gets a proxy over a new host default file
        // system.
        fileSystem = HSFileSystemGen.createNativeToHS(env, JObject.of(FileSystem.newDefaultFileSystem()));
    }

    /**
     * Each call makes a new proxy, even for the same host path, which the equality check below
     * relies on.
     */
    private Path guestPath(Path hostPath) {
        return HSPathGen.createNativeToHS(env, JObject.of(hostPath));
    }

    @Test
    void guestPathAnswersAsTheHostPath() throws IOException {
        // Builds folder/dir/file.txt so that the last two names are known for getName and subpath.
        Path file = Files.createFile(Files.createDirectory(folder.resolve("dir")).resolve("file.txt"));
        Path path = guestPath(file);
        Path dir = path.getParent();

        assertTrue(path.isAbsolute());
        assertEquals("file.txt", path.getFileName().toString());
        assertEquals("/", path.getRoot().toString());
        assertEquals(file.getNameCount(), path.getNameCount());
        // For a path of n names, index n-2 is the parent's name, here dir.
        assertEquals("dir", path.getName(file.getNameCount() - 2).toString());
        // subpath(n-2, n) keeps the last two names, so it prints as dir/file.txt.
        assertEquals("dir/file.txt", path.subpath(file.getNameCount() - 2, file.getNameCount()).toString());
        // startsWith is tried both with a guest Path and with a String, which are separate
        // overloads.
        assertTrue(path.startsWith(dir) && path.startsWith(folder.toString()));
        assertTrue(path.endsWith(path.getFileName()) && path.endsWith("dir/file.txt"));
        // Normalizing dir/x/../file.txt drops the x/.. pair and gives back the host file's own
        // string.
        assertEquals(file.toString(), dir.resolve("x/../file.txt").normalize().toString());
        assertEquals(file.toString(), dir.resolve(path.getFileName()).toString());
        assertEquals(dir.resolve("other").toString(), path.resolveSibling("other").toString());
        assertEquals(file.toString(), path.resolveSibling(path.getFileName()).toString());
        assertEquals("file.txt", dir.relativize(path).toString());
        assertEquals(file.toUri(), path.toUri());
        assertEquals(file.toString(), path.toAbsolutePath().toString());
        // Compared with the host's real path rather than with file itself, because a real path can
        // differ from the path it was asked for.
        assertEquals(file.toRealPath().toString(), path.toRealPath().toString());
        // The parent's names are a prefix of the child's, so the child sorts after it and
        // compareTo is positive.
        assertTrue(path.compareTo(dir) > 0);
        // A second, separate proxy of the same host path must compare equal, so equality has to go
        // by the host path and not by proxy identity.
        assertEquals(guestPath(file), path);
        // The hash must match the host's, or proxies and host paths would disagree inside
        // hash-based collections.
        assertEquals(file.hashCode(), path.hashCode());
        List<String> names = new ArrayList<>();
        // Iterating the proxy yields one Path per name element, the last one being the file name.
        for (Path name : path) {
            names.add(name.toString());
        }
        assertEquals(file.getNameCount(), names.size());
        assertEquals("file.txt", names.get(names.size() - 1));
    }

    @Test
    void nullsCrossAsNull() throws IOException {
        // A one-name relative path has neither root nor parent, and both must come back as null
        // rather than as a proxy.
        Path relative = guestPath(Paths.get("relative"));
        assertNull(relative.getRoot());
        assertNull(relative.getParent());
        assertFalse(relative.equals(null));
        // The host file system answers null here, and the proxy must pass that null through
        // unchanged.
        assertNull(fileSystem.getEncoding(relative));
        // A null Path argument reaches the host file system as null.
        assertThrows(NullPointerException.class, () -> fileSystem.readSymbolicLink(null));
    }

    @Test
    void nullVarargsStayNullUnlikeEmptyOnes() throws IOException {
        Path source = Files.writeString(folder.resolve("source"), "x");
        Path path = guestPath(source);
        // An empty LinkOption array acts as no options and resolves the path normally.
        assertEquals(source.toRealPath().toString(), path.toRealPath(new LinkOption[0]).toString());
        // A null array is passed on as null instead of being turned into an empty one, so the host
        // call throws NullPointerException.
        assertThrows(NullPointerException.class, () -> path.toRealPath((LinkOption[]) null));
        // A copy with no options succeeds and leaves a real copy on disk.
        fileSystem.copy(path, guestPath(folder.resolve("copy")));
        assertTrue(Files.exists(folder.resolve("copy")));
        assertThrows(NullPointerException.class, () -> fileSystem.copy(path, guestPath(folder.resolve("none")), (CopyOption[]) null));
    }

    @Test
    void guestChangesAndReadsRealFiles() throws IOException {
        // parsePath gives a guest path straight from the file system, the second way of getting
        // one besides guestPath.
        Path dir = fileSystem.parsePath(folder.resolve("made").toString());
        // The permission attribute must reach the host, so the new directory ends up exactly
        // rwx------.
        fileSystem.createDirectory(dir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(folder.resolve("made")));
        // checkAccess returns normally when access is allowed and throws otherwise, so reaching
        // the next line is the check.
        fileSystem.checkAccess(dir, Set.of(AccessMode.READ, AccessMode.WRITE));

        Path file = dir.resolve("file.txt");
        // Written from the host side; the seven bytes of content are why size reads back as 7
        // below.
        Files.writeString(folder.resolve("made/file.txt"), "content");
        FileTime time = FileTime.fromMillis(1_600_000_000_123L);
        // Setting an attribute by name through the proxy must change the host file's modification
        // time to the same FileTime.
        fileSystem.setAttribute(file, "basic:lastModifiedTime", time);
        assertEquals(time, Files.getLastModifiedTime(folder.resolve("made/file.txt")));
        // A comma list after the view prefix returns only those three attributes, so the map must
        // equal exactly these entries.
        Map<String, Object> attributes = fileSystem.readAttributes(file, "basic:size,lastModifiedTime,isRegularFile");
        assertEquals(Map.of("size", 7L, "lastModifiedTime", time, "isRegularFile", true), attributes);

        Path copy = dir.resolve("copy.txt");
        fileSystem.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
        Path moved = dir.resolve("moved.txt");
        fileSystem.move(copy, moved, StandardCopyOption.ATOMIC_MOVE);
        Path hardLink = dir.resolve("hard.txt");
        fileSystem.createLink(hardLink, file);
        Path symbolicLink = dir.resolve("symbolic.txt");
        // The link target is the bare name file.txt, so it resolves inside made/ and reads back as
        // that same relative name.
        fileSystem.createSymbolicLink(symbolicLink, file.getFileName());
        assertEquals("file.txt", fileSystem.readSymbolicLink(symbolicLink).toString());
        // A null filter lists every entry; copy.txt is gone because it was moved to moved.txt.
        assertEquals(Set.of("file.txt", "moved.txt", "hard.txt", "symbolic.txt"), names(fileSystem.newDirectoryStream(dir, null)));
        assertTrue(fileSystem.isSameFile(file, hardLink));
        // toRealPath follows the symbolic link to the file itself, which compares equal to the
        // guest path of that file.
        assertEquals(file, fileSystem.toRealPath(symbolicLink));
        // A path parsed from the file's URI equals the absolute form of moved, so both parsePath
        // overloads agree.
        assertEquals(fileSystem.parsePath(folder.resolve("made/moved.txt").toUri()), fileSystem.toAbsolutePath(moved));
        assertEquals("content", Files.readString(folder.resolve("made/moved.txt")));
        assertEquals("text/plain", fileSystem.getMimeType(file));

        // The entries go before the directory, since a directory that still holds files cannot be
        // deleted.
        for (Path entry : List.of(file, moved, hardLink, symbolicLink, dir)) {
            fileSystem.delete(entry);
        }
        assertFalse(Files.exists(folder.resolve("made")));
        assertEquals(File.separator, fileSystem.getSeparator());
        assertEquals(File.pathSeparator, fileSystem.getPathSeparator());
        assertEquals(System.getProperty("java.io.tmpdir"), fileSystem.getTempDirectory().toString());
        // The host's UnsupportedOperationException must reach the guest with that same type.
        assertThrows(UnsupportedOperationException.class, () -> fileSystem.setCurrentWorkingDirectory(dir));
    }

    @Test
    void directoryStreamListsWithAndWithoutGuestFilter() throws IOException {
        // Three files, two of them ending in .txt, so the filter below has something to reject.
        for (String name : List.of("a.txt", "b.log", "c.txt")) {
            Files.createFile(folder.resolve(name));
        }
        Path dir = fileSystem.parsePath(folder.toString());
        assertEquals(Set.of("a.txt", "b.log", "c.txt"), names(fileSystem.newDirectoryStream(dir, null)));

        List<String> seen = new ArrayList<>();
        // The filter is guest code; the host directory stream calls back into it for each entry,
        // and it records every name it is shown.
        DirectoryStream.Filter<Path> guestFilter = entry -> {
            seen.add(entry.getFileName().toString());
            return entry.getFileName().toString().endsWith(".txt");
        };
        // Only the two .txt names pass the guest filter.
        assertEquals(Set.of("a.txt", "c.txt"), names(fileSystem.newDirectoryStream(dir, guestFilter)));
        // The filter saw all three names, including the rejected b.log, so every entry went
        // through it.
        assertEquals(Set.of("a.txt", "b.log", "c.txt"), new TreeSet<>(seen));
    }

    @Test
    void byteChannelWritesSeeksAndReads() throws IOException {
        Path file = fileSystem.parsePath(folder.resolve("channel.bin").toString());
        // CREATE_NEW fails if the file already exists; the fresh temporary folder makes sure it
        // does not.
        try (SeekableByteChannel channel = fileSystem.newByteChannel(file, Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE))) {
            // The buffer starts at position 2, so only the eight bytes 23456789 are written.
            ByteBuffer source = ByteBuffer.wrap("0123456789".getBytes(StandardCharsets.US_ASCII)).position(2);
            // write consumes the buffer up to its limit 10 and moves both the buffer and the
            // channel on by 8.
            assertEquals(8, channel.write(source));
            assertEquals(10, source.position());
            assertEquals(8, channel.position());
            assertEquals(8, channel.size());

            // Target position 1 leaves index 0 untouched, showing data lands at the buffer's
            // position.
            ByteBuffer target = ByteBuffer.allocate(10).position(1);
            // From position 3 of 23456789, five bytes 56789 remain; they fill target indices 1 to
            // 5 and move its position to 6.
            assertEquals(5, channel.position(3).read(target));
            assertEquals(6, target.position());
            assertEquals("56789", new String(target.array(), 1, 5, StandardCharsets.US_ASCII));
            // At end of file read returns -1 and copies nothing, so the target position stays at
            // 6.
            assertEquals(-1, channel.read(target));
            assertEquals(6, target.position());

            // truncate(4) keeps the first four bytes 2345 and returns the channel, whose size is
            // then 4.
            assertEquals(4, channel.truncate(4).size());
            assertTrue(channel.isOpen());
            // Closed inside the try to check isOpen afterwards; the try statement then closes it a
            // second time.
            channel.close();
            assertFalse(channel.isOpen());
        }
        assertEquals("2345", Files.readString(folder.resolve("channel.bin")));
    }

    @Test
    void fileSystemErrorsComeBackWithTheirOwnType() {
        Path missing = fileSystem.parsePath(folder.resolve("missing").toString());
        // Deleting a missing file fails on the host with NoSuchFileException, and the guest sees
        // that same type with the missing path as its message.
        NoSuchFileException exception = assertThrows(NoSuchFileException.class, () -> fileSystem.delete(missing));
        assertEquals(folder.resolve("missing").toString(), exception.getMessage());
    }

    @Test
    void payloadsOverTheStackBufferCross() throws IOException {
        Path file = Files.writeString(folder.resolve("f"), "x");
        // posix:* returns every POSIX attribute, among them owner and group principals and a
        // permission set, not just simple values.
        Map<String, Object> attributes = fileSystem.readAttributes(guestPath(file), "posix:*");
        assertEquals(Files.readAttributes(file, "posix:*").keySet(), attributes.keySet());
        assertEquals(Files.getOwner(file), attributes.get("owner"));
        assertEquals(Files.readAttributes(file, "posix:group").get("group"), attributes.get("group"));
        assertEquals(Files.getPosixFilePermissions(file), attributes.get("permissions"));
        // Two separate reads of the same file give equal fileKeys and the folder's key differs, so
        // keys keep their identity when crossing.
        assertEquals(attributes.get("fileKey"), fileSystem.readAttributes(guestPath(file), "basic:fileKey").get("fileKey"));
        assertNotEquals(attributes.get("fileKey"), fileSystem.readAttributes(guestPath(folder), "basic:fileKey").get("fileKey"));
        // Setting the group just read back must succeed, so the returned principal is accepted
        // again by the host.
        fileSystem.setAttribute(guestPath(file), "posix:group", attributes.get("group"));

        // Two 120-character names make the path and its URI well over 240 characters.
        Path deep = Files.createDirectories(folder.resolve("d".repeat(120)).resolve("e".repeat(120)));
        URI longUri = deep.toUri();
        // The long URI must parse to the same path and convert back to the same URI.
        Path parsed = fileSystem.parsePath(longUri);
        assertEquals(deep.toString(), parsed.toString());
        assertEquals(longUri, parsed.toUri());
    }

    /**
     * Drains and closes a directory stream, returning its entries' file names sorted;
     * try-with-resources closes it even if iteration throws.
     */
    private static Set<String> names(DirectoryStream<Path> stream) throws IOException {
        Set<String> names = new TreeSet<>();
        try (stream) {
            Iterator<Path> entries = stream.iterator();
            while (entries.hasNext()) {
                names.add(entries.next().getFileName().toString());
            }
        }
        return names;
    }
}
