package com.intel.xml.util.nio.impl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * An input stream over a list of byte buffers: the bytes between position
 * and limit of each buffer in turn. Reading moves the buffers' positions.
 */
public class ByteBuffersInputStream extends InputStream {

    private final List<ByteBuffer> m_buffers;

    /** The index of the buffer being read. */
    private int m_index = 0;

    public ByteBuffersInputStream(List<ByteBuffer> buffers) {
        m_buffers = buffers;
    }

    public int read() {
        // Empty buffers are skipped. The index only moves forward, so a buffer that is used up is
        // not visited again.
        while (m_index < m_buffers.size()) {
            final ByteBuffer buffer = m_buffers.get(m_index);
            if (buffer.hasRemaining()) {
                // The mask gives 0 to 255, so byte 0xFF is not taken for end of stream.
                return buffer.get() & 0xFF;
            }
            m_index++;
        }
        return -1;
    }
}
