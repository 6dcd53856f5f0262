package com.intel.xml.util.nio;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A thread-safe pool of byte buffers of one size, either direct or heap
 * buffers. There is one shared pool per size and kind.
 * 
 * The pool never blocks and never runs dry: when no released buffer is
 * available a new one is allocated, and a buffer that is never released is
 * left to the garbage collector.
 */
public final class ByteBufferPool implements ByteBufferFactory {

    /** The shared pools of heap buffers, by buffer size. */
    private static final HashMap<Integer, ByteBufferPool> s_heapPools = new HashMap<Integer, ByteBufferPool>();

    /** The shared pools of direct buffers, by buffer size. */
    private static final HashMap<Integer, ByteBufferPool> s_directPools = new HashMap<Integer, ByteBufferPool>();

    private final int m_bufferSize;

    private final boolean m_isDirect;

    /** Released buffers, ready to be handed out again. */
    private final ArrayList<ByteBuffer> m_buffers = new ArrayList<ByteBuffer>();

    private ByteBufferPool(int bufferSize, boolean isDirect) {
        m_bufferSize = bufferSize;
        m_isDirect = isDirect;
    }

    /**
     * Returns the shared pool of buffers of the given size.
     * 
     * @param bufferSize the capacity of the buffers in bytes
     * @param direct <code>true</code> for direct buffers, <code>false</code>
     *        for heap buffers (which have an array at offset 0)
     * @return the pool
     */
    public static synchronized ByteBufferPool getPool(Integer bufferSize, boolean direct) {
        // Heap and direct pools are kept apart, so a heap request never gets a direct buffer
        // without an array.
        final HashMap<Integer, ByteBufferPool> pools = direct ? s_directPools : s_heapPools;
        // Integer keys compare by value. The class lock from synchronized guards both maps.
        ByteBufferPool pool = pools.get(bufferSize);
        if (pool == null) {
            pool = new ByteBufferPool(bufferSize.intValue(), direct);
            pools.put(bufferSize, pool);
        }
        return pool;
    }

    /**
     * @return a cleared buffer, a released one if there is any
     */
    public ByteBuffer allocateByteBuffer() {
        // Only the list access is locked, so a new allocation does not make other callers wait.
        synchronized (m_buffers) {
            if (!m_buffers.isEmpty()) {
                // Taking from the end gives the most recently released buffer with no shifting.
                return m_buffers.remove(m_buffers.size() - 1);
            }
        }
        return m_isDirect ? ByteBuffer.allocateDirect(m_bufferSize) : ByteBuffer.allocate(m_bufferSize);
    }

    /**
     * Clears the buffer and keeps it for a later allocation.
     */
    public void releaseByteBuffer(ByteBuffer buffer) {
        // clear resets position and limit but does not erase the contents. The size and kind are
        // not checked, and a buffer released twice would be handed out twice.
        buffer.clear();
        synchronized (m_buffers) {
            m_buffers.add(buffer);
        }
    }
}
