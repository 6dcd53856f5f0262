package com.intel.xml.util.nio.impl;

import com.intel.xml.util.nio.ByteArrayConsumer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes filled into its array to an output stream, as they are.
 */
public class ByteBufferOutputStreamWrapper extends StreamWrapper implements ByteArrayConsumer {

    /** The length of the wrapper's array. */
    private static final int BUFFER_SIZE = 16384;

    private final byte[] m_array = new byte[BUFFER_SIZE];

    private OutputStream m_os;

    public void setOutputStream(OutputStream os) {
        m_os = os;
    }

    public byte[] getByteArray() {
        return m_array;
    }

    /**
     * Writes the first <code>n</code> bytes of the array to the stream.
     */
    public void consume(int n) throws IOException {
        // OutputStream.write takes the bytes before returning, so the array may be refilled right
        // after.
        m_os.write(m_array, 0, n);
    }

    /**
     * Flushes the stream; it is not closed.
     */
    public void cleanup() throws IOException {
        // The stream belongs to the caller and stays open.
        m_os.flush();
    }

    protected void reset() {
        // Only the reference is dropped. Nothing is flushed here.
        m_os = null;
    }
}
