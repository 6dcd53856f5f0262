/*
 * Presents a Node array as a read-only DOM NodeList, where a null array reads as empty and item
 * returns null for any index outside the array.
 */
package com.intel.xml.xpath.impl;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathNodeset implements NodeList {
    public XPathNodeset(Node[] nodeset) {
        _nodeset = nodeset;
    }

    public Node item(int index) {
        if (_nodeset == null) {
            return null;
        }
        return ((index < _nodeset.length) && (index >= 0)) ? _nodeset[index] : null;
    }

    public int getLength() {
        if (_nodeset == null) {
            return 0;
        }
        return _nodeset.length;
    }

    private Node[] _nodeset;
}
