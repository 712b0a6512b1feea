/*
 * Stand-in for the isolate library's JNI exports. Each function below is the JNI symbol that a
 * @CEntryPoint(name = ...) names; it hands its class, its symbol and its arguments, boxed, to
 * org.graalvm.nativeimage.c.function.CEntryPointShim, and returns what comes back. An exception
 * thrown there stays pending, and the JVM raises it when the native method returns.
 */
#include <jni.h>
#include <stdarg.h>

static jclass shim, objectClass, longClass, integerClass;
static jmethodID callObject, callInt, callLong, callBoolean, callVoid, longValueOf, integerValueOf;

#define SHIM_SIGNATURE(result) "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Object;)" result

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    shim = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "org/graalvm/nativeimage/c/function/CEntryPointShim"));
    objectClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Object"));
    longClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Long"));
    integerClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Integer"));
    callObject = (*env)->GetStaticMethodID(env, shim, "callObject", SHIM_SIGNATURE("Ljava/lang/Object;"));
    callInt = (*env)->GetStaticMethodID(env, shim, "callInt", SHIM_SIGNATURE("I"));
    callLong = (*env)->GetStaticMethodID(env, shim, "callLong", SHIM_SIGNATURE("J"));
    callBoolean = (*env)->GetStaticMethodID(env, shim, "callBoolean", SHIM_SIGNATURE("Z"));
    callVoid = (*env)->GetStaticMethodID(env, shim, "callVoid", SHIM_SIGNATURE("V"));
    longValueOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
    integerValueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_8;
}

static jobject J(JNIEnv *env, jlong value) {
    return (*env)->CallStaticObjectMethod(env, longClass, longValueOf, value);
}

static jobject I(JNIEnv *env, jint value) {
    return (*env)->CallStaticObjectMethod(env, integerClass, integerValueOf, value);
}

static jobjectArray pack(JNIEnv *env, int count, ...) {
    jobjectArray args = (*env)->NewObjectArray(env, count, objectClass, NULL);
    va_list values;
    va_start(values, count);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, args, i, va_arg(values, jobject));
    }
    va_end(values);
    return args;
}

/* The C type of each result kind, and how its function ends. */
#define TYPE_Object jobject
#define TYPE_Int jint
#define TYPE_Long jlong
#define TYPE_Boolean jboolean
#define TYPE_Void void
#define RETURN_Object return
#define RETURN_Int return
#define RETURN_Long return
#define RETURN_Boolean return
#define RETURN_Void

#define STRING(x) #x
#define NAME(x) STRING(x)
#define CALL(Kind, symbol, args) RETURN_##Kind (*env)->CallStatic##Kind##Method(env, shim, call##Kind, c, (*env)->NewStringUTF(env, NAME(symbol)), args)

/* One macro a parameter shape: J is a long, I an int, L an object. */
#define JJ(Kind, symbol) JNIEXPORT TYPE_##Kind JNICALL symbol(JNIEnv *env, jclass c, jlong a, jlong b) \
    { CALL(Kind, symbol, pack(env, 2, J(env, a), J(env, b))); }
#define JJJ(Kind, symbol) JNIEXPORT TYPE_##Kind JNICALL symbol(JNIEnv *env, jclass c, jlong a, jlong b, jlong d) \
    { CALL(Kind, symbol, pack(env, 3, J(env, a), J(env, b), J(env, d))); }
#define JJI(Kind, symbol) JNIEXPORT TYPE_##Kind JNICALL symbol(JNIEnv *env, jclass c, jlong a, jlong b, jint d) \
    { CALL(Kind, symbol, pack(env, 3, J(env, a), J(env, b), I(env, d))); }
#define JJL(Kind, symbol) JNIEXPORT TYPE_##Kind JNICALL symbol(JNIEnv *env, jclass c, jlong a, jlong b, jobject d) \
    { CALL(Kind, symbol, pack(env, 3, J(env, a), J(env, b), d)); }
#define JJLII(Kind, symbol) JNIEXPORT TYPE_##Kind JNICALL symbol(JNIEnv *env, jclass c, jlong a, jlong b, jobject d, jint e, jint f) \
    { CALL(Kind, symbol, pack(env, 5, J(env, a), J(env, b), d, I(env, e), I(env, f))); }

#define READER(method) Java_com_oracle_truffle_polyglot_enterprise_NativeReaderGen_00024StartPoint_##method
#define STREAM(method) Java_com_oracle_truffle_polyglot_enterprise_NativeInputStreamGen_00024StartPoint_##method
#define SOURCE(method) Java_com_oracle_truffle_polyglot_enterprise_NativeSourceDispatchGen_00024StartPoint_##method
#define FILTER(method) Java_com_oracle_truffle_polyglot_enterprise_NativeDirectoryStreamFilterGen_00024StartPoint_##method

JJ(Int, READER(read0__JJ))
JJJ(Long, READER(skip0))
JJ(Boolean, READER(ready0))
JJ(Boolean, READER(markSupported0))
JJI(Void, READER(mark0))
JJ(Void, READER(reset0))
JJ(Void, READER(close0))
JJLII(Int, READER(read0__JJ_3CII))

JJ(Int, STREAM(read0__JJ))
JJLII(Int, STREAM(read0__JJ_3BII))
JJJ(Long, STREAM(skip0))
JJ(Int, STREAM(available0))
JJ(Boolean, STREAM(markSupported0))
JJI(Void, STREAM(mark0))
JJ(Void, STREAM(reset0))
JJ(Void, STREAM(close0))

JJ(Object, SOURCE(getName0))
JJ(Object, SOURCE(getPath0))
JJ(Boolean, SOURCE(isCached0))
JJ(Boolean, SOURCE(isInteractive0))
JJ(Object, SOURCE(getURL0))
JJ(Object, SOURCE(getURI0))
JJ(Int, SOURCE(getLength0))
JJ(Object, SOURCE(getCharacters0__JJ))
JJI(Object, SOURCE(getCharacters0__JJI))
JJ(Int, SOURCE(getLineCount0))
JJI(Int, SOURCE(getLineNumber0))
JJI(Int, SOURCE(getColumnNumber0))
JJI(Int, SOURCE(getLineStartOffset0))
JJI(Int, SOURCE(getLineLength0))
JJ(Object, SOURCE(toString0))
JJ(Int, SOURCE(hashCode0))
JJ(Boolean, SOURCE(isInternal0))
JJ(Object, SOURCE(getBytes0))
JJ(Object, SOURCE(getByteArray0))
JJ(Boolean, SOURCE(hasCharacters0))
JJ(Boolean, SOURCE(hasBytes0))
JJ(Object, SOURCE(getMimeType0))
JJ(Object, SOURCE(getLanguage0))
JJ(Long, SOURCE(getInputStream0))
JJ(Long, SOURCE(getReader0))
JJJ(Boolean, SOURCE(equals0))

JJL(Boolean, FILTER(accept0))
