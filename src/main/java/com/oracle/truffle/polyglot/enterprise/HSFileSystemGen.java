/*
 * Lets code on one side of a JNI boundary use an org.graalvm.polyglot.io.FileSystem object that
 * lives on the other side. StartPoint implements HSFileSystem by sending each call through JNI to
 * a static EndPoint method, which runs the same operation on the FileSystem object and returns the
 * result. Strings and path handles are passed directly, while URIs, option sets, varargs arrays,
 * attribute values, charsets and attribute maps travel as byte arrays written and read by matching
 * BinaryMarshallers that both classes look up from PolyglotJNIConfig. EndPoint wraps any Throwable
 * in a ForeignException, and StartPoint turns it back into the original exception. JNIData
 * resolves the EndPoint class and its method IDs once and shares them across StartPoint instances.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Map;
import java.util.Set;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativebridge.TypeLiteral;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.WordFactory;

/**
 * Holds the calling side (StartPoint) and the receiving side (EndPoint) of the bridge; callers
 * outside this class only use the static factory below.
 */
final class HSFileSystemGen {

    /**
     * Wraps a JNI reference to a FileSystem object in a StartPoint, so the caller gets an
     * HSFileSystem whose every method forwards through JNI to that object.
     */
    static HSFileSystem createNativeToHS(JNIEnv env, JObject nativePeer) {
        return new StartPoint(env, nativePeer);
    }

    /**
     * Proxy for a FileSystem on the far side of JNI. Every override follows one pattern: take the
     * JNIEnv of the current JNIMethodScope, marshal the arguments, call the EndPoint method whose
     * ID is cached in jniMethods_, then unmarshal or wrap the result. A ForeignException thrown by
     * the call is converted back into the original exception.
     */
    private static final class StartPoint extends HSFileSystem {

        /**
         * Marshallers that write arguments into the byte arrays EndPoint reads, and read the byte
         * arrays it returns. EndPoint looks up the same types with the same annotation classes, so
         * both sides agree on each byte layout.
         */
        private static final BinaryMarshaller<Charset> charsetMarshaller;
        private static final BinaryMarshaller<CopyOption> copyOptionMarshaller;
        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeOfObjectMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> mapOfStringObjectWithFileAttributeMapMarshaller;
        private static final BinaryMarshaller<Object> objectWithFileAttributeValueMarshaller;
        private static final BinaryMarshaller<Set<? extends AccessMode>> setOfExtendsAccessModeMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> setOfExtendsOpenOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            // The lookups run once, when StartPoint is initialised; a type with no registered
            // marshaller fails here rather than at the first file operation.
            JNIConfig config = PolyglotJNIConfig.getInstance();
            charsetMarshaller = config.lookupMarshaller(Charset.class);
            copyOptionMarshaller = config.lookupMarshaller(CopyOption.class);
            // A TypeLiteral subclass keeps the full generic type, so the config can pick a
            // marshaller for FileAttribute<?> instead of for the raw class.
            fileAttributeOfObjectMarshaller = config.lookupMarshaller(new TypeLiteral<FileAttribute<?>>(){});
            linkOptionMarshaller = config.lookupMarshaller(LinkOption.class);
            // The second argument names an annotation class that selects a specific marshaller
            // variant for Map<String, Object> (here a file attribute map), which a lookup by type
            // alone could not tell apart from other maps.
            mapOfStringObjectWithFileAttributeMapMarshaller = config.lookupMarshaller(new TypeLiteral<Map<String, Object>>(){}, PolyglotJNIConfig.FileAttributeMap.class);
            objectWithFileAttributeValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.FileAttributeValue.class);
            setOfExtendsAccessModeMarshaller = config.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>(){});
            setOfExtendsOpenOptionMarshaller = config.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>(){});
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
            uRIMarshaller = config.lookupMarshaller(URI.class);
        }

        /**
         * Shared JNI class and method IDs, taken from JNIData.cache_ so that each StartPoint does
         * not repeat the lookups.
         */
        final JNIData jniMethods_;

        StartPoint(JNIEnv env, JObject nativePeer) {
            super(env, nativePeer);
            // The first StartPoint built creates JNIData with the env passed in; every later
            // instance reuses that same object.
            JNIData methods = JNIData.cache_;
            if (methods == null) {
                methods = JNIData.cache_ = new JNIData(env);
            }
            this.jniMethods_ = methods;
        }

        /**
         * Sends a URI to the FileSystem's parsePath(URI) and wraps the returned path. The URI is
         * marshalled into a byte array, because JNI passes only objects of the receiving side and
         * primitive values.
         */
        @Override
        public java.nio.file.Path parsePath(java.net.URI uri) {
            try {
                JNIEnv env = JNIMethodScope.env();
                // A 256-byte stack buffer covers the common case without a native allocation; it
                // is valid only until this method returns.
                CCharPointer buffer0 = StackValue.get(256);
                // For example, a URI whose inferred size is 100 bytes is written into the 256-byte
                // stack buffer, and one inferred at 300 bytes gets a 300-byte malloc'd buffer
                // instead.
                int writeSize0 = uRIMarshaller.inferSize(uri);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 256) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 256;
                }
                try {
                    JByteArray arg0Data;
                    // The output writes into the chosen native buffer, starting at offset 0, with
                    // the capacity picked just above.
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        uRIMarshaller.write(buffer1, uri);
                        // The position after writing is the real byte count, which can be smaller
                        // than the buffer. Only those bytes are copied into the Java byte array,
                        // so the receiver never sees the unused tail.
                        int dataSize = buffer1.getPosition();
                        arg0Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg0Data, 0, dataSize, buffer1.getAddress());
                    }
                    // Slot 0 is the receiver's handle, which EndPoint gets as its FileSystem
                    // parameter, and slot 1 is the marshalled URI, matching the parsePath1Method
                    // descriptor.
                    JValue args = StackValue.get(2, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    args.addressOf(1).setJObject(arg0Data);
                    JObject res = ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.parsePath1Method, args);
                    // A null JNI result becomes a Java null; any other result is wrapped by
                    // HSPathGen as a Path that keeps the JNI reference.
                    return res.isNonNull() ? HSPathGen.createNativeToHS(env, res) : null;
                } finally {
                    // Only a malloc'd buffer is freed; the stack buffer must not be passed to
                    // free. Because this sits in finally, the malloc'd buffer is also released
                    // when the write or the JNI call throws.
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                // EndPoint encoded the original Throwable with the same throwable marshaller, so
                // throwOriginalException can rebuild it and the caller sees the file system's
                // exception rather than a ForeignException.
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * String form of parsePath: the string is passed as a JNI string, with no byte buffer, and
         * the result is wrapped like the URI form's.
         */
        @Override
        public java.nio.file.Path parsePath(java.lang.String path) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                // createHSString builds a string object on the receiving side from the Java
                // string, as the String parameter of the parsePath2Method descriptor requires.
                args.addressOf(1).setJObject(JNIUtil.createHSString(env, path));
                JObject res = ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.parsePath2Method, args);
                return res.isNonNull() ? HSPathGen.createNativeToHS(env, res) : null;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards checkAccess, so an IOException raised by the file system reaches the caller
         * after being rethrown. The access-mode set and the link options share one byte array: the
         * set's bytes, a 4-byte count, then one entry per option.
         */
        @Override
        public void checkAccess(java.nio.file.Path path, java.util.Set<? extends java.nio.file.AccessMode> modes, java.nio.file.LinkOption... options) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // 512 rather than 256 bytes because this buffer holds two marshalled values, the
                // set and the options array.
                CCharPointer buffer0 = StackValue.get(512);
                // The estimate is the set's size plus 4 for the count plus the option count times
                // the size of the first option. For example, one option gives inferSize(modes) + 4
                // + inferSize(options[0]); null or empty options add only the 4-byte count.
                int writeSize0 = setOfExtendsAccessModeMarshaller.inferSize(modes) + 4 +
                                    (options != null && options.length > 0 ?
                                        (options.length * linkOptionMarshaller.inferSize(options[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 512) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 512;
                }
                try {
                    JByteArray arg2Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        // The write order here (set, count, options) must match the read order in
                        // EndPoint.checkAccess, or the receiver reads the count from inside the
                        // set's bytes.
                        setOfExtendsAccessModeMarshaller.write(buffer1, modes);
                        // Null and empty arrays stay distinct: an empty array writes a count of 0
                        // and arrives as a zero-length array, while null writes -1 and arrives as
                        // null.
                        if (options != null) {
                            buffer1.writeInt(options.length);
                            for (LinkOption v : options) {
                                linkOptionMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg2Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg2Data, 0, dataSize, buffer1.getAddress());
                    }
                    JValue args = StackValue.get(3, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    // A non-null path must be an HSObject, that is, a path already owned by the
                    // receiving side, since only its handle crosses JNI; any other Path
                    // implementation fails this cast with a ClassCastException, which is not
                    // caught here. A null path is sent as a null JNI reference.
                    args.addressOf(1).setJObject(path != null ? ((HSObject) path).getHandle() : WordFactory.nullPointer());
                    args.addressOf(2).setJObject(arg2Data);
                    // checkAccess returns nothing, so callStaticVoid is used and the only signal
                    // of failure is a ForeignException.
                    ForeignException.getJNICalls().callStaticVoid(env, this.jniMethods_.endPointClass, this.jniMethods_.checkAccessMethod, args);
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards createDirectory; the FileAttribute varargs are marshalled as a count followed
         * by each attribute, with -1 standing for a null array.
         */
        @Override
        public void createDirectory(java.nio.file.Path dir, java.nio.file.attribute.FileAttribute<?>... attrs) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer buffer0 = StackValue.get(256);
                // Only the varargs array is marshalled, so the estimate is 4 plus length times the
                // size of attrs[0]. For example, two attributes give 4 + 2 * inferSize(attrs[0]).
                int writeSize0 = 4 +
                                    (attrs != null && attrs.length > 0 ?
                                        (attrs.length * fileAttributeOfObjectMarshaller.inferSize(attrs[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 256) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 256;
                }
                try {
                    JByteArray arg1Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        // EndPoint.createDirectory reads this count first and then exactly that
                        // many attributes, so the count must come before the elements.
                        if (attrs != null) {
                            buffer1.writeInt(attrs.length);
                            for (java.nio.file.attribute.FileAttribute<?> v : attrs) {
                                fileAttributeOfObjectMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg1Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg1Data, 0, dataSize, buffer1.getAddress());
                    }
                    JValue args = StackValue.get(3, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    // The directory goes as a handle in its own JNI slot, not inside the byte
                    // array, so the receiver gets its own Path object unchanged.
                    args.addressOf(1).setJObject(dir != null ? ((HSObject) dir).getHandle() : WordFactory.nullPointer());
                    args.addressOf(2).setJObject(arg1Data);
                    ForeignException.getJNICalls().callStaticVoid(env, this.jniMethods_.endPointClass, this.jniMethods_.createDirectoryMethod, args);
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards delete with just the receiver and path handles; no buffer is needed since there
         * is nothing to marshal.
         */
        @Override
        public void delete(java.nio.file.Path path) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setJObject(path != null ? ((HSObject) path).getHandle() : WordFactory.nullPointer());
                ForeignException.getJNICalls().callStaticVoid(env, this.jniMethods_.endPointClass, this.jniMethods_.deleteMethod, args);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards toAbsolutePath; the returned path comes back as a JNI object and is wrapped,
         * and null stays null.
         */
        @Override
        public java.nio.file.Path toAbsolutePath(java.nio.file.Path path) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setJObject(path != null ? ((HSObject) path).getHandle() : WordFactory.nullPointer());
                JObject res = ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.toAbsolutePathMethod, args);
                // The result is a new JNI reference, separate from the argument's handle, so the
                // returned Path can outlive the argument.
                return res.isNonNull() ? HSPathGen.createNativeToHS(env, res) : null;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards toRealPath. The link options use the same count-then-elements layout as
         * checkAccess, and a null options array arrives as null at the file system.
         */
        @Override
        public java.nio.file.Path toRealPath(java.nio.file.Path path, java.nio.file.LinkOption... options) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer buffer0 = StackValue.get(256);
                int writeSize0 = 4 +
                                    (options != null && options.length > 0 ?
                                        (options.length * linkOptionMarshaller.inferSize(options[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 256) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 256;
                }
                try {
                    JByteArray arg1Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        if (options != null) {
                            buffer1.writeInt(options.length);
                            for (java.nio.file.LinkOption v : options) {
                                linkOptionMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg1Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg1Data, 0, dataSize, buffer1.getAddress());
                    }
                    JValue args = StackValue.get(3, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    args.addressOf(1).setJObject(path != null ? ((HSObject) path).getHandle() : WordFactory.nullPointer());
                    args.addressOf(2).setJObject(arg1Data);
                    // The real path can differ from the input (for example when links are
                    // resolved), so the result is always wrapped from the returned reference
                    // rather than reusing the argument.
                    JObject res = ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.toRealPathMethod, args);
                    return res.isNonNull() ? HSPathGen.createNativeToHS(env, res) : null;
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards copy. Source and target go as two handles and the CopyOption varargs as one
         * byte array, so the call has four JNI arguments.
         */
        @Override
        public void copy(java.nio.file.Path source, java.nio.file.Path target, java.nio.file.CopyOption... options) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer buffer0 = StackValue.get(256);
                int writeSize0 = 4 +
                                    (options != null && options.length > 0 ?
                                        (options.length * copyOptionMarshaller.inferSize(options[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 256) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 256;
                }
                try {
                    JByteArray arg2Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        if (options != null) {
                            buffer1.writeInt(options.length);
                            for (java.nio.file.CopyOption v : options) {
                                copyOptionMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg2Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg2Data, 0, dataSize, buffer1.getAddress());
                    }
                    // Slot order (receiver, source, target, options data) follows the copyMethod
                    // descriptor; swapping source and target here would copy in the opposite
                    // direction without any error.
                    JValue args = StackValue.get(4, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    args.addressOf(1).setJObject(source != null ? ((HSObject) source).getHandle() : WordFactory.nullPointer());
                    args.addressOf(2).setJObject(target != null ? ((HSObject) target).getHandle() : WordFactory.nullPointer());
                    args.addressOf(3).setJObject(arg2Data);
                    ForeignException.getJNICalls().callStaticVoid(env, this.jniMethods_.endPointClass, this.jniMethods_.copyMethod, args);
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards move; the argument layout is the same as copy's, but it calls moveMethod.
         */
        @Override
        public void move(java.nio.file.Path source, java.nio.file.Path target, java.nio.file.CopyOption... options) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer buffer0 = StackValue.get(256);
                int writeSize0 = 4 +
                                    (options != null && options.length > 0 ?
                                        (options.length * copyOptionMarshaller.inferSize(options[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 256) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 256;
                }
                try {
                    JByteArray arg2Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        if (options != null) {
                            buffer1.writeInt(options.length);
                            for (java.nio.file.CopyOption v : options) {
                                copyOptionMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg2Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg2Data, 0, dataSize, buffer1.getAddress());
                    }
                    JValue args = StackValue.get(4, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    args.addressOf(1).setJObject(source != null ? ((HSObject) source).getHandle() : WordFactory.nullPointer());
                    args.addressOf(2).setJObject(target != null ? ((HSObject) target).getHandle() : WordFactory.nullPointer());
                    args.addressOf(3).setJObject(arg2Data);
                    ForeignException.getJNICalls().callStaticVoid(env, this.jniMethods_.endPointClass, this.jniMethods_.moveMethod, args);
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards createLink with the link and existing path handles only; no options are
         * involved, so no buffer is allocated.
         */
        @Override
        public void createLink(java.nio.file.Path link, java.nio.file.Path existing) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(3, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setJObject(link != null ? ((HSObject) link).getHandle() : WordFactory.nullPointer());
                args.addressOf(2).setJObject(existing != null ? ((HSObject) existing).getHandle() : WordFactory.nullPointer());
                ForeignException.getJNICalls().callStaticVoid(env, this.jniMethods_.endPointClass, this.jniMethods_.createLinkMethod, args);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards createSymbolicLink: link and target as handles, and the FileAttribute varargs
         * marshalled as a count and elements with -1 for null.
         */
        @Override
        public void createSymbolicLink(java.nio.file.Path link, java.nio.file.Path target, java.nio.file.attribute.FileAttribute<?>... attrs) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer buffer0 = StackValue.get(256);
                int writeSize0 = 4 +
                                    (attrs != null && attrs.length > 0 ?
                                        (attrs.length * fileAttributeOfObjectMarshaller.inferSize(attrs[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 256) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 256;
                }
                try {
                    JByteArray arg2Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        if (attrs != null) {
                            buffer1.writeInt(attrs.length);
                            for (java.nio.file.attribute.FileAttribute<?> v : attrs) {
                                fileAttributeOfObjectMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg2Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg2Data, 0, dataSize, buffer1.getAddress());
                    }
                    JValue args = StackValue.get(4, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    args.addressOf(1).setJObject(link != null ? ((HSObject) link).getHandle() : WordFactory.nullPointer());
                    args.addressOf(2).setJObject(target != null ? ((HSObject) target).getHandle() : WordFactory.nullPointer());
                    args.addressOf(3).setJObject(arg2Data);
                    ForeignException.getJNICalls().callStaticVoid(env, this.jniMethods_.endPointClass, this.jniMethods_.createSymbolicLinkMethod, args);
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards readSymbolicLink and wraps the returned target path, passing a null result
         * through as null.
         */
        @Override
        public java.nio.file.Path readSymbolicLink(java.nio.file.Path link) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setJObject(link != null ? ((HSObject) link).getHandle() : WordFactory.nullPointer());
                JObject res = ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.readSymbolicLinkMethod, args);
                return res.isNonNull() ? HSPathGen.createNativeToHS(env, res) : null;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards setCurrentWorkingDirectory. A null directory is passed as a null reference, and
         * what that means is up to the receiving FileSystem.
         */
        @Override
        public void setCurrentWorkingDirectory(java.nio.file.Path currentWorkingDirectory) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setJObject(currentWorkingDirectory != null ? ((HSObject) currentWorkingDirectory).getHandle() : WordFactory.nullPointer());
                ForeignException.getJNICalls().callStaticVoid(env, this.jniMethods_.endPointClass, this.jniMethods_.setCurrentWorkingDirectoryMethod, args);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards getSeparator; the only argument is the receiver's handle.
         */
        @Override
        public java.lang.String getSeparator() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                JString res = (JString) ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.getSeparatorMethod, args);
                // The result is a JNI string object, which JNIUtil.createString copies into a Java
                // String for this side.
                return JNIUtil.createString(env, res);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards getPathSeparator; it works the same way as getSeparator but uses its own cached
         * method ID.
         */
        @Override
        public java.lang.String getPathSeparator() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                JString res = (JString) ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.getPathSeparatorMethod, args);
                return JNIUtil.createString(env, res);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards getMimeType for one path handle and converts the returned JNI string into a
         * Java String.
         */
        @Override
        public java.lang.String getMimeType(java.nio.file.Path path) {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setJObject(path != null ? ((HSObject) path).getHandle() : WordFactory.nullPointer());
                JString res = (JString) ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.getMimeTypeMethod, args);
                return JNIUtil.createString(env, res);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards getEncoding. The Charset cannot cross JNI directly, so EndPoint marshals it
         * into a byte array, which this method copies into native memory and reads back with
         * charsetMarshaller.
         */
        @Override
        public java.nio.charset.Charset getEncoding(java.nio.file.Path path) {
            try {
                JNIEnv env = JNIMethodScope.env();
                // The stack buffer is reserved before the call because the result size is known
                // only afterwards; it serves results of up to 256 bytes.
                CCharPointer buffer0 = StackValue.get(256);
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                args.addressOf(1).setJObject(path != null ? ((HSObject) path).getHandle() : WordFactory.nullPointer());
                // EndPoint.getEncoding returns a byte array, so the result is cast to JByteArray
                // before its length is read.
                JByteArray resData = (JByteArray) ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.getEncodingMethod, args);
                int resTotalSize = JNIUtil.GetArrayLength(env, resData);
                // The buffer is sized from the array's real length. For example, a 20-byte result
                // uses the stack buffer and a 300-byte one gets a 300-byte malloc.
                CCharPointer buffer = resTotalSize <= 256 ? buffer0 : UnmanagedMemory.malloc(resTotalSize);
                try {
                    JNIUtil.GetByteArrayRegion(env, resData, 0, resTotalSize, buffer);
                    // The input is limited to resTotalSize bytes, so the marshaller cannot read
                    // past the copied data into the rest of the stack buffer.
                    BinaryInput buffer1 = BinaryInput.create(buffer, resTotalSize);
                    return charsetMarshaller.read(buffer1);
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards getTempDirectory and wraps the returned path handle, or returns null for a null
         * result.
         */
        @Override
        public java.nio.file.Path getTempDirectory() {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                JObject res = ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.getTempDirectoryMethod, args);
                return res.isNonNull() ? HSPathGen.createNativeToHS(env, res) : null;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards isSameFile with both paths as handles and the link options marshalled into a
         * byte array.
         */
        @Override
        public boolean isSameFile(java.nio.file.Path path1, java.nio.file.Path path2, java.nio.file.LinkOption... options) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer buffer0 = StackValue.get(256);
                int writeSize0 = 4 +
                                    (options != null && options.length > 0 ?
                                        (options.length * linkOptionMarshaller.inferSize(options[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 256) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 256;
                }
                try {
                    JByteArray arg2Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        if (options != null) {
                            buffer1.writeInt(options.length);
                            for (java.nio.file.LinkOption v : options) {
                                linkOptionMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg2Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg2Data, 0, dataSize, buffer1.getAddress());
                    }
                    JValue args = StackValue.get(4, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    args.addressOf(1).setJObject(path1 != null ? ((HSObject) path1).getHandle() : WordFactory.nullPointer());
                    args.addressOf(2).setJObject(path2 != null ? ((HSObject) path2).getHandle() : WordFactory.nullPointer());
                    args.addressOf(3).setJObject(arg2Data);
                    // The boolean comes back as a JNI primitive through callStaticBoolean, so no
                    // unmarshalling is needed and the value is returned from inside the try; the
                    // finally still frees any malloc'd buffer.
                    return ForeignException.getJNICalls().callStaticBoolean(env, this.jniMethods_.endPointClass, this.jniMethods_.isSameFileMethod, args);
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards newDirectoryStream. The filter stays on this side: a handle to it and this
         * isolate's ID are passed as longs, and EndPoint builds a proxy filter that calls back
         * here.
         */
        @Override
        public java.nio.file.DirectoryStream<java.nio.file.Path> newDirectoryStream(java.nio.file.Path dir, java.nio.file.DirectoryStream.Filter<? super java.nio.file.Path> filter) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(4, JValue.class);
                args.addressOf(0).setJObject(this.getHandle());
                // The isolate's raw address identifies which isolate owns the filter handle;
                // EndPoint uses it in NativeIsolate.get to route the filter's calls back here.
                args.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                args.addressOf(2).setJObject(dir != null ? ((HSObject) dir).getHandle() : WordFactory.nullPointer());
                // NativeObjectHandles.create registers the filter and returns a long handle.
                // EndPoint treats a handle of 0 as meaning no filter.
                args.addressOf(3).setLong(NativeObjectHandles.create(filter));
                JObject res = ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.newDirectoryStreamMethod, args);
                // The stream comes back as a JNI object and is wrapped by HSDirectoryStreamGen, so
                // iterating it goes back through JNI.
                return res.isNonNull() ? HSDirectoryStreamGen.createNativeToHS(env, res) : null;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards newByteChannel. The OpenOption set and the FileAttribute varargs share one byte
         * array (set bytes, count, attributes), and the returned channel is wrapped for use on
         * this side.
         */
        @Override
        public java.nio.channels.SeekableByteChannel newByteChannel(java.nio.file.Path path, java.util.Set<? extends java.nio.file.OpenOption> options, java.nio.file.attribute.FileAttribute<?>... attrs) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer buffer0 = StackValue.get(512);
                // For example, with two attributes the estimate is inferSize(options) + 4 + 2 *
                // inferSize(attrs[0]); with null attrs it is inferSize(options) + 4.
                int writeSize0 = setOfExtendsOpenOptionMarshaller.inferSize(options) + 4 +
                                    (attrs != null && attrs.length > 0 ?
                                        (attrs.length * fileAttributeOfObjectMarshaller.inferSize(attrs[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 512) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 512;
                }
                try {
                    JByteArray arg2Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        // The set goes first because EndPoint.newByteChannel reads the set before
                        // the attribute count.
                        setOfExtendsOpenOptionMarshaller.write(buffer1, options);
                        if (attrs != null) {
                            buffer1.writeInt(attrs.length);
                            for (java.nio.file.attribute.FileAttribute<?> v : attrs) {
                                fileAttributeOfObjectMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg2Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg2Data, 0, dataSize, buffer1.getAddress());
                    }
                    JValue args = StackValue.get(3, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    args.addressOf(1).setJObject(path != null ? ((HSObject) path).getHandle() : WordFactory.nullPointer());
                    args.addressOf(2).setJObject(arg2Data);
                    JObject res = ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.newByteChannelMethod, args);
                    // HSSeekableByteChannelGen wraps the result, so reads and writes on the
                    // channel are also forwarded through JNI.
                    return res.isNonNull() ? HSSeekableByteChannelGen.createNativeToHS(env, res) : null;
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards setAttribute: path as a handle, the attribute name as a JNI string, and the
         * value plus link options packed together in one byte array.
         */
        @Override
        public void setAttribute(java.nio.file.Path path, java.lang.String attribute, java.lang.Object value, java.nio.file.LinkOption... options) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                CCharPointer buffer0 = StackValue.get(512);
                // The value uses the marshaller selected by the FileAttributeValue annotation,
                // because Object alone would not say how to encode it. Its inferred size is added
                // to the 4-byte count and the options' estimate.
                int writeSize0 = objectWithFileAttributeValueMarshaller.inferSize(value) + 4 +
                                    (options != null && options.length > 0 ?
                                        (options.length * linkOptionMarshaller.inferSize(options[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 512) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 512;
                }
                try {
                    JByteArray arg3Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        // The value is written before the options count, matching
                        // EndPoint.setAttribute, which reads value0 first.
                        objectWithFileAttributeValueMarshaller.write(buffer1, value);
                        if (options != null) {
                            buffer1.writeInt(options.length);
                            for (java.nio.file.LinkOption v : options) {
                                linkOptionMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg3Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg3Data, 0, dataSize, buffer1.getAddress());
                    }
                    JValue args = StackValue.get(4, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    args.addressOf(1).setJObject(path != null ? ((HSObject) path).getHandle() : WordFactory.nullPointer());
                    // The attribute name takes its own JNI slot as a string, separate from the
                    // byte array.
                    args.addressOf(2).setJObject(JNIUtil.createHSString(env, attribute));
                    args.addressOf(3).setJObject(arg3Data);
                    ForeignException.getJNICalls().callStaticVoid(env, this.jniMethods_.endPointClass, this.jniMethods_.setAttributeMethod, args);
                } finally {
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Forwards readAttributes. The link options go out in a byte array, and the resulting
         * attribute map comes back as a byte array that is read into a Map with the
         * FileAttributeMap marshaller.
         */
        @Override
        public java.util.Map<java.lang.String, java.lang.Object> readAttributes(java.nio.file.Path path, java.lang.String attributes, java.nio.file.LinkOption... options) throws java.io.IOException {
            try {
                JNIEnv env = JNIMethodScope.env();
                // Only the options are marshalled going out, so 256 bytes are enough here even
                // though the result may be larger.
                CCharPointer buffer0 = StackValue.get(256);
                int writeSize0 = 4 +
                                    (options != null && options.length > 0 ?
                                        (options.length * linkOptionMarshaller.inferSize(options[0])) :
                                        0);
                CCharPointer buffer;
                int size;
                if (writeSize0 > 256) {
                    buffer = UnmanagedMemory.malloc(writeSize0);
                    size = writeSize0;
                } else {
                    buffer = buffer0;
                    size = 256;
                }
                try {
                    JByteArray arg3Data;
                    try (BinaryOutput.CCharPointerBinaryOutput buffer1 = BinaryOutput.create(buffer, size, false)) {
                        if (options != null) {
                            buffer1.writeInt(options.length);
                            for (java.nio.file.LinkOption v : options) {
                                linkOptionMarshaller.write(buffer1, v);
                            }
                        } else {
                            buffer1.writeInt(-1);
                        }
                        int dataSize = buffer1.getPosition();
                        arg3Data = JNIUtil.NewByteArray(env, dataSize);
                        JNIUtil.SetByteArrayRegion(env, arg3Data, 0, dataSize, buffer1.getAddress());
                    }
                    JValue args = StackValue.get(4, JValue.class);
                    args.addressOf(0).setJObject(this.getHandle());
                    args.addressOf(1).setJObject(path != null ? ((HSObject) path).getHandle() : WordFactory.nullPointer());
                    args.addressOf(2).setJObject(JNIUtil.createHSString(env, attributes));
                    args.addressOf(3).setJObject(arg3Data);
                    // The same native buffer is reused for the incoming result: the outgoing bytes
                    // were already copied into arg3Data and are no longer needed.
                    JByteArray resData = (JByteArray) ForeignException.getJNICalls().callStaticJObject(env, this.jniMethods_.endPointClass, this.jniMethods_.readAttributesMethod, args);
                    int resTotalSize = JNIUtil.GetArrayLength(env, resData);
                    // If the result is larger than the current buffer, a new one of exactly
                    // resTotalSize is malloc'd, and the old one is freed first when it was
                    // malloc'd. For example, a 1000-byte map with the 256-byte stack buffer gets a
                    // 1000-byte malloc; a 200-byte map reuses the stack buffer.
                    if (size < resTotalSize) {
                        if (buffer != buffer0) {
                            UnmanagedMemory.free(buffer);
                        }
                        buffer = UnmanagedMemory.malloc(resTotalSize);
                    }
                    // All resTotalSize bytes are copied, and the input below is limited to that
                    // length, so the marshaller reads only this call's result.
                    JNIUtil.GetByteArrayRegion(env, resData, 0, resTotalSize, buffer);
                    BinaryInput buffer1 = BinaryInput.create(buffer, resTotalSize);
                    return mapOfStringObjectWithFileAttributeMapMarshaller.read(buffer1);
                } finally {
                    // The buffer variable may now point to the reallocated result buffer, and this
                    // check frees whichever malloc'd buffer is current, on both the return and the
                    // exception paths.
                    if (buffer != buffer0) {
                        UnmanagedMemory.free(buffer);
                    }
                }
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Holds the JNI class reference and the method IDs for every EndPoint entry point this
         * proxy calls. All IDs are resolved in the constructor, so a missing method fails when the
         * first StartPoint is created rather than on first use.
         */
        static final class JNIData {

            /**
             * The EndPoint class that every call targets with a static-method invocation.
             */
            final JClass endPointClass;
            final JNIMethod parsePath1Method;
            final JNIMethod parsePath2Method;
            final JNIMethod checkAccessMethod;
            final JNIMethod createDirectoryMethod;
            final JNIMethod deleteMethod;
            final JNIMethod toAbsolutePathMethod;
            final JNIMethod toRealPathMethod;
            final JNIMethod copyMethod;
            final JNIMethod moveMethod;
            final JNIMethod createLinkMethod;
            final JNIMethod createSymbolicLinkMethod;
            final JNIMethod readSymbolicLinkMethod;
            final JNIMethod setCurrentWorkingDirectoryMethod;
            final JNIMethod getSeparatorMethod;
            final JNIMethod getPathSeparatorMethod;
            final JNIMethod getMimeTypeMethod;
            final JNIMethod getEncodingMethod;
            final JNIMethod getTempDirectoryMethod;
            final JNIMethod isSameFileMethod;
            final JNIMethod newDirectoryStreamMethod;
            final JNIMethod newByteChannelMethod;
            final JNIMethod setAttributeMethod;
            final JNIMethod readAttributesMethod;

            /**
             * Looks up the EndPoint class through JNIClassCache and then each method by name and
             * JNI descriptor. Each descriptor must match the matching EndPoint method's Java
             * signature exactly; for example, a changed parameter type there leaves findMethod
             * unable to resolve it here.
             */
            JNIData(JNIEnv env) {
                this.endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                // The two parsePath overloads share a name and differ only in their descriptors, a
                // byte array versus a String, which is why each has its own ID.
                this.parsePath1Method = JNIMethod.findMethod(env, this.endPointClass, true, "parsePath", "(Lorg/graalvm/polyglot/io/FileSystem;[B)Ljava/nio/file/Path;");
                this.parsePath2Method = JNIMethod.findMethod(env, this.endPointClass, true, "parsePath", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/lang/String;)Ljava/nio/file/Path;");
                this.checkAccessMethod = JNIMethod.findMethod(env, this.endPointClass, true, "checkAccess", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;[B)V");
                this.createDirectoryMethod = JNIMethod.findMethod(env, this.endPointClass, true, "createDirectory", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;[B)V");
                this.deleteMethod = JNIMethod.findMethod(env, this.endPointClass, true, "delete", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)V");
                this.toAbsolutePathMethod = JNIMethod.findMethod(env, this.endPointClass, true, "toAbsolutePath", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                this.toRealPathMethod = JNIMethod.findMethod(env, this.endPointClass, true, "toRealPath", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;[B)Ljava/nio/file/Path;");
                this.copyMethod = JNIMethod.findMethod(env, this.endPointClass, true, "copy", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;Ljava/nio/file/Path;[B)V");
                this.moveMethod = JNIMethod.findMethod(env, this.endPointClass, true, "move", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;Ljava/nio/file/Path;[B)V");
                this.createLinkMethod = JNIMethod.findMethod(env, this.endPointClass, true, "createLink", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;Ljava/nio/file/Path;)V");
                this.createSymbolicLinkMethod = JNIMethod.findMethod(env, this.endPointClass, true, "createSymbolicLink", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;Ljava/nio/file/Path;[B)V");
                this.readSymbolicLinkMethod = JNIMethod.findMethod(env, this.endPointClass, true, "readSymbolicLink", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                this.setCurrentWorkingDirectoryMethod = JNIMethod.findMethod(env, this.endPointClass, true, "setCurrentWorkingDirectory", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)V");
                this.getSeparatorMethod = JNIMethod.findMethod(env, this.endPointClass, true, "getSeparator", "(Lorg/graalvm/polyglot/io/FileSystem;)Ljava/lang/String;");
                this.getPathSeparatorMethod = JNIMethod.findMethod(env, this.endPointClass, true, "getPathSeparator", "(Lorg/graalvm/polyglot/io/FileSystem;)Ljava/lang/String;");
                this.getMimeTypeMethod = JNIMethod.findMethod(env, this.endPointClass, true, "getMimeType", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)Ljava/lang/String;");
                this.getEncodingMethod = JNIMethod.findMethod(env, this.endPointClass, true, "getEncoding", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;)[B");
                this.getTempDirectoryMethod = JNIMethod.findMethod(env, this.endPointClass, true, "getTempDirectory", "(Lorg/graalvm/polyglot/io/FileSystem;)Ljava/nio/file/Path;");
                this.isSameFileMethod = JNIMethod.findMethod(env, this.endPointClass, true, "isSameFile", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;Ljava/nio/file/Path;[B)Z");
                // The two J entries are the isolate ID and the filter handle, passed as longs in
                // slots 1 and 3 by StartPoint.newDirectoryStream.
                this.newDirectoryStreamMethod = JNIMethod.findMethod(env, this.endPointClass, true, "newDirectoryStream", "(Lorg/graalvm/polyglot/io/FileSystem;JLjava/nio/file/Path;J)Ljava/nio/file/DirectoryStream;");
                this.newByteChannelMethod = JNIMethod.findMethod(env, this.endPointClass, true, "newByteChannel", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;[B)Ljava/nio/channels/SeekableByteChannel;");
                this.setAttributeMethod = JNIMethod.findMethod(env, this.endPointClass, true, "setAttribute", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;Ljava/lang/String;[B)V");
                this.readAttributesMethod = JNIMethod.findMethod(env, this.endPointClass, true, "readAttributes", "(Lorg/graalvm/polyglot/io/FileSystem;Ljava/nio/file/Path;Ljava/lang/String;[B)[B");
            }

            /**
             * Filled on the first StartPoint construction and read by later ones; it is a plain
             * static field with no locking.
             */
            static JNIData cache_;
        }
    }

    /**
     * Receiving side of the bridge. Each entry point gets the FileSystem object and the other
     * arguments from StartPoint's JNI call, unmarshals any byte-array arguments, calls the
     * FileSystem, and marshals non-trivial results back into byte arrays. Every method catches any
     * Throwable and rethrows it as a ForeignException so it can cross JNI.
     */
    private static class EndPoint {

        /**
         * These must resolve to marshallers compatible with StartPoint's, since one side reads
         * exactly what the other wrote.
         */
        private static final BinaryMarshaller<Charset> charsetMarshaller;
        private static final BinaryMarshaller<CopyOption> copyOptionMarshaller;
        private static final BinaryMarshaller<FileAttribute<?>> fileAttributeOfObjectMarshaller;
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Map<String, Object>> mapOfStringObjectWithFileAttributeMapMarshaller;
        private static final BinaryMarshaller<Object> objectWithFileAttributeValueMarshaller;
        private static final BinaryMarshaller<Set<? extends AccessMode>> setOfExtendsAccessModeMarshaller;
        private static final BinaryMarshaller<Set<? extends OpenOption>> setOfExtendsOpenOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            charsetMarshaller = config.lookupMarshaller(Charset.class);
            copyOptionMarshaller = config.lookupMarshaller(CopyOption.class);
            fileAttributeOfObjectMarshaller = config.lookupMarshaller(new TypeLiteral<FileAttribute<?>>(){});
            linkOptionMarshaller = config.lookupMarshaller(LinkOption.class);
            mapOfStringObjectWithFileAttributeMapMarshaller = config.lookupMarshaller(new TypeLiteral<Map<String, Object>>(){}, PolyglotJNIConfig.FileAttributeMap.class);
            objectWithFileAttributeValueMarshaller = config.lookupMarshaller(Object.class, PolyglotJNIConfig.FileAttributeValue.class);
            setOfExtendsAccessModeMarshaller = config.lookupMarshaller(new TypeLiteral<Set<? extends AccessMode>>(){});
            setOfExtendsOpenOptionMarshaller = config.lookupMarshaller(new TypeLiteral<Set<? extends OpenOption>>(){});
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
            uRIMarshaller = config.lookupMarshaller(URI.class);
        }

        /**
         * Receives the URI bytes written by StartPoint.parsePath(URI), decodes the URI and passes
         * it to the file system.
         */
        @JNIEntryPoint
        static java.nio.file.Path parsePath(org.graalvm.polyglot.io.FileSystem fileSystemObject, byte[] data) {
            try {
                // The byte array is read from the start, so the layout must begin with the URI
                // exactly as StartPoint wrote it.
                BinaryInput buffer0 = BinaryInput.create(data);
                URI src0 = EndPoint.uRIMarshaller.read(buffer0);
                return fileSystemObject.parsePath(src0);
            } catch (Throwable t) {
                // forThrowable encodes the exception with throwableMarshaller so that StartPoint
                // can rebuild it; catching Throwable rather than Exception also forwards errors.
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Receives the path string directly as a JNI string argument, with no unmarshalling.
         */
        @JNIEntryPoint
        static java.nio.file.Path parsePath(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.lang.String path) {
            try {
                return fileSystemObject.parsePath(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Decodes the access-mode set and then the link options from one byte array, in the order
         * StartPoint wrote them, and calls checkAccess.
         */
        @JNIEntryPoint
        static void checkAccess(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                // The set is read first, which leaves the input positioned at the 4-byte options
                // count.
                Set<? extends AccessMode> modes0 = EndPoint.setOfExtendsAccessModeMarshaller.read(buffer0);
                LinkOption[] options0;
                // A count of -1 means the caller passed a null array; any other count is used as
                // the array length.
                int optionslength1 = buffer0.readInt();
                if (optionslength1 != -1) {
                    // A count of 0 gives an empty array, not null. A negative count other than -1
                    // makes the array allocation throw NegativeArraySizeException, which the catch
                    // forwards like any other failure.
                    options0 = new LinkOption[optionslength1];
                    for (int i0 = 0; i0 < optionslength1; i0 = i0 + 1) {
                        options0[i0] = EndPoint.linkOptionMarshaller.read(buffer0);
                    }
                } else {
                    options0 = null;
                }
                fileSystemObject.checkAccess(path, modes0, options0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Rebuilds the FileAttribute varargs from the count-then-elements layout and calls
         * createDirectory with the received path.
         */
        @JNIEntryPoint
        static void createDirectory(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path dir, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                FileAttribute<?>[] attrs0;
                int attrslength1 = buffer0.readInt();
                if (attrslength1 != -1) {
                    attrs0 = new FileAttribute[attrslength1];
                    for (int i0 = 0; i0 < attrslength1; i0 = i0 + 1) {
                        attrs0[i0] = EndPoint.fileAttributeOfObjectMarshaller.read(buffer0);
                    }
                } else {
                    attrs0 = null;
                }
                fileSystemObject.createDirectory(dir, attrs0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Calls delete with the received path; nothing is unmarshalled.
         */
        @JNIEntryPoint
        static void delete(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path) {
            try {
                fileSystemObject.delete(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Returns the absolute path as a JNI object, which StartPoint wraps.
         */
        @JNIEntryPoint
        static java.nio.file.Path toAbsolutePath(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path) {
            try {
                return fileSystemObject.toAbsolutePath(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Rebuilds the link options (null for a count of -1) and returns the real path from the
         * file system.
         */
        @JNIEntryPoint
        static java.nio.file.Path toRealPath(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                LinkOption[] options0;
                int optionslength1 = buffer0.readInt();
                if (optionslength1 != -1) {
                    options0 = new LinkOption[optionslength1];
                    for (int i0 = 0; i0 < optionslength1; i0 = i0 + 1) {
                        options0[i0] = EndPoint.linkOptionMarshaller.read(buffer0);
                    }
                } else {
                    options0 = null;
                }
                return fileSystemObject.toRealPath(path, options0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Rebuilds the CopyOption array from the byte array and copies from source to target in
         * the order StartPoint placed them.
         */
        @JNIEntryPoint
        static void copy(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path source, java.nio.file.Path target, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                CopyOption[] options0;
                int optionslength1 = buffer0.readInt();
                if (optionslength1 != -1) {
                    options0 = new CopyOption[optionslength1];
                    for (int i0 = 0; i0 < optionslength1; i0 = i0 + 1) {
                        options0[i0] = EndPoint.copyOptionMarshaller.read(buffer0);
                    }
                } else {
                    options0 = null;
                }
                fileSystemObject.copy(source, target, options0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Same decoding as copy, but calls move.
         */
        @JNIEntryPoint
        static void move(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path source, java.nio.file.Path target, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                CopyOption[] options0;
                int optionslength1 = buffer0.readInt();
                if (optionslength1 != -1) {
                    options0 = new CopyOption[optionslength1];
                    for (int i0 = 0; i0 < optionslength1; i0 = i0 + 1) {
                        options0[i0] = EndPoint.copyOptionMarshaller.read(buffer0);
                    }
                } else {
                    options0 = null;
                }
                fileSystemObject.move(source, target, options0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Calls createLink with the two received paths; no decoding is needed.
         */
        @JNIEntryPoint
        static void createLink(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path link, java.nio.file.Path existing) {
            try {
                fileSystemObject.createLink(link, existing);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Rebuilds the FileAttribute varargs and calls createSymbolicLink with link and target.
         */
        @JNIEntryPoint
        static void createSymbolicLink(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path link, java.nio.file.Path target, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                FileAttribute<?>[] attrs0;
                int attrslength1 = buffer0.readInt();
                if (attrslength1 != -1) {
                    attrs0 = new FileAttribute[attrslength1];
                    for (int i0 = 0; i0 < attrslength1; i0 = i0 + 1) {
                        attrs0[i0] = EndPoint.fileAttributeOfObjectMarshaller.read(buffer0);
                    }
                } else {
                    attrs0 = null;
                }
                fileSystemObject.createSymbolicLink(link, target, attrs0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Returns the symbolic link's target path as a JNI object for StartPoint to wrap.
         */
        @JNIEntryPoint
        static java.nio.file.Path readSymbolicLink(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path link) {
            try {
                return fileSystemObject.readSymbolicLink(link);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Passes the received directory, possibly null, to setCurrentWorkingDirectory.
         */
        @JNIEntryPoint
        static void setCurrentWorkingDirectory(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path currentWorkingDirectory) {
            try {
                fileSystemObject.setCurrentWorkingDirectory(currentWorkingDirectory);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Returns the separator string, which StartPoint converts with JNIUtil.createString.
         */
        @JNIEntryPoint
        static java.lang.String getSeparator(org.graalvm.polyglot.io.FileSystem fileSystemObject) {
            try {
                return fileSystemObject.getSeparator();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Returns the path-list separator string.
         */
        @JNIEntryPoint
        static java.lang.String getPathSeparator(org.graalvm.polyglot.io.FileSystem fileSystemObject) {
            try {
                return fileSystemObject.getPathSeparator();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Returns the MIME type string for the received path.
         */
        @JNIEntryPoint
        static java.lang.String getMimeType(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path) {
            try {
                return fileSystemObject.getMimeType(path);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Marshals the file system's Charset into a new byte array sized by the charset
         * marshaller, which StartPoint reads back with its own charset marshaller.
         */
        @JNIEntryPoint
        static byte[] getEncoding(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path) {
            try {
                Charset resObj0 = fileSystemObject.getEncoding(path);
                // The output array starts at the inferred size, so a typical charset is written
                // without growing it.
                BinaryOutput.ByteArrayBinaryOutput buffer0 = BinaryOutput.ByteArrayBinaryOutput.create(EndPoint.charsetMarshaller.inferSize(resObj0));
                EndPoint.charsetMarshaller.write(buffer0, resObj0);
                return buffer0.getArray();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Returns the temporary directory path as a JNI object.
         */
        @JNIEntryPoint
        static java.nio.file.Path getTempDirectory(org.graalvm.polyglot.io.FileSystem fileSystemObject) {
            try {
                return fileSystemObject.getTempDirectory();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Rebuilds the link options and returns the boolean from isSameFile as a JNI primitive.
         */
        @JNIEntryPoint
        static boolean isSameFile(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path1, java.nio.file.Path path2, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                LinkOption[] options0;
                int optionslength1 = buffer0.readInt();
                if (optionslength1 != -1) {
                    options0 = new LinkOption[optionslength1];
                    for (int i0 = 0; i0 < optionslength1; i0 = i0 + 1) {
                        options0[i0] = EndPoint.linkOptionMarshaller.read(buffer0);
                    }
                } else {
                    options0 = null;
                }
                return fileSystemObject.isSameFile(path1, path2, options0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Rebuilds the directory filter from the isolate ID and object handle that StartPoint
         * sent, then opens the stream on the received directory.
         */
        @JNIEntryPoint
        static java.nio.file.DirectoryStream<java.nio.file.Path> newDirectoryStream(org.graalvm.polyglot.io.FileSystem fileSystemObject, long filterIsolateId, java.nio.file.Path dir, long filterObjectHandle) {
            try {
                // A handle of 0 means no filter. Otherwise NativeDirectoryStreamFilterGen builds a
                // proxy bound to the sending isolate, so each filter test calls back into the
                // filter object held there.
                DirectoryStream.Filter<? super Path> filter0 = filterObjectHandle != 0 ? NativeDirectoryStreamFilterGen.create(NativeIsolate.get(filterIsolateId), filterObjectHandle) : null;
                return fileSystemObject.newDirectoryStream(dir, filter0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Reads the OpenOption set, then the FileAttribute count and elements, matching
         * StartPoint's write order, and returns the opened channel as a JNI object.
         */
        @JNIEntryPoint
        static java.nio.channels.SeekableByteChannel newByteChannel(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                // The set comes first in the bytes; reading the attributes before it would misread
                // the layout.
                Set<? extends OpenOption> options0 = EndPoint.setOfExtendsOpenOptionMarshaller.read(buffer0);
                FileAttribute<?>[] attrs0;
                int attrslength1 = buffer0.readInt();
                if (attrslength1 != -1) {
                    attrs0 = new FileAttribute[attrslength1];
                    for (int i0 = 0; i0 < attrslength1; i0 = i0 + 1) {
                        attrs0[i0] = EndPoint.fileAttributeOfObjectMarshaller.read(buffer0);
                    }
                } else {
                    attrs0 = null;
                }
                return fileSystemObject.newByteChannel(path, options0, attrs0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Reads the attribute value with the FileAttributeValue marshaller, then the link options,
         * and calls setAttribute with the name received as a JNI string.
         */
        @JNIEntryPoint
        static void setAttribute(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path, java.lang.String attribute, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                // The value is read before the options count because StartPoint wrote the value
                // first.
                Object value0 = EndPoint.objectWithFileAttributeValueMarshaller.read(buffer0);
                LinkOption[] options0;
                int optionslength1 = buffer0.readInt();
                if (optionslength1 != -1) {
                    options0 = new LinkOption[optionslength1];
                    for (int i0 = 0; i0 < optionslength1; i0 = i0 + 1) {
                        options0[i0] = EndPoint.linkOptionMarshaller.read(buffer0);
                    }
                } else {
                    options0 = null;
                }
                fileSystemObject.setAttribute(path, attribute, value0, options0);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }

        /**
         * Rebuilds the link options, reads the attributes from the file system, and marshals the
         * resulting map back into a byte array.
         */
        @JNIEntryPoint
        static byte[] readAttributes(org.graalvm.polyglot.io.FileSystem fileSystemObject, java.nio.file.Path path, java.lang.String attributes, byte[] data) {
            try {
                BinaryInput buffer0 = BinaryInput.create(data);
                LinkOption[] options0;
                int optionslength1 = buffer0.readInt();
                if (optionslength1 != -1) {
                    options0 = new LinkOption[optionslength1];
                    for (int i0 = 0; i0 < optionslength1; i0 = i0 + 1) {
                        options0[i0] = EndPoint.linkOptionMarshaller.read(buffer0);
                    }
                } else {
                    options0 = null;
                }
                Map<String, Object> resObj0 = fileSystemObject.readAttributes(path, attributes, options0);
                int writeSize0 = EndPoint.mapOfStringObjectWithFileAttributeMapMarshaller.inferSize(resObj0);
                // When the inferred size of the map fits within the incoming array, that array is
                // reused as the output; otherwise a new array of exactly the inferred size is
                // created. For example, a 4-byte options array cannot hold a 120-byte map, so a
                // 120-byte array is made.
                BinaryOutput.ByteArrayBinaryOutput buffer1 = writeSize0 > data.length ? BinaryOutput.ByteArrayBinaryOutput.create(writeSize0) : BinaryOutput.create(data);
                EndPoint.mapOfStringObjectWithFileAttributeMapMarshaller.write(buffer1, resObj0);
                // StartPoint reads the full length of the returned array, so the map's marshalled
                // bytes must start at offset 0, as they do when writing starts at the beginning of
                // the buffer.
                return buffer1.getArray();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, EndPoint.throwableMarshaller);
            }
        }
    }
}
