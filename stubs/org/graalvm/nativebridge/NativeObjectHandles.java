/*
 * Stand-in for the isolate runtime's handles to isolate objects: a fresh non-zero number for each
 * object, and 0 for null.
 */
package org.graalvm.nativebridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeObjectHandles {

    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_HANDLE = new AtomicLong();

    private NativeObjectHandles() {
    }

    public static long create(Object object) {
        if (object == null) {
            return 0;
        }
        long handle = LAST_HANDLE.incrementAndGet();
        OBJECTS.put(handle, object);
        return handle;
    }

    public static <T> T resolve(long handle, Class<T> type) {
        return handle == 0 ? null : type.cast(OBJECTS.get(handle));
    }
}
