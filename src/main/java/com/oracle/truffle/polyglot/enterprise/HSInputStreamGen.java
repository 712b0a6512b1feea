/*
 * Gives the native side an HSInputStream whose stream operations are carried out by a
 * java.io.InputStream living in the host VM. StartPoint overrides each method, packs the host
 * stream handle and any arguments into a stack-allocated JValue array, and makes a static JNI call
 * into the matching EndPoint method, which invokes the real stream. Class and method IDs are
 * looked up once and shared through the static JNIData cache. A Throwable raised on the host is
 * wrapped in a ForeignException by EndPoint and rethrown in its original form by StartPoint, both
 * sides using the marshaller registered for Throwable.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.JNI.JByteArray;
import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JValue;
import org.graalvm.jniutils.JNICalls.JNIMethod;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativeimage.StackValue;

// @formatter:off
final class HSInputStreamGen {

    /**
     * Takes the native-side proxy object for a host stream and the current JNI environment; env is
     * used only if JNIData has not yet been built.
     */
    static HSInputStream createNativeToHS(HSPolyglotObject receiver, JNIEnv env) {
        return new HSInputStreamGen.StartPoint(receiver, env);
    }

    /**
     * Native-side proxy; hostInputStream, inherited from HSInputStream, supplies the JNI handle
     * passed as the first argument of every call.
     */
    private static final class StartPoint extends HSInputStream {

        /**
         * Used in every catch block below to turn a ForeignException back into the exception the
         * host stream threw.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller_ = PolyglotJNIConfig.getInstance().<Throwable> lookupMarshaller(Throwable.class);

        /**
         * Once the cache is filled, every StartPoint holds the same instance, with the EndPoint
         * class and one method ID per forwarded operation.
         */
        final HSInputStreamGen.StartPoint.JNIData jniMethods_ ;

        /**
         * Resolves the EndPoint class and its entry points through JNI. Each descriptor string
         * must match the parameter and return types of the EndPoint method it names, and the first
         * parameter is always the receiving InputStream.
         */
        static final class JNIData {

            /**
             * Filled by the first StartPoint constructor and reused by later ones.
             */
            static HSInputStreamGen.StartPoint.JNIData cache_;

            final JClass endPointClass;
            final JNIMethod read1Method;
            final JNIMethod readAllBytesMethod;
            /**
             * readNBytes and read are overloaded in EndPoint, so the numbered fields differ only
             * by descriptor: readNBytes1 takes an int count and returns a byte array, while
             * readNBytes2 fills a byte array and returns a count.
             */
            final JNIMethod readNBytes1Method;
            final JNIMethod readNBytes2Method;
            final JNIMethod skipMethod;
            final JNIMethod skipNBytesMethod;
            final JNIMethod availableMethod;
            final JNIMethod closeMethod;
            final JNIMethod markMethod;
            final JNIMethod resetMethod;
            final JNIMethod markSupportedMethod;
            final JNIMethod read2Method;

            JNIData(JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, HSInputStreamGen.EndPoint.class);
                // Resolves the no-argument read; read2Method below is the overload that takes an
                // array, an offset and a length.
                read1Method = JNIMethod.findMethod(env, endPointClass, true, "read", "(Ljava/io/InputStream;)I");
                readAllBytesMethod = JNIMethod.findMethod(env, endPointClass, true, "readAllBytes", "(Ljava/io/InputStream;)[B");
                readNBytes1Method = JNIMethod.findMethod(env, endPointClass, true, "readNBytes", "(Ljava/io/InputStream;I)[B");
                readNBytes2Method = JNIMethod.findMethod(env, endPointClass, true, "readNBytes", "(Ljava/io/InputStream;[BII)I");
                skipMethod = JNIMethod.findMethod(env, endPointClass, true, "skip", "(Ljava/io/InputStream;J)J");
                skipNBytesMethod = JNIMethod.findMethod(env, endPointClass, true, "skipNBytes", "(Ljava/io/InputStream;J)V");
                availableMethod = JNIMethod.findMethod(env, endPointClass, true, "available", "(Ljava/io/InputStream;)I");
                closeMethod = JNIMethod.findMethod(env, endPointClass, true, "close", "(Ljava/io/InputStream;)V");
                markMethod = JNIMethod.findMethod(env, endPointClass, true, "mark", "(Ljava/io/InputStream;I)V");
                resetMethod = JNIMethod.findMethod(env, endPointClass, true, "reset", "(Ljava/io/InputStream;)V");
                markSupportedMethod = JNIMethod.findMethod(env, endPointClass, true, "markSupported", "(Ljava/io/InputStream;)Z");
                read2Method = JNIMethod.findMethod(env, endPointClass, true, "read", "(Ljava/io/InputStream;[BII)I");
            }
        }

        StartPoint(HSPolyglotObject receiver,JNIEnv env) {
            super(receiver);
            // The static is read once into a local so the null test and the assignment to
            // jniMethods_ see the same value.
            HSInputStreamGen.StartPoint.JNIData cache = HSInputStreamGen.StartPoint.JNIData.cache_;
            if (cache == null) {
                cache = HSInputStreamGen.StartPoint.JNIData.cache_ = new HSInputStreamGen.StartPoint.JNIData(env);
            }
            jniMethods_ = cache;
        }

        @Override
        public int read() throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                // One slot, the host stream handle; the array lives on the native stack, so it is
                // valid only while this call runs.
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                // Returns whatever the host read() returned, including -1 at end of stream.
                return ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.read1Method, args);
            } catch (ForeignException foreignException) {
                // The throw keeps the catch block from falling through, so the method needs no
                // return value after it.
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public byte[] readAllBytes() throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                // The host returns a JNI byte array reference, which createArray turns into a
                // byte[] on this side.
                return JNIUtil.createArray(env, (JByteArray) ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.readAllBytesMethod, args));
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public byte[] readNBytes(int p0) throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                // Slot 1 carries the maximum byte count handed to the host readNBytes(int).
                args.addressOf(1).setInt(p0);
                return JNIUtil.createArray(env, (JByteArray) ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.readNBytes1Method, args));
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public int readNBytes(byte[] p0, int p1, int p2) throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                // As in read(byte[], int, int): the host fills a temporary array of length p2 from
                // index 0, and the bytes read are copied into p0 at offset p1 afterwards.
                JByteArray jniBuffer = JNIUtil.NewByteArray(env, p2);
                // Slots: host stream handle, temporary array, offset 0 into that array, and length
                // p2.
                JValue args = StackValue.get(4, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                args.addressOf(1).setJObject(jniBuffer);
                args.addressOf(2).setInt(0);
                args.addressOf(3).setInt(p2);
                int res = ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.readNBytes2Method, args);
                // A result of zero or less means nothing was placed in the temporary array, so
                // nothing is copied and p0 stays unchanged.
                if (res > 0) {
                    JNIUtil.arrayCopy(env, jniBuffer, 0, p0, p1, res);
                }
                return res;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public long skip(long p0) throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                // The requested count is passed as a long and the host skip result is returned as
                // it is, which may be smaller than p0.
                args.addressOf(1).setLong(p0);
                return ForeignException.getJNICalls().callStaticLong(env, jniMethods_.endPointClass, jniMethods_.skipMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public void skipNBytes(long p0) throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                args.addressOf(1).setLong(p0);
                // This is a void call, so success shows only as the absence of a ForeignException.
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.skipNBytesMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public int available() throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                // The host estimate of readable bytes is returned unchanged.
                return ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.availableMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public void close() throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.closeMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        /**
         * mark declares no IOException, yet the catch still rethrows whatever the host raised.
         */
        @Override
        public void mark(int p0){
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(2, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                // The read-ahead limit goes to the host stream unchanged.
                args.addressOf(1).setInt(p0);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.markMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public void reset() throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                // reset acts on the mark set earlier through the same host stream handle.
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.resetMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public boolean markSupported(){
            try {
                JNIEnv env = JNIMethodScope.env();
                JValue args = StackValue.get(1, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                // The answer comes from the host stream, so mark and reset here work only as far
                // as that stream supports them.
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.markSupportedMethod, args);
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }

        @Override
        public int read(byte[] p0, int p1, int p2) throws java.io.IOException{
            try {
                JNIEnv env = JNIMethodScope.env();
                // The host reads into a fresh JNI array of p2 bytes rather than into p0, and the
                // bytes read are copied over afterwards. Example: read(buf, 10, 4) creates a
                // 4-byte array, the host fills it from index 0 and returns 3, and arrayCopy moves
                // its bytes 0..2 into buf[10..12].
                JByteArray jniBuffer = JNIUtil.NewByteArray(env, p2);
                JValue args = StackValue.get(4, JValue.class);
                args.addressOf(0).setJObject(hostInputStream.getHandle());
                args.addressOf(1).setJObject(jniBuffer);
                args.addressOf(2).setInt(0);
                args.addressOf(3).setInt(p2);
                int res = ForeignException.getJNICalls().callStaticInt(env, jniMethods_.endPointClass, jniMethods_.read2Method, args);
                // Both -1 at end of stream and 0 skip the copy.
                if (res > 0) {
                    JNIUtil.arrayCopy(env, jniBuffer, 0, p0, p1, res);
                }
                return res;
            } catch (ForeignException foreignException) {
                throw foreignException.throwOriginalException(throwableMarshaller_);
            }
        }
    }

    /**
     * Host-side targets of the JNI calls; each takes the real stream as its receiver, invokes the
     * InputStream method of the same name with the given arguments and returns its result
     * directly.
     */
    private static class EndPoint {

        /**
         * Encodes any Throwable from the host stream so that StartPoint can rebuild it.
         */
        private static final BinaryMarshaller<Throwable> throwableMarshaller_ = PolyglotJNIConfig.getInstance().<Throwable> lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static int read(java.io.InputStream receiver){
            try {
                return receiver.read();
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static byte[] readAllBytes(java.io.InputStream receiver){
            try {
                return receiver.readAllBytes();
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static byte[] readNBytes(java.io.InputStream receiver,int p0){
            try {
                return receiver.readNBytes(p0);
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static int readNBytes(java.io.InputStream receiver,byte[] p0,int p1,int p2){
            try {
                // Here p0 is the temporary array made by StartPoint, so the offset p1 is always 0
                // and the count p2 is that array's full length.
                return receiver.readNBytes(p0, p1, p2);
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static long skip(java.io.InputStream receiver,long p0){
            try {
                return receiver.skip(p0);
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static void skipNBytes(java.io.InputStream receiver,long p0){
            try {
                receiver.skipNBytes(p0);
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static int available(java.io.InputStream receiver){
            try {
                return receiver.available();
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static void close(java.io.InputStream receiver){
            try {
                receiver.close();
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static void mark(java.io.InputStream receiver,int p0){
            try {
                receiver.mark(p0);
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static void reset(java.io.InputStream receiver){
            try {
                receiver.reset();
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static boolean markSupported(java.io.InputStream receiver){
            try {
                return receiver.markSupported();
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }

        @JNIEntryPoint
        static int read(java.io.InputStream receiver,byte[] p0,int p1,int p2){
            try {
                // As in readNBytes above, the array, offset and length describe StartPoint's
                // temporary buffer, not the caller's array.
                return receiver.read(p0, p1, p2);
            } catch (Throwable throwable) {
               throw ForeignException.forThrowable(throwable, throwableMarshaller_);
            }
        }
    }
}
