package com.intel.xml.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * The attributes of an element, namespace declarations included. Every change marks the owner
 * element as modified.
 */
public class AttributeMap extends NamedNodeMapImpl {

    public AttributeMap(short mode, ESDocument ownerDocument, ESNode ownerNode) {
        super(mode, ownerDocument, ownerNode);
    }

    /**
     * findAttribute compares the qualified node name and gives a negative position when there is
     * no match.
     */
    public Node getNamedItem(String name) {
        int pos = findAttribute(name);
        if (pos >= 0) {
            return (Node) attrList.get(pos);
        }
        return null;
    }

    public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException {
        // findAttributeNS takes the local name first and the namespace URI second, the reverse of
        // this method's parameters.
        int pos = findAttributeNS(localName, namespaceURI);
        if (pos >= 0) {
            return (Node) attrList.get(pos);
        }
        return null;
    }

    /**
     * Replaces the attribute of the same name in place, or appends. Returns the replaced one, or
     * null.
     */
    public Node setNamedItem(Node arg) throws DOMException {
        checkWritable();
        // Matched by qualified name, so an attribute with the same local name but another prefix
        // is appended, not replaced.
        return addAttribute((ESAttribute) arg, findAttribute(arg.getNodeName()));
    }

    /**
     * Replaces the attribute of the same namespace URI and local name, or, for an attribute
     * without a local name, the one of the same name; otherwise appends.
     */
    public Node setNamedItemNS(Node arg) throws DOMException {
        checkWritable();
        int pos;
        // A node made without namespace support has a null local name, so it can only be matched
        // by its node name.
        if (arg.getLocalName() == null) {
            pos = findAttribute(arg.getNodeName());
        } else {
            pos = findAttributeNS(arg.getLocalName(), arg.getNamespaceURI());
        }
        return addAttribute((ESAttribute) arg, pos);
    }

    /**
     * Returns the removed attribute, or null when none has this name.
     */
    public Node removeNamedItem(String name) throws DOMException {
        checkWritable();
        return removeAttribute(findAttribute(name));
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
        checkWritable();
        return removeAttribute(findAttributeNS(localName, namespaceURI));
    }

    private void checkWritable() throws DOMException {
        // Checked before any lookup, so a read-only map throws even when the name is absent.
        if (mode == READ_ONLY || isReadOnly()) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "this map is readonly");
        }
    }

    private Node addAttribute(ESAttribute attr, int pos) {
        ESAttribute previous = null;
        if (pos >= 0) {
            previous = (ESAttribute) attrList.get(pos);
            // The new attribute takes the old one's slot, so the order seen through item() stays
            // the same.
            attrList.set(pos, attr);
            previous.setOwnerElement(null);
        } else {
            // A new attribute goes after all existing ones.
            attrList.add(attr);
        }
        // When arg is the attribute already at pos, the line above cleared its owner and this line
        // sets it back. The order of the two must stay.
        attr.setOwnerElement(ownerNode);
        ownerNode.setModified();
        return previous;
    }

    private Node removeAttribute(int pos) {
        // A negative position means no match: nothing changes, null is returned and the owner is
        // not marked modified.
        if (pos < 0) {
            return null;
        }
        ESAttribute removed = (ESAttribute) attrList.remove(pos);
        removed.setOwnerElement(null);
        ownerNode.setModified();
        return removed;
    }

}
