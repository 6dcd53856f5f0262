package com.intel.xml.namespace;

import java.util.Iterator;

/**
 * <p>This class is intended to contain information about the XML Namespaces
 * in effect for any particular location in a document.</p>
 * 
 * <p>It provides a way to store namespace declarations, as well as a way to
 * obtain namespace prefixes given a namespace URI. This is primarily intended
 * to provide easier manipulation of XML Namespaces for use with SAX parsers,
 * and can also be useful with other API's and in applications where such
 * capabilities are needed.</p>
 */
public interface NamespaceContext {

    /** The null namespace URI String constant. **/
    final static String NULL_NS_URI = "";

    /** The default namespace prefix.  **/
    final static String DEFAULT_NS_PREFIX = "";

    /** The XML Namespace "xmlns" attribute. **/
    final static String XMLNS_ATTRIBUTE = "xmlns";

    /** The XML Namespace URI used with "xmlns" prefixed attributes. **/
    final static String XMLNS_ATTRIBUTE_NS_URI =
            "http://www.w3.org/2000/xmlns/";

    /** The XML Namespace "xml" prefix. **/
    final static String XML_NS_PREFIX = "xml";

    /** The XML Namespace URI used with "xml" prefixed attributes. **/
    final static String XML_NS_URI =
            "http://www.w3.org/XML/1998/namespace";

    /**
     * <p>This method retrieves a namespace URI given a prefix.</p>
     * 
     * <p>Default namespaces can be retrieved by calling this method with an
     * empty string value for prefix, and the default namespace architecture
     * represented by this context will be searched instead.</p>
     * 
     * @param  prefix the prefix to lookup a namespace URI for.
     * @return String corresponding to the namespace URI being mapped to the
     *       prefix in the current Namespace Context.
     * @throws IllegalArgumentException if <code>prefix</code> is null.
     */
    String getNamespaceURI(String prefix);

    /**
     * <p>This method returns a prefix based on namespace URI. When an exact
     * match for the namespace URI is not available, a null should be
     * returned.</p>
     * 
     * <p>When the default namespace is queried, this method should return an
     * empty string. Queries for xml or xmlns namespaces should return those
     * respective prefixes as required of any namespace-aware XML processor,
     * though no new mappings should be created for them.</p>
     * 
     * @param  namespaceURI the namespace URI to lookup a prefix for.
     * @return String corresponding to the prefix that maps to the
     *       <code>namespaceURI</code> argument in the current Namespace
     *       Context.
     * @throws IllegalArgumentException if <code>namespaceURI</code> is null
     *       or the empty String.
     */
    String getPrefix(String namespaceURI);

    /**
     * <p>This method returns all prefixes in scope, starting with the default
     * namespace, for a particular namespace URI.</p>
     * 
     * <p>Queries for xml or xmlns namespaces should return those
     * respective prefixes as required of any namespace-aware XML processor,
     * though no new mappings should be created for them.</p>
     * 
     * @param namespaceURI the namespace URI to lookup a prefix for.
     * @return Iterator over Strings of prefixes that map to the namespaceURI
     *       in the current Namespace Context.
     * @throws IllegalArgumentException if <code>namespaceURI</code> is null
     *       or the empty String.
     */
    Iterator getPrefixes(String namespaceURI);
}
