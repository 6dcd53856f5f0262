/*
 * Base for nodes tied to a fixed position in the XML event stream. The marker is set once at
 * construction, asserted non-null, and never changed; convertTypeToString names event types for
 * error messages.
 */
package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.XMLIterator.Marker;

abstract public class ESNode extends NodeImpl {
	private final Marker m_eventStreamMarker;

	protected ESNode(final Marker eventStreamMarker) {
		super();
		assert (eventStreamMarker != null);
		m_eventStreamMarker = eventStreamMarker;
	}

	/**
	 * @return this node's event stream marker.
	 */
	public Marker getEventStreamMarker() {
		return m_eventStreamMarker;
	}

	public static String convertTypeToString(final int type) {
		switch (type) {
		case XMLIterator.PROCESSING_INSTRUCTION:
			return "PROCESSING_INSTRUCTION";
		case XMLIterator.COMMENT:
			return "COMMENT";
		case XMLIterator.START_DOCUMENT:
			return "START_DOCUMENT";
		case XMLIterator.END_DOCUMENT:
			return "END_DOCUMENT";
		case XMLIterator.START_ELEMENT:
			return "START_ELEMENT";
		case XMLIterator.END_ELEMENT:
			return "END_ELEMENT";
		case XMLIterator.TEXT:
			return "TEXT";
		case XMLIterator.ATTRIBUTE:
			return "ATTRIBUTE";
		default:
			// Unknown event types are shown as the number in braces, e.g. 99 becomes "{99}".
			return "{" + type + "}";
		}
	}
}
