package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;

import java.lang.ref.SoftReference;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parent node whose children are found lazily in the event stream. The last child is stored as the
 * first child's previous sibling.
 */
abstract class ParentNode
    extends ChildNode
{

    //////////////////////
    //    Attributes    //
    //////////////////////

    // first child node
    // {@code null} indicates that this node does not have child nodes
    // (that is, this node is a leaf) or it is a node that has not been
    // synchronized with the event stream
    protected ChildNode m_firstChild;

    // indicates that this node has been synchronized with the event stream
    // and has correct last child
    private boolean m_synchronizedLastChild;

    // a reference to child nodes or {@code null}
    private SoftReference m_refToNodeList;

    ///////////////////
    //  Constructor  //
    ///////////////////

    /**
     * @param marker
     *          a marker which points to the node
     * @pre {@code marker != null}
     */
    protected ParentNode(final XMLIterator.Marker marker) {
        super(marker);
    }

    ///////////////////
    //  ParentNode   //
    ///////////////////

    /**
     * @see Node#getChildNodes()
     */
    public NodeList getChildNodes() {

        NodeList l = null;

        // A soft reference lets the list be reclaimed under memory pressure. It is rebuilt on
        // demand, losing its remembered length and position.
        if (null != m_refToNodeList) {
            l = (NodeList)m_refToNodeList.get();
        }

        if (null == l) {
            l = new NodeListImpl((ChildNode)getFirstChild());
            m_refToNodeList = new SoftReference(l);
        }

        return l;
    }

    /**
     * @see Node#getLastChild()
     */
    public Node getLastChild() {
        // The last child is computed once by walking from the first child to its final sibling.
        if (!m_synchronizedLastChild) {
            // iterate through all children
            final ChildNode firstChild = (ChildNode)getFirstChild();
            if (null != firstChild) {
                XMLIterator.Marker marker =
                    firstChild.getEventStreamMarker();
                final XMLIterator iter = marker.getIterator();
                iter.gotoMarker(marker);
                // The empty body just advances to the last sibling.
                while (iter.nextSibling()) { ; }

                marker = iter.mark();
                final NodeBuilder nodeBuilder = getNodeBuilder();
                assert null != nodeBuilder;

                ChildNode lastChild = nodeBuilder.findNode(marker);
                if (null == lastChild) {
                    lastChild = 
                        nodeBuilder.newNode(
                            iter.current(),
                            marker
                        );
                    // Only a newly built node gets its parent set here.
                    lastChild.setParent(this);
                }

                // mark last child as a previous sibling of the 
                // first child
                // (just convention :-) )
                firstChild.m_previousSibling = lastChild;
            }
            // Set even without children, so the walk is never repeated.
            m_synchronizedLastChild = true;
        }

        // Reads the field directly; this relies on getFirstChild above having filled it.
        return null == m_firstChild
               ? null
               : m_firstChild.m_previousSibling;
    }

    public boolean hasChildNodes() {
        // This triggers the first-child lookup if it has not run yet.
        return null != getFirstChild();
    }

    /**
     * This method sychnronizes part
     * of information of this node with
     * event stream.
     */
    void setLastChild(final ChildNode child) {
        // mark last child as a previous sibling of the
        // first child
        // (by convention)
        final ChildNode firstChild = (ChildNode)getFirstChild();
        // Requires this node to already have a first child.
        firstChild.m_previousSibling = child;

        m_synchronizedLastChild = true;
    }

    /**
     * This method makes this node synchronized
     * with event stream
     * by setting passed node as first child of
     * this node.
     */
    void setFirstChild(final ChildNode child) {
        m_firstChild = child;
        // The child must not be null.
        m_firstChild.setIsFirstChild(true);
    }

    public NodeList getElementsByTagName(final String tagname) {
        throw new UnsupportedOperationException(
              "The 'getElementsByTagName' operation is not supported.");
    }

    public NodeList getElementsByTagNameNS(
        final String namespaceURI,
        final String localName)
    {
        throw new UnsupportedOperationException(
            "The 'getElementsByTagNameNS' operation is not supported."
        );
    }

    public Element getElementById(final String elementId)
    {
        throw new UnsupportedOperationException(
            "The 'getElementById' operation is not supported."
        );
    }
}
