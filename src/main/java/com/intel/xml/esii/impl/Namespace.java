package com.intel.xml.esii.impl;

/**
 * Internal class used to implement namespaces.
 */
public final class Namespace {

	private final String m_prefix;
	private final String m_uri;

	/**
	 * Constructs a new <code>Namespace</code> instance.
	 *
	 * @param uri
	 *            the URI
	 * @param prefix
	 *            the prefix
	 */
	public Namespace(final String uri, final String prefix) {
		// The constructor takes the URI first and the prefix second, which is the reverse of the
		// field order.
		m_uri = uri;
		m_prefix = prefix;
	}

	/**
	 * Gets the prefix.
	 *
	 * @return the prefix
	 */
	public String getPrefix() {
		return m_prefix;
	}

	/**
	 * Gets the URI.
	 *
	 * @return the URI
	 */
	public String getUri() {
		return m_uri;
	}
}
