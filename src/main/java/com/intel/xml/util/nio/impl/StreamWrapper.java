package com.intel.xml.util.nio.impl;

/**
 * A pooled adapter between a Java stream and the buffers or arrays the
 * native code reads and writes. See {@link StreamWrapperPool}.
 */
public abstract class StreamWrapper {

    /**
     * Drops the stream and any per-use state, so that the wrapper can be
     * handed out again by the pool.
     */
    protected abstract void reset();
}
