/*
 * Keeps the namespace bindings declared at one element and answers prefix-to-URI and URI-to-prefix
 * lookups, falling back to the parent scope when a binding is not found locally. The root scope,
 * built by the no-argument constructor, binds the empty default prefix to the empty URI and the
 * xml prefix to its fixed URI. Each child scope starts with a copy of its parent's current default
 * namespace. Slot 0 of the list holds the default namespace in every scope, and add relies on
 * this. The two lookup maps are built lazily on the first query, and from then on add keeps them
 * in step with the list.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.namespace.NamespaceContext;
import com.intel.xml.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NamespaceScope implements NamespaceContext {
	static final String DEFAULT_NS_PREFIX = "";
	static final String XML_NS_PREFIX = "xml";
	static final String XMLNS_ATTRIBUTE = "xmlns";

	static final String NULL_NS_URI = "";
	static final String XML_NS_URI = "http://www.w3.org/XML/1998/namespace";
	static final String XMLNS_ATTRIBUTE_NS_URI = "http://www.w3.org/2000/xmlns/";

	private static final Namespace XML_DEFAULT_NS = new Namespace(NULL_NS_URI,
			DEFAULT_NS_PREFIX);
	private static final Namespace XML_NS = new Namespace(XML_NS_URI,
			XML_NS_PREFIX);

	/**
	 * Chosen by whoever creates a child scope; the root scope always uses 1.
	 */
	private final int m_id;
	/**
	 * Bindings in declaration order; a prefix appears at most once, because add replaces or
	 * removes an existing binding for a prefix instead of appending a second one.
	 */
	private final List m_namespaces = new ArrayList(16);
	private final NamespaceScope m_parent;

	/**
	 * Lookup caches, null until the first getPrefix or getNamespaceURI call on this scope; add
	 * updates them only once they exist.
	 */
	private Map m_prefixsByURI = null;
	private Map m_urisByPrefix = null;

	public NamespaceScope() {
		m_parent = null;
		m_id = 1;

		m_namespaces.add(XML_DEFAULT_NS);
		m_namespaces.add(XML_NS);
	}

	public NamespaceScope(NamespaceScope parent, int id) {
		m_parent = parent;
		m_id = id;

		// inherit the parent's default namespace
		m_namespaces.add(new Namespace(parent
				.getNamespaceURI(DEFAULT_NS_PREFIX), DEFAULT_NS_PREFIX));
	}

	/**
	 * Undeclaring a non-default prefix with the empty URI removes its binding from the list and
	 * from both maps, so later lookups of that prefix fall through to the parent; any other add
	 * replaces an existing binding in place or appends a new one.
	 */
	public void add(Namespace ns) {
		if (ns.getPrefix().equals(DEFAULT_NS_PREFIX)) {
			// special handling of xml NS is not needed here because the default
			// NS prefix isn't allowed to collide with XML_NS_PREFIX
			m_namespaces.set(0, ns);

			if (m_urisByPrefix != null)
				m_urisByPrefix.put(ns.getPrefix(), ns.getUri());

			if (m_prefixsByURI != null)
				m_prefixsByURI.put(ns.getUri(), ns.getPrefix());
		} else {
			// Starts at 1 because slot 0 is reserved for the default namespace.
			for (int i = 1; i < m_namespaces.size(); i++) {
				Namespace temp = (Namespace) m_namespaces.get(i);

				if (temp.getPrefix().equals(ns.getPrefix())) {
					if (ns.getUri().equals(NULL_NS_URI)) {
						m_namespaces.remove(i);

						if (m_urisByPrefix != null)
							m_urisByPrefix.remove(ns.getPrefix());

						// The old URI is the key to drop, since the new one is empty.
						if (m_prefixsByURI != null)
							m_prefixsByURI.remove(temp.getUri());
					} else {
						m_namespaces.set(i, ns);

						if (m_urisByPrefix != null)
							m_urisByPrefix.put(ns.getPrefix(), ns.getUri());

						if (m_prefixsByURI != null)
							m_prefixsByURI.put(ns.getUri(), ns.getPrefix());
					}
					return;
				}
			}

			if (m_urisByPrefix != null)
				m_urisByPrefix.put(ns.getPrefix(), ns.getUri());

			if (m_prefixsByURI != null)
				m_prefixsByURI.put(ns.getUri(), ns.getPrefix());

			m_namespaces.add(ns);
		}
	}

	public final int getId() {
		return m_id;
	}

	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException(
					Messages.getString("NamespaceScope.getNamespaceURI.prefix.null")); //$NON-NLS-1$
		}

		if (m_urisByPrefix == null) {
			m_urisByPrefix = new HashMap();

			for (int i = m_namespaces.size() - 1; i >= 0; i--) {
				Namespace ns = (Namespace) m_namespaces.get(i);
				m_urisByPrefix.put(ns.getPrefix(), ns.getUri());
			}
		}

		// The scope's own default entry is always in the map, so the empty prefix is resolved here
		// and never reaches the parent.
		String uri = (String) m_urisByPrefix.get(prefix);

		// The recursion climbs to the root; a prefix that no scope binds ends as null, and
		// NULL_NS_URI is passed as the fallback for that case.
		if (uri == null && m_parent != null) {
			uri = m_parent.getNamespaceURI(prefix);
		}

		return StringUtils.defaultString(uri, NULL_NS_URI);
	}

	public NamespaceScope getParent() {
		return m_parent;
	}

	/**
	 * Note that, Results are unspecified if there are multiple matching
	 * prefixes
	 */
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException(
					Messages.getString("NamespaceScope.getPrefix.uri.null")); //$NON-NLS-1$
		}

		// by default, xml NS is NOT bound to any prefixes,
		// we override it here

		if (XML_NS_URI.equals(namespaceURI))
			return XML_NS_PREFIX;
		else if (XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
			return XMLNS_ATTRIBUTE;

		if (m_prefixsByURI == null) {
			m_prefixsByURI = new HashMap();

			// Building from the end of the list keeps the earliest-declared prefix when several
			// share a URI; for example, default and p both bound to urn:a give the empty prefix.
			// After the map exists, add overwrites entries directly, so the most recent add wins.
			for (int i = m_namespaces.size() - 1; i >= 0; i--) {
				Namespace ns = (Namespace) m_namespaces.get(i);
				m_prefixsByURI.put(ns.getUri(), ns.getPrefix());
			}
		}

		String prefix = (String) m_prefixsByURI.get(namespaceURI);

		// Stays null when no scope up to the root binds the URI.
		if (prefix == null && m_parent != null) {
			prefix = m_parent.getPrefix(namespaceURI);
		}

		return prefix;
	}

	public Iterator getPrefixes(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException(
					Messages.getString("NamespaceScope.getPrefixes.uri.null")); //$NON-NLS-1$
		}

		// A set, so a prefix found in several scopes is listed once.
		Set prefixes = new HashSet();

		if (XML_NS_URI.equals(namespaceURI))
			prefixes.add(XML_NS_PREFIX);
		else if (XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
			prefixes.add(XMLNS_ATTRIBUTE);
		else
			getPrefixes(prefixes, namespaceURI);

		return prefixes.iterator();
	}

	/**
	 * Walks the live list, including the default-namespace entry in slot 0.
	 */
	public Iterator iterator() {
		return m_namespaces.iterator();
	}

	/**
	 * Counts the default entry, so the result is at least 1.
	 */
	public int size() {
		return m_namespaces.size();
	}

	/**
	 * Collects matching prefixes from this scope first, then from each ancestor in turn.
	 */
	private void getPrefixes(Set prefixes, String namespaceURI) {
		for (int i = m_namespaces.size() - 1; i >= 0; i--) {
			Namespace ns = (Namespace) m_namespaces.get(i);
			if (namespaceURI.equals(ns.getUri())) {
				prefixes.add(ns.getPrefix());
			}
		}

		if (m_parent != null) {
			m_parent.getPrefixes(prefixes, namespaceURI);
		}
	}
}
