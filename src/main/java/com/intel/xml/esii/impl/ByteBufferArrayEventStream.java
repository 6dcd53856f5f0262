package com.intel.xml.esii.impl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An EventStream implementation that maintains its atoms all in memory at the same time.
 * Thus it can be considered "random access".
 * It does not dispose of atoms when you move past them - the atoms are maintained until the
 * stream is destroyed.
 */
public class ByteBufferArrayEventStream extends EventStream {
	/** atomIndex is the index of the current atom within m_atoms */
	private int m_atomIndex = -1;
	/** Stores our atoms. position(), limit() and capacity() will be correct for current position. */
	private final List /*<ByteBuffer>*/ m_atoms = new ArrayList();

	/**
	 * Each input buffer is split by sliceBufferIntoAtoms into list entries; a null or empty array
	 * is rejected before any slicing happens.
	 */
	public ByteBufferArrayEventStream(ByteBuffer[] atoms) throws IllegalArgumentException {
		if (atoms == null || atoms.length == 0) {
			throw new IllegalArgumentException(Messages.getString("ByteBufferArrayEventStream.atoms.null"));
		}
		for (int i = 0; i < atoms.length; ++i) {
			sliceBufferIntoAtoms(atoms[i], m_atoms);
		}
	}

	public long createNativePeer() throws Exception {
		// There is no native peer for this stream.
		return 0;
	}

	protected void destroyNativePeer(long handle) {
		// There is no native peer for this stream.
	}

	public long getAbsolutePosition() {
		// Assumes every atom spans 16384 bytes, so atom 2 at position 100 reports 2*16384+100 =
		// 32868; only valid after nextAtom or seek, since at index -1 the list lookup throws.
		return (m_atomIndex * BUFFER_ATOM_SIZE) + ((ByteBuffer)m_atoms.get(m_atomIndex)).position();
	}

	public ByteBuffer getCurrentAtom() {
		return (ByteBuffer)m_atoms.get(m_atomIndex);
	}

	public boolean isRandomAccess() {
		return true;
	}

	/**
	 * Starts from -1, so the first call yields atom 0; stepping past the last atom throws
	 * IndexOutOfBoundsException rather than appending, whatever allowAppend says.
	 */
	public ByteBuffer nextAtom(boolean allowAppend) {
		++m_atomIndex;
		return (ByteBuffer)m_atoms.get(m_atomIndex);
	}

	public void releaseAtom(ByteBuffer atom) {
		// We can do this trivially since we're never freeing an atom - they are all kept until this stream is destroyed.
	}

	public ByteBuffer seek(long absolutePosition) throws IllegalArgumentException {
		checkDestroyed();

		if (absolutePosition < 0) {
			throw new IllegalArgumentException(Messages.getString("InMemByteBufferArrayEventStream.seek.tooSmall", new Long(absolutePosition)));
		}

		// Position 40000 maps to atom 2 at offset 7232 with the fixed 16384-byte atom size.
		int atomIndex = (int)absolutePosition / BUFFER_ATOM_SIZE;
		int atomPos = (int)absolutePosition % BUFFER_ATOM_SIZE;

		// Clearing resets each atom between here and the target to position 0 and limit equal to
		// capacity.
		if (atomIndex < m_atomIndex) {
			// Move backwards - sequentially clear all atoms from m_atomIndex (current) down to atomIndex - this is O(n) on a series of backwards seeks.
			for (int i = m_atomIndex; i >= atomIndex; --i) {
				((ByteBuffer)m_atoms.get(i)).clear();
			}
		} else if (atomIndex > m_atomIndex) {
			// Move forward.
			if (atomIndex >= m_atoms.size()) {
				// Only a forward move is range-checked here; a target past the end on a backward
				// or same-atom move cannot occur since the index is not greater than the current
				// one.
				throw new IllegalArgumentException(Messages.getString("InMemByteBufferArrayEventStream.seek.tooFar", new Long(absolutePosition)));
			}

			// With the current atom at 0 or -1 the skipped atoms keep their positions untouched.
			if (m_atomIndex > 0) {
				// move position to end for atoms [m_atomIndex .. atomIndex)
				// i.e. any atoms which are between the current atom and our target atom, set the position to their limit.
				for (int i = m_atomIndex; i < atomIndex; ++i) {
					((ByteBuffer)m_atoms.get(i)).position(((ByteBuffer)m_atoms.get(i)).limit());
				}
			}
		}

		// final part - whether were going forwards or backwards, we're on atomIndex now, and need to set the correct position.
		// Do this by clearing the buffer (limit = capacity, position=0) then set the position to the atomPos we calculated.
		m_atomIndex = atomIndex;
		((ByteBuffer)m_atoms.get(m_atomIndex)).clear().position(atomPos);
		// The returned buffer has limit equal to capacity, so any earlier limit on this atom is
		// lost.
		return (ByteBuffer)m_atoms.get(m_atomIndex);
	}
}
