package com.intel.xml.util.nio;

import com.intel.xml.util.impl.EncodingDeclScanner;
import com.intel.xml.util.impl.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Reads the symbols of an XML declaration from bytes already read from a
 * stream, reading more of the stream when they run out.
 * 
 * Every buffer read stays replayable: it keeps position 0 and its limit at
 * the end of its data, and is only read with absolute gets. The buffers are
 * returned by {@link #getUsedBuffers()} in stream order, so that no byte is
 * lost to the reader of the document.
 */
public abstract class BufferedXMLDeclSymbolReader implements EncodingDeclScanner.XMLDeclSymbolReader {

    private InputStream m_is;

    /** The pool the extra buffers are taken from. */
    private ByteBufferPool m_pool;

    private final ArrayList<ByteBuffer> m_usedBuffers = new ArrayList<ByteBuffer>();

    /** The buffer being read, the last of the used buffers. */
    private ByteBuffer m_buffer;

    /** The index of the next byte in the buffer being read. */
    private int m_index;

    /**
     * @param is the stream the first buffer was read from
     * @param first the first bytes of the stream, flipped
     * @param pool the pool to take more buffers from
     */
    protected BufferedXMLDeclSymbolReader(InputStream is, ByteBuffer first, ByteBufferPool pool) {
        m_is = is;
        m_pool = pool;
        m_buffer = first;
        // Reading starts at the first buffer's position. That position is never moved, so the
        // document reader later starts from the same byte.
        m_index = first.position();
        // The first buffer goes in first to keep the list in stream order.
        m_usedBuffers.add(first);
    }

    /**
     * @return the next symbol or -1 for end of stream
     * @throws IOException
     */
    public abstract int read() throws IOException;

    /**
     * Returns the next byte. When the buffers read so far are used up, a
     * buffer from the pool is filled from the stream, flipped and added to
     * the used buffers.
     * 
     * @return the next byte as a value from 0 to 255, or -1 for end of stream
     * @throws IOException
     */
    protected int readByte() throws IOException {
        // The stream is read only after every byte of the current buffer is used.
        if (m_index == m_buffer.limit()) {
            final ByteBuffer buffer = m_pool.allocateByteBuffer();
            // A result of -1 means the stream has ended. The used buffers stay as they were.
            if (IOUtils.readIntoIndirectBufferAMAP(m_is, buffer) == -1) {
                return -1;
            }
            // After the flip the data is in [0, limit) with position 0, the replayable form the
            // later reader expects.
            buffer.flip();
            m_usedBuffers.add(buffer);
            m_buffer = buffer;
            m_index = 0;
        }
        // The absolute get leaves the position alone. The mask gives 0 to 255, so -1 stays
        // distinct for end of stream.
        return m_buffer.get(m_index++) & 0xFF;
    }

    /**
     * @return the buffers holding all bytes read from the stream so far, in
     *         stream order, the first one included
     */
    public ArrayList<ByteBuffer> getUsedBuffers() {
        // This is the live list, not a copy.
        return m_usedBuffers;
    }

    /**
     * Drops the references to the stream and the pool. The used buffers are
     * not returned to the pool, because they are still read afterwards.
     */
    public void cleanup() {
        // After this, readByte must not need another buffer, since the stream and pool are gone.
        m_is = null;
        m_pool = null;
    }
}
