package com.intel.xml.util.nio.impl;

import java.util.ArrayList;

/**
 * A thread-safe pool of stream wrappers, so that their buffers are reused.
 * 
 * The kinds of wrappers are:
 * <ul>
 * <li>0: {@link ByteBufferInputStreamWrapper}</li>
 * <li>1: {@link ByteBufferOutputStreamWrapper}</li>
 * <li>2: {@link CharBufferReaderWrapper}</li>
 * <li>3: {@link CharBufferWriterWrapper}</li>
 * </ul>
 */
public final class StreamWrapperPool {

    /** The wrapper classes, by kind. */
    private static final Class<?>[] KINDS = {
        ByteBufferInputStreamWrapper.class,
        ByteBufferOutputStreamWrapper.class,
        CharBufferReaderWrapper.class,
        CharBufferWriterWrapper.class
    };

    /** Released wrappers of all kinds. */
    private static final ArrayList<StreamWrapper> s_wrappers = new ArrayList<StreamWrapper>();

    private StreamWrapperPool() {
    }

    /**
     * Returns a wrapper of the given kind, a released one if there is any.
     * 
     * @param kind the kind of the wrapper, from 0 to 3
     * @return the wrapper
     */
    public static synchronized StreamWrapper allocateWrapper(int kind) {
        // Searching from the end reuses the latest released wrapper of the kind. Removing the last
        // element shifts nothing.
        for (int i = s_wrappers.size() - 1; i >= 0; i--) {
            // The class must match exactly, so a subclass is never handed out for another kind.
            // The kind must be from 0 to 3.
            if (s_wrappers.get(i).getClass() == KINDS[kind]) {
                return s_wrappers.remove(i);
            }
        }
        switch (kind) {
        case 0:
            return new ByteBufferInputStreamWrapper();
        case 1:
            return new ByteBufferOutputStreamWrapper();
        case 2:
            return new CharBufferReaderWrapper();
        default:
            return new CharBufferWriterWrapper();
        }
    }

    /**
     * Resets the wrapper and keeps it for a later allocation; the caller
     * must not use it afterwards.
     * 
     * @param wrapper the wrapper to release
     */
    public static synchronized void releaseWrapper(StreamWrapper wrapper) {
        // Reset comes before pooling, so a pooled wrapper never keeps its last user's stream.
        wrapper.reset();
        // The pool has no size limit; every released wrapper is kept until allocated again.
        s_wrappers.add(wrapper);
    }
}
