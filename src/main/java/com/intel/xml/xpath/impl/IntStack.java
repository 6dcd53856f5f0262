/*
 * Growable stack of primitive ints backed by an array. push multiplies the capacity by the growth
 * factor when the array is full, and peek and pop throw ArrayIndexOutOfBoundsException when the
 * stack is empty.
 */
package com.intel.xml.xpath.impl;

/**
 * <meta name="usage" content="internal"/>
 * Use int stack instead of Object stack to avoid box object
 */
final class IntStack {
	
	/**
	 * m_current is both the element count and the index of the next free slot.
	 */
	private int m_current = 0;	private final float m_growthFactor;
	private int[] m_values;
	public IntStack() {
		this(32, 2.0f);
	}

	public IntStack(final int initialCapacity) {
		this(initialCapacity, 2.0f);
	}

	public IntStack(final int initialCapacity, final float growthFactor) {
		m_values = new int[initialCapacity];
		m_growthFactor = growthFactor;
	}

	/**
	 * Only the count is reset; the array keeps its size and old values.
	 */
	public void clear() {
		m_current = 0;
	}

	public int peek() {

		if (m_current == 0) {
			throw new ArrayIndexOutOfBoundsException(
					Messages.getString("IntergerStack.outofbounds"));
		}
		return m_values[m_current - 1];
	}

	public int pop() {

		if (m_current == 0) {
			throw new ArrayIndexOutOfBoundsException(
					Messages.getString("IntergerStack.outofbounds"));
		}
		return m_values[--m_current];
	}

	public void push(final int value) {

		if (m_current == m_values.length) {
			final int[] old = m_values;
			// For example a full default stack of 32 grows to 64 (32 × 2.0), with the existing
			// values copied across.
			m_values = new int[(int)(old.length * m_growthFactor)];
			System.arraycopy(old, 0, m_values, 0, old.length);
		}
		m_values[m_current++] = value;
	}

	public int size() {
		return m_current;
	}

}
