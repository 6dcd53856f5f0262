package com.intel.xml.esii.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a single entry in the {@link DataGuide data guide}.
 */
final class DataGuideEntry {

	/** Type of the root entry. */
	static final byte DG_ROOT = 0;
	/** Type of an element entry. */
	static final byte DG_ELEMENT = 1;
	/** Type of an attribute entry. */
	static final byte DG_ATTRIBUTE = 2;

	/**
	 * Gets a string representation of the node type.
	 * 
	 * @param type
	 *            a <link>DataGuideEntry</link> node type.
	 * @return a string representation of the node type.
	 */
	static String getTypeString(int type) {
		switch (type) {
		case DataGuideEntry.DG_ATTRIBUTE:
			return "DG_ATTRIBUTE";
		case DataGuideEntry.DG_ELEMENT:
			return "DG_ELEMENT";
		case DataGuideEntry.DG_ROOT:
			return "DG_ROOT";
		default:
			return "DG_UNKNOWN:" + type;
		}
	}

	/**
	 * Generates a hash code from the parent id, type, uri id and name id.
	 * 
	 * @param parentId
	 *            the parent id.
	 * @param type
	 *            the entry type.
	 * @param uri
	 *            the entry uri.
	 * @param name
	 *            the entry name.
	 * @return a hash code.
	 */
	private static int hashCode(int parentId, int type, int uri, int name) {
		// Builds a string like "3:1:7:12" and hashes it, so lookups allocate a string; two
		// different keys can still share a hash and replace each other in the child map.
		return ("" + parentId + ":" + type + ":" + uri + ":" + name)
				.hashCode();
	}

	/** Child entries, if any, keyed by the hash code value. */
	private Map m_children = null;

	/** This node's Id within its data guide (DG). */
	private final int m_id;

	/** This node's name (i.e. prefix :: localName). May be null. */
	private final String m_name;

	/** This node's name id. */
	private final int m_nameId;

	/** The parent entry. */
	private final DataGuideEntry m_parent;

	/** This data guide's type. */
	private final byte m_type;

	/** This node's uri. May be null. */
	private final String m_uri;

	/** This node's uri id. */
	private final int m_uriId;

	/** Reusable key for child lookups. */
	private final MutableInteger m_workHash = new MutableInteger();

	/**
	 * Constructs a <link>DataGuideEntry</link> and registers it with its
	 * parent, if any.
	 * 
	 * @param parent
	 *            The parent (if any).
	 * @param id
	 *            The id of the entry.
	 * @param type
	 *            The type of entry.
	 * @param uriId
	 *            The uri id for the entry.
	 * @param uri
	 *            The uri for the entry.
	 * @param nameId
	 *            The name id for the entry.
	 * @param name
	 *            The name for the entry.
	 */
	DataGuideEntry(DataGuideEntry parent, int id, byte type, int uriId, String uri,
			int nameId, String name) {
		m_type = type;
		m_id = id;
		m_parent = parent;
		m_uriId = uriId;
		m_uri = uri;
		m_nameId = nameId;
		m_name = name;
		if (parent != null) {
			parent.addChild(this);
		}
	}

	/**
	 * Determines if this instance is "equal" to another. This is only true if
	 * the ids, type and parent are the same.
	 * 
	 * @param other
	 *            a <link>DataGuideEntry</link>.
	 * @return whether the two instances are equal.
	 */
	public boolean equals(Object other) {
		// Parents are compared by identity, so entries from different guides are never equal.
		if (!(other instanceof DataGuideEntry)) {
			return false;
		}

		DataGuideEntry entry = (DataGuideEntry) other;
		return m_id == entry.m_id && m_nameId == entry.m_nameId
				&& m_type == entry.m_type && m_uriId == entry.m_uriId
				&& m_parent == entry.m_parent;
	}

	/**
	 * Gets the child entry with the same type, uri, and name -- if any.
	 * 
	 * @param type
	 *            The child's type.
	 * @param uriId
	 *            The child's uri id.
	 * @param name
	 *            The child's name id.
	 * @return That child or <link>null</link> if such a child doesn't
	 *         exist.
	 */
	public DataGuideEntry getChild(final int type, final int uriId, final int name) {
		if (m_children == null) {
			return null;
		}

		// Uses this entry's id as the parent id, matching the key addChild stored from
		// child.hashCode().
		m_workHash.setValue(hashCode(m_id, type, uriId, name));
		return (DataGuideEntry) m_children.get(m_workHash);
	}

	/**
	 * Gets the id for this entry.
	 * 
	 * @return This node's Id within its data guide (DG).
	 */
	public int getId() {
		return m_id;
	}

	/**
	 * Gets the name for this entry.
	 * 
	 * @return This node's name (i.e. prefix :: localName). May be null.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Gets the name id for this entry.
	 * 
	 * @return This node's name id.
	 */
	public int getNameId() {
		return m_nameId;
	}

	/**
	 * Gets this entry's parent, if any.
	 * 
	 * @return This node's parent.
	 */
	public DataGuideEntry getParent() {
		return m_parent;
	}

	/**
	 * Gets the type for this data.
	 * 
	 * @return The data type.
	 */
	public byte getType() {
		return m_type;
	}

	/**
	 * Gets the URI for this entry.
	 * 
	 * @return This node's uri. May be null.
	 */
	public String getURI() {
		return m_uri;
	}

	/**
	 * Gets the uri id for this entry.
	 * 
	 * @return This node's uri id.
	 */
	public int getUriId() {
		return m_uriId;
	}

	/**
	 * Gets a hash code value for this instance, based on the parent id, type,
	 * uri id and name id. <b>WARNING</b> This must not be called on the root
	 * node, which has no parent.
	 * 
	 * @return the hash code
	 */
	public int hashCode() {
		// The root has a null parent, so calling this on it throws NullPointerException.
		return hashCode(m_parent.m_id, m_type, m_uriId, m_nameId);
	}

	public String toString() {
		return "DataGuideEntry: type=" + getTypeString(m_type) + ", uri=" + m_uri
				+ ", name=" + m_name;
	}

	/**
	 * Adds a child entry.
	 * 
	 * @param child
	 *            The entry to be added.
	 */
	private void addChild(final DataGuideEntry child) {
		if (m_children == null) {
			m_children = new HashMap();
		}

		// Children are keyed by their hash code so that getChild can look them
		// up without constructing an entry.
		m_children.put(new MutableInteger(child.hashCode()), child);
	}

	/**
	 * A mutable integer used as a map key, so that a single instance can be
	 * reused for lookups instead of allocating a new key each time.
	 */
	private static final class MutableInteger {

		/** The actual integer value. */
		private int m_value = 0;

		/**
		 * Default constructor.
		 */
		private MutableInteger() {
			super();
		}

		/**
		 * Constructor that initializes the value to the one provided.
		 * 
		 * @param value
		 *            The value to set.
		 */
		private MutableInteger(int value) {
			m_value = value;
		}

		/**
		 * Returns the value for the hash code.
		 * 
		 * @return the value to "hash".
		 */
		public int hashCode() {
			return m_value;
		}

		/**
		 * Only the value is compared, so a stored key and the reused lookup key match when their
		 * hashes are equal.
		 */
		public boolean equals(Object other) {
			return other instanceof MutableInteger
					&& ((MutableInteger) other).m_value == m_value;
		}

		/**
		 * Sets the value for the hash code.
		 * 
		 * @param value
		 *            the "hashable" value.
		 */
		private void setValue(int value) {
			m_value = value;
		}
	}
}
