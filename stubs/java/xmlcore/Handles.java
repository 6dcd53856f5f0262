package xmlcore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the absent native core: the one registry of its native objects.
 * Each object stands behind a non-zero long handle from one counter; 0 means none,
 * and freeing 0 or an unknown handle does nothing.
 */
public final class Handles {
    private static final AtomicLong m_counter = new AtomicLong();

    private static final ConcurrentHashMap<Long, Object> m_objects = new ConcurrentHashMap<Long, Object>();

    private Handles() {
    }

    /** Registers an object and returns its new handle. */
    public static long put(Object object) {
        long handle = m_counter.incrementAndGet();
        m_objects.put(handle, object);
        return handle;
    }

    /** Returns the object behind a handle, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return (T) m_objects.get(handle);
    }

    /** Frees a handle and returns what stood behind it, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T remove(long handle) {
        return (T) m_objects.remove(handle);
    }
}
