/*
 * Last-in-first-out stack of longs held in an array; m_current is both the element count and the
 * next free index. A push onto a full array copies it into one larger by the growth factor, e.g.
 * the defaults of 32 and 2 grow to 64 on the 33rd push. The array never shrinks, and clear only
 * resets the count. Popping or peeking when empty throws ArrayIndexOutOfBoundsException.
 */
package com.intel.xml.esii.impl;

/**
 * Basically minimal implementation.
 */
final class LongStack {

    /**
     * Number of elements in stack.
     */
    private int m_current = 0;

    private final float m_growthFactor;

    private long[] m_values;

    public LongStack() {
        this(32, 2);
    }

    public LongStack(final int initialCapacity) {
        this(initialCapacity, 2);
    }

    public LongStack(final int initialCapacity, final float growthFactor) {
        m_values = new long[initialCapacity];
        m_growthFactor = growthFactor;
    }

    public void clear() {
        m_current = 0;
    }

    public long peek() {
        if (0 == m_current)
            throw new ArrayIndexOutOfBoundsException(Messages.getString("IntergerStack.outofbounds")); //$NON-NLS-1$
        return m_values[m_current - 1];
    }

    public long pop() {
        if (0 == m_current)
            throw new ArrayIndexOutOfBoundsException(Messages.getString("IntergerStack.outofbounds")); //$NON-NLS-1$
        return m_values[--m_current];
    }

    public void push(long value) {
        if (m_current == m_values.length) {
            long[] old = m_values;

            m_values = new long[(int) (old.length * m_growthFactor)];

            System.arraycopy(old, 0, m_values, 0, old.length);
        }

        m_values[m_current++] = value;
    }

    public int size() {
        return m_current;
    }
}
