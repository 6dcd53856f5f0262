/*
 * Gives a fixed namespace context for XPath tests: one prefix and URI pair maps both ways, and any
 * other lookup gives the empty string for a prefix or null for a URI.
 */
package com.intel.xml.xpath.impl.test;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * Binds the prefix "nss" to the tests' namespace, http://nss.intel.com; any other prefix has no
 * namespace.
 */
public class testNamespaceContext implements NamespaceContext {

    public String getNamespaceURI(String prefix) {
        if ("nss".equals(prefix)) {
            return "http://nss.intel.com";
        }
        else
            return "";
    }

    public String getPrefix(String namespaceURI) {
        if ("http://nss.intel.com".equals(namespaceURI)) {
            return "nss";
        }
        else
            return null;
    }

    /**
     * Built on getPrefix, so the iterator holds that one prefix or nothing; an unknown URI gives
     * an empty iterator, not null.
     */
    public Iterator<String> getPrefixes(String namespaceURI) {
        String prefix = getPrefix(namespaceURI);
        if (prefix == null) {
            return Collections.<String>emptyList().iterator();
        }
        else
            return Collections.singletonList(prefix).iterator();
    }

}
