/*
 * Stand-in for the engine API's file system, with the calls that the bridges carry, and a
 * default one that hands every call on to java.nio over this machine's files.
 */
package org.graalvm.polyglot.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.Map;
import java.util.Set;

public interface FileSystem {

    Path parsePath(URI uri);

    Path parsePath(String path);

    void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException;

    void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException;

    void delete(Path path) throws IOException;

    SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException;

    DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException;

    Path toAbsolutePath(Path path);

    Path toRealPath(Path path, LinkOption... linkOptions) throws IOException;

    Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException;

    void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException;

    void copy(Path source, Path target, CopyOption... options) throws IOException;

    void move(Path source, Path target, CopyOption... options) throws IOException;

    void createLink(Path link, Path existing) throws IOException;

    void createSymbolicLink(Path link, Path target, FileAttribute<?>... attrs) throws IOException;

    Path readSymbolicLink(Path link) throws IOException;

    void setCurrentWorkingDirectory(Path currentWorkingDirectory);

    String getSeparator();

    String getPathSeparator();

    String getMimeType(Path path);

    Charset getEncoding(Path path);

    Path getTempDirectory();

    boolean isSameFile(Path path1, Path path2, LinkOption... options) throws IOException;

    /**
     * A file system over this machine's files. A null directory filter lists every entry; the
     * working directory is the process's and stays so; a file's encoding is unknown (null).
     */
    static FileSystem newDefaultFileSystem() {
        return new FileSystem() {

            public Path parsePath(URI uri) {
                return Paths.get(uri);
            }

            public Path parsePath(String path) {
                return Paths.get(path);
            }

            public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
                path.getFileSystem().provider().checkAccess(path, modes.toArray(new AccessMode[0]));
            }

            public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
                Files.createDirectory(dir, attrs);
            }

            public void delete(Path path) throws IOException {
                Files.delete(path);
            }

            public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
                return Files.newByteChannel(path, options, attrs);
            }

            public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
                return filter == null ? Files.newDirectoryStream(dir) : Files.newDirectoryStream(dir, filter);
            }

            public Path toAbsolutePath(Path path) {
                return path.toAbsolutePath();
            }

            public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
                return path.toRealPath(linkOptions);
            }

            public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
                return Files.readAttributes(path, attributes, options);
            }

            public void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException {
                Files.setAttribute(path, attribute, value, options);
            }

            public void copy(Path source, Path target, CopyOption... options) throws IOException {
                Files.copy(source, target, options);
            }

            public void move(Path source, Path target, CopyOption... options) throws IOException {
                Files.move(source, target, options);
            }

            public void createLink(Path link, Path existing) throws IOException {
                Files.createLink(link, existing);
            }

            public void createSymbolicLink(Path link, Path target, FileAttribute<?>... attrs) throws IOException {
                Files.createSymbolicLink(link, target, attrs);
            }

            public Path readSymbolicLink(Path link) throws IOException {
                return Files.readSymbolicLink(link);
            }

            public void setCurrentWorkingDirectory(Path currentWorkingDirectory) {
                // This always throws here, unlike the engine's default file system, which takes an
                // absolute path as the new base for resolving relative ones.
                throw new UnsupportedOperationException("The working directory of this process cannot be changed");
            }

            public String getSeparator() {
                return FileSystems.getDefault().getSeparator();
            }

            public String getPathSeparator() {
                return File.pathSeparator;
            }

            public String getMimeType(Path path) {
                try {
                    return Files.probeContentType(path);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public Charset getEncoding(Path path) {
                return null;
            }

            public Path getTempDirectory() {
                return Paths.get(System.getProperty("java.io.tmpdir"));
            }

            public boolean isSameFile(Path path1, Path path2, LinkOption... options) throws IOException {
                // The link options are dropped here, so links are always followed, whereas the
                // engine API's default compares the paths made real with the given options.
                return Files.isSameFile(path1, path2);
            }
        };
    }
}
