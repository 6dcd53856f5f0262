package com.intel.xml.util.impl;

import com.intel.xml.transform.dom.impl.NodeArray;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Conversions between node sets, nodes and strings, and namespace helpers.
 */
public final class XMLConverter {

    private XMLConverter() {
    }

    /**
     * @param iterator the iterator
     * @return the nodes the iterator has not returned yet
     */
    public static NodeList convertToNodeList(NodeIterator iterator) {
        // Collecting starts at the iterator's current position and leaves the iterator exhausted.
        final ArrayList<Node> nodes = new ArrayList<Node>();
        Node node;
        while ((node = iterator.nextNode()) != null) {
            nodes.add(node);
        }
        // NodeArray serves as both NodeList and NodeIterator, so one class covers all four
        // conversions.
        return new NodeArray(nodes.toArray(new Node[nodes.size()]));
    }

    /**
     * @param node the node
     * @return a list holding only the node
     */
    public static NodeList convertToNodeList(Node node) {
        return new NodeArray(new Node[] {node});
    }

    /**
     * @param list the list
     * @return an iterator over the nodes of the list
     */
    public static NodeIterator convertToNodeIterator(NodeList list) {
        // The nodes are taken at call time, so later changes to a live list's membership are not
        // seen by the iterator.
        final Node[] nodes = new Node[list.getLength()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = list.item(i);
        }
        return new NodeArray(nodes);
    }

    /**
     * @param node the node
     * @return an iterator over only the node
     */
    public static NodeIterator convertToNodeIterator(Node node) {
        return new NodeArray(new Node[] {node});
    }

    /**
     * Returns the XPath string-value of a node: for an element, a document or
     * a document fragment the text of all its descendant text nodes, and for
     * any other node its value. A document's text is that of its document
     * element.
     * 
     * @param node the node
     * @return the string-value
     */
    public static String convertToString(Node node) {
        switch (node.getNodeType()) {
        case Node.DOCUMENT_NODE:
            // An empty document has no document element and gives "". Only the document element is
            // walked.
            final Node element = ((Document) node).getDocumentElement();
            return element == null ? "" : convertToString(element);
        case Node.ELEMENT_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
            final StringBuilder text = new StringBuilder();
            appendText(node, text);
            return text.toString();
        default:
            // For node types whose DOM value is null, such as a document type, this returns null.
            return node.getNodeValue();
        }
    }

    /**
     * Appends the text of the descendant text nodes of a node.
     */
    private static void appendText(Node node, StringBuilder text) {
        // Comments, processing instructions and entity reference nodes are skipped together with
        // their children.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (child.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                text.append(child.getNodeValue());
                break;
            case Node.ELEMENT_NODE:
                appendText(child, text);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Declares a prefix in the current context unless it is already bound to
     * the URI. A null prefix is the default namespace; the "xml" and "xmlns"
     * prefixes are built in and never declared.
     * 
     * @param prefix the prefix, or null
     * @param uri the namespace URI
     * @param namespaces the namespace declarations in scope
     * @return <code>true</code> if the prefix was declared
     */
    public static boolean declareNamespaceIfNeeded(String prefix, String uri, NamespaceSupport namespaces) {
        // NamespaceSupport names the default namespace with the empty prefix.
        if (prefix == null) {
            prefix = "";
        }
        // declarePrefix refuses these two prefixes. Checking them first makes this return false
        // instead of true.
        if ("xml".equals(prefix) || "xmlns".equals(prefix)) {
            return false;
        }
        // The uri must not be null. getURI also looks through enclosing contexts, so an inherited
        // binding to the same URI is not declared again.
        if (uri.equals(namespaces.getURI(prefix))) {
            return false;
        }
        namespaces.declarePrefix(prefix, uri);
        return true;
    }
}
