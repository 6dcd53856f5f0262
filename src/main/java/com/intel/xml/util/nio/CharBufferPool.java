package com.intel.xml.util.nio;

import java.nio.CharBuffer;
import java.util.ArrayList;

/**
 * A thread-safe pool of heap char buffers of one size. It never blocks and
 * never runs dry: when no released buffer is available a new one is
 * allocated.
 */
public class CharBufferPool {

    /** The capacity of the buffers in chars, as many as one 16 KiB atom of bytes can decode to. */
    private static final int BUFFER_SIZE = 16384;

    /** Released buffers, ready to be handed out again. */
    private final ArrayList<CharBuffer> m_buffers = new ArrayList<CharBuffer>();

    /**
     * @return a cleared heap buffer, a released one if there is any
     */
    public CharBuffer allocateCharBuffer() {
        synchronized (m_buffers) {
            // Taking from the end gives the most recently released buffer with no shifting.
            if (!m_buffers.isEmpty()) {
                return m_buffers.remove(m_buffers.size() - 1);
            }
        }
        // A heap buffer, so array() is available.
        return CharBuffer.allocate(BUFFER_SIZE);
    }

    /**
     * Clears the buffer and keeps it for a later allocation.
     */
    public void releaseCharBuffer(CharBuffer buffer) {
        // clear resets position and limit but does not erase the contents.
        buffer.clear();
        synchronized (m_buffers) {
            m_buffers.add(buffer);
        }
    }
}
