/*
 * Keeps an event stream in memory as a growing list of atoms cut from buffers supplied by a
 * ByteBufferFactory. nextAtom walks the atoms in order and, when allowed to grow, allocates
 * another buffer and appends its atoms; seek turns an absolute position into an atom index and
 * offset. Atoms stay held until cleanup returns each backing buffer to the factory. There is no
 * native peer.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.util.nio.ByteBufferFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Gathering event stream
 *
 */
public class GatheringEventStream extends EventStream {

    private ByteBuffer m_atomCurrent = null;

    /**
     * Starts at -1 so the first nextAtom moves to atom 0.
     */
    private int m_atomIndex = -1;

    private final List m_atoms = new ArrayList(16);

    private int m_bufferIndex = 0;


    private final List m_buffers = new ArrayList(16);

    private final ByteBufferFactory m_factory;


    public GatheringEventStream(ByteBufferFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException(Messages.getString("GatheringEventStream.factory.null")); //$NON-NLS-1$
        }

        m_factory = factory;
    }


    public long createNativePeer() throws Exception {
        checkDestroyed();

        return 0;
    }

    /**
     * Returning early when already destroyed keeps buffers from being handed back twice;
     * super.cleanup then empties the shared tables and sets the flag.
     */
    public void cleanup() throws IOException {
        if (isDestroyed()) {
            return;
        }

        m_atoms.clear();

        for (final Iterator iter = m_buffers.iterator(); iter.hasNext();) {
            m_factory.releaseByteBuffer((ByteBuffer) iter.next());
        }

        super.cleanup();
    }

    /**
     * Returns a duplicate of all auxiliary data <code>ByteBuffer</code>s
     * previously allocated by this instance. The duplicates are all read-only.
     * The caller must not modify any buffer read/write attributes of the
     * duplicates.
     *
     * @return The duplicates.
     */
    public ByteBuffer[] duplicateAtoms() {
        checkDestroyed();

        final ByteBuffer[] atoms = new ByteBuffer[m_atoms.size()];

        for (int i = atoms.length - 1; i >= 0; i--) {
            final ByteBuffer atom = (ByteBuffer) m_atoms.get(i);

            atoms[i] = atom.asReadOnlyBuffer();
        }

        return atoms;
    }

    /**
     * Example: atom 2 at position 100 gives 2 * 16384 + 100 = 32868. A current atom must exist, so
     * nextAtom or seek has to come first.
     */
    public long getAbsolutePosition() {
        checkDestroyed();

        return (EventStream.BUFFER_ATOM_SIZE * m_atomIndex) + m_atomCurrent.position();
    }

    public ByteBuffer getCurrentAtom() throws IOException {
        checkDestroyed();

        return m_atomCurrent;
    }

    public boolean isRandomAccess() {
        return true;
    }

    /**
     * Past the end of the list it throws ArrayIndexOutOfBoundsException unless grow is true. A
     * buffer too small for one atom is returned to the factory before the exception propagates and
     * is not recorded.
     */
    public ByteBuffer nextAtom(boolean grow) throws Exception {
        checkDestroyed();

        m_atomIndex++;

        if (m_atomIndex >= m_atoms.size()) {
            if (grow == false) {
                throw new ArrayIndexOutOfBoundsException();
            }

            final ByteBuffer buffer = m_factory.allocateByteBuffer();

            try {
                sliceBufferIntoAtoms(buffer, m_atoms);
            } catch (Exception e) {
                m_factory.releaseByteBuffer(buffer);
                throw e;
            }

            m_buffers.add(buffer);

            m_bufferIndex++;
        }

        m_atomCurrent = (ByteBuffer) m_atoms.get(m_atomIndex);

        return m_atomCurrent;
    }

    public void releaseAtom(ByteBuffer atom) throws Exception {
        checkDestroyed();
    }

    /**
     * Example: position 40000 gives atom 2 and offset 40000 - 32768 = 7232. Moving back clears
     * atoms from the current one down to the target; moving forward sets each skipped atom's
     * position to its limit so it reads as consumed. Only forward moves are checked against the
     * list size.
     */
    public ByteBuffer seek(long position) throws IllegalArgumentException,
        Exception {
        checkDestroyed();

        if (position < 0) {
            throw new IllegalArgumentException(Messages.getString(
                    "GatheringEventStream.seek.tooSmall", new Long(position))); //$NON-NLS-1$
        }

        final int atomIndex = (int) position / EventStream.BUFFER_ATOM_SIZE;
        final int atomPos = (int) position % EventStream.BUFFER_ATOM_SIZE;

        if (atomIndex < m_atomIndex) {
            for (int i = m_atomIndex; i >= atomIndex; i--) {
                ((ByteBuffer) m_atoms.get(i)).clear();
            }
        } else if (atomIndex > m_atomIndex) {
            if (atomIndex >= m_atoms.size()) {
                throw new IllegalArgumentException(Messages.getString(
                        "GatheringEventStream.seek.tooFar", new Long(position))); //$NON-NLS-1$
            }

            for (int i = m_atomIndex; i < atomIndex; i++) {
                final ByteBuffer atom = (ByteBuffer) m_atoms.get(i);

                atom.position(atom.limit());
            }
        }

        m_atomIndex = atomIndex;
        m_atomCurrent = (ByteBuffer) m_atoms.get(m_atomIndex);
        m_atomCurrent.clear().position(atomPos);
        return m_atomCurrent;
    }


    /**
     * Only the destroyed check runs; the base cleanup calls this just for a nonzero handle, which
     * this class never sets itself.
     */
    protected void destroyNativePeer(long handle) {
        checkDestroyed();
    }
}
