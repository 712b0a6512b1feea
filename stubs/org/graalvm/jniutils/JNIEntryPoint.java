/*
 * Stand-in for the isolate runtime's marker of a method that JNI calls from the other side.
 */
package org.graalvm.jniutils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JNIEntryPoint {
}
