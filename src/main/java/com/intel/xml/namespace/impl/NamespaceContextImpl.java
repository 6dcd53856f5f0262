package com.intel.xml.namespace.impl;

import com.intel.xml.namespace.NamespaceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the default namespace apart from the prefix map, so the map never holds the empty prefix.
 * The "xml" and "xmlns" bindings are never stored; lookups answer them from the constants.
 */
public final class NamespaceContextImpl implements NamespaceContext{
    
    // namespace bindings (prefix -> uri)
    private HashMap/*<prefix, URI>*/ fNSDeclarations = new HashMap/*<prefix, URI>*/();
    
    // default namespace
    private String fDefaultNamespaceURI;
    
    //
    // Methods
    //

    /**
     * Create a new context. 
     */
    public NamespaceContextImpl() {}

    /**
     * Clears declarations; reverts to original set.
     */
    public void clear() {
        // Only declared bindings are lost; "xml" and "xmlns" are still answered afterwards.
        fNSDeclarations.clear();
        fDefaultNamespaceURI = null;
    }
    
    /**
     * <p>Declare the binding of a prefix to a namespace URI. Both arguments
     * are trimmed; an empty prefix sets the default namespace.</p>
     * 
     * @param prefix the prefix to use for the declaration
     * @param namespaceURI The URI to bind to the prefix
     * @throws IllegalArgumentException if an argument is null, if
     * <code>prefix</code> is <code>xmlns</code> or <code>xml</code>, or if
     * <code>namespaceURI</code> is the empty string.
     */
    public void declarePrefix(String prefix, String namespaceURI) {
        
        if (null == prefix) {
            throw new IllegalArgumentException("The prefix is null.");
        }
        
        if (null == namespaceURI) {
            throw new IllegalArgumentException("The namespaceURI is null.");
        }
        
        // Trimming comes after the null checks and before the reserved-prefix and empty-URI
        // checks, so " xml " is rejected and a URI of only spaces counts as empty.
        prefix = prefix.trim();
        namespaceURI = namespaceURI.trim();
        
        // reserved prefixes can not be rebound
        if (XMLNS_ATTRIBUTE.equals(prefix)) {
            throw new IllegalArgumentException("The prefix can not be 'xmlns'.");
        }
        
        if (XML_NS_PREFIX.equals(prefix)) {
            throw new IllegalArgumentException("The prefix can not be 'xml'.");
        }
        
        // namespaceURI should not be empty
        if (namespaceURI.length() == 0) {
            throw new IllegalArgumentException("The namespaceURI can not be the empty string.");
        }

        // An empty prefix, as from "{urn:x}" in the one-argument form, replaces the default
        // namespace; any other prefix replaces its earlier binding.
        if (prefix.length() == 0) {
            fDefaultNamespaceURI = namespaceURI;
        } else {
            fNSDeclarations.put(prefix, namespaceURI);
        }
    }
    
    /**
     * <p>Declare the binding of a prefix to a namespace URI.</p>
     * 
     * @param namespace the prefix and namespace URI to bind, in the form
     *                  prefix{namespace URI}. The value "{}" is ignored.
     * @throws IllegalArgumentException if the given namespace is null or has
     *                  not an expected format, or the namespace prefix matches 
     *                  <code>xmlns</code> or <code>xml</code>; or if the
     *                  namespace uri is an empty string.
     */
    public void declarePrefix(String namespace) {
        if (null == namespace) {
            throw new IllegalArgumentException("The namespace declaration is "
                    + "null.");
        }
        
        // Handled before parsing because "{}" would otherwise reach the empty-URI check and throw.
        if ("{}".equals(namespace)) {
            return;
        }
        
        // The first '{' and the last '}' split the text: "p{urn:a}" gives prefix "p" and URI
        // "urn:a", and anything after the last '}' is dropped.
        int pos1 = namespace.indexOf('{');
        int pos2 = namespace.lastIndexOf('}');
        if (pos1 >= pos2) {
            throw new IllegalArgumentException("Invalid format of the "
                    + "namespace declaration.");
        }
        String uri = namespace.substring(pos1+1, pos2);
        String prefix = namespace.substring(0, pos1);
        
        declarePrefix(prefix, uri);
    }

    /**
     * <p>This method retrieves a namespace URI. When an exact
     * match for the prefix is not available, the empty string is returned.</p>
     * 
     * <p>Default namespaces can be retrieved by calling this method with an
     * empty string value for prefix, and the default namespace architecture
     * represented by this context will be searched instead. If there is no
     * default namespace URI, however, the empty string is returned.</p>
     * 
     * <p>Queries for <code>"xmlns"</code> and <code>"xml"</code> are 
     * treated specially. They return <code>XMLNS_ATTRIBUTE_NS_URI</code> and
     * <code>XML_NS_URI</code> respectively per the XMLNamespaces spec.</p>
     * 
     * @param  prefix the prefix to lookup a namespace URI for.
     * @return String corresponding to the namespace URI being mapped to the
     *       prefix in the current Namespace Context.
     * @throws IllegalArgumentException if <code>prefix</code> is null.
     */
    public String getNamespaceURI(String prefix) {
        
        String uri = null;
        if (null == prefix) {
            throw new IllegalArgumentException("The prefix is null.");
        }
        
        if (XMLNS_ATTRIBUTE.equals(prefix)) {
            // the XML_NAMESPACE is defined to be NamespaceContext.XMLNS_ATTRIBUTE_NS_URI
            // and the XMLNamespace recommendation defines XMLNS_ATTRIBUTE_NS_URI to be bound to
            // the prefix "xmlns", therefore we automatically report XMLNS_ATTRIBUTE_NS_URI in
            // response to requests for the namespace URI of the prefix "xmlns".
            uri = XMLNS_ATTRIBUTE_NS_URI;
        }
        else if (XML_NS_PREFIX.equals(prefix)) {
            uri = XML_NS_URI;
        }
        else if (DEFAULT_NS_PREFIX.equals(prefix)) {
            uri = fDefaultNamespaceURI;
        }
        else {
            uri = (String)fNSDeclarations.get(prefix);
        }
        
        // Unbound prefixes, and an unset default namespace, give the empty string rather than
        // null, unlike getPrefix.
        return (uri == null) ? NULL_NS_URI : uri ;
    }

    /**
     * <p>Get a prefix bound to a namespace URI in this context.</p>
     * 
     * @param namespaceURI The URI to look up a prefix for
     * @return The first prefix found for the URI in this context, or null 
     * if there is none
     * @throws IllegalArgumentException if <code>namespaceURI</code> is null
     *       or the empty String.
     */
    public String getPrefix(String namespaceURI) {
        
        String prefix = null;
        if (null == namespaceURI) {
            throw new IllegalArgumentException("The namespaceURI is null.");
        }
        
        if (namespaceURI.length() == 0) {
            throw new IllegalArgumentException("The namespaceURI can not be the empty string.");
        }
         
        if (XML_NS_URI.equals(namespaceURI)) {
            prefix = XML_NS_PREFIX;
        } else if (XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            prefix = XMLNS_ATTRIBUTE;
        } else if (namespaceURI.equals(fDefaultNamespaceURI)) {
            prefix = DEFAULT_NS_PREFIX;
        } else {
            // search the declared prefixes
            Iterator prefixIter = fNSDeclarations.entrySet().iterator();
            Map.Entry entry;
            while (prefixIter.hasNext()) {
                entry = (Map.Entry)prefixIter.next();
                if (namespaceURI.equals(entry.getValue())) {
                    prefix = (String)entry.getKey();
                    break;
                }
            }
        }
        
        return prefix;
    } 
    
    /**
     * <p>Get all prefixes bound to a namespace URI in this context
     * and put them into an <tt>Iterator</tt>, start with the default 
     * namespace if it is defined.</p>
     * 
     * <p>The elements in resulting Iterator is Strings.</p>
     * 
     * @param namespaceURI The URI to look up a prefix for
     * @return The iterator of prefixes
     * @throws IllegalArgumentException if <code>namespaceURI</code> is null
     *       or the empty String.
     */
    public Iterator getPrefixes(String namespaceURI) {
        
        ArrayList prefixes = new ArrayList();
        
        if (null == namespaceURI) {
            throw new IllegalArgumentException("The namespaceURI is null.");
        }
        
        if (namespaceURI.length() == 0) {
            throw new IllegalArgumentException("The namespaceURI can not be the empty string.");
        }
        
        if (XML_NS_URI.equals(namespaceURI)) {
            prefixes.add(XML_NS_PREFIX);
        } else if (XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            prefixes.add(XMLNS_ATTRIBUTE);
        } else {
            // put the default prefix in
            if (namespaceURI.equals(fDefaultNamespaceURI)) {
                prefixes.add(DEFAULT_NS_PREFIX);
            }
            // put all the prefixes in
            Iterator prefixIter = fNSDeclarations.entrySet().iterator();
            Map.Entry entry;
            while (prefixIter.hasNext()) {
                entry = (Map.Entry)prefixIter.next();
                if (namespaceURI.equals(entry.getValue())) {
                    prefixes.add(entry.getKey());
                }
            }
        }
        
        // Read-only: remove() on this iterator throws UnsupportedOperationException. An unbound
        // URI gives an empty iterator, never null.
        return Collections.unmodifiableCollection(prefixes).iterator();
    }
}
