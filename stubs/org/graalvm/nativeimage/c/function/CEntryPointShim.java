/*
 * Stand-in for the isolate library's exported entry points. The C library in stubs/ exports each
 * JNI symbol that a @CEntryPoint names and hands the call here: the entry point of that name in
 * the EndPoint beside the calling class runs with the thread's env, and what it left pending on
 * the env is thrown, as the JVM raises a pending exception when a native method returns.
 */
package org.graalvm.nativeimage.c.function;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

final class CEntryPointShim {

    private static final ThreadLocal<JNIEnv> ENV = ThreadLocal.withInitial(JNIEnv::new);
    private static final Map<String, Method> ENTRY_POINTS = new ConcurrentHashMap<>();

    private CEntryPointShim() {
    }

    static Object callObject(Class<?> caller, String symbol, Object[] args) throws Throwable {
        return call(caller, symbol, args);
    }

    static int callInt(Class<?> caller, String symbol, Object[] args) throws Throwable {
        return (Integer) call(caller, symbol, args);
    }

    static long callLong(Class<?> caller, String symbol, Object[] args) throws Throwable {
        return (Long) call(caller, symbol, args);
    }

    static boolean callBoolean(Class<?> caller, String symbol, Object[] args) throws Throwable {
        return (Boolean) call(caller, symbol, args);
    }

    static void callVoid(Class<?> caller, String symbol, Object[] args) throws Throwable {
        call(caller, symbol, args);
    }

    private static Object call(Class<?> caller, String symbol, Object[] args) throws Throwable {
        Method entryPoint = ENTRY_POINTS.computeIfAbsent(symbol, s -> find(caller, s));
        Class<?>[] types = entryPoint.getParameterTypes();
        JNIEnv env = ENV.get();
        Object[] values = new Object[types.length];
        values[0] = env;
        values[1] = JObject.of(caller);
        for (int i = 0; i < args.length; i++) {
            values[i + 2] = JObject.class.isAssignableFrom(types[i + 2]) ? JObject.of(args[i]) : args[i];
        }
        Object result;
        try {
            result = entryPoint.invoke(null, values);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        Throwable pending = env.takePendingException();
        if (pending != null) {
            throw pending;
        }
        return result instanceof JObject ? ((JObject) result).referent() : result;
    }

    private static Method find(Class<?> caller, String symbol) {
        try {
            Class<?> endPoint = Class.forName(caller.getDeclaringClass().getName() + "$EndPoint", true, caller.getClassLoader());
            for (Method method : endPoint.getDeclaredMethods()) {
                CEntryPoint entryPoint = method.getAnnotation(CEntryPoint.class);
                if (entryPoint != null && entryPoint.name().equals(symbol)) {
                    var include = entryPoint.include().getDeclaredConstructor();
                    include.setAccessible(true);
                    if (include.newInstance().getAsBoolean()) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new UnsatisfiedLinkError(symbol);
    }
}
