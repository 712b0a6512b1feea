/*
 * Exposes a java.nio.file.Path object that lives on the JVM side through JNI, so native-side code
 * can use it as an ordinary Path. StartPoint holds a JNI handle to the Path and forwards each
 * method to a matching static method of EndPoint. It fills a stack-allocated JValue array with the
 * handle and the arguments, then calls that method by its cached JNIMethod id. EndPoint runs the
 * real Path method and wraps any Throwable in a ForeignException, which StartPoint turns back into
 * the original exception with the shared Throwable marshaller. Path results come back as handles
 * and are wrapped in fresh StartPoints, while URI and LinkOption values cross as marshalled byte
 * arrays. The JNI class and method ids are resolved once, when the first StartPoint is built, and
 * kept in a static cache.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.net.URI;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Iterator;

import org.graalvm.jniutils.HSObject;
import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JString;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls;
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
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.WordFactory;

/**
 * Container for the JNI bridge; only static members and nested classes are declared, and it has no
 * state of its own.
 */
final class HSPathGen {

    /**
     * Wraps a JNI object reference to a JVM-side Path in a new StartPoint; every call site in this
     * class checks isNonNull first, so a null reference never reaches here and maps to Java null
     * instead.
     */
    static HSPath createNativeToHS(JNIEnv env, JObject handle) {
        return new StartPoint(env, handle);
    }

    /**
     * Native-side proxy: the handle passed to the constructor is kept by HSPath and read back with
     * getHandle(), and every method places that handle in argument slot 0, because each EndPoint
     * method takes the receiver Path as its first parameter.
     */
    private static final class StartPoint extends HSPath {

        /**
         * Marshallers are resolved from PolyglotJNIConfig once per class initialisation;
         * linkOptionMarshaller is used only by toRealPath, uRIMarshaller only by toUri, and
         * throwableMarshaller by every catch block to rebuild exceptions coming from EndPoint.
         */
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            // EndPoint looks its marshallers up from the same config, so both sides encode and
            // decode with matching marshallers.
            JNIConfig config = PolyglotJNIConfig.getInstance();
            linkOptionMarshaller = config.lookupMarshaller(LinkOption.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
            uRIMarshaller = config.lookupMarshaller(URI.class);
        }

        /**
         * Points at the shared JNIData; once the cache is filled, every StartPoint references the
         * same instance.
         */
        final JNIData jniMethods_;

        StartPoint(JNIEnv env, JObject handle) {
            super(env, handle);
            // Lazy fill of the static cache: the first StartPoint runs all the class and method
            // lookups with its own env, and later constructions reuse the cached ids without
            // looking anything up again.
            JNIData jni = JNIData.cache_;
            if (jni == null) {
                jni = JNIData.cache_ = new JNIData(env);
            }
            jniMethods_ = jni;
        }

        /**
         * Obtains the env from JNIMethodScope rather than from the constructor argument, so the
         * call must happen inside an active JNIMethodScope on the current thread.
         */
        @Override
        public boolean isAbsolute() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                // The argument array lives on the native stack of this frame; that is enough
                // because the JNI call below returns before the frame ends.
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass,
                                jniMethods_.isAbsoluteMethod, jniArguments);
            } catch (ForeignException foreignException) {
                // A ForeignException means EndPoint.isAbsolute threw on the JVM side;
                // throwOriginalException decodes that throwable with throwableMarshaller, and the
                // result is rethrown here.
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Returns null when the JVM-side getRoot returns null (for example, a relative path with
         * no root); otherwise the returned reference is wrapped in a new StartPoint, so repeated
         * calls give distinct wrapper objects and do not return the same instance.
         */
        @Override
        public Path getRoot() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.getRootMethod, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Follows the same pattern as getRoot: one argument slot, a null reference maps to null,
         * and a non-null reference becomes a new wrapper.
         */
        @Override
        public Path getFileName() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.getFileNameMethod, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * A null JVM result, such as the parent of a single-element path, comes back as a null
         * reference and is returned as null.
         */
        @Override
        public Path getParent() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.getParentMethod, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * The int count is returned directly from callStaticInt; no wrapping is needed.
         */
        @Override
        public int getNameCount() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                return ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass,
                                jniMethods_.getNameCountMethod, jniArguments);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Slot 1 carries the raw index; no range check is done here, so an invalid index fails
         * inside EndPoint.getName on the JVM side and returns through the ForeignException catch.
         */
        @Override
        public Path getName(int p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setInt(p0);
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.getNameMethod, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Three slots, in the order of the static signature (Path, int, int): receiver handle,
         * begin index, end index; bounds are checked only by the JVM-side Path.
         */
        @Override
        public Path subpath(int p0, int p1) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(3, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setInt(p0);
                jniArguments.addressOf(2).setInt(p1);
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.subpathMethod, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * The argument must be an HSObject, because its handle is passed as is; a non-null Path of
         * any other class fails at the cast with ClassCastException before any JNI call, and that
         * exception bypasses the ForeignException catch.
         */
        @Override
        public boolean startsWith(Path p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                // A null argument is sent as a null JNI reference, so the JVM-side startsWith
                // receives null and decides the outcome there.
                jniArguments.addressOf(1).setJObject(p0 != null ? ((HSObject) p0).getHandle() : WordFactory.nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass,
                                jniMethods_.startsWith1Method, jniArguments);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * The String overload turns the Java string into a JVM string with createHSString and uses
         * startsWith2Method, whose descriptor takes java.lang.String instead of Path; swapping the
         * two method ids would call the wrong overload.
         */
        @Override
        public boolean startsWith(String p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(JNIUtil.createHSString(env, p0));
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass,
                                jniMethods_.startsWith2Method, jniArguments);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Same argument handling as startsWith(Path): HSObject cast for non-null values and a null
         * JNI reference for null.
         */
        @Override
        public boolean endsWith(Path p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(p0 != null ? ((HSObject) p0).getHandle() : WordFactory.nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass,
                                jniMethods_.endsWith1Method, jniArguments);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Uses the String overload id endsWith2Method with a freshly created JVM string.
         */
        @Override
        public boolean endsWith(String p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(JNIUtil.createHSString(env, p0));
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass,
                                jniMethods_.endsWith2Method, jniArguments);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * The normalized path is built on the JVM side and only a handle comes back, wrapped in a
         * new StartPoint.
         */
        @Override
        public Path normalize() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.normalizeMethod, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * The argument's handle and the receiver's handle both go to EndPoint.resolve, so the two
         * paths are combined entirely on the JVM side.
         */
        @Override
        public Path resolve(Path p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(p0 != null ? ((HSObject) p0).getHandle() : WordFactory.nullPointer());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.resolve1Method, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Resolves against a string converted by createHSString; the id is resolve2Method, the
         * overload with the (Path, String) descriptor.
         */
        @Override
        public Path resolve(String p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(JNIUtil.createHSString(env, p0));
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.resolve2Method, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Path-argument overload of resolveSibling; the argument must be an HSObject or null.
         */
        @Override
        public Path resolveSibling(Path p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(p0 != null ? ((HSObject) p0).getHandle() : WordFactory.nullPointer());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.resolveSibling1Method, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * String-argument overload of resolveSibling, selected through resolveSibling2Method.
         */
        @Override
        public Path resolveSibling(String p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(JNIUtil.createHSString(env, p0));
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.resolveSibling2Method, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Both paths must belong to the same bridged Path family, since only their JNI handles
         * reach EndPoint.relativize.
         */
        @Override
        public Path relativize(Path p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(p0 != null ? ((HSObject) p0).getHandle() : WordFactory.nullPointer());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.relativizeMethod, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * A URI is returned by value rather than by handle: EndPoint.toUri serialises it into a
         * JVM byte[], and this method copies those bytes into native memory and decodes them with
         * uRIMarshaller.
         */
        @Override
        public URI toUri() {
            try {
                final JNIEnv jniEnv = JNIMethodScope.env();
                // 256-byte scratch buffer on the stack; encodings up to 256 bytes avoid a heap
                // allocation.
                CCharPointer tmp0 = StackValue.get(256);
                CCharPointer buffer0;
                int bufferLen0;
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                // The cast matches the [B return type in the toUri descriptor.
                final JByteArray jArray = (JByteArray) ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass, jniMethods_.toUriMethod, jniArguments);
                bufferLen0 = JNIUtil.GetArrayLength(jniEnv, jArray);
                // Chooses the buffer by length. For example, a 40-byte array uses tmp0, while a
                // 300-byte array mallocs exactly 300 bytes of unmanaged memory.
                buffer0 = (bufferLen0 <= 256) ? tmp0 : UnmanagedMemory.malloc(bufferLen0);
                try {
                    // Copies the whole JVM array into the native buffer before decoding, so
                    // uRIMarshaller.read works only on native memory.
                    JNIUtil.GetByteArrayRegion(jniEnv, jArray, 0, bufferLen0, buffer0);
                    final BinaryInput buffer = BinaryInput.create(buffer0, bufferLen0);
                    return uRIMarshaller.read(buffer);
                } finally {
                    // Frees only a malloc'd buffer, recognised by comparing it with the stack
                    // buffer; the finally block runs whether decoding succeeds or throws.
                    if (buffer0 != tmp0) {
                        UnmanagedMemory.free(buffer0);
                    }
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * The absolute form is computed on the JVM side, including any lookup of the working
         * directory there; only the handle crosses back.
         */
        @Override
        public Path toAbsolutePath() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.toAbsolutePathMethod, jniArguments);
                return jniResult.isNonNull() ? HSPathGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * LinkOption values are sent as an encoded byte array. The layout is a 4-byte int count
         * followed by each option from linkOptionMarshaller, and the count -1 stands for a null
         * array, so null and an empty array (count 0) stay distinct.
         */
        @Override
        public Path toRealPath(LinkOption... p0) throws IOException {
            try {
                final JNIEnv jniEnv = JNIMethodScope.env();
                CCharPointer tmp = StackValue.get(256);
                CCharPointer tmpBuffer = tmp;
                int tmpLen = 256;
                // Starts with 4 bytes for the count, then adds the length times the size inferred
                // for the first element. For example, two options with an inferred size of n give
                // 4 + 2n bytes, and a null or empty array gives exactly 4.
                int tmpStreamLen = 4;
                tmpStreamLen += (p0 != null && p0.length > 0) ? (p0.length * linkOptionMarshaller.inferSize(p0[0])) : 0;
                JByteArray p1;
                // Allocates unmanaged memory only when the estimate exceeds the 256-byte stack
                // buffer, and raises tmpLen to match so the stream gets the full capacity.
                if (tmpStreamLen > tmpLen) {
                    tmpBuffer = UnmanagedMemory.malloc(tmpStreamLen);
                    tmpLen = tmpStreamLen;
                }
                try {
                    // The stream is closed at the end of this block, after its written bytes have
                    // been copied into the JVM array.
                    try (final BinaryOutput.CCharPointerBinaryOutput tmpStream = BinaryOutput.create(tmpBuffer, tmpLen, false)) {
                        if (p0 != null) {
                            tmpStream.writeInt(p0.length);
                            for (LinkOption param : p0) {
                                linkOptionMarshaller.write(tmpStream, param);
                            }
                        } else {
                            // Writes -1 as the null marker; EndPoint.toRealPath checks for exactly
                            // this value before reading any elements.
                            tmpStream.writeInt(-1);
                        }
                        // Uses the actual written position, not the estimate, so the JVM byte[]
                        // holds exactly the encoded bytes.
                        int streamLen1 = tmpStream.getPosition();
                        p1 = JNIUtil.NewByteArray(jniEnv, streamLen1);
                        // Copies the encoded bytes from the stream's native address into the new
                        // JVM byte array.
                        JNIUtil.SetByteArrayRegion(jniEnv, p1, 0, streamLen1, tmpStream.getAddress());
                    }
                    // The second slot holds the JVM byte array, matching the (Path, [B) descriptor
                    // of toRealPathMethod.
                    JValue jniArguments = StackValue.get(2, JValue.class);
                    jniArguments.addressOf(0).setJObject(getHandle());
                    jniArguments.addressOf(1).setJObject(p1);
                    final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(jniEnv, jniMethods_.endPointClass,
                                    jniMethods_.toRealPathMethod, jniArguments);
                    // IOException declared by this method arises only through the rethrown
                    // original exception from the JVM side, such as a missing file during
                    // real-path resolution.
                    return jniResult.isNonNull() ? HSPathGen.createNativeToHS(jniEnv, jniResult) : null;
                } finally {
                    // Frees the heap buffer only when one was malloc'd for a large estimate; the
                    // stack buffer needs no release.
                    if (tmpBuffer != tmp) {
                        UnmanagedMemory.free(tmpBuffer);
                    }
                }
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * The order comes from the JVM-side compareTo; the argument must be an HSObject, and null
         * is passed on as a null reference.
         */
        @Override
        public int compareTo(Path p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(p0 != null ? ((HSObject) p0).getHandle() : WordFactory.nullPointer());
                return ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass,
                                jniMethods_.compareToMethod, jniArguments);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Unlike the Path-returning methods, the result is not checked for null; the JString is
         * converted to a native-side String by JNIUtil.createString.
         */
        @Override
        public String toString() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.toStringMethod, jniArguments);
                return JNIUtil.createString(env, (JString) jniResult);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * The JVM iterator is not copied: its handle is wrapped by
         * HSPathIteratorGen.createNativeToHS, so each step of iteration goes back through JNI.
         */
        @Override
        public Iterator<Path> iterator() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                final JObject jniResult = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass,
                                jniMethods_.iteratorMethod, jniArguments);
                return jniResult.isNonNull() ? HSPathIteratorGen.createNativeToHS(env, jniResult) : null;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Hook supplied to HSPath. A non-null argument is cast to HSObject and its handle passed
         * on, so EndPoint.equalsImpl compares the two JVM-side objects with equals; a non-HSObject
         * argument fails at the cast before the call.
         */
        @Override
        boolean equalsImpl(Object p0) {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(2, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                jniArguments.addressOf(1).setJObject(p0 != null ? ((HSObject) p0).getHandle() : WordFactory.nullPointer());
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass,
                                jniMethods_.equalsImplMethod, jniArguments);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Hash code comes from the JVM-side Path, which keeps it consistent with equalsImpl
         * because both are decided by the same JVM object.
         */
        @Override
        int hashCodeImpl() {
            try {
                final JNIEnv env = JNIMethodScope.env();
                JValue jniArguments = StackValue.get(1, JValue.class);
                jniArguments.addressOf(0).setJObject(getHandle());
                return ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass,
                                jniMethods_.hashCodeImplMethod, jniArguments);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller);
            }
        }

        /**
         * Cached JNI ids: the JClass of EndPoint plus one JNIMethod per forwarded operation.
         * Overloads are told apart by the suffix 1 for a Path argument and 2 for a String
         * argument.
         */
        static final class JNIData {

            /**
             * Every call in StartPoint targets this class, resolved from EndPoint.class through
             * JNIClassCache.
             */
            final JClass endPointClass;
            final JNICalls.JNIMethod isAbsoluteMethod;
            final JNICalls.JNIMethod getRootMethod;
            final JNICalls.JNIMethod getFileNameMethod;
            final JNICalls.JNIMethod getParentMethod;
            final JNICalls.JNIMethod getNameCountMethod;
            final JNICalls.JNIMethod getNameMethod;
            final JNICalls.JNIMethod subpathMethod;
            final JNICalls.JNIMethod startsWith1Method;
            final JNICalls.JNIMethod startsWith2Method;
            final JNICalls.JNIMethod endsWith1Method;
            final JNICalls.JNIMethod endsWith2Method;
            final JNICalls.JNIMethod normalizeMethod;
            final JNICalls.JNIMethod resolve1Method;
            final JNICalls.JNIMethod resolve2Method;
            final JNICalls.JNIMethod resolveSibling1Method;
            final JNICalls.JNIMethod resolveSibling2Method;
            final JNICalls.JNIMethod relativizeMethod;
            final JNICalls.JNIMethod toUriMethod;
            final JNICalls.JNIMethod toAbsolutePathMethod;
            final JNICalls.JNIMethod toRealPathMethod;
            final JNICalls.JNIMethod compareToMethod;
            final JNICalls.JNIMethod toStringMethod;
            final JNICalls.JNIMethod iteratorMethod;
            final JNICalls.JNIMethod equalsImplMethod;
            final JNICalls.JNIMethod hashCodeImplMethod;
            /**
             * Static cache shared by all StartPoints; null until the first StartPoint constructor
             * fills it.
             */
            static JNIData cache_ = null;

            JNIData(JNIEnv env) {
                // The class must be resolved first, because every findMethod below searches within
                // it.
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                // Each descriptor lists the receiver Path as its first parameter, mirroring the
                // static EndPoint signatures; renaming or retyping an EndPoint method requires the
                // matching name and descriptor here to change too.
                isAbsoluteMethod = JNIMethod.findMethod(env, endPointClass, true, "isAbsolute", "(Ljava/nio/file/Path;)Z");
                getRootMethod = JNIMethod.findMethod(env, endPointClass, true, "getRoot", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                getFileNameMethod = JNIMethod.findMethod(env, endPointClass, true, "getFileName", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                getParentMethod = JNIMethod.findMethod(env, endPointClass, true, "getParent", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                getNameCountMethod = JNIMethod.findMethod(env, endPointClass, true, "getNameCount", "(Ljava/nio/file/Path;)I");
                getNameMethod = JNIMethod.findMethod(env, endPointClass, true, "getName", "(Ljava/nio/file/Path;I)Ljava/nio/file/Path;");
                // (Path, int, int) matches the slot order that subpath fills: handle, begin, end.
                subpathMethod = JNIMethod.findMethod(env, endPointClass, true, "subpath", "(Ljava/nio/file/Path;II)Ljava/nio/file/Path;");
                // Same name for both overloads; only the second parameter type in the descriptor
                // (Path or String) selects startsWith1Method or startsWith2Method.
                startsWith1Method = JNIMethod.findMethod(env, endPointClass, true, "startsWith", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Z");
                startsWith2Method = JNIMethod.findMethod(env, endPointClass, true, "startsWith", "(Ljava/nio/file/Path;Ljava/lang/String;)Z");
                endsWith1Method = JNIMethod.findMethod(env, endPointClass, true, "endsWith", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Z");
                endsWith2Method = JNIMethod.findMethod(env, endPointClass, true, "endsWith", "(Ljava/nio/file/Path;Ljava/lang/String;)Z");
                normalizeMethod = JNIMethod.findMethod(env, endPointClass, true, "normalize", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                resolve1Method = JNIMethod.findMethod(env, endPointClass, true, "resolve", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                resolve2Method = JNIMethod.findMethod(env, endPointClass, true, "resolve", "(Ljava/nio/file/Path;Ljava/lang/String;)Ljava/nio/file/Path;");
                resolveSibling1Method = JNIMethod.findMethod(env, endPointClass, true, "resolveSibling", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                resolveSibling2Method = JNIMethod.findMethod(env, endPointClass, true, "resolveSibling", "(Ljava/nio/file/Path;Ljava/lang/String;)Ljava/nio/file/Path;");
                relativizeMethod = JNIMethod.findMethod(env, endPointClass, true, "relativize", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                // Returns [B rather than java.net.URI, because the URI crosses as marshalled
                // bytes.
                toUriMethod = JNIMethod.findMethod(env, endPointClass, true, "toUri", "(Ljava/nio/file/Path;)[B");
                toAbsolutePathMethod = JNIMethod.findMethod(env, endPointClass, true, "toAbsolutePath", "(Ljava/nio/file/Path;)Ljava/nio/file/Path;");
                // Takes [B for the encoded LinkOption array, produced by StartPoint.toRealPath and
                // decoded by EndPoint.toRealPath.
                toRealPathMethod = JNIMethod.findMethod(env, endPointClass, true, "toRealPath", "(Ljava/nio/file/Path;[B)Ljava/nio/file/Path;");
                compareToMethod = JNIMethod.findMethod(env, endPointClass, true, "compareTo", "(Ljava/nio/file/Path;Ljava/nio/file/Path;)I");
                toStringMethod = JNIMethod.findMethod(env, endPointClass, true, "toString", "(Ljava/nio/file/Path;)Ljava/lang/String;");
                iteratorMethod = JNIMethod.findMethod(env, endPointClass, true, "iterator", "(Ljava/nio/file/Path;)Ljava/util/Iterator;");
                // The second parameter is Object, matching EndPoint.equalsImpl(Path, Object).
                equalsImplMethod = JNIMethod.findMethod(env, endPointClass, true, "equalsImpl", "(Ljava/nio/file/Path;Ljava/lang/Object;)Z");
                hashCodeImplMethod = JNIMethod.findMethod(env, endPointClass, true, "hashCodeImpl", "(Ljava/nio/file/Path;)I");
            }
        }
    }

    /**
     * JVM-side targets of the JNI calls. Each static method runs the matching Path method on the
     * object behind the passed handle and converts any Throwable into a ForeignException encoded
     * with throwableMarshaller, which StartPoint turns back into the original exception.
     */
    private static class EndPoint {

        /**
         * Same three marshallers as StartPoint, from the same config, so URI and LinkOption
         * encodings and exception encodings agree on both sides.
         */
        private static final BinaryMarshaller<LinkOption> linkOptionMarshaller;
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        static {
            JNIConfig config = PolyglotJNIConfig.getInstance();
            linkOptionMarshaller = config.lookupMarshaller(LinkOption.class);
            throwableMarshaller = config.lookupMarshaller(Throwable.class);
            uRIMarshaller = config.lookupMarshaller(URI.class);
        }

        /**
         * Marked as a JNI entry point; it is invoked through isAbsoluteMethod, not from Java code
         * in this class.
         */
        @JNIEntryPoint
        static boolean isAbsolute(Path instance) {
            try {
                return instance.isAbsolute();
            } catch (Throwable throwable) {
                // Catches Throwable, including errors, so that no exception crosses the JNI
                // boundary unwrapped.
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * Returns the root Path object itself; JNI hands it back as a reference that StartPoint
         * wraps, or null when there is no root.
         */
        @JNIEntryPoint
        static Path getRoot(Path instance) {
            try {
                return instance.getRoot();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path getFileName(Path instance) {
            try {
                return instance.getFileName();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path getParent(Path instance) {
            try {
                return instance.getParent();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int getNameCount(Path instance) {
            try {
                return instance.getNameCount();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * An out-of-range index makes Path.getName throw here, and the exception is wrapped for
         * StartPoint.getName to rethrow.
         */
        @JNIEntryPoint
        static Path getName(Path instance, int p0) {
            try {
                return instance.getName(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * Index checks happen in the real subpath implementation; failures are wrapped like any
         * other throwable.
         */
        @JNIEntryPoint
        static Path subpath(Path instance, int p0, int p1) {
            try {
                return instance.subpath(p0, p1);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * p0 is the JVM object referenced by the handle that StartPoint passed, or null if
         * StartPoint passed a null reference.
         */
        @JNIEntryPoint
        static boolean startsWith(Path instance, Path p0) {
            try {
                return instance.startsWith(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * Receives the JVM string that StartPoint created with createHSString.
         */
        @JNIEntryPoint
        static boolean startsWith(Path instance, String p0) {
            try {
                return instance.startsWith(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean endsWith(Path instance, Path p0) {
            try {
                return instance.endsWith(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static boolean endsWith(Path instance, String p0) {
            try {
                return instance.endsWith(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path normalize(Path instance) {
            try {
                return instance.normalize();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * Both instance and p0 are JVM-side objects here, so Path.resolve sees two real paths of
         * the same provider, as long as both handles came from this bridge.
         */
        @JNIEntryPoint
        static Path resolve(Path instance, Path p0) {
            try {
                return instance.resolve(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path resolve(Path instance, String p0) {
            try {
                return instance.resolve(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path resolveSibling(Path instance, Path p0) {
            try {
                return instance.resolveSibling(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path resolveSibling(Path instance, String p0) {
            try {
                return instance.resolveSibling(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path relativize(Path instance, Path p0) {
            try {
                return instance.relativize(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * Serialises the URI with uRIMarshaller into a byte array whose initial capacity comes
         * from inferSize; StartPoint reads the length of the returned array to know how many bytes
         * to copy.
         */
        @JNIEntryPoint
        static byte[] toUri(Path instance) {
            try {
                final URI result = instance.toUri();
                final BinaryOutput.ByteArrayBinaryOutput buffer = BinaryOutput.ByteArrayBinaryOutput.create(uRIMarshaller.inferSize(result));
                uRIMarshaller.write(buffer, result);
                return buffer.getArray();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static Path toAbsolutePath(Path instance) {
            try {
                return instance.toAbsolutePath();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * Reverses StartPoint's encoding: an int count, then that many marshalled options, with -1
         * meaning a null array. For example, a count of 2 produces a LinkOption[2] filled by two
         * reads.
         */
        @JNIEntryPoint
        static Path toRealPath(Path instance, byte[] p1) {
            try {
                final BinaryInput tmpStream = BinaryInput.create(p1);
                int p0_len1 = tmpStream.readInt();
                LinkOption[] p0;
                // Only the exact value -1 marks null; any other count, including 0, allocates an
                // array of that length.
                if (p0_len1 != -1) {
                    p0 = new LinkOption[p0_len1];
                    for (int i10 = 0; i10 < p0_len1; i10++) {
                        p0[i10] = linkOptionMarshaller.read(tmpStream);
                    }
                } else {
                    p0 = null;
                }
                // The decoded array is passed on as the varargs array itself, so a null marker
                // reaches toRealPath as a null array.
                return instance.toRealPath(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static int compareTo(Path instance, Path p0) {
            try {
                return instance.compareTo(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * The returned String reaches StartPoint as a JString that it converts with createString.
         */
        @JNIEntryPoint
        static String toString(Path instance) {
            try {
                return instance.toString();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * Returns the real iterator; StartPoint wraps its reference rather than copying the
         * elements.
         */
        @JNIEntryPoint
        static Iterator<Path> iterator(Path instance) {
            try {
                return instance.iterator();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * p0 is the JVM object behind the handle StartPoint passed, so equality follows the real
         * Path's equals.
         */
        @JNIEntryPoint
        static boolean equalsImpl(Path instance, Object p0) {
            try {
                return instance.equals(p0);
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }

        /**
         * Backs StartPoint.hashCodeImpl with the real Path's hashCode.
         */
        @JNIEntryPoint
        static int hashCodeImpl(Path instance) {
            try {
                return instance.hashCode();
            } catch (Throwable throwable) {
                throw ForeignException.forThrowable(throwable, throwableMarshaller);
            }
        }
    }
}
