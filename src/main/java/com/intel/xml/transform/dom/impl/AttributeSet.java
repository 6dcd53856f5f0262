/*
 * Read-only attribute map for an element. Attributes are appended with add and read back in
 * insertion order by item, while two hash maps point each qualified name, and each namespace URI
 * joined with a local name, at that list position. Namespace lookups fall back to the
 * qualified-name map when the URI is null or empty, and each DOM mutator throws
 * NO_MODIFICATION_ALLOWED_ERR.
 */
package com.intel.xml.transform.dom.impl;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class AttributeSet implements NamedNodeMap {
	/**
	 * A single shared instance, so an attribute added to it with add is visible wherever it is
	 * used.
	 */
	public static final AttributeSet EMPTY_ATTRIBUTE_SET = new AttributeSet();

	private ArrayList m_attributes;

	/**
	 * Maps a qualified name such as "p:id" to the attribute's position in m_attributes.
	 */
	private HashMap m_qNameToAttributeIndexMap;

	/**
	 * Left null until add sees the first attribute with a non-null namespace URI; lookups treat
	 * null as no match.
	 */
	private HashMap m_nsURILocalNameToAttributeIndexMap;

	public AttributeSet() {
		m_attributes = new ArrayList();
		m_qNameToAttributeIndexMap = new HashMap();
	}

	public int getLength() {
		return m_attributes.size();
	}

	public Node getNamedItem(final String name) {
		if (m_attributes == null || name == null || name.length() == 0)
			return null;

		// Indexes come from add, so each one is a valid position in m_attributes, which is what
		// the assertion checks.
		final Integer index = (Integer) m_qNameToAttributeIndexMap.get(name);
		assert (index == null || (index.intValue() >= 0 && index.intValue() < m_attributes
				.size()));
		return index == null ? null : (Node) m_attributes.get(index.intValue());
	}

	public Node getNamedItemNS(final String namespaceURI, final String localName)
			throws DOMException {
		if (m_attributes == null || localName == null || localName.length() == 0)
			return null;

		// Without a namespace the local name is looked up as a qualified name, which matches
		// unprefixed attributes: an attribute named "a" is found by getNamedItemNS(null, "a").
		if (namespaceURI == null || namespaceURI.length() == 0)
			return getNamedItem(localName);

		if (null == m_nsURILocalNameToAttributeIndexMap)
			return null;
		// The key is the URI and local name joined with no separator, e.g. "urn:x" and "id" give
		// "urn:xid", built the same way as in add.
		final String key = namespaceURI + localName;
		final Integer index = (Integer) m_nsURILocalNameToAttributeIndexMap
				.get(key);
		assert (index == null || (index.intValue() >= 0 && index.intValue() < m_attributes
				.size()));
		return index == null ? null : (Node) m_attributes.get(index.intValue());
	}

	public Node item(final int index) {
		if (m_attributes == null || index < 0 || index >= m_attributes.size())
			return null;

		return (Node) m_attributes.get(index);
	}

	public Node removeNamedItem(final String name) throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the attribute set is read only.");
	}

	public Node removeNamedItemNS(final String namespaceURI,
			final String localName) throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the attribute set is read only.");
	}

	public Node setNamedItem(final Node arg) throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the attribute set is read only.");
	}

	public Node setNamedItemNS(final Node arg) throws DOMException {
		throw new DOMException(
				DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"No modification allowed error: the attribute set is read only.");
	}

	boolean contains(final String name) {
		if (m_attributes == null || name == null || name.length() == 0)
			return false;

		return m_qNameToAttributeIndexMap.containsKey(name);
	}

	/**
	 * Same lookup rules as getNamedItemNS, but it only tests presence.
	 */
	boolean contains(final String namespaceURI, final String localName) {
		if (m_attributes == null || localName == null || localName.length() == 0)
			return false;
		if (namespaceURI == null || namespaceURI.length() == 0)
			return contains(localName);
		if (null == m_nsURILocalNameToAttributeIndexMap)
			return false;
		final String key = namespaceURI + localName;
		return m_nsURILocalNameToAttributeIndexMap.containsKey(key);
	}

	/**
	 * Each attribute's position is the list size before it is appended, so the first gets 0 and
	 * the second 1. A repeated qualified name or URI-plus-local-name key overwrites the map entry,
	 * so name lookups return the later attribute while item still reaches both.
	 */
	void add(final AttrImpl attr) {
		assert (null != attr);
		assert (null != m_attributes);
		assert (null != m_qNameToAttributeIndexMap);
		final String qName = attr.getName();
		final String localName = attr.getLocalName();
		final String nsURI = attr.getNamespaceURI();
		final Integer index = new Integer(m_attributes.size());
		m_attributes.add(attr);
		m_qNameToAttributeIndexMap.put(qName, index);
		if (null != nsURI) {
			if (null == m_nsURILocalNameToAttributeIndexMap)
				m_nsURILocalNameToAttributeIndexMap = new HashMap();
			final String key = nsURI + localName;
			m_nsURILocalNameToAttributeIndexMap.put(key, index);
		}
	}
}
