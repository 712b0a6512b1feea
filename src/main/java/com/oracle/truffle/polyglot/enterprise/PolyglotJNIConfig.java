/*
 * Builds the JNIConfig that getInstance returns once, during class initialization, with a
 * BinaryMarshaller for each type that crosses the bridge as bytes. Each marshaller comes from
 * marshaller(), which handles null ahead of the payload. Attribute maps, single attribute values,
 * FileAttribute values and log parameters share one tagged value format in writeValue, readValue
 * and valueSize. Every reader must take fields in exactly the order its writer put them, and the
 * size functions are estimates rather than exact byte counts.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.FileSystems;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.time.Instant;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.TypeLiteral;
import org.graalvm.polyglot.io.ByteSequence;

/**
 * The one JNIConfig of the bridges: a marshaller for every type that crosses as bytes. Every
 * marshaller writes a presence flag first, so null crosses as null.
 */
final class PolyglotJNIConfig {

    /**
     * Qualifies the marshaller of an attribute map that FileSystem.readAttributes answers.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface FileAttributeMap {
    }

    /**
     * Qualifies the marshaller of one value that FileSystem.setAttribute takes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface FileAttributeValue {
    }

    /**
     * Tags that writeValue writes before each value and readValue switches on, so both sides must
     * agree on the numbers. readValue has no case for STRING and reads any tag it does not know as
     * a string.
     */
    private static final byte NULL = 0;
    private static final byte BOOLEAN = 1;
    private static final byte INTEGER = 2;
    private static final byte LONG = 3;
    private static final byte STRING = 4;
    private static final byte FILE_TIME = 5;
    private static final byte PERMISSIONS = 6;
    private static final byte USER = 7;
    private static final byte GROUP = 8;

    /**
     * Log records write, read and size their thrown value through this field, and it must be
     * declared above INSTANCE because static fields initialize in order. A RuntimeException with
     * no message and 10 frames estimates 64 + 26 + 1 + 640 = 731, plus 1 for the flag.
     */
    private static final BinaryMarshaller<Throwable> THROWABLE = marshaller(PolyglotJNIConfig::writeThrowable, PolyglotJNIConfig::readThrowable,
                    t -> 64 + t.getClass().getName().length() + stringSize(t.getMessage()) + 64 * t.getStackTrace().length);

    /**
     * Object and Map<String, Object> are registered with the FileAttributeValue and
     * FileAttributeMap qualifiers. A ProcessHandle crosses as its pid and reads back as null when
     * ProcessHandle.of finds no such process. A CopyOption keeps its own enum class, so
     * LinkOption.NOFOLLOW_LINKS sent as a CopyOption arrives as that LinkOption.
     */
    private static final JNIConfig INSTANCE = JNIConfig.newBuilder()
                    .registerMarshaller(Throwable.class, THROWABLE)
                    .registerMarshaller(LogRecord.class, marshaller(PolyglotJNIConfig::writeLogRecord, PolyglotJNIConfig::readLogRecord, PolyglotJNIConfig::logRecordSize))
                    .registerMarshaller(ByteBuffer.class, marshaller((out, buffer) -> {
                        // Copies the bytes from position to limit; the absolute get leaves the
                        // buffer's position where it was, so the caller can still read what was
                        // sent.
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.get(buffer.position(), bytes);
                        writeBytes(out, bytes);
                    }, in -> ByteBuffer.wrap(readBytes(in)), buffer -> 5 + buffer.remaining()))
                    .registerMarshaller(TimeUnit.class, enumMarshaller())
                    .registerMarshaller(ProcessHandle.class, marshaller((out, handle) -> out.writeLong(handle.pid()), in -> ProcessHandle.of(in.readLong()).orElse(null), handle -> 9))
                    .registerMarshaller(LinkOption.class, enumMarshaller())
                    .registerMarshaller(CopyOption.class, enumMarshaller())
                    .registerMarshaller(new TypeLiteral<Set<? extends AccessMode>>() {
                    }, enumSetMarshaller())
                    .registerMarshaller(new TypeLiteral<Set<? extends OpenOption>>() {
                    }, enumSetMarshaller())
                    .registerMarshaller(URI.class, marshaller((out, uri) -> out.writeUTF(uri.toString()), in -> URI.create(in.readUTF()), uri -> stringSize(uri.toString())))
                    .registerMarshaller(URL.class, marshaller((out, url) -> out.writeUTF(url.toExternalForm()), PolyglotJNIConfig::readURL, url -> stringSize(url.toExternalForm())))
                    .registerMarshaller(Charset.class, marshaller((out, charset) -> out.writeUTF(charset.name()), in -> Charset.forName(in.readUTF()), charset -> 32))
                    .registerMarshaller(CharSequence.class, marshaller((out, chars) -> out.writeUTF(chars.toString()), BinaryInput::readUTF, chars -> stringSize(chars.toString())))
                    .registerMarshaller(ByteSequence.class, marshaller((out, bytes) -> writeBytes(out, bytes.toByteArray()), in -> ByteSequence.create(readBytes(in)),
                                    bytes -> 5 + bytes.toByteArray().length))
                    .registerMarshaller(new TypeLiteral<FileAttribute<?>>() {
                    }, marshaller((out, attribute) -> {
                        out.writeUTF(attribute.name());
                        writeValue(out, attribute.value());
                    }, PolyglotJNIConfig::readFileAttribute, attribute -> stringSize(attribute.name()) + valueSize(attribute.value())))
                    .registerMarshaller(Object.class, marshaller(PolyglotJNIConfig::writeValue, PolyglotJNIConfig::readValue, PolyglotJNIConfig::valueSize), FileAttributeValue.class)
                    .registerMarshaller(new TypeLiteral<Map<String, Object>>() {
                    }, marshaller(PolyglotJNIConfig::writeAttributes, PolyglotJNIConfig::readAttributes, PolyglotJNIConfig::attributesSize), FileAttributeMap.class)
                    .build();

    private PolyglotJNIConfig() {
    }

    static JNIConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Wraps a writer, reader and size estimate so that null is handled once here and the lambdas
     * only ever see non-null objects. A URI "file:/a" estimates 1 + (5 + 7) = 13, and a null of
     * any type estimates 1.
     */
    private static <T> BinaryMarshaller<T> marshaller(BiConsumer<BinaryOutput, T> writer, Function<BinaryInput, T> reader, ToIntFunction<T> size) {
        return new BinaryMarshaller<>() {

            @Override
            public void write(BinaryOutput output, T object) {
                output.writeBoolean(object != null);
                if (object != null) {
                    writer.accept(output, object);
                }
            }

            @Override
            public T read(BinaryInput input) {
                return input.readBoolean() ? reader.apply(input) : null;
            }

            @Override
            public int inferSize(T object) {
                return object == null ? 1 : 1 + size.applyAsInt(object);
            }
        };
    }

    /**
     * Any enum fits, since writeEnum records the constant's own enum class; the estimate is a flat
     * 64 bytes whatever the length of the names.
     */
    private static <T> BinaryMarshaller<T> enumMarshaller() {
        return marshaller((out, value) -> writeEnum(out, value), PolyglotJNIConfig::readEnum, value -> 64);
    }

    /**
     * Reading builds a HashSet rather than an EnumSet because one Set<OpenOption> may hold
     * constants of different enum classes, such as StandardOpenOption and LinkOption. Two options
     * estimate 4 + 2 * 64 = 132, plus the flag.
     */
    private static <E> BinaryMarshaller<Set<? extends E>> enumSetMarshaller() {
        return marshaller((out, set) -> {
            out.writeInt(set.size());
            for (E value : set) {
                writeEnum(out, value);
            }
        }, in -> {
            Set<E> set = new HashSet<>();
            for (int count = in.readInt(); count > 0; count--) {
                set.add(readEnum(in));
            }
            return set;
        }, set -> 4 + 64 * set.size());
    }

    /**
     * An enum constant, such as a LinkOption, crosses as its class and name.
     */
    private static void writeEnum(BinaryOutput out, Object value) {
        // A value that is not an enum constant throws ClassCastException here. getDeclaringClass
        // is needed because a constant with a body is an instance of an anonymous subclass, which
        // Enum.valueOf would not accept.
        Enum<?> constant = (Enum<?>) value;
        out.writeUTF(constant.getDeclaringClass().getName());
        out.writeUTF(constant.name());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T readEnum(BinaryInput in) {
        try {
            // The class is looked up in this class's loader without being initialized. An unknown
            // class becomes IllegalArgumentException, and Enum.valueOf throws the same for an
            // unknown constant name.
            Class enumClass = Class.forName(in.readUTF(), false, PolyglotJNIConfig.class.getClassLoader());
            return (T) Enum.valueOf(enumClass, in.readUTF());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Nullable strings inside a payload, such as a message or file name, get their own presence
     * flag, and readString must read them back at the same place.
     */
    private static void writeString(BinaryOutput out, String string) {
        out.writeBoolean(string != null);
        if (string != null) {
            out.writeUTF(string);
        }
    }

    private static String readString(BinaryInput in) {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Gives 1 for the null flag, else 5 plus the length, so "abc" estimates 8. It counts chars,
     * not encoded bytes.
     */
    private static int stringSize(String string) {
        return string == null ? 1 : 5 + string.length();
    }

    /**
     * Length-prefixed, so an empty array crosses as just the count 0.
     */
    private static void writeBytes(BinaryOutput out, byte[] bytes) {
        out.writeInt(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] readBytes(BinaryInput in) {
        byte[] bytes = new byte[in.readInt()];
        in.read(bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * MalformedURLException is checked and a Function cannot throw it, so it is rethrown as
     * IllegalArgumentException.
     */
    private static URL readURL(BinaryInput in) {
        try {
            return new URL(in.readUTF());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Class, message and stack trace.
     */
    private static void writeThrowable(BinaryOutput out, Throwable throwable) {
        // The layout is class name, nullable message, frame count, then for each frame the class,
        // method, nullable file name and line. The cause and suppressed exceptions are not
        // written.
        out.writeUTF(throwable.getClass().getName());
        writeString(out, throwable.getMessage());
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        out.writeInt(stackTrace.length);
        for (StackTraceElement element : stackTrace) {
            out.writeUTF(element.getClassName());
            out.writeUTF(element.getMethodName());
            writeString(out, element.getFileName());
            out.writeInt(element.getLineNumber());
        }
    }

    /**
     * Rebuilds the same class with the same message where it has a public constructor taking the
     * message, else a RuntimeException that names the class and message.
     */
    private static Throwable readThrowable(BinaryInput in) {
        String className = in.readUTF();
        String message = readString(in);
        Throwable throwable;
        try {
            // asSubclass throws ClassCastException for a class that is not a Throwable, and
            // getConstructor fails without a public (String) constructor. These, or a linkage
            // failure, lead to the fallback, whose message is the bare class name when the message
            // is null.
            Class<?> throwableClass = Class.forName(className, false, PolyglotJNIConfig.class.getClassLoader());
            throwable = throwableClass.asSubclass(Throwable.class).getConstructor(String.class).newInstance(message);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throwable = new RuntimeException(message == null ? className : className + ": " + message);
        }
        // The frames are read on both paths so the input stays aligned, and they replace the trace
        // the constructor filled in at this read site.
        StackTraceElement[] stackTrace = new StackTraceElement[in.readInt()];
        for (int i = 0; i < stackTrace.length; i++) {
            // Java evaluates arguments left to right, so class, method, file name and line are
            // read in the order writeThrowable wrote them.
            stackTrace[i] = new StackTraceElement(in.readUTF(), in.readUTF(), readString(in), in.readInt());
        }
        throwable.setStackTrace(stackTrace);
        return throwable;
    }

    private static void writeLogRecord(BinaryOutput out, LogRecord logRecord) {
        // The layout is level value, logger name, message, parameters, instant, sequence number,
        // source class and method, then thrown, and readLogRecord follows it field for field.
        out.writeInt(logRecord.getLevel().intValue());
        writeString(out, logRecord.getLoggerName());
        writeString(out, logRecord.getMessage());
        Object[] parameters = logRecord.getParameters();
        // -1 marks null parameters so they stay distinct from an empty array, which writes 0 and
        // reads back as an empty array.
        out.writeInt(parameters == null ? -1 : parameters.length);
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            writeValue(out, parameters[i]);
        }
        out.writeLong(logRecord.getInstant().getEpochSecond());
        out.writeInt(logRecord.getInstant().getNano());
        out.writeLong(logRecord.getSequenceNumber());
        writeString(out, logRecord.getSourceClassName());
        writeString(out, logRecord.getSourceMethodName());
        // THROWABLE writes its own presence flag, so a record without a thrown value still
        // crosses.
        THROWABLE.write(out, logRecord.getThrown());
    }

    private static LogRecord readLogRecord(BinaryInput in) {
        // Only the level's int value crosses: Level.parse of "800" gives Level.INFO, and a custom
        // level's name is not carried. The message starts null and is set below.
        LogRecord logRecord = new LogRecord(Level.parse(Integer.toString(in.readInt())), null);
        logRecord.setLoggerName(readString(in));
        logRecord.setMessage(readString(in));
        int parameterCount = in.readInt();
        if (parameterCount != -1) {
            Object[] parameters = new Object[parameterCount];
            for (int i = 0; i < parameterCount; i++) {
                parameters[i] = readValue(in);
            }
            logRecord.setParameters(parameters);
        }
        logRecord.setInstant(Instant.ofEpochSecond(in.readLong(), in.readInt()));
        logRecord.setSequenceNumber(in.readLong());
        logRecord.setSourceClassName(readString(in));
        logRecord.setSourceMethodName(readString(in));
        logRecord.setThrown(THROWABLE.read(in));
        return logRecord;
    }

    /**
     * The fixed fields (level, count, seconds, nanos and sequence) take 28 bytes, within the 40. A
     * record with logger "a" and all else null estimates 40 + 6 + 1 + 1 + 1 + 1 = 50.
     */
    private static int logRecordSize(LogRecord logRecord) {
        int size = 40 + stringSize(logRecord.getLoggerName()) + stringSize(logRecord.getMessage()) + stringSize(logRecord.getSourceClassName()) +
                        stringSize(logRecord.getSourceMethodName()) + THROWABLE.inferSize(logRecord.getThrown());
        Object[] parameters = logRecord.getParameters();
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            size += valueSize(parameters[i]);
        }
        return size;
    }

    private static FileAttribute<?> readFileAttribute(BinaryInput in) {
        String name = in.readUTF();
        Object value = readValue(in);
        return new FileAttribute<>() {

            @Override
            public String name() {
                return name;
            }

            @Override
            public Object value() {
                return value;
            }
        };
    }

    /**
     * A value of the basic and posix file attributes, or a log parameter. A value of another type,
     * such as a file key, crosses as its string form, which keeps two reads of one file equal.
     */
    private static void writeValue(BinaryOutput out, Object value) {
        // Branch order decides the tag: Integer and Long keep their types, while numbers such as
        // Short or Double fall through to STRING and read back as a String. An empty set passes
        // allMatch and crosses as an empty permission set.
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof FileTime) {
            Instant instant = ((FileTime) value).toInstant();
            out.writeByte(FILE_TIME);
            out.writeLong(instant.getEpochSecond());
            out.writeInt(instant.getNano());
        } else if (value instanceof Set<?> && ((Set<?>) value).stream().allMatch(PosixFilePermission.class::isInstance)) {
            out.writeByte(PERMISSIONS);
            out.writeInt(((Set<?>) value).size());
            for (Object permission : (Set<?>) value) {
                // Only the ordinal crosses; readValue indexes PosixFilePermission.values() with
                // it, so both sides need the same constant order.
                out.writeInt(((PosixFilePermission) permission).ordinal());
            }
        } else if (value instanceof UserPrincipal) {
            // GroupPrincipal extends UserPrincipal, so groups are told apart inside this branch.
            out.writeByte(value instanceof GroupPrincipal ? GROUP : USER);
            out.writeUTF(((UserPrincipal) value).getName());
        } else {
            out.writeByte(STRING);
            out.writeUTF(value.toString());
        }
    }

    private static Object readValue(BinaryInput in) {
        int type = in.readByte();
        switch (type) {
            case NULL:
                return null;
            case BOOLEAN:
                return in.readBoolean();
            case INTEGER:
                return in.readInt();
            case LONG:
                return in.readLong();
            case FILE_TIME:
                return FileTime.from(Instant.ofEpochSecond(in.readLong(), in.readInt()));
            case PERMISSIONS:
                Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
                for (int count = in.readInt(); count > 0; count--) {
                    permissions.add(PosixFilePermission.values()[in.readInt()]);
                }
                return permissions;
            case USER:
            case GROUP:
                // Principals are looked up by name in the reading side's default file system, and
                // a name it cannot resolve throws an IOException, rethrown unchecked.
                UserPrincipalLookupService lookup = FileSystems.getDefault().getUserPrincipalLookupService();
                String name = in.readUTF();
                try {
                    return type == GROUP ? lookup.lookupPrincipalByGroupName(name) : lookup.lookupPrincipalByName(name);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            default:
                return in.readUTF();
        }
    }

    /**
     * 13 is the tag plus the largest fixed payload, a FileTime's 8-byte seconds and 4-byte nanos.
     * A permission set is exact: three permissions give 1 + 4 + 3 * 4 = 17. Anything else is the
     * tag plus the string estimate of its toString.
     */
    private static int valueSize(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number || value instanceof FileTime) {
            return 13;
        } else if (value instanceof Set<?>) {
            return 5 + 4 * ((Set<?>) value).size();
        } else {
            return 6 + value.toString().length();
        }
    }

    private static void writeAttributes(BinaryOutput out, Map<String, Object> attributes) {
        out.writeInt(attributes.size());
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            out.writeUTF(entry.getKey());
            writeValue(out, entry.getValue());
        }
    }

    private static Map<String, Object> readAttributes(BinaryInput in) {
        // A LinkedHashMap keeps the entries in the order they were written, which is the iteration
        // order of the sender's map.
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (int count = in.readInt(); count > 0; count--) {
            attributes.put(in.readUTF(), readValue(in));
        }
        return attributes;
    }

    /**
     * {"size": 10L} estimates 4 + (5 + 4) + 13 = 26, plus the flag.
     */
    private static int attributesSize(Map<String, Object> attributes) {
        int size = 4;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            size += stringSize(entry.getKey()) + valueSize(entry.getValue());
        }
        return size;
    }
}
