package com.intel.xml.esii.impl;

import com.intel.xml.util.DrainCleaningManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An EventStream implementation that maintains its atoms all in memory at the same time.
 * Thus it can be considered "random access".
 * It does not dispose of atoms when you move past them - the atoms are maintained until the
 * stream is destroyed.
 */
public class ByteBufferArrayEventStreamFast extends EventStream {
	/** atomIndex is the index of the current atom within m_atoms */
	private int m_atomIndex = -1;
	/** Stores our atoms. position(), limit() and capacity() will be correct for current position. */
	private final ByteBuffer[] m_atoms;
	/** size of a single buffer */
	private int m_bufSize = 0;

	/**
	 * Set only by setResourceHandle; stays null when the stream has no native handle, which makes
	 * destroy a no-op.
	 */
	private EventStreamResource m_resource = null;

	/**
	 * The caller's array is kept, not copied, and every buffer is switched to little-endian order
	 * in place, so the caller sees the byte-order change too.
	 */
	public ByteBufferArrayEventStreamFast(ByteBuffer[] atoms) throws IllegalArgumentException {
		if (atoms == null || atoms.length == 0) {
			throw new IllegalArgumentException(Messages.getString("ByteBufferArrayEventStream.atoms.null"));
		}
		m_atoms = atoms;
		// The first buffer's capacity is taken as the size of every atom; seek and getBuf divide
		// by it, so buffers of unequal capacity give wrong positions.
		m_bufSize = m_atoms[0].capacity();

		for(int i = 0; i < m_atoms.length; i++) {
		  m_atoms[i].order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	/**
	 * Leaves the atoms null and the buffer size 0, so seek and getBuf would divide by zero until
	 * atoms exist.
	 */
	public ByteBufferArrayEventStreamFast(){
	  m_atoms = null;
	}
	
	public long createNativePeer() throws Exception {
		// There is no native peer for this stream.
		return 0;
	}

	/**
	 * Registers the handle with the cleaning manager so it is released even if destroy is never
	 * called.
	 */
	public final void setResourceHandle(long handle) {
	    setNativePeer(handle);
	    m_resource = new EventStreamResource(handle);
	    DrainCleaningManager.registerNativeResource(this, m_resource);
	}
	  
	/**
	 * Disposes of native resources. Calling it more than once has no further effect.
	 */
	public void destroy() {
	    // Clearing the reference after removal is what makes a second destroy call do nothing.
	    if (m_resource != null) {
	      DrainCleaningManager.removeNativeResource(m_resource);
	      m_resource = null;
	    }
	}

	protected void destroyNativePeer(long handle) {
		// There is no native peer for this stream.
	}

	public long getAbsolutePosition() {
		// Multiplies by the buffer size, as seek divides by it.
		return (m_atomIndex * m_bufSize) + m_atoms[m_atomIndex].position();
	}

	public ByteBuffer getCurrentAtom() {
		return  m_atoms[m_atomIndex];
	}

	public boolean isRandomAccess() {
		return true;
	}

	public ByteBuffer nextAtom(boolean allowAppend) {
		++m_atomIndex;
		return m_atoms[m_atomIndex];
	}

	public void releaseAtom(ByteBuffer atom) {
		// We can do this trivially since we're never freeing an atom - they are all kept until this stream is destroyed.
	}

	public ByteBuffer seek(long absolutePosition) throws IllegalArgumentException {
		checkDestroyed();

		if (absolutePosition < 0) {
			throw new IllegalArgumentException(Messages.getString("InMemByteBufferArrayEventStream.seek.tooSmall", new Long(absolutePosition)));
		}

		// With 8192-byte buffers, position 20000 maps to atom 2 at offset 3616.
		int atomIndex = (int)absolutePosition / m_bufSize;
		int atomPos = (int)absolutePosition % m_bufSize;

		if (atomIndex < m_atomIndex) {
			// Move backwards - sequentially clear all atoms from m_atomIndex (current) down to atomIndex - this is O(n) on a series of backwards seeks.
			for (int i = m_atomIndex; i >= atomIndex; --i) {
				m_atoms[i].clear();
			}
		} else if (atomIndex > m_atomIndex) {
			// Move forward.
			if (atomIndex >= m_atoms.length) {
				throw new IllegalArgumentException(Messages.getString("InMemByteBufferArrayEventStream.seek.tooFar", new Long(absolutePosition)));
			}

			if (m_atomIndex > 0) {
				// move position to end for atoms [m_atomIndex .. atomIndex)
				// i.e. any atoms which are between the current atom and our target atom, set the position to their limit.
				for (int i = m_atomIndex; i < atomIndex; ++i) {
					m_atoms[i].position(m_atoms[i].limit());
				}
			}
		}

		// final part - whether were going forwards or backwards, we're on atomIndex now, and need to set the correct position.
		// Do this by clearing the buffer (limit = capacity, position=0) then set the position to the atomPos we calculated.
		m_atomIndex = atomIndex;
		
		m_atoms[m_atomIndex].clear().position(atomPos);
		return m_atoms[m_atomIndex];
	}

	public ByteBuffer getBuf(long absolutePosition) 
               throws IllegalArgumentException
	{
		assert absolutePosition > 0;
		// Moves the current atom without touching any buffer position or limit and without a range
		// check; an index past the end throws ArrayIndexOutOfBoundsException.
		m_atomIndex = (int)absolutePosition / m_bufSize;
		return m_atoms[m_atomIndex];
	}

	public int getCurrentBufStartPos() 
	{
		// Start offset of the current atom in the whole stream, e.g. atom 3 with 8192-byte buffers
		// starts at 24576.
		return m_atomIndex * m_bufSize;
	}
}
