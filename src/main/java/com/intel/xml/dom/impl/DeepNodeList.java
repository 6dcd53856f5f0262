package com.intel.xml.dom.impl;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The descendant elements of a node, the node itself excluded, in document order, that match a
 * node name or a namespace URI and local name. "*" matches any. The list is filled as far as it
 * is read.
 */
public class DeepNodeList implements NodeList {

    protected ESNode rootNode;
    protected String tagName;
    protected String nsName;
    protected boolean enableNS;

    /**
     * Holds the matches found so far. Entries are only ever added, so nodes already found are not
     * looked at again.
     */
    protected ArrayList nodes = new ArrayList();
    // the node reached by the walk so far; null once the walk has ended
    protected Node current;

    public DeepNodeList(ESNode rootNode, String tagName) {
        this.rootNode = rootNode;
        this.tagName = tagName;
        // The walk starts at the root, but fill steps past it before it tests a node, so the root
        // itself is never listed.
        this.current = rootNode;
    }

    /**
     * A null namespace URI matches only elements without a namespace.
     */
    public DeepNodeList(ESNode rootNode, String nsName, String localName) {
        this.rootNode = rootNode;
        this.nsName = nsName;
        this.tagName = localName;
        this.enableNS = true;
        this.current = rootNode;
    }

    public int getLength() {
        // No list can reach Integer.MAX_VALUE entries, so the loop ends only when the walk does:
        // the whole subtree is walked.
        fill(Integer.MAX_VALUE);
        return nodes.size();
    }

    public Node item(int index) {
        // For a negative index the loop condition is false at once, so nothing is walked and null
        // is returned.
        fill(index);
        if (index >= 0 && index < nodes.size()) {
            return (Node) nodes.get(index);
        }
        return null;
    }

    /**
     * Walks on until the list holds the node at index or the walk ends.
     */
    private void fill(int index) {
        while (current != null && nodes.size() <= index) {
            current = nextNode(current);
            if (current != null && current.getNodeType() == Node.ELEMENT_NODE && matches(current)) {
                nodes.add(current);
            }
        }
    }

    /**
     * The next node after this one in document order, within the root; null at the end.
     */
    private Node nextNode(Node node) {
        Node next = node.getFirstChild();
        if (next != null) {
            return next;
        }
        // Climbing stops at the root, so the root's own siblings and the nodes after it are never
        // reached.
        while (node != null && !rootNode.equals(node)) {
            next = node.getNextSibling();
            if (next != null) {
                return next;
            }
            node = node.getParentNode();
        }
        return null;
    }

    private boolean matches(Node element) {
        if (!enableNS) {
            // Without namespaces the qualified name is compared: "a:b" matches only elements
            // written with prefix a.
            return "*".equals(tagName) || tagName.equals(element.getNodeName());
        }
        String uri = element.getNamespaceURI();
        if (!"*".equals(nsName)) {
            // A null nsName matches only elements whose namespace URI is null.
            if (nsName == null ? uri != null : !nsName.equals(uri)) {
                return false;
            }
        }
        return "*".equals(tagName) || tagName.equals(element.getLocalName());
    }

}
