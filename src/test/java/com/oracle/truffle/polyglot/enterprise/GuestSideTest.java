/*
 * Gives each test a fresh JNIMethodScope on the shared env, opened before the test and closed
 * after it. Host objects are wrapped as JObjects inside HSPolyglotObjects for the tests to use.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.JNI.JNIEnv;
import org.graalvm.jniutils.JNI.JObject;
import org.graalvm.jniutils.JNIMethodScope;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs each test as guest code does: inside the scope of a call into the isolate, whose env the
 * factories take and whose JNI references carry the host objects.
 */
abstract class GuestSideTest {

    final JNIEnv env = new JNIEnv();
    private JNIMethodScope scope;

    @BeforeEach
    void enterIsolate() {
        scope = new JNIMethodScope(getClass().getSimpleName(), env);
    }

    @AfterEach
    void leaveIsolate() {
        // Closing here pairs every scope with its test, even when the test fails.
        scope.close();
    }

    HSPolyglotObject host(Object hostObject) {
        return new HSPolyglotObject(env, JObject.of(hostObject));
    }
}
