package com.intel.xml.dom.impl;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base map: lookups return null and every mutator throws NO_MODIFICATION_ALLOWED_ERR whatever the
 * mode. Subclasses override what they support.
 */
public class NamedNodeMapImpl implements NamedNodeMap {

    protected ArrayList attrList=new ArrayList(2);//the map's nodes
    protected short mode;//READ_ONLY or READ_WRITE
    protected ESDocument ownerDocument;
    protected ESNode ownerNode;
    protected static short READ_ONLY = 1;
    protected static short READ_WRITE = 2;



    public NamedNodeMapImpl(short mode,ESDocument ownerDocument,ESNode ownerNode){
        this.mode=mode;
        this.ownerDocument=ownerDocument;
        this.ownerNode=ownerNode;
    }
    
    public Node item(int index) {
        Node attr=null;
        // An index at or past the size returns null.
        if (attrList != null && index < attrList.size()) {
            attr = (Node) attrList.get(index);
            return attr;
        }
        return attr;
    }

    public int getLength() {
        return  attrList == null?0:attrList.size();
    }

    public Node getNamedItem(String name) {
        return null;
    }

    public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException {
        return null;
    }
    
    public Node removeNamedItem(String name) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,"this map is readonly");
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,"this map is readonly");
    }

    public Node setNamedItem(Node arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,"this map is readonly");
    }

    public Node setNamedItemNS(Node arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,"this map is readonly");
    }
    protected boolean isReadOnly(){
        // A map with no owner node is never read only by this check.
        return ownerNode==null?false:ownerNode.isReadOnly();
    }

    /**
     * Finds the position of a node in this map by its node name, without
     * regard to namespace prefix.
     *
     * @param attrName The name of the node.
     * @return The numerical position, or -1 if the node is not found.
     */
    protected int findAttribute(String attrName) {
        int pos = -1;
        if (attrList.size() > 0) {
            Node attr = null;
            for (int i = 0; i < attrList.size(); i++) {
                attr = (Node) attrList.get(i);
                // Linear scan returning the first match. A null name throws NullPointerException.
                if (attrName.equals(attr.getNodeName())) {
                    return i;
                }
            }
        }
        return pos;
    }

    /**
     * Binary search that needs the list sorted by node name from start onward. It returns the
     * index, or -1 minus the insertion point. For example, with [a, c, e], searching "d" from 0
     * ends with first = 2 and returns -3, so -1 - (-3) = 2 is the insertion point. An empty list
     * returns -1.
     */
    protected int findAttribute(String name, int start) {
        int i=0;
        if (!attrList.isEmpty()) {
            int first = start;
            int last = attrList.size() - 1;
            while (first <= last) {
                i = (first + last) / 2;
                int test = name.compareTo(((Node) attrList.get(i)).getNodeName());
                if (test == 0) {
                    return i; // found
                } else if (test < 0) {
                    last = i - 1;
                } else {
                    first = i + 1;
                }
            }
            // The insertion point is first once the search has passed i.
            if (first > i) {
                i = first;
            }
        }
        return -1 - i; // not-found has to be encoded.
    }

    /**
     * Finds the position of a node in this map,
     * using the specified namespace URI and local name.
     *
     * @param attrName The local name of the node.
     * @param attrNamespace The namespace URI of the node.
     * @return The numerical position, or -1 if the node is not found.
     */
    protected int findAttributeNS(String attrName, String attrNamespace) {
        // A null local name never matches.
        if (attrName == null) {
            return -1;
        }
        if (attrList.size() > 0) {
            for (int i = 0; i < attrList.size(); i++) {
                Node attr = (Node) attrList.get(i);
                String aNamespaceURI = attr.getNamespaceURI();
                String aLocalName = attr.getLocalName();
                if (attrNamespace == null) {
                    // With no namespace, it matches namespace-less nodes by local name, or by node
                    // name when the local name is null.
                    if (aNamespaceURI == null
                            && (attrName.equals(aLocalName)
                                    || (aLocalName == null && attrName.equals(attr.getNodeName())))) {
                        return i;
                    }
                } else {
                    if (attrNamespace.equals(aNamespaceURI)
                            && attrName.equals(aLocalName)) {
                        return i;
                    }
                }
            }
            return -1;
        } else {
            return -1;
        }

    }


}
