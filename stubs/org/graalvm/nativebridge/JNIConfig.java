/*
 * Stand-in for the isolate runtime's bridge configuration: marshallers held by type (a Class or a
 * TypeLiteral) and qualifier annotations.
 */
package org.graalvm.nativebridge;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JNIConfig {

    private final Map<List<Object>, BinaryMarshaller<?>> marshallers;

    private JNIConfig(Map<List<Object>, BinaryMarshaller<?>> marshallers) {
        this.marshallers = marshallers;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @SafeVarargs
    public final <T> BinaryMarshaller<T> lookupMarshaller(Class<T> type, Class<? extends Annotation>... annotationTypes) {
        return lookup(type, annotationTypes);
    }

    @SafeVarargs
    public final <T> BinaryMarshaller<T> lookupMarshaller(TypeLiteral<T> type, Class<? extends Annotation>... annotationTypes) {
        return lookup(type.getType(), annotationTypes);
    }

    @SuppressWarnings("unchecked")
    private <T> BinaryMarshaller<T> lookup(Type type, Class<? extends Annotation>[] annotationTypes) {
        BinaryMarshaller<T> marshaller = (BinaryMarshaller<T>) marshallers.get(key(type, annotationTypes));
        if (marshaller == null) {
            throw new IllegalArgumentException("No marshaller for " + type.getTypeName() + " " + List.of(annotationTypes));
        }
        return marshaller;
    }

    private static List<Object> key(Type type, Class<? extends Annotation>[] annotationTypes) {
        return List.of(type, Set.of(annotationTypes));
    }

    public static final class Builder {

        private final Map<List<Object>, BinaryMarshaller<?>> marshallers = new HashMap<>();

        private Builder() {
        }

        @SafeVarargs
        public final <T> Builder registerMarshaller(Class<T> type, BinaryMarshaller<T> marshaller, Class<? extends Annotation>... annotationTypes) {
            marshallers.put(key(type, annotationTypes), marshaller);
            return this;
        }

        @SafeVarargs
        public final <T> Builder registerMarshaller(TypeLiteral<T> type, BinaryMarshaller<T> marshaller, Class<? extends Annotation>... annotationTypes) {
            marshallers.put(key(type.getType(), annotationTypes), marshaller);
            return this;
        }

        public JNIConfig build() {
            return new JNIConfig(Map.copyOf(marshallers));
        }
    }
}
