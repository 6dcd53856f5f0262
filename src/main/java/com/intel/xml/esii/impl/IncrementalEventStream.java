package com.intel.xml.esii.impl;

import com.intel.xml.util.nio.ByteBufferFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An incremental {@link EventStream} is useful for building or reading {@link EventStream}s from
 * unbounded sources, such as pipes and sockets, or very long lived {@link EventStream}s.
 */
public class IncrementalEventStream extends EventStream {

    /**
     * Only one buffer is used. The atom just written becomes the atom that is read, and the same
     * buffer is then cleared for the next write.
     */
    private ByteBuffer m_atomToWrite = null;

    private final ByteBufferFactory m_pool;

    private long m_absPos = 0L;

    private ByteBuffer m_atomToRead = null;

    /**
     * Constructs a new incremental {@link EventStream} instance.
     * 
     * @throws IOException
     *             if there is an I/O-related problem encountered during construction
     */
    public IncrementalEventStream(final ByteBufferFactory pool) throws IOException {
        super();
        m_pool = pool;
        m_atomToWrite = pool.allocateByteBuffer();
    }

    public long createNativePeer() throws Exception {
        throw new RuntimeException("not supported");
    }

    protected void destroyNativePeer(long handle) {
    }

    @Override
    public void cleanup() {
        if (null != m_atomToWrite) {
            m_pool.releaseByteBuffer(m_atomToWrite);
            m_atomToWrite = null;
        }

        m_atomToRead = null;
    }

    /**
     * Throws NullPointerException if no atom has been handed over for reading yet.
     */
    public long getAbsolutePosition() {
        return m_absPos - m_atomToRead.remaining();
    }

    public ByteBuffer getCurrentAtom() throws IOException {
        if (null == m_atomToRead)
            throw new IllegalStateException(Messages.getString("IncrementalEventStream.getCurrentAtom.outoforder")); //$NON-NLS-1$
        return m_atomToRead;
    }

    public boolean isRandomAccess() {
        return false;
    }

    /**
     * grow=true hands the filled write buffer over as the read atom and adds its limit to the
     * absolute position. It then returns that same buffer cleared, so the reader must finish
     * before the next write.
     */
    public ByteBuffer nextAtom(boolean grow) throws IOException {
        if (grow) {
            // to read the new buffer we just finished writing
            m_atomToRead = m_atomToWrite;
            // to keep track of absolute position
            m_absPos += m_atomToWrite.limit();
            return (ByteBuffer) m_atomToWrite.clear();
        } else
            return m_atomToRead; // unchanged
    }

    public void releaseAtom(java.nio.ByteBuffer atom) throws Exception {
        // Only the shared write buffer is a valid argument. Releasing it detaches the read atom,
        // so getCurrentAtom fails until the next grow.
        assert (atom == m_atomToWrite);
        m_atomToRead = null;
    }

    public ByteBuffer seek(long absolutePosition) throws IllegalArgumentException, IllegalStateException, Exception {
        throw new IllegalStateException(Messages.getString("IncrementalEventStream.seek.unsupported"));
    }

}
