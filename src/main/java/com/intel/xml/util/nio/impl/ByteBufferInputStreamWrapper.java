package com.intel.xml.util.nio.impl;

import com.intel.xml.util.impl.IOUtils;
import com.intel.xml.util.nio.ByteBufferProducer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Produces the bytes of an input stream as heap byte buffers: first the
 * buffers read ahead, then its own buffer refilled from the stream.
 */
public class ByteBufferInputStreamWrapper extends StreamWrapper implements ByteBufferProducer {

    /** The capacity of the wrapper's buffer. */
    private static final int BUFFER_SIZE = 16384;

    /**
     * The one buffer is reused, so a chunk from produce is valid only until the next call.
     */
    private final ByteBuffer m_buffer = ByteBuffer.allocate(BUFFER_SIZE);

    private InputStream m_is;

    /** The buffers read ahead from the stream, handed out first. */
    private List<ByteBuffer> m_prereadBuffers;

    /** The index of the next read-ahead buffer to hand out. */
    private int m_prereadIndex;

    /**
     * @return the wrapper's own buffer, cleared, for reading the first bytes
     *         of the stream
     */
    public ByteBuffer getByteBuffer() {
        // Clearing discards whatever the buffer held.
        m_buffer.clear();
        return m_buffer;
    }

    public void setInputStream(InputStream is) {
        m_is = is;
    }

    /**
     * @param buffers the flipped buffers read ahead from the stream, in
     *        stream order; they may include the wrapper's own buffer as the
     *        first one
     */
    public void setPrereadBuffers(List<ByteBuffer> buffers) {
        m_prereadBuffers = buffers;
        m_prereadIndex = 0;
    }

    /**
     * Returns the read-ahead buffers in turn, then the wrapper's own buffer
     * filled from the stream until it is full or the stream ends.
     * 
     * @return the next chunk, or null at the end of the stream
     * @throws IOException
     */
    public ByteBuffer produce() throws IOException {
        if (m_prereadBuffers != null && m_prereadIndex < m_prereadBuffers.size()) {
            // Read-ahead buffers are handed out as they are, with their positions unchanged.
            return m_prereadBuffers.get(m_prereadIndex++);
        }
        // By now every read-ahead buffer has been handed out, so the own buffer may be overwritten
        // even if it was the first of them.
        m_buffer.clear();
        // -1 means the stream ended with nothing read.
        if (IOUtils.readIntoIndirectBufferAMAP(m_is, m_buffer) == -1) {
            return null;
        }
        m_buffer.flip();
        return m_buffer;
    }

    public void cleanup() {
        reset();
    }

    /**
     * Clearing everything lets the wrapper be reused for another stream.
     */
    protected void reset() {
        m_is = null;
        m_prereadBuffers = null;
        m_prereadIndex = 0;
        m_buffer.clear();
    }
}
