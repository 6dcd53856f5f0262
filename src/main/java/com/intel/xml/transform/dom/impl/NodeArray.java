package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;

import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Fixed list of nodes built from event stream markers, usable both as a
 * {@code NodeList} and as a {@code NodeIterator}.
 */
public final class NodeArray
    implements NodeList, NodeIterator
{

    //////////////////////
    //    Attributes    //
    //////////////////////

    private final Node[] m_nodes;

    /**
     * The cursor starts before the first node. nextNode increments before reading, so its first
     * call returns index 0.
     */
    private int m_currentNodeIndex = -1;

    ///////////////////
    //  Constructor  //
    ///////////////////

    public NodeArray() { m_nodes = null; }

    /**
     * The array is used as it is, not copied.
     */
    public NodeArray(final Node[] nodes) { m_nodes = nodes; }

    /**
     * A null or empty array gives an empty list, and the builder is only required when there are
     * markers.
     */
    public NodeArray(
        final XMLIterator.Marker[] markers,
        final NodeBuilder nodeBuilder)
    {
        super();

        // check parameters
        if ((null == markers) || (0 == markers.length)) {
            // init empty array
            m_nodes = null;
            return;
        }

        assert null != nodeBuilder;

        m_nodes = new Node[markers.length];
        ChildNode node;
        for (int i=0; i<m_nodes.length; ++i) {
            // Reuses an existing node for the marker, otherwise builds one from the marker alone.
            node = nodeBuilder.findNode(markers[i]);
            if (null == node) {
                node = nodeBuilder.newNode(markers[i]);
            }
            m_nodes[i] = node;
        }
    }

    public NodeArray(
        final Set markers,
        final NodeBuilder nodeBuilder)
    {
        super();

        // check parameters
        if ((null == markers) || markers.isEmpty()) {
            // init empty array
            m_nodes = null;
            return;
        }

        assert null != nodeBuilder;

        m_nodes = new Node[markers.size()];
        final Iterator iter = markers.iterator();
        XMLIterator.Marker marker;
        ChildNode node;
        // Node order follows the set's iteration order.
        for (int i=0; i<m_nodes.length && iter.hasNext(); ++i) {
            marker = (XMLIterator.Marker)iter.next();
            node = nodeBuilder.findNode(marker);
            if (null == node) {
                node = nodeBuilder.newNode(marker);
            }
            m_nodes[i] = node;
        }
    }

    ///////////////////////////
    //    NodeList interface //
    ///////////////////////////

    /**
     * See DOM specification
     */
    public int getLength() { return null == m_nodes ? 0 : m_nodes.length; }

    /**
     * See DOM specification
     */
    public Node item(final int i) {
        return null != m_nodes && i>=0 && i<m_nodes.length
            ? m_nodes[i]
            : null;
    }

    ///////////////////////////////
    //    NodeIterator interface //
    ///////////////////////////////

    public void detach() {}

    /**
     * Fixed answers: no filter and no root, since the contents are set once at construction.
     */
    public boolean getExpandEntityReferences() { return true; }

    public NodeFilter getFilter() { return null; }

    public Node getRoot() { return null; }

    // all node types except CDATA sections, entity references, entities,
    // document types, document fragments and notations
    public int getWhatToShow() { return -3641; }

    /**
     * Returns null once the cursor is on the last index, and the cursor stays there.
     */
    public Node nextNode() throws DOMException {
        return null == m_nodes || m_currentNodeIndex == m_nodes.length-1
            ? null
            : m_nodes[++m_currentNodeIndex];
    }

    /**
     * Returns null when the cursor is before index 0; otherwise it returns the node at the cursor
     * and steps back one, so the next nextNode returns that node again.
     */
    public Node previousNode() throws DOMException {
        return null == m_nodes || m_currentNodeIndex < 0
            ? null
            : m_nodes[m_currentNodeIndex--];
    }

}
