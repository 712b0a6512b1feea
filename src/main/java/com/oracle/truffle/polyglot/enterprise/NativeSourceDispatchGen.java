/*
 * Carries source-object queries across an isolate boundary over JNI. StartPoint implements each
 * NativeSourceDispatch operation by entering the receiver's isolate and calling a static native
 * method with the isolate thread id and the receiver's handle. EndPoint supplies those native
 * methods as C entry points inside the isolate. Each entry point resolves the handle, forwards the
 * call to the dispatch and receiver found for it, and returns one of three things: a primitive or
 * string directly, a byte array for a marshalled value, or a fresh handle for a stream or reader.
 * A throwable on the isolate side becomes a JNI exception that StartPoint rebuilds as the original
 * exception, and both halves take the same five marshaller kinds from one shared config so that
 * encodings match.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.NativeIsolateThread;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.ByteSequence;
import org.graalvm.word.WordFactory;

/**
 * Declares only static members and the two nested halves; the marshallers that both halves depend
 * on live in the nested classes, not here.
 */
final class NativeSourceDispatchGen {

    /**
     * Runs inside the isolate. Each method is a C entry point whose exported name follows the JNI
     * naming scheme for the matching native method of StartPoint, so StartPoint's native
     * declarations bind to these functions by name. In those names the escape _00024 stands for
     * the '$' in the binary class name NativeSourceDispatchGen$StartPoint. Each entry point is
     * built in only when the PolyglotIsolateGuestFeatureEnabled supplier allows it. Each one takes
     * the caller's JNIEnv and class first, then the isolate thread and the source handle.
     */
    private static final class EndPoint {

        /**
         * Marshallers used here to encode return values and throwables. They must stay the same
         * kinds as StartPoint's fields of the same names, because StartPoint decodes every byte
         * array and foreign exception produced here with its own copy.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URL> uRLMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        private static final BinaryMarshaller<CharSequence> charSequenceMarshaller;
        private static final BinaryMarshaller<ByteSequence> byteSequenceMarshaller;

        static {
            // Runs once, when EndPoint is first initialised and so before any entry point body can
            // reach a marshaller; the config instance is the same one StartPoint reads.
            JNIConfig jniConfig = PolyglotJNIConfig.getInstance();
            throwableMarshaller = jniConfig.lookupMarshaller(Throwable.class);
            uRLMarshaller = jniConfig.lookupMarshaller(URL.class);
            uRIMarshaller = jniConfig.lookupMarshaller(URI.class);
            charSequenceMarshaller = jniConfig.lookupMarshaller(CharSequence.class);
            byteSequenceMarshaller = jniConfig.lookupMarshaller(ByteSequence.class);
        }

        /**
         * Returns the source's name as a Java string built through the caller's JNI environment.
         * The object result is kept in the scope rather than returned from inside the try, so the
         * success path and the failure path, which stores a null pointer, both end at the single
         * return after the scope is closed.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getName0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JString getName(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            // Declared outside the try so that the catch block and the final return can still
            // reach it after the try-with-resources alias s has closed it.
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getName", env);
            try (JNIMethodScope s = scope) {
                // The handle is the value StartPoint took from receiver.getHandle(); resolving it
                // as plain Object leaves the choice of dispatch and receiver to the two
                // NativeSourceDispatch helpers below.
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                // Both the delegate and the receiver come from the same resolved object, and the
                // call is forwarded with that receiver, not with the resolved object itself.
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                String result = nativeDelegate.getName(receiver);
                // The Java-side string is created through env while the scope is still open; only
                // the resulting reference is kept for the return.
                scope.setObjectResult(JNIUtil.createHSString(env, result));
            } catch (Throwable t) {
                // Any Throwable is encoded with throwableMarshaller and left as a pending JNI
                // exception; this includes one from handle resolution, from the delegate or from
                // string creation. When the native call returns, the JVM throws it in StartPoint,
                // where it is caught as a ForeignException.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                // With an exception pending, the JVM ignores the returned value, so the null
                // pointer here only fills the slot that the final return reads.
                scope.setObjectResult(WordFactory.nullPointer());
            }
            // Reads whichever value the try or the catch stored; the cast restores the JNI string
            // type from the scope's untyped object result.
            return (JNI.JString) scope.getObjectResult();
        }

        /**
         * Same path as getName, forwarding to getPath. The delegate's result reaches
         * createHSString with no null check of its own at this level.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getPath0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JString getPath(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getPath", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                String result = nativeDelegate.getPath(receiver);
                scope.setObjectResult(JNIUtil.createHSString(env, result));
            } catch (Throwable t) {
                // Failures are reported exactly as in getName, so a missing path and a thrown
                // exception stay distinct for the Java caller.
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JString) scope.getObjectResult();
        }

        /**
         * A primitive result needs no object slot in the scope. The scope is therefore declared in
         * the try-with-resources header and the boolean is returned from inside it; the scope is
         * still closed before the value reaches the caller.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_isCached0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean isCached(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::isCached", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.isCached(receiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                // False is only what the native function hands back beside the pending exception;
                // the Java caller sees the rethrown exception, never this value.
                return false;
            }
        }

        /**
         * Forwards isInteractive for the resolved receiver; any failure yields false with a JNI
         * exception pending, as for isCached.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_isInteractive0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean isInteractive(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::isInteractive", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.isInteractive(receiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return false;
            }
        }

        /**
         * A URL has no plain JNI form, so it is encoded with uRLMarshaller into a new Java byte
         * array, which StartPoint.getURL decodes with its own URL marshaller.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getURL0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getURL(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getURL", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                // 256 bytes of stack are reserved before the delegate runs. If the encoded URL
                // turns out larger, this space simply goes unused.
                CCharPointer stackBuffer = StackValue.get(256);
                URL result = nativeDelegate.getURL(receiver);
                // The inferred size only picks the buffer. For example, 120 keeps the 256-byte
                // stack buffer, 256 itself still uses the stack, and 400 allocates an output of
                // 400 bytes.
                int bufferSize = uRLMarshaller.inferSize(result);
                // The stack variant wraps stackBuffer with its 256-byte capacity and false as the
                // third argument. Try-with-resources closes whichever output was chosen once the
                // bytes have been copied out.
                try (BinaryOutput.CCharPointerBinaryOutput out = (bufferSize > 256) ? BinaryOutput.CCharPointerBinaryOutput.create(bufferSize) : BinaryOutput.create(stackBuffer, 256, false)) {
                    uRLMarshaller.write(out, result);
                    // The written position, not the inferred size or the buffer capacity, sets the
                    // array length: 57 bytes written into the 256-byte stack buffer yield a
                    // 57-element byte array.
                    final int used = out.getPosition();
                    JNI.JByteArray buffer = JNIUtil.NewByteArray(env, used);
                    // The copy has to finish inside this block, because out is closed at its end
                    // and its address is not touched afterwards.
                    JNIUtil.SetByteArrayRegion(env, buffer, 0, used, out.getAddress());
                    scope.setObjectResult(buffer);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                // A null array is stored on failure; the pending exception takes precedence over
                // it on the Java side.
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) scope.getObjectResult();
        }

        /**
         * Same encode-and-copy path as getURL but with uRIMarshaller, so a URI written here must
         * be read back by StartPoint.getURI with a marshaller of the same kind.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getURI0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getURI(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getURI", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                CCharPointer stackBuffer = StackValue.get(256);
                URI result = nativeDelegate.getURI(receiver);
                // As for URLs, only an inferred size above 256 leaves the stack buffer unused.
                int bufferSize = uRIMarshaller.inferSize(result);
                try (BinaryOutput.CCharPointerBinaryOutput out = (bufferSize > 256) ? BinaryOutput.CCharPointerBinaryOutput.create(bufferSize) : BinaryOutput.create(stackBuffer, 256, false)) {
                    uRIMarshaller.write(out, result);
                    final int used = out.getPosition();
                    JNI.JByteArray buffer = JNIUtil.NewByteArray(env, used);
                    JNIUtil.SetByteArrayRegion(env, buffer, 0, used, out.getAddress());
                    scope.setObjectResult(buffer);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) scope.getObjectResult();
        }

        /**
         * Returns the delegate's length unchanged as a JNI int. The 0 on failure only accompanies
         * the pending exception, so a real length of 0 and a failure stay distinguishable for the
         * Java caller.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getLength0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int getLength(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getLength", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.getLength(receiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        /**
         * Entry point for the overload without a line number. Because getCharacters0 is overloaded
         * in StartPoint, the JNI name carries the argument signature: after the double underscore,
         * J and J stand for the two long parameters, isolate id and handle.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getCharacters0__JJ", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getCharacters(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getCharacters", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                // Reserved before the delegate call. Text whose encoding is inferred above 256
                // bytes goes to an allocated output instead, leaving this stack space unused.
                CCharPointer stackBuffer = StackValue.get(256);
                CharSequence result = nativeDelegate.getCharacters(receiver);
                int bufferSize = charSequenceMarshaller.inferSize(result);
                try (BinaryOutput.CCharPointerBinaryOutput out = (bufferSize > 256) ? BinaryOutput.CCharPointerBinaryOutput.create(bufferSize) : BinaryOutput.create(stackBuffer, 256, false)) {
                    // charSequenceMarshaller fixes the byte layout; StartPoint must read it with
                    // the same kind of marshaller to rebuild the CharSequence.
                    charSequenceMarshaller.write(out, result);
                    final int used = out.getPosition();
                    JNI.JByteArray buffer = JNIUtil.NewByteArray(env, used);
                    JNIUtil.SetByteArrayRegion(env, buffer, 0, used, out.getAddress());
                    scope.setObjectResult(buffer);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) scope.getObjectResult();
        }

        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getCharacters0__JJI", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getCharacters(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle, int lineNumber) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getCharacters", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                CCharPointer stackBuffer = StackValue.get(256);
                // lineNumber is passed through unchanged with no range check here; anything the
                // delegate throws for a bad line travels back through the catch below.
                CharSequence result = nativeDelegate.getCharacters(receiver, lineNumber);
                int bufferSize = charSequenceMarshaller.inferSize(result);
                try (BinaryOutput.CCharPointerBinaryOutput out = (bufferSize > 256) ? BinaryOutput.CCharPointerBinaryOutput.create(bufferSize) : BinaryOutput.create(stackBuffer, 256, false)) {
                    charSequenceMarshaller.write(out, result);
                    final int used = out.getPosition();
                    JNI.JByteArray buffer = JNIUtil.NewByteArray(env, used);
                    JNIUtil.SetByteArrayRegion(env, buffer, 0, used, out.getAddress());
                    scope.setObjectResult(buffer);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) scope.getObjectResult();
        }

        /**
         * Forwards getLineCount. Like the other int entry points it has no object result, so it
         * returns from within the scope and uses 0 only as the failure placeholder.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getLineCount0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int getLineCount(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getLineCount", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.getLineCount(receiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        /**
         * Maps a UTF-16 offset to a line through the delegate. The offset crosses the boundary as
         * a plain int, with no conversion or bounds check on either side of the bridge.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getLineNumber0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int getLineNumber(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle, int utf16Offset) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getLineNumber", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.getLineNumber(receiver, utf16Offset);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        /**
         * Companion of getLineNumber for the same UTF-16 offset. The two are separate crossings,
         * so a caller that needs both enters the isolate twice.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getColumnNumber0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int getColumnNumber(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle, int utf16Offset) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getColumnNumber", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.getColumnNumber(receiver, utf16Offset);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        /**
         * Returns the delegate's start offset for lineNumber as is. Together with getLineLength it
         * gives a line as an offset and a length, each fetched by its own call.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getLineStartOffset0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int getLineStartOffset(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle, int lineNumber) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getLineStartOffset", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.getLineStartOffset(receiver, lineNumber);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        /**
         * Forwards getLineLength with the line number unchanged. On failure the 0 comes with a
         * pending exception, so the caller never mistakes it for an empty line.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getLineLength0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int getLineLength(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle, int lineNumber) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getLineLength", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.getLineLength(receiver, lineNumber);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        /**
         * Forwards the dispatch's toString for the receiver rather than Object.toString of any
         * Java object, and returns it as a Java string the same way getName does.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_toString0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JString toString(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::toString", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                String result = nativeDelegate.toString(receiver);
                scope.setObjectResult(JNIUtil.createHSString(env, result));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JString) scope.getObjectResult();
        }

        /**
         * The hash is computed by the delegate inside the isolate and returned as is, so
         * StartPoint.hashCode reports the isolate-side value for the same receiver; 0 on failure
         * is a placeholder.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_hashCode0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static int hashCode(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::hashCode", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.hashCode(receiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0;
            }
        }

        /**
         * Forwards isInternal; as with the other boolean entry points, false on failure never
         * reaches a Java caller because the pending exception is thrown first.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_isInternal0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean isInternal(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::isInternal", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.isInternal(receiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return false;
            }
        }

        /**
         * Encodes the ByteSequence with byteSequenceMarshaller through the same stack-or-allocated
         * path as getURL. A sequence whose inferred size is 10000 bytes gets a 10000-byte
         * allocated output before the copy into the Java array.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getBytes0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getBytes(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getBytes", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                CCharPointer stackBuffer = StackValue.get(256);
                // The delegate runs after the stack reservation, matching the other marshalled
                // entry points.
                ByteSequence result = nativeDelegate.getBytes(receiver);
                int bufferSize = byteSequenceMarshaller.inferSize(result);
                try (BinaryOutput.CCharPointerBinaryOutput out = (bufferSize > 256) ? BinaryOutput.CCharPointerBinaryOutput.create(bufferSize) : BinaryOutput.create(stackBuffer, 256, false)) {
                    byteSequenceMarshaller.write(out, result);
                    final int used = out.getPosition();
                    JNI.JByteArray buffer = JNIUtil.NewByteArray(env, used);
                    JNIUtil.SetByteArrayRegion(env, buffer, 0, used, out.getAddress());
                    scope.setObjectResult(buffer);
                }
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) scope.getObjectResult();
        }

        /**
         * A raw byte[] needs no marshaller: createHSArray builds the Java-side array straight from
         * the result, so no stack buffer is reserved here.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getByteArray0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JByteArray getByteArray(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getByteArray", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                byte[] result = nativeDelegate.getByteArray(receiver);
                scope.setObjectResult(JNIUtil.createHSArray(env, result));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JByteArray) scope.getObjectResult();
        }

        /**
         * Forwards hasCharacters; the answer is a single boolean, so nothing is encoded and the
         * scope holds no object.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_hasCharacters0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean hasCharacters(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::hasCharacters", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.hasCharacters(receiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return false;
            }
        }

        /**
         * Forwards hasBytes. It is independent of hasCharacters, and each takes its own crossing
         * into the isolate.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_hasBytes0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean hasBytes(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::hasBytes", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                return nativeDelegate.hasBytes(receiver);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return false;
            }
        }

        /**
         * Returns the MIME type as a Java string through the same object-result path as getName,
         * storing a null pointer on failure.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getMimeType0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JString getMimeType(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getMimeType", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                String result = nativeDelegate.getMimeType(receiver);
                scope.setObjectResult(JNIUtil.createHSString(env, result));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JString) scope.getObjectResult();
        }

        /**
         * Returns the language through the same object-result path; the delegate's value is
         * converted with createHSString and nothing else.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getLanguage0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static JNI.JString getLanguage(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getLanguage", env);
            try (JNIMethodScope s = scope) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                String result = nativeDelegate.getLanguage(receiver);
                scope.setObjectResult(JNIUtil.createHSString(env, result));
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                scope.setObjectResult(WordFactory.nullPointer());
            }
            return (JNI.JString) scope.getObjectResult();
        }

        /**
         * A stream cannot be copied across, so the InputStream stays in the isolate and a new
         * handle for it is returned as a long. StartPoint wraps a non-zero handle in
         * NativeInputStreamGen and treats 0 as null.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getInputStream0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long getInputStream(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getInputStream", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                InputStream result = nativeDelegate.getInputStream(receiver);
                // Every call creates a new handle, and this entry point does not release it.
                return NativeObjectHandles.create(result);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                // 0L is both the failure placeholder and the value StartPoint maps to null. With
                // an exception pending, StartPoint throws before it inspects the value.
                return 0L;
            }
        }

        /**
         * Same handle-returning path as getInputStream, but for the source's Reader; StartPoint
         * wraps the handle in NativeReaderGen.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_getReader0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static long getReader(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::getReader", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                Reader result = nativeDelegate.getReader(receiver);
                // The Reader object is kept in the isolate; only its new handle crosses back.
                return NativeObjectHandles.create(result);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return 0L;
            }
        }

        /**
         * Compares two sources inside the isolate. arg0 is the other source's handle, unwrapped to
         * a receiver the same way but without a delegate of its own, so the receiver's delegate
         * alone decides equality.
         */
        @CEntryPoint(name = "Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_equals0", include = PolyglotIsolateGuestFeatureEnabled.class)
        static boolean equals(JNI.JNIEnv env, JNI.JClass originalReceiver, @CEntryPoint.IsolateThreadContext long isolateId, long handle, long arg0) {
            try (JNIMethodScope scope = new JNIMethodScope("NativeSourceDispatchGen::equals", env)) {
                Object source = NativeObjectHandles.resolve(handle, Object.class);
                AbstractPolyglotImpl.AbstractSourceDispatch nativeDelegate = NativeSourceDispatch.resolveNativeDelegate(source);
                Object receiver = NativeSourceDispatch.resolveReceiver(source);
                // StartPoint sends 0 for a null argument. Whatever handle arrives, 0 included, is
                // resolved here without a check of its own.
                Object o = NativeSourceDispatch.resolveReceiver(NativeObjectHandles.resolve(arg0, Object.class));
                return nativeDelegate.equals(receiver, o);
            } catch (Throwable t) {
                ForeignException.forThrowable(t, throwableMarshaller).throwUsingJNI(env);
                return false;
            }
        }
    }

    /**
     * Java-side implementation of NativeSourceDispatch. Each operation expects a NativeObject
     * receiver, enters that object's isolate, calls the matching static native method and leaves
     * again in a finally block, so the isolate is left even when the call throws. The native
     * methods take the isolate thread id first and the handle second, matching EndPoint's
     * parameters after the JNI env and class.
     */
    private static final class StartPoint extends NativeSourceDispatch {

        /**
         * Same five marshaller kinds as EndPoint. Each one here reads what EndPoint's counterpart
         * wrote, and throwableMarshaller rebuilds exceptions raised over JNI.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        private static final BinaryMarshaller<URL> uRLMarshaller;
        private static final BinaryMarshaller<URI> uRIMarshaller;
        private static final BinaryMarshaller<CharSequence> charSequenceMarshaller;
        private static final BinaryMarshaller<ByteSequence> byteSequenceMarshaller;

        static {
            // Runs on first use of StartPoint, at the latest when one of the factories below
            // constructs an instance.
            JNIConfig jniConfig = PolyglotJNIConfig.getInstance();
            throwableMarshaller = jniConfig.lookupMarshaller(Throwable.class);
            uRLMarshaller = jniConfig.lookupMarshaller(URL.class);
            uRIMarshaller = jniConfig.lookupMarshaller(URI.class);
            charSequenceMarshaller = jniConfig.lookupMarshaller(CharSequence.class);
            byteSequenceMarshaller = jniConfig.lookupMarshaller(ByteSequence.class);
        }

        /**
         * Only passes polyglotImpl up. StartPoint keeps no per-instance state, so one instance can
         * serve receivers from different isolates, each call entering the isolate of its own
         * receiver.
         */
        StartPoint(AbstractPolyglotImpl polyglotImpl) {
            super(polyglotImpl);
        }

        /**
         * The receiver must be a NativeObject; any other object fails the cast with a
         * ClassCastException before the isolate is entered.
         */
        @Override
        public String getName(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            // The thread returned by enter() must be left once per call, which the finally block
            // guarantees on every path after this line.
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                // Only the native call sits inside this try, so a ForeignException caught below
                // can only come from EndPoint's JNI exception.
                return getName0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                // throwOriginalException rebuilds the isolate-side throwable with
                // throwableMarshaller and throws it. The throw keyword ends the branch for the
                // compiler whatever the call's declared return type.
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        /**
         * Bound by JNI name to EndPoint.getName; the isolate id comes first because EndPoint marks
         * that parameter as the isolate thread context.
         */
        private static native String getName0(long isolateId, long handle);

        /**
         * Same enter, call and leave sequence as getName, for the path.
         */
        @Override
        public String getPath(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getPath0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native String getPath0(long isolateId, long handle);

        /**
         * Returns the boolean from EndPoint unchanged; the finally block leaves the isolate after
         * the value has been computed.
         */
        @Override
        public boolean isCached(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return isCached0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native boolean isCached0(long isolateId, long handle);

        /**
         * Same sequence for isInteractive; a ForeignException here means the delegate or handle
         * resolution failed inside the isolate.
         */
        @Override
        public boolean isInteractive(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return isInteractive0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native boolean isInteractive0(long isolateId, long handle);

        /**
         * Decodes the byte array that EndPoint.getURL filled. A failure's null array is never seen
         * here, because the pending exception is thrown as soon as getURL0 returns.
         */
        @Override
        public URL getURL(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                byte[] jniResult = getURL0(thread.getIsolateThreadId(), receiver.getHandle());
                BinaryInput input = BinaryInput.create(jniResult);
                // Reading uses the URL marshaller from this class's own static block, which must
                // match the one EndPoint wrote with.
                return uRLMarshaller.read(input);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native byte[] getURL0(long isolateId, long handle);

        /**
         * Mirror of getURL for URIs: the byte array from getURI0 is wrapped in a BinaryInput and
         * read by uRIMarshaller.
         */
        @Override
        public URI getURI(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                byte[] jniResult = getURI0(thread.getIsolateThreadId(), receiver.getHandle());
                BinaryInput input = BinaryInput.create(jniResult);
                return uRIMarshaller.read(input);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native byte[] getURI0(long isolateId, long handle);

        /**
         * Returns the int length directly; no decoding step is involved.
         */
        @Override
        public int getLength(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getLength0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native int getLength0(long isolateId, long handle);

        /**
         * Decodes the whole text. JNI tells the two getCharacters0 overloads apart by the
         * signature suffix in EndPoint's entry point names.
         */
        @Override
        public CharSequence getCharacters(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                byte[] jniResult = getCharacters0(thread.getIsolateThreadId(), receiver.getHandle());
                BinaryInput input = BinaryInput.create(jniResult);
                return charSequenceMarshaller.read(input);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native byte[] getCharacters0(long isolateId, long handle);

        /**
         * Line-specific variant; lineNumber is forwarded unchanged to the three-argument native
         * overload.
         */
        @Override
        public CharSequence getCharacters(Object originalReceiver, int lineNumber) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                byte[] jniResult = getCharacters0(thread.getIsolateThreadId(), receiver.getHandle(), lineNumber);
                BinaryInput input = BinaryInput.create(jniResult);
                return charSequenceMarshaller.read(input);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native byte[] getCharacters0(long isolateId, long handle, int lineNumber);

        /**
         * Forwards getLineCount with the same enter, call and leave sequence.
         */
        @Override
        public int getLineCount(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getLineCount0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native int getLineCount0(long isolateId, long handle);

        /**
         * The UTF-16 offset goes to EndPoint unchanged as the third native argument.
         */
        @Override
        public int getLineNumber(Object originalReceiver, int utf16Offset) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getLineNumber0(thread.getIsolateThreadId(), receiver.getHandle(), utf16Offset);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native int getLineNumber0(long isolateId, long handle, int utf16Offset);

        /**
         * Same offset handling as getLineNumber, but for the column.
         */
        @Override
        public int getColumnNumber(Object originalReceiver, int utf16Offset) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getColumnNumber0(thread.getIsolateThreadId(), receiver.getHandle(), utf16Offset);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native int getColumnNumber0(long isolateId, long handle, int utf16Offset);

        /**
         * Forwards lineNumber unchanged; EndPoint applies it to the resolved receiver.
         */
        @Override
        public int getLineStartOffset(Object originalReceiver, int lineNumber) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getLineStartOffset0(thread.getIsolateThreadId(), receiver.getHandle(), lineNumber);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native int getLineStartOffset0(long isolateId, long handle, int lineNumber);

        /**
         * Forwards lineNumber unchanged for the line length.
         */
        @Override
        public int getLineLength(Object originalReceiver, int lineNumber) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getLineLength0(thread.getIsolateThreadId(), receiver.getHandle(), lineNumber);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native int getLineLength0(long isolateId, long handle, int lineNumber);

        /**
         * Overload with an Object parameter, separate from this class's own Object.toString(); it
         * forwards to the native toString0 for the receiver.
         */
        @Override
        public String toString(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return toString0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native String toString0(long isolateId, long handle);

        /**
         * Returns the isolate-side hash of the receiver, not a hash of the NativeObject wrapper.
         */
        @Override
        public int hashCode(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return hashCode0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native int hashCode0(long isolateId, long handle);

        /**
         * Forwards isInternal with the same sequence as the other boolean queries.
         */
        @Override
        public boolean isInternal(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return isInternal0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native boolean isInternal0(long isolateId, long handle);

        /**
         * Decodes the ByteSequence written by EndPoint.getBytes with byteSequenceMarshaller; the
         * finally block leaves the isolate only after decoding has finished.
         */
        @Override
        public ByteSequence getBytes(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                byte[] jniResult = getBytes0(thread.getIsolateThreadId(), receiver.getHandle());
                BinaryInput input = BinaryInput.create(jniResult);
                return byteSequenceMarshaller.read(input);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native byte[] getBytes0(long isolateId, long handle);

        /**
         * The byte[] from JNI is returned directly, with no marshaller step in between.
         */
        @Override
        public byte[] getByteArray(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getByteArray0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native byte[] getByteArray0(long isolateId, long handle);

        /**
         * Forwards hasCharacters; the boolean needs no decoding.
         */
        @Override
        public boolean hasCharacters(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return hasCharacters0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native boolean hasCharacters0(long isolateId, long handle);

        /**
         * Forwards hasBytes; the boolean needs no decoding.
         */
        @Override
        public boolean hasBytes(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return hasBytes0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native boolean hasBytes0(long isolateId, long handle);

        /**
         * Returns the MIME type string produced on the isolate side.
         */
        @Override
        public String getMimeType(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getMimeType0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native String getMimeType0(long isolateId, long handle);

        /**
         * Returns the language string produced on the isolate side.
         */
        @Override
        public String getLanguage(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return getLanguage0(thread.getIsolateThreadId(), receiver.getHandle());
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native String getLanguage0(long isolateId, long handle);

        /**
         * Handle 0 becomes null. Any other handle is wrapped by NativeInputStreamGen in a
         * NativeObject built from the receiver's isolate and that handle, so the stream stays tied
         * to the same isolate as the source.
         */
        @Override
        public InputStream getInputStream(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                long jniResult = getInputStream0(thread.getIsolateThreadId(), receiver.getHandle());
                return (jniResult != 0) ? NativeInputStreamGen.create(new NativeObject(receiver.getIsolate(), jniResult)) : null;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native long getInputStream0(long isolateId, long handle);

        /**
         * Same as getInputStream, but the handle is wrapped by NativeReaderGen.
         */
        @Override
        public Reader getReader(Object originalReceiver) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                long jniResult = getReader0(thread.getIsolateThreadId(), receiver.getHandle());
                return (jniResult != 0) ? NativeReaderGen.create(new NativeObject(receiver.getIsolate(), jniResult)) : null;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native long getReader0(long isolateId, long handle);

        /**
         * o must be null or a NativeObject. Null is sent as handle 0, and anything else fails the
         * cast after the isolate has been entered, with the finally block still leaving it.
         */
        @Override
        public boolean equals(Object originalReceiver, Object o) {
            Object arg0 = originalReceiver;
            NativeObject receiver = (NativeObject) arg0;
            NativeIsolateThread thread = receiver.getIsolate().enter();
            try {
                return equals0(thread.getIsolateThreadId(), receiver.getHandle(), ((o != null) ? ((NativeObject) o).getHandle() : 0));
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            } finally {
                thread.leave();
            }
        }

        private static native boolean equals0(long isolateId, long handle, long arg0);
    }

    /**
     * Returns a new StartPoint on every call.
     */
    static NativeSourceDispatch createHSToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    /**
     * Also returns a new StartPoint, so both factories produce the same kind of object.
     */
    static NativeSourceDispatch createNativeToNative(AbstractPolyglotImpl polyglotImpl) {
        return new StartPoint(polyglotImpl);
    }

    /**
     * ImageInfo.inImageCode() is true when this code runs inside a native image, which selects
     * createNativeToNative; otherwise createHSToNative is used. Both branches build a StartPoint.
     */
    static NativeSourceDispatch create(AbstractPolyglotImpl polyglotImpl) {
        NativeSourceDispatch res;
        if (ImageInfo.inImageCode()) {
            res = createNativeToNative(polyglotImpl);
        } else {
            res = createHSToNative(polyglotImpl);
        }
        return res;
    }
}
