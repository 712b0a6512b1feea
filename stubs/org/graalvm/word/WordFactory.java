/*
 * Stand-in for the isolate runtime's word values: the null pointer is Java's null, which every
 * cast passes.
 */
package org.graalvm.word;

public final class WordFactory {

    private WordFactory() {
    }

    public static <T> T nullPointer() {
        return null;
    }
}
