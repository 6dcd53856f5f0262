/*
 * Mutable holder for one node record: its position, type, length, start address and the byte
 * buffer that holds it, plus a method that restores the initial values.
 */
package com.intel.xml.esii.impl;

import java.nio.ByteBuffer;

/**
 * Holds the data of a node record
 *
 */
public final class RecordData {

	private long m_position = 0;
	public long nStartAddr;
	/**
	 * -1 is the initial type, and the reset method restores it.
	 */
	private int m_rectype = -1;
	private int m_recLength = 0;
	public ByteBuffer buffer;

	/**
	 * Reset data
	 */
	public void RecordData() {
		// The same values the field initializers give; nStartAddr is left as it is.
		m_position = 0;
		m_rectype = -1;
		m_recLength = 0;
		buffer = null;
	}
	
	public void setPosition(long position) {
		m_position = position;
	}
	
	public void setRectype(int rectype) {
		m_rectype = rectype;
	}
	
	public void setRecLength(int recLength) {
		m_recLength = recLength;
	}
	
	public long getPosition() {
		return m_position;
	}
	
	public int getRectype() {
		return m_rectype;
	}
	
	public int getRecLength() {
		return m_recLength;
	}
}
