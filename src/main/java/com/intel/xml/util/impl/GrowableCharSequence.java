package com.intel.xml.util.impl;

import java.nio.CharBuffer;

/**
 * This class is used to handle growable buffers. 
 */
public final class GrowableCharSequence implements CharSequence {
	/**
	 * Capacity is m_chars.length; only the first m_currentLength chars are content.
	 */
	private char[] m_chars = null;
	/**
	 * Always greater than 1.0, so every growth makes the array strictly larger.
	 */
	private final float m_growthFactor;
	private int m_currentLength = 0;
	
	/**
	 * Creates a buffer with default initial capacity of 64 and grow factor of 2.0
	 */
	public GrowableCharSequence() {
		this(64, 2.0f);
	}
	
	/**
	 * Creates a buffer with the specified capacity and grow factor of 2.0
	 * @param initialCapacity
     */
	public GrowableCharSequence(int initialCapacity) {
		this(initialCapacity, 2.0f);
	}
	
	/**
	 * Creates a buffer with the specified capacity and grow factor.
	 * Grow factor must be greater than 1.0.
	 * 
	 * @param initialCapacity
	 * @param growthFactor 
	 */
	public GrowableCharSequence(int initialCapacity, float growthFactor) {
		m_chars = new char[initialCapacity];
		if (growthFactor <= 1.0f) {
			// The array is allocated before validation, so it is discarded on throw.
			throw new IllegalArgumentException(Messages.getString("GrowableCharSequence.growthFacto.invalid", new Float(growthFactor))); 
		}
		m_growthFactor = growthFactor;
	}
	
	/**
	 * Appends content of ch[] to the buffer.  
	 * @param ch
	 * @param start - offset of the first char in ch
	 * @param len - number of chars to append
	 * @return this
	 */
	public GrowableCharSequence append(char[] ch, int start, int len) {		 
		// Grows the array before copying, so arraycopy never overflows the destination.
		ensureCapacity(m_currentLength + len);
		System.arraycopy(ch, start, m_chars, m_currentLength, len);
		m_currentLength += len; 
		
		return this;
	}
	
	/**
	 * Appends given array of chars to the end of the buffer
	 * @param ch
	 * @return this
	 */
	public GrowableCharSequence append(char[] ch) {		
		return append(ch, 0, ch.length);
	}
	
	/**
	 * Appends a char to the end of the buffer
	 * @param ch
	 * @return this
	 */
	public GrowableCharSequence append(char ch) {		
		ensureCapacity(m_currentLength + 1);
		m_chars[m_currentLength++] = ch;
		
		return this;
	}
	
	/**
	 * Appends content of a string to the end of the buffer
	 * @param str
	 * @return this
	 */
	public GrowableCharSequence append(String str) {
		int len = str.length();
		int newLen = m_currentLength + len;
		
		ensureCapacity(newLen);
		str.getChars(0, len, m_chars, m_currentLength);
		m_currentLength = newLen;
		
		return this;
	}
	
	/**
	 * Returns the char from the buffer at the specified position
	 * @param pos
	 * @return char
	 */
	public char charAt(int pos) {
		if (pos >= m_currentLength || pos < 0)
			throw new ArrayIndexOutOfBoundsException(Messages.getString("GrowableCharSequence.charAt.outofbounds", new Integer(pos)));
		return m_chars[pos];
	}
	
	/**
	 * Ensures, that a buffer can hold at least minimumCapacity chars without increasing its size.
	 * @param minimumCapacity
	 */
	public void ensureCapacity(int minimumCapacity) {
		if (minimumCapacity > m_chars.length) {
			// Growth is geometric unless the request is larger: 64 chars with factor 2.0 and a
			// request for 65 gives 128; a request for 300 gives 300.
			char[] chars = new char[Math.max((int)(m_chars.length * m_growthFactor), minimumCapacity)];			
			// Only the content is copied, not the full old capacity.
			System.arraycopy(m_chars, 0, chars, 0, m_currentLength);
			m_chars = chars;
		}
	}
	
	/**
	 * Ensures, that can fit minRemaining number of characters into the buffer
	 * and returns this buffer wrapped by new CharBuffer object
	 * @param minRemaining
	 * @return wrapped buffer
	 */
	public CharBuffer getWritableBuffer(int minRemaining) {
		ensureCapacity(m_currentLength + minRemaining);
		// The wrapped buffer writes directly into m_chars from m_currentLength; m_currentLength
		// does not change until setLength is called.
		return CharBuffer.wrap(m_chars, m_currentLength, minRemaining);
	}
	
	/**
	 * Returns the length of the buffer
	 */
	public int length() {
		return m_currentLength;
	}
	
	/**
	 * Sets the length of the buffer
	 * 
	 * If the newLength is shorter than the current length, cuts the buffer to the given length,
	 * otherwise ensures, that the buffer has capacity of newLength.
	 * @param newLength
	 */
	public void setLength(int newLength) {
		// When growing, the new range keeps whatever the array holds, zero chars in freshly grown
		// space.
		ensureCapacity(newLength);
		m_currentLength = newLength;
	}
	
	/**
	 * Returns new String with the buffer content from the start position to the end position 
	 */
	public CharSequence subSequence(int start, int end) {
		// Bounds are checked only against the array, not against the current length.
		return new String(m_chars, start, end - start);
    }
	
	/**
	 * Returns new String with the buffer content
	 */
	@Override
	public String toString() {
		return new String(m_chars, 0, m_currentLength);
	}
}
