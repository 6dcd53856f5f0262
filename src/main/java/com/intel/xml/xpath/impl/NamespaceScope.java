/*
 * One level in a chain of namespace scopes, each with an id and an optional parent. Its own
 * bindings sit in a list whose slot 0 always holds the default namespace. Lookups go through
 * prefix-to-URI and URI-to-prefix maps that are built lazily from the list; when a binding is not
 * found locally, the lookup falls back to the parent. add keeps those maps in step once they
 * exist. The root scope binds the default prefix to the empty URI and binds the xml prefix.
 */
package com.intel.xml.xpath.impl;

import com.intel.xml.esii.impl.Namespace;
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
    static final String NULL_NS_URI = "";
    static final String XML_NS_PREFIX = "xml";
    static final String XML_NS_URI = "http://www.w3.org/XML/1998/namespace";
    static final String XMLNS_ATTRIBUTE = "xmlns";
    static final String XMLNS_ATTRIBUTE_NS_URI = "http://www.w3.org/2000/xmlns/";
    private static final Namespace XML_DEFAULT_NS = new Namespace(
            NULL_NS_URI, DEFAULT_NS_PREFIX);
    private static final Namespace XML_NS = new Namespace(XML_NS_URI,
            XML_NS_PREFIX);
    private final int m_id;
    private final List<Namespace> m_namespaces = new ArrayList<Namespace>(16);
    private final NamespaceScope m_parent;
    /**
     * Both maps stay null until the first lookup, which is why add checks them before updating.
     */
    private Map<String,String> m_prefixsByURI = null;
    private Map<String,String> m_urisByPrefix = null;

    public NamespaceScope() {
        m_parent = null;
        m_id = 1;
        m_namespaces.add(XML_DEFAULT_NS);
        m_namespaces.add(XML_NS);
    }

    /**
     * The child copies the parent's effective default URI into its own slot 0, so the default
     * prefix is always found locally.
     */
    public NamespaceScope(final NamespaceScope parent, final int id) {
        m_parent = parent;
        m_id = id;
        m_namespaces.add(new Namespace(parent
                .getNamespaceURI(DEFAULT_NS_PREFIX), DEFAULT_NS_PREFIX));
    }

    public void add(final Namespace ns) {
        // A default binding always replaces slot 0 and never adds a second entry.
        if (ns.getPrefix().equals(DEFAULT_NS_PREFIX)) {
            m_namespaces.set(0, ns);
            if (m_urisByPrefix != null) {
                m_urisByPrefix.put(ns.getPrefix(), ns.getUri());
            }
            if (m_prefixsByURI != null) {
                m_prefixsByURI.put(ns.getUri(), ns.getPrefix());
            }
        } else {
            // The search starts at 1 to skip the default slot. An empty URI undeclares the prefix,
            // removing it from the list and both maps so later lookups fall through to the parent;
            // any other URI replaces the old binding.
            for (int i = 1; i < m_namespaces.size(); i++) {
                final Namespace temp = m_namespaces.get(i);
                if (temp.getPrefix().equals(ns.getPrefix())) {
                    if (ns.getUri().equals(NULL_NS_URI)) {
                        m_namespaces.remove(i);
                        if (m_urisByPrefix != null) {
                            m_urisByPrefix.remove(ns.getPrefix());
                        }
                        if (m_prefixsByURI != null) {
                            m_prefixsByURI.remove(temp.getUri());
                        }
                    } else {
                        m_namespaces.set(i, ns);
                        if (m_urisByPrefix != null) {
                            m_urisByPrefix.put(ns.getPrefix(), ns.getUri());
                        }
                        if (m_prefixsByURI != null) {
                            m_prefixsByURI.put(ns.getUri(), ns.getPrefix());
                        }
                    }
                    return;
                }
            }
            // A prefix not yet bound in this scope is appended.
            if (m_urisByPrefix != null) {
                m_urisByPrefix.put(ns.getPrefix(), ns.getUri());
            }
            if (m_prefixsByURI != null) {
                m_prefixsByURI.put(ns.getUri(), ns.getPrefix());
            }
            m_namespaces.add(ns);
        }
    }

    public final int getId() {
        return m_id;
    }

    public String getNamespaceURI(final String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException(
                    Messages
                    .getString("NamespaceScope.getNamespaceURI.prefix.null"));
        }
        // The map is built from the list in reverse order; prefixes in the list are unique, so
        // each prefix gets exactly one entry.
        if (m_urisByPrefix == null) {
            m_urisByPrefix = new HashMap<String,String>();
            for (int i = m_namespaces.size() - 1; i >= 0; i--) {
                final Namespace ns = m_namespaces.get(i);
                m_urisByPrefix.put(ns.getPrefix(), ns.getUri());
            }
        }
        String uri = m_urisByPrefix.get(prefix);
        if ((uri == null) && (m_parent != null)) {
            uri = m_parent.getNamespaceURI(prefix);
        }
        return StringUtils.defaultString(uri, NULL_NS_URI);
    }

    public NamespaceScope getParent() {
        return m_parent;
    }

    public String getPrefix(final String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException(
                    Messages
                    .getString("NamespaceScope.getPrefix.uri.null"));
        }
        // The xml and xmlns URIs are answered directly, without consulting the maps or parents.
        if (XML_NS_URI.equals(namespaceURI)) {
            return XML_NS_PREFIX;
        }
        if (XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            return XMLNS_ATTRIBUTE;
        }
        // When several prefixes share a URI, the reverse walk leaves the lowest-index prefix in
        // the map; for [default, a→u, b→u], u maps to "a".
        if (m_prefixsByURI == null) {
            m_prefixsByURI = new HashMap<String,String>();
            for (int i = m_namespaces.size() - 1; i >= 0; i--) {
                final Namespace ns = m_namespaces.get(i);
                m_prefixsByURI.put(ns.getUri(), ns.getPrefix());
            }
        }
        String prefix = m_prefixsByURI.get(namespaceURI);
        if ((prefix == null) && (m_parent != null)) {
            prefix = m_parent.getPrefix(namespaceURI);
        }
        // Null when no scope in the chain binds the URI.
        return prefix;
    }

    public Iterator<String> getPrefixes(final String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException(
                    Messages
                    .getString("NamespaceScope.getPrefixes.uri.null"));
        }
        // A set is used because the same prefix can be found in this scope and in ancestors; it is
        // counted once.
        final Set<String> prefixes = new HashSet<String>();
        if (XML_NS_URI.equals(namespaceURI)) {
            prefixes.add(XML_NS_PREFIX);
        } else if (XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            prefixes.add(XMLNS_ATTRIBUTE);
        } else {
            getPrefixes(prefixes, namespaceURI);
        }
        return prefixes.iterator();
    }

    public Iterator<Namespace> iterator() {
        // Iterates only this scope's own bindings, default slot first; parents are not included.
        return m_namespaces.iterator();
    }

    /**
     * The count includes the default slot, so it is never below one.
     */
    public int size() {
        return m_namespaces.size();
    }

    private void getPrefixes(final Set<String> prefixes, final String namespaceURI) {
        for (int i = m_namespaces.size() - 1; i >= 0; i--) {
            final Namespace ns = m_namespaces.get(i);
            if (namespaceURI.equals(ns.getUri())) {
                prefixes.add(ns.getPrefix());
            }
        }
        if (m_parent != null) {
            m_parent.getPrefixes(prefixes, namespaceURI);
        }
    }
}
