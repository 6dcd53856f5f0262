package com.intel.xml.util.nio.impl;

import com.intel.xml.util.nio.ByteBufferPool;
import com.intel.xml.util.nio.ByteBufferProducer;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * Produces the characters of a sequence of readers, one after the other,
 * encoded as UTF-8 in byte buffers.
 * 
 * It is used for input in an encoding that the native lexer cannot decode:
 * Java decodes it, and the native side reads the UTF-8 bytes and ignores the
 * declared encoding. Every chunk but the last is filled to its capacity, so a
 * multi-byte sequence may be split between two chunks.
 */
public class ByteBufferReaderWrapper implements ByteBufferProducer {

    /** The number of chars read from the readers at a time. */
    private static final int CHAR_BUFFER_SIZE = 4096;

    private final Reader[] m_readers;

    /** The index of the reader being read. */
    private int m_readerIndex = 0;

    private final ByteBufferPool m_pool;

    /** The chunk handed out, taken from the pool and refilled on every call. */
    private ByteBuffer m_buffer = null;

    /** Chars read and not yet encoded, ready to be read. */
    private final CharBuffer m_chars = CharBuffer.allocate(CHAR_BUFFER_SIZE);

    /**
     * Bytes encoded and not yet copied to a chunk, ready to be read. At most
     * three bytes per char, so the chars read at a time always fit.
     */
    private final ByteBuffer m_bytes = ByteBuffer.allocate(3 * CHAR_BUFFER_SIZE);

    private final CharsetEncoder m_encoder = StandardCharsets.UTF_8.newEncoder();

    /** <code>true</code> once every reader has ended. */
    private boolean m_isEndOfInput = false;

    /** <code>true</code> once the encoder has been flushed. */
    private boolean m_isFlushed = false;

    /**
     * @param readers the readers to read in turn
     * @param pool the pool to take the chunk from
     */
    public ByteBufferReaderWrapper(Reader[] readers, ByteBufferPool pool) {
        m_readers = readers;
        m_pool = pool;
        // Flipping the empty buffers leaves nothing to read, position and limit at 0, which is the
        // state the other methods expect.
        m_chars.flip();
        m_bytes.flip();
    }

    /**
     * Fills the chunk with encoded bytes until it is full or the readers end.
     * 
     * @return the next chunk, or null at the end of the readers
     * @throws IOException
     */
    public ByteBuffer produce() throws IOException {
        if (m_buffer == null) {
            // The chunk is taken from the pool on the first call and kept until cleanup. Each call
            // overwrites it.
            m_buffer = m_pool.allocateByteBuffer();
        }
        m_buffer.clear();
        // Pending bytes are copied first. encode runs only when none are left, and the loop ends
        // when the chunk is full or encode returns false.
        while (m_buffer.hasRemaining() && (m_bytes.hasRemaining() || encode())) {
            final int n = Math.min(m_buffer.remaining(), m_bytes.remaining());
            m_buffer.put(m_bytes.array(), m_bytes.position(), n);
            // put from an array does not move m_bytes, so its position is advanced here.
            m_bytes.position(m_bytes.position() + n);
        }
        m_buffer.flip();
        // null only when no byte at all was written. A partial chunk is the last.
        return m_buffer.hasRemaining() ? m_buffer : null;
    }

    /**
     * Reads more chars and encodes them.
     * 
     * @return <code>false</code> if there is nothing more to encode
     * @throws IOException
     */
    private boolean encode() throws IOException {
        m_bytes.clear();
        // This repeats until at least one byte is encoded or the encoder is flushed, because a
        // read can yield chars that encode to nothing yet.
        while (m_bytes.position() == 0 && !m_isFlushed) {
            if (!m_isEndOfInput) {
                // compact keeps chars the encoder left behind, such as a high surrogate whose low
                // half has not been read yet.
                m_chars.compact();
                int n = -1;
                // A reader that ends moves on to the next one, so empty readers are skipped. n
                // stays -1 only once all readers have ended, and at once for an empty array.
                while (m_readerIndex < m_readers.length
                        && (n = m_readers[m_readerIndex].read(m_chars)) == -1) {
                    m_readerIndex++;
                }
                m_isEndOfInput = (n == -1);
                m_chars.flip();
            }
            // With endOfInput true, a dangling surrogate is reported as malformed. A new encoder
            // reports errors, so bad input throws a CharacterCodingException, which is an
            // IOException.
            final CoderResult result = m_encoder.encode(m_chars, m_bytes, m_isEndOfInput);
            if (result.isError()) {
                result.throwException();
            }
            if (m_isEndOfInput) {
                // The CharsetEncoder protocol needs a flush after the final encode call.
                m_encoder.flush(m_bytes);
                m_isFlushed = true;
            }
        }
        m_bytes.flip();
        // false only once the encoder is flushed and no bytes are left.
        return m_bytes.hasRemaining();
    }

    /**
     * Returns the chunk to the pool.
     */
    public void cleanup() {
        // The readers are not closed here.
        if (m_buffer != null) {
            m_pool.releaseByteBuffer(m_buffer);
            m_buffer = null;
        }
    }
}
