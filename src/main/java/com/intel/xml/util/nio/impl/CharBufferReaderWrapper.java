package com.intel.xml.util.nio.impl;

import com.intel.xml.util.nio.BufferProducer;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * Produces the characters of a reader as one heap char buffer, refilled on
 * every call.
 */
public class CharBufferReaderWrapper extends StreamWrapper implements BufferProducer {

    /** The capacity of the wrapper's buffer. */
    private static final int BUFFER_SIZE = 16384;

    /**
     * The one buffer is reused, so a chunk from produce is valid only until the next call.
     */
    private final CharBuffer m_buffer = CharBuffer.allocate(BUFFER_SIZE);

    private Reader m_reader;

    public void setReader(Reader reader) {
        m_reader = reader;
    }

    /**
     * Fills the buffer from the reader until it is full or the reader ends.
     * 
     * @return the next chunk, or null at the end of the reader
     * @throws IOException
     */
    public CharBuffer produce() throws IOException {
        m_buffer.clear();
        // A read may return fewer chars than there is room for, so reading goes on until the
        // buffer is full or the reader ends. Only the last chunk is short.
        while (m_buffer.hasRemaining() && m_reader.read(m_buffer) != -1) {
            // keep reading
        }
        m_buffer.flip();
        // null only when the reader ended before giving any char.
        return m_buffer.hasRemaining() ? m_buffer : null;
    }

    public void cleanup() {
        reset();
    }

    protected void reset() {
        m_reader = null;
        m_buffer.clear();
    }
}
