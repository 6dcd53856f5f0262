package com.intel.xml.dom.impl;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

/**
 * Comment node; its text is held and loaded like that of a text node.
 */
public class ESComment extends ESCharacterData implements Comment {

    /**
     * This is the only constructor and it is protected, so comments are made in this package or by
     * subclasses, with a node id and a marker.
     */
    protected ESComment(ESDocument ownerDocument, int nodeId, int marker) {
        super(ownerDocument, nodeId, marker);
    }

    public short getNodeType() {
        return Node.COMMENT_NODE;
    }

    public String getNodeName() {
        return "#comment";
    }

}
