/*
 * Stand-in for the isolate runtime's marker of a method that the isolate library exports under
 * a C symbol. CEntryPointShim finds it by that name when a native method is called.
 */
package org.graalvm.nativeimage.c.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.BooleanSupplier;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CEntryPoint {

    /**
     * Required here, whereas the Native Image annotation gives name a default.
     */
    String name();

    /** Says whether the entry point is in the library. */
    Class<? extends BooleanSupplier> include();

    /** Marks the parameter that names the isolate thread the call runs on. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface IsolateThreadContext {
    }
}
