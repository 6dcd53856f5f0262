package com.intel.xml.esii.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An {@link EventStream} backed by memory-mapped regions of a file.
 */
public class MappedFileEventStream extends EventStream {

    private ByteBuffer m_atom = null;

    private final FileChannel m_channel;

    private long m_filePosition = 0L;

    private final FileChannel.MapMode m_mapMode;

    private MappedByteBuffer m_region = null;

    private long m_regionPosition = 0L;

    // atoms are 16K
    private final static int ATOM_SIZE = 16384;

    /**
     * Each mapped region is this many bytes, and each region is cut into ATOM_SIZE slices.
     */
    private final int m_regionSize;

    /**
     * Constructs a new MappedFileEventStream instance.
     */
    public MappedFileEventStream(final FileChannel channel, final FileChannel.MapMode mode, final int regionSize)
            throws IOException {
        super();
        m_channel = channel;
        m_mapMode = mode;
        m_regionSize = regionSize;
        // The first region is mapped at file position 0 as soon as the stream is constructed.
        m_region = channel.map(m_mapMode, m_filePosition, m_regionSize);
    }

    public long createNativePeer() throws Exception {
        checkDestroyed();
        throw new Exception("not yet implemented");
    }

    protected void destroyNativePeer(long handle) {
    }

    /**
     * Closes this EventStream
     */
    @Override
    public void cleanup() throws IOException {
        if (isDestroyed())
            return;

        // The channel is closed first. force is still attempted on writable regions, and the
        // references are dropped in the nested finally blocks whatever fails before them.
        try {
            m_channel.close();
        } finally {
            try {
                if (!m_region.isReadOnly())
                    m_region.force();
            } finally {
                m_atom = null;
                m_region = null;
                super.cleanup();
            }
        }
    }

    /**
     * Gets the absolute position of the event stream cursor.
     * <p>
     * The absolute position is the region position plus the position within the current atom.
     * 
     * @return the absolute position of the event stream cursor
     */
    public long getAbsolutePosition() {
        checkDestroyed();
        // The region position plus the offset within the current atom. Before the first nextAtom
        // call m_atom is null, so this throws.
        return m_regionPosition + m_atom.position();
    }

    /**
     * Gets the current atom.
     * 
     * @return the current atom
     */
    public ByteBuffer getCurrentAtom() throws IOException {
        checkDestroyed();
        return m_atom;
    }

    /**
     * Determines whether this EventStream supports random access
     * 
     * @return whether this EventStream supports random access
     */
    @Override
    public boolean isRandomAccess() {
        return true;
    }

    public ByteBuffer nextAtom(boolean grow) throws Exception {
        checkDestroyed();

        if (m_region.remaining() < ATOM_SIZE) {
            // seek to the next mapped region
            m_filePosition += m_region.position();
            m_region = m_channel.map(m_mapMode, m_filePosition, m_regionSize);
        }

        // The new atom starts where the region is, in the file.
        m_regionPosition = m_filePosition + m_region.position();

        // The region is limited to the next ATOM_SIZE bytes, sliced into an independent atom, then
        // moved past that slice with its full limit restored.
        final int limit = m_region.position() + ATOM_SIZE;

        m_region.limit(limit);
        m_atom = m_region.slice();
        m_region.position(limit);
        m_region.limit(m_region.capacity());
        return m_atom;
    }

    public void releaseAtom(ByteBuffer buffer) throws Exception {
        checkDestroyed();
        m_region.force();
    }

    public ByteBuffer seek(long absolutePosition) throws IllegalArgumentException, Exception {
        checkDestroyed();
        throw new Exception("not et implemented");
    }

}
