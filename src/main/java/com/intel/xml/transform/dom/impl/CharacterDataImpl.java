/*
 * Base for read-only text-like nodes whose content stays in the event stream. The text is read
 * from the iterator at the node's marker on the first getData call and then cached, and getLength
 * and getNodeValue both go through getData.
 */
package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.XMLIterator.Marker;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

abstract class CharacterDataImpl extends ChildNode implements CharacterData {
	private String m_data;

	private boolean m_synchronizedData;

	/**
	 * Returned by getNodeBuilder so ChildNode can find or create sibling and parent nodes; the
	 * constructor asserts it is non-null.
	 */
	private NodeBuilder m_nodeBuilder;

	protected CharacterDataImpl(final Marker marker,
			final NodeBuilder nodeBuilder) {
		super(marker);
		assert (nodeBuilder != null);
		m_nodeBuilder = nodeBuilder;
	}

	public void appendData(final String arg) throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the character node is read only.");
	}

	public void deleteData(final int offset, final int count)
			throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the character node is read only.");
	}

	public String getData() throws DOMException {
		// The marker's iterator must be moved back to this node's position before reading, since
		// gotoMarker is the only thing here that fixes where it stands; the flag stops later calls
		// from touching the iterator again.
		if (!m_synchronizedData) {
			final Marker marker = getEventStreamMarker();
			final XMLIterator xmlIterator = marker.getIterator();
			xmlIterator.gotoMarker(marker);
			m_data = xmlIterator.getText();
			m_synchronizedData = true;
		}
		return m_data;
	}

	public int getLength() {
		// Forces the text to load if it has not been read yet.
		return getData().length();
	}

	public void insertData(final int offset, final String arg)
			throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the character node is read only.");
	}

	public void replaceData(final int offset, final int count, final String arg)
			throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the character node is read only.");
	}

	public void setData(String data) throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the character node is read only.");
	}

	public String substringData(int offset, int count) throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the character node is read only.");
	}

	@Override
	public String getNodeValue() throws DOMException {
		return getData();
	}

	@Override
	protected NodeBuilder getNodeBuilder() {
		return m_nodeBuilder;
	}
}
