/*
 * Stand-in for the isolate runtime's calls into the host JVM: a method is found by name and JVM
 * descriptor, and called with its argument slots. What the target throws comes out unchanged.
 */
package org.graalvm.jniutils;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.graalvm.jniutils.JNI.JClass;
import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNI.JValue;

public final class JNICalls {

    public static final class JNIMethod {

        private final Method method;

        private JNIMethod(Method method) {
            this.method = method;
        }

        public static JNIMethod findMethod(JNIEnv env, JClass clazz, boolean staticMethod, String methodName, String signature) {
            Class<?> type = (Class<?>) clazz.referent();
            // Only methods declared by the class itself are searched, whereas JNI's
            // GetStaticMethodID also finds methods that a class inherits from its superclasses.
            for (Method method : type.getDeclaredMethods()) {
                String descriptor = MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString();
                if (method.getName().equals(methodName) && descriptor.equals(signature) && Modifier.isStatic(method.getModifiers()) == staticMethod) {
                    method.setAccessible(true);
                    return new JNIMethod(method);
                }
            }
            throw new NoSuchMethodError(type.getName() + "." + methodName + signature);
        }
    }

    public void callStaticVoid(JNIEnv env, JClass clazz, JNIMethod method, JValue args) {
        call(method, args);
    }

    public int callStaticInt(JNIEnv env, JClass clazz, JNIMethod method, JValue args) {
        return (Integer) call(method, args);
    }

    public long callStaticLong(JNIEnv env, JClass clazz, JNIMethod method, JValue args) {
        return (Long) call(method, args);
    }

    public boolean callStaticBoolean(JNIEnv env, JClass clazz, JNIMethod method, JValue args) {
        return (Boolean) call(method, args);
    }

    public JObject callStaticJObject(JNIEnv env, JClass clazz, JNIMethod method, JValue args) {
        return JObject.of(call(method, args));
    }

    private static Object call(JNIMethod method, JValue args) {
        try {
            // The env and clazz arguments are ignored, and what the target throws is thrown
            // straight to the caller, whereas a JNI static call returns and leaves the exception
            // pending on the env.
            return method.method.invoke(null, args.slots);
        } catch (InvocationTargetException e) {
            throw JNICalls.<RuntimeException> rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
