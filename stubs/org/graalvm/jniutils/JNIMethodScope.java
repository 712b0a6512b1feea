/*
 * Stand-in for the isolate runtime's scope of a JNI call: a per-thread stack of open scopes,
 * each with its env and the object result of its entry point.
 */
package org.graalvm.jniutils;

import java.util.ArrayDeque;
import java.util.Deque;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;

public class JNIMethodScope implements AutoCloseable {

    private static final ThreadLocal<Deque<JNIMethodScope>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final JNIEnv env;
    private JObject objectResult;

    public JNIMethodScope(String scopeName, JNIEnv env) {
        this.env = env;
        OPEN.get().push(this);
    }

    /** The env of the innermost open scope of this thread. */
    public static JNIEnv env() {
        JNIMethodScope scope = OPEN.get().peek();
        if (scope == null) {
            throw new IllegalStateException("no JNIMethodScope is open on this thread");
        }
        return scope.env;
    }

    public void setObjectResult(JObject result) {
        objectResult = result;
    }

    public JObject getObjectResult() {
        return objectResult;
    }

    @Override
    public void close() {
        // Closing only drops this scope from the thread's stack; the isolate runtime's scope also
        // pops its JNI local frame, releasing the local references made inside it.
        OPEN.get().remove(this);
    }
}
