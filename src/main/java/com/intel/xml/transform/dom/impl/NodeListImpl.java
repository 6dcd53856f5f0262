package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * List of sibling nodes that starts at a given first node and is
 * resolved lazily from the event stream.
 */
final class NodeListImpl
    implements NodeList
{

    /////////////////////
    //    Constants    //
    /////////////////////

    /**
     * An empty node list
     */
    public static final NodeList EMPTY_NODE_LIST = new NodeListImpl(null);

    /////////////////////
    //    Attributes   //
    /////////////////////

    private final ChildNode m_firstNode;
    /**
     * -1 means the length is not counted yet; 0 is used only for an empty list.
     */
    private int m_length;
    /**
     * Remembers the last successful item lookup so later forward lookups and counting can resume
     * from it instead of from the first node.
     */
    private ChildNode m_lastRequestedItem;
    private int m_indexOfLastRequestedItem;

    ///////////////////
    //  Constructor  //
    ///////////////////

    public NodeListImpl(final ChildNode firstNode) {

        m_firstNode = firstNode;

        m_length =
            firstNode == null
            ? 0
            : -1;
        m_lastRequestedItem = null;
        m_indexOfLastRequestedItem = -1;
    }

    ////////////////////////////
    //  NodeList interface    //
    ////////////////////////////

    /**
     * See DOM specification.
     */
    public int getLength() {
        // check memoized synchronized state
        if (-1 != m_length) {
            return m_length;
        }

        // Counts the first node. If index 2 was the last item requested, l becomes 3 and only the
        // siblings after that node are walked.
        int l = 1; // m_firstNode exists

        ChildNode node = m_firstNode;

        // search for the last valid node
        if (-1 != m_indexOfLastRequestedItem) {
            l += m_indexOfLastRequestedItem;
            node = m_lastRequestedItem;
        }

        // iterate through siblings of this node to count them
        final XMLIterator.Marker marker = node.getEventStreamMarker();
        final XMLIterator iter = marker.getIterator();
        iter.gotoMarker(marker);
        // Each successful step to a next sibling adds one node.
        while (iter.nextSibling()) { ++l; }

        m_length = l;
        return m_length;
    }

    /**
     * See DOM specification.
     */
    public Node item(final int index) {
        // Only a known length of 0 ends early. An unknown length (-1) still walks, and an index
        // past the end returns null below.
        if (index < 0 || 0 == m_length) {
            return null;
        }

        // the cheapest case - we've already
        // requested the item with such index
        if (index == m_indexOfLastRequestedItem) {
            return m_lastRequestedItem;
        }

        // trying to find such node with minimal
        // iteration through siblings
        ChildNode node = m_firstNode;
        int i = 0;

        // we've already requested for items
        // and the requested item is situated right of the
        // last requested item - we can start the search
        // from the last requested item
        if (-1 != m_indexOfLastRequestedItem && 
            index > m_indexOfLastRequestedItem) 
        {
            // Scans only go forward; an index below the remembered one restarts from the first
            // node.
            i = m_indexOfLastRequestedItem;
            node = m_lastRequestedItem;
        }

        XMLIterator.Marker marker = node.getEventStreamMarker();
        XMLIterator iter = marker.getIterator();
        iter.gotoMarker(marker);
        while (i != index) {
            if (!iter.nextSibling()) {
                // The index is past the last sibling; the memo is left unchanged.
                return null;
            }
            ++i;
        }

        // find or create the node
        marker = iter.mark();
        // m_firstNode is not null here because an empty list has already returned.
        final NodeBuilder nodeBuilder = m_firstNode.getNodeBuilder();
        assert null != nodeBuilder;

        node = nodeBuilder.findNode(marker);
        if (null == node) {
            node = 
                nodeBuilder.newNode(
                    iter.current(),
                    marker
                );
        }

        // memoize the return value
        // and index of this value
        m_lastRequestedItem = node;
        // Updated only after a node has been found or built.
        m_indexOfLastRequestedItem = index;

        return node;
    }

}
