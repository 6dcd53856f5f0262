package com.intel.xml.xpath.impl;

import com.intel.xml.util.nio.ByteBufferFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GatheringEventStream extends EventStream {

    private ByteBuffer m_atomCurrent = null;

    private int m_atomIndex = -1;

    private final List m_atoms = new ArrayList(16);

    private int m_bufferIndex = 0;

    private final List m_buffers = new ArrayList(16);

    private final ByteBufferFactory m_factory;

    /**
     * Creates an instance of this class with the specified buffer factory.
     *
     * @param factory the buffer factory, must not be <code>null</code>
     * @throws IllegalArgumentException if <code>factory</code> is
     * <code>null</code>
     */
    public GatheringEventStream(ByteBufferFactory factory) {
        super();
        if (factory == null) {
            throw new IllegalArgumentException(Messages.getString("GatheringEventStream.factory.null"));
        }

        m_factory = factory;
    }

    public long createNativePeer() throws Exception {
        /* Checks for previous call to cleanup(). */
        checkDestroyed();

        return 0;
    }

    public void cleanup() throws IOException {
        // Cleanup runs at most once. A second call returns early, so buffers are not released
        // twice.
        if (isDestroyed()) {
            /* Already cleaned up. */
            return;
        }

        m_atoms.clear();

        /* Return the ByteBuffers to the factory before super.cleanup(). */
        for (Iterator iter = m_buffers.iterator(); iter.hasNext();) {
            m_factory.releaseByteBuffer((ByteBuffer) iter.next());
        }

        super.cleanup();
    }

    public ByteBuffer[] duplicateAtoms() {
        /* Checks for previous call to cleanup(). */
        checkDestroyed();

        ByteBuffer[] atoms = new ByteBuffer[m_atoms.size()];
        for (int i = atoms.length - 1; i >= 0; i--) {
            ByteBuffer atom = (ByteBuffer) m_atoms.get(i);
            // Read-only views share content with the atoms but have their own position and limit.
            atoms[i] = atom.asReadOnlyBuffer();
        }

        return atoms;
    }

    @Override
    public long getAbsolutePosition() {
        /* Checks for previous call to cleanup(). */
        checkDestroyed();

        // The atom index is -1 until the first nextAtom call, so m_atomCurrent is null before
        // then. Example: index 2 at position 100 gives 2 * 16384 + 100 = 32868.
        return EventStream.BUFFER_ATOM_SIZE * m_atomIndex + m_atomCurrent.position();
    }

    public ByteBuffer getCurrentAtom() throws IOException {
        /* Checks for previous call to cleanup(). */
        checkDestroyed();

        return m_atomCurrent;
    }

    public boolean isRandomAccess() {
        return true;
    }

    public ByteBuffer nextAtom(boolean allocate) throws Exception {
        /* Checks for previous call to cleanup(). */
        checkDestroyed();

        // The index advances even if the allocation below fails or is refused.
        m_atomIndex++;
        if (m_atomIndex >= m_atoms.size()) {
            if (!allocate) {
                // Without allocate, running past the last atom is an error, not a return of null.
                throw new ArrayIndexOutOfBoundsException();
            }
            ByteBuffer buffer = m_factory.allocateByteBuffer();
            try {
                sliceBufferIntoAtoms(buffer, m_atoms);
            } catch (Exception e) {
                // On a failed slice, the buffer is returned so it does not leak.
                m_factory.releaseByteBuffer(buffer);
                throw e;
            }
            m_buffers.add(buffer);
            m_bufferIndex++;
        }

        return m_atomCurrent = (ByteBuffer) m_atoms.get(m_atomIndex);
    }

    public void releaseAtom(ByteBuffer atom) throws Exception {
        /* Checks for previous call to cleanup(). */
        checkDestroyed();
    }

    public ByteBuffer seek(long absolutePosition) throws IllegalArgumentException, Exception {
        /* Checks for previous call to cleanup(). */
        checkDestroyed();

        if (absolutePosition < 0) {
            throw new IllegalArgumentException(Messages.getString("GatheringEventStream.seek.tooSmall", new Long(absolutePosition)));
        }

        // The long is narrowed to int before dividing, so positions past the int range wrap.
        final int atomIndex = (int) absolutePosition / EventStream.BUFFER_ATOM_SIZE;
        final int atomPos = (int) absolutePosition % EventStream.BUFFER_ATOM_SIZE;

        if (atomIndex < m_atomIndex) {
            /* Reset the atoms from the current one back to the target. */
            for (int i = m_atomIndex; i >= atomIndex; i--) {
                ((ByteBuffer) m_atoms.get(i)).clear();
            }
        } else if (atomIndex > m_atomIndex) {
            // A forward seek can only reach atoms that already exist; it never allocates.
            if (atomIndex >= m_atoms.size()) {
                throw new IllegalArgumentException(Messages.getString("GatheringEventStream.seek.tooFar", new Long(absolutePosition)));
            }
            /* Mark the skipped atoms as fully consumed. */
            for (int i = m_atomIndex; i < atomIndex; i++) {
                ByteBuffer atom = ((ByteBuffer) m_atoms.get(i));
                atom.position(atom.limit());
            }
        }

        m_atomIndex = atomIndex;
        m_atomCurrent = (ByteBuffer) m_atoms.get(m_atomIndex);

        /* Clear it. */
        m_atomCurrent.clear().position(atomPos);

        return m_atomCurrent;
    }

    protected void destroyNativePeer(long handle) {
        /* Checks for previous call to cleanup(). */
        checkDestroyed();
    }
}
// End GatheringEventStream
