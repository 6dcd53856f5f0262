package com.intel.xml.dom.impl;

import org.w3c.dom.Node;

public class NotationMap extends NamedNodeMapImpl {

    //build an empty notation map
    public NotationMap() {
        // A no-argument map is read only and has no owner.
        this(READ_ONLY);
    }

    //build a notation map with the given mode
    public NotationMap(short mode) {
       super(mode, null, null);
    }
    public NotationMap(ESDocument ownerDocument, ESNode parentNode) {
        super(READ_ONLY, ownerDocument, parentNode);
    }

    //for get a writeable map
    public NotationMap(short mode, ESDocument ownerDocument, ESNode ownerNode) {
        super(mode, ownerDocument, ownerNode);
    }

    public Node getNamedItem(String name) {
        ESNotation notation = null;
        // Linear lookup by node name. Every entry must be an ESNotation, or the cast throws.
        int pos = findAttribute(name);
        if (pos >= 0) {
            notation = (ESNotation)attrList.get(pos);
        }
        return notation;
    }
}
