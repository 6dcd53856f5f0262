package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * <p>
 * Represents an attribute of an {@link Element} object, specified or has a
 * default value in the DTD.
 * </p>
 * 
 * @see NodeImpl
 */
final class AttrImpl extends NodeImpl implements Attr {

	/**
	 * Attributes are immutable snapshots taken from the iterator at construction; nothing here is
	 * re-read later.
	 */
	private final Element m_ownerElement;

	/**
	 * This field encodes both the existence and the length of the prefix part
	 * on the qualified name. If a value of 0 is specified for this field, then
	 * no prefix exists in the qualified name. Otherwise a prefix exists in the
	 * qualified name, and the length of the prefix part is the value of this
	 * field.
	 */
	private final int m_prefixLength;

	private final String m_namespaceURI;

	/**
	 * This field encodes both the prefix part and the local name part (with ':'
	 * between them) of the qualified name. The existence of a prefix part is
	 * determined by the field m_prefixLength.
	 */
	private final String m_qualifiedName;

	private final String m_value;

	/**
	 * The iterator must be positioned on the attribute when this runs, since prefix, name,
	 * namespace and text are all read from its current position.
	 */
	public AttrImpl(final Element ownerElement, final XMLIterator xmlIterator) {
		m_ownerElement = ownerElement;

		final String prefix = xmlIterator.getPrefix();
		final String localName = xmlIterator.getLocalName();
		// An empty prefix is treated like no prefix, so "p" and "x" give "p:x" with m_prefixLength
		// 1, while "" and "x" give just "x" with length 0.
		if (prefix != null && prefix.length() != 0) {
			m_qualifiedName = prefix + ":" + localName;
			m_prefixLength = prefix.length();
		} else {
			m_qualifiedName = localName;
			m_prefixLength = 0;
		}
		m_namespaceURI = xmlIterator.getNamespaceURI();
		m_value = xmlIterator.getText();
	}

	public String getName() {
		return m_qualifiedName;
	}

	public Element getOwnerElement() {
		return m_ownerElement;
	}

	/**
	 * Always true, because every attribute is built from the event stream; defaulted attributes
	 * are not told apart.
	 */
	public boolean getSpecified() {
		return true;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(final String value) throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the attribute is read only.");
	}

	public short getNodeType() {
		return NodeImpl.ATTRIBUTE_NODE;
	}

	@Override
	public String getLocalName() {
		// Skips the prefix and the colon: for "p:x" with length 1, substring(2) gives "x".
		return m_prefixLength == 0 ? m_qualifiedName : m_qualifiedName
				.substring(m_prefixLength + 1);
	}

	@Override
	public String getNamespaceURI() {
		return m_namespaceURI;
	}

	@Override
	public String getNodeName() {
		return m_qualifiedName;
	}

	@Override
	public String getNodeValue() throws DOMException {
		return m_value;
	}

	@Override
	public String getPrefix() {
		// Returns null rather than an empty string when there is no prefix, matching the DOM
		// convention for unprefixed names.
		return m_prefixLength == 0 ? null : m_qualifiedName.substring(0,
				m_prefixLength);
	}

	public TypeInfo getSchemaTypeInfo() {
		throw new UnsupportedOperationException(
				"The 'get schema type info' operation is not supported.");
	}

	public boolean isId() {
		throw new UnsupportedOperationException(
				"The 'is id' operation is not supported.");
	}

	@Override
	public Document getOwnerDocument() {
		// Delegates to the owner element, so an attribute of a node in a document fragment reports
		// whatever that element reports.
		return m_ownerElement.getOwnerDocument();
	}
}
