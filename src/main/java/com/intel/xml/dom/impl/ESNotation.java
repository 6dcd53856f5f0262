/*
 * Holds one DTD notation as a node: the constructor copies the name and the public and system
 * identifiers out of a DTDInfo.NotationOrEEntity, and the getters then read only these copied
 * fields. The identifier getters turn an empty string into null, so callers see "" and a missing
 * value alike. cloneNode copies all four fields onto the superclass clone. The protected setters
 * let package code change each field on its own, with no link between them.
 */
package com.intel.xml.dom.impl;

import com.intel.xml.esii.impl.DTDInfo;

import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 * Represents a notation.
 */
public class ESNotation extends ESNode implements Notation {
    private DTDInfo.NotationOrEEntity notation;
    private String publicId;
    private String systemId;
    private String nodeName;

    /**
     * builds a notation node from the given notation information
     */
    public ESNotation(ESDocument ownerDocument, DTDInfo.NotationOrEEntity notation) {
        this(ownerDocument, 0, notation);
    }

    /**
     * for construct node with node id
     */
    public ESNotation(ESDocument ownerDocument, int nodeId, DTDInfo.NotationOrEEntity notation) {
        super(ownerDocument, nodeId, -1);
        // A null notation leaves the name, the identifiers and the notation object all null until
        // the setters fill them in.
        if (notation != null) {
            this.notation = notation;
            this.publicId = notation.getPublicId();
            this.systemId = notation.getSystemId();
            this.nodeName = notation.getName();
        }
    }

    /**
     * Returns the public identifier, or null if it is absent or empty.
     */
    public String getPublicId() {
        if (publicId != null)
            return (publicId.length() == 0) ? null : publicId;
        else
            return null;

    }

    /**
     * Returns the system identifier, or null if it is absent or empty.
     */
    public String getSystemId() {
        if (systemId != null)
            return (systemId.length() == 0) ? null : systemId;
        else
            return null;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public String getNodeValue() {
        return null;
    }

    public short getNodeType() {
        return Node.NOTATION_NODE;
    }

    @Override
    public Node cloneNode(boolean deep) {
        // The clone shares the same notation object by reference; only the three strings and that
        // reference are copied onto it.
        ESNotation newNode = (ESNotation) super.cloneNode(deep);
        newNode.nodeName = this.nodeName;
        newNode.systemId = this.systemId;
        newNode.publicId = this.publicId;
        newNode.notation = this.notation;
        return newNode;
    }

    /**
     * This replaces only the stored notation object; the name and identifiers keep the values
     * copied at construction until their own setters are called.
     */
    protected void setNotationContent(DTDInfo.NotationOrEEntity notation) {
        this.notation = notation;
    }

    protected void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    protected void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    protected void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String toString() {
        return this.notation.toString();
    }
}
