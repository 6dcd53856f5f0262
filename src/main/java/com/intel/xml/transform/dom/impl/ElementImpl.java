package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.XMLIteratorException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Read-only element node backed by a marker in the event stream.
 */
final class ElementImpl
    extends ParentNode implements Element {

    //////////////////////
    //    Attributes    //
    //////////////////////

    // length of the prefix part of the qualified name
    // equals {@code -1} if this element does not have prefix
    // and equals 0 if its prefix is empty
    private int m_prefixLength;

    // namespace URI of this element
    private String m_namespaceURI;

    // qualified name of this element
    // (for e.g. "ns1:root")
    private String m_qualifiedName;

    // true once the name and namespace of this element
    // have been read from the event stream
    private boolean m_synchronizedData;

    // true once the attributes of this element
    // have been read from the event stream
    private boolean m_synchronizedAttributes;

    // attributes of this element
    // if this element does not have attributes then this value is {@code null}
    private AttributeSet m_attributes;

    // true once the first child node of this element
    // has been looked up in the event stream
    private boolean m_synchronizedFirstChild;

    /**
     * Handed out by getNodeBuilder; sibling lists ask the first child for its builder, so it must
     * not be null.
     */
    private NodeBuilder m_nodeBuilder;

    ///////////////////
    //  Constructor  //
    ///////////////////

    // marker should point to a start tag
    public ElementImpl(
        final XMLIterator.Marker marker,
        final NodeBuilder nodeBuilder)
    {
        super(marker);

        assert null != nodeBuilder;
        m_nodeBuilder = nodeBuilder;
    }

    /**
     * Reads name, prefix and namespace once and caches them. For "ns1:root" the prefix length is
     * 3; with a null prefix it is -1 and the name is just "root"; with an empty prefix it is 0 and
     * no colon is added.
     */
    private void synchronizeData() {
        final XMLIterator.Marker marker = getEventStreamMarker();
        final XMLIterator iter = marker.getIterator();
        // The reads below describe the iterator's current event, so it must first be moved back to
        // this element's start tag.
        iter.gotoMarker(marker);

        final String name = iter.getLocalName();
        final String prefix = iter.getPrefix();
        m_namespaceURI = iter.getNamespaceURI();

        m_qualifiedName = name;
        m_prefixLength = -1;
        if (null != prefix) {
            m_prefixLength = prefix.length();
            // An empty prefix keeps the bare local name, but the stored length of 0 still tells it
            // apart from having no prefix.
            if (0 != m_prefixLength) {
                m_qualifiedName = prefix + ":" + m_qualifiedName;
            }
        }

        m_synchronizedData = true;
    }

    /**
     * Attribute events come straight after the start tag. The loop ends at the first other event,
     * which next() has already consumed; later reads move the iterator back to the marker anyway.
     */
    private void synchronizeAttributes() {
        final XMLIterator.Marker marker = getEventStreamMarker();
        final XMLIterator iter = marker.getIterator();
        iter.gotoMarker(marker);

        // collect attributes (ATTRIBUTE events) that follow the start tag
        final AttributeSet set = new AttributeSet();
        while (iter.hasNext() && XMLIterator.ATTRIBUTE == iter.next()) {
            // AttrImpl reads the current attribute event, so it must be built before the next call
            // to next() moves on.
            set.add(new AttrImpl(this, iter));
        }

        // An empty set is not kept, so a null m_attributes always means no attributes.
        // hasAttributes and the lookups depend on this.
        if (0 != set.getLength()) {
            m_attributes = set;
        }
        m_synchronizedAttributes = true;
    }

    ////////////////////////////
    //  Element interface      //
    ////////////////////////////

    /**
     * See DOM specification
     */
    public String getAttribute(final String name) {
        if (!m_synchronizedAttributes) {
            synchronizeAttributes();
        }

        // A missing attribute gives an empty string, never null.
        if (null == m_attributes) {
            return "";
        }

        final Node attr = m_attributes.getNamedItem(name);
        return null == attr
            ? ""
            : attr.getNodeValue();
    }

    /**
     * See DOM specification
     */
    public String getAttributeNS(
        final String namespaceURI,
        final String localName)
        throws DOMException
    {
        if (!m_synchronizedAttributes) {
            synchronizeAttributes();
        }

        if (null == m_attributes) {
            return "";
        }

        final Node attr = m_attributes.getNamedItemNS(namespaceURI, localName);
        return null == attr
            ? ""
            : attr.getNodeValue();
    }

    /**
     * See DOM specification
     */
    public Attr getAttributeNode(final String name) {
        if (!m_synchronizedAttributes) {
            synchronizeAttributes();
        }

        // A missing attribute node gives null rather than an empty string.
        if (null == m_attributes) {
            return null;
        }

        return (Attr)m_attributes.getNamedItem(name);
    }

    /**
     * See DOM specification
     */
    public Attr getAttributeNodeNS(
        final String namespaceURI,
        final String localName)
        throws DOMException
    {
        if (!m_synchronizedAttributes) {
            synchronizeAttributes();
        }

        if (null == m_attributes) {
            return null;
        }

        return (Attr)m_attributes.getNamedItemNS(namespaceURI, localName);
    }

    /**
     * See DOM specification
     */
    public String getTagName() {
        if (!m_synchronizedData) {
            synchronizeData();
        }

        return m_qualifiedName;
    }

    /**
     * See DOM specification
     */
    public boolean hasAttribute(final String name) {
        if (!m_synchronizedAttributes) {
            synchronizeAttributes();
        }

        if (null == m_attributes) {
            return false;
        }
        return m_attributes.contains(name);
    }

    /**
     * See DOM specification
     */
    public boolean hasAttributeNS(
        final String namespaceURI,
        final String localName)
        throws DOMException
    {
        if (!m_synchronizedAttributes) {
            synchronizeAttributes();
        }

        if (null == m_attributes) {
            return false;
        }

        return m_attributes.contains(namespaceURI, localName);
    }

    /**
     * See DOM specification
     */
    public void removeAttribute(final String name)
        throws DOMException
    {
        throw new DOMException(
            DOMException.NO_MODIFICATION_ALLOWED_ERR,
            "No modification allowed error: " +
            "the element is read only."
        );
    }

    /**
     * See DOM specification
     */
    public void removeAttributeNS(
        final String namespaceURI,
        final String localName)
        throws DOMException
    {
        throw new DOMException(
            DOMException.NO_MODIFICATION_ALLOWED_ERR,
            "No modification allowed error: " +
            "the element is read only."
        );
    }

    /**
     * See DOM specification
     */
    public Attr removeAttributeNode(final Attr oldAttr)
        throws DOMException
    {
        throw new DOMException(
            DOMException.NO_MODIFICATION_ALLOWED_ERR,
            "No modification allowed error: " +
            "the element is read only."
        );
    }

    /**
     * See DOM specification
     */
    public void setAttribute(
        final String name,
        final String value)
        throws DOMException
    {
        throw new DOMException(
            DOMException.NO_MODIFICATION_ALLOWED_ERR,
            "No modification allowed error: " +
            "the element is read only."
        );
    }

    /**
     * See DOM specification
     */
    public void setAttributeNS(
        final String namespaceURI,
        final String qualifiedName,
        final String value)
        throws DOMException
    {
        throw new DOMException(
            DOMException.NO_MODIFICATION_ALLOWED_ERR,
            "No modification allowed error: " +
            "the element is read only."
        );
    }

    /**
     * See DOM specification
     */
    public Attr setAttributeNode(final Attr newAttr)
        throws DOMException
    {
        throw new DOMException(
            DOMException.NO_MODIFICATION_ALLOWED_ERR,
            "No modification allowed error: " +
            "the element is read only."
        );
    }

    /**
     * See DOM specification
     */
    public Attr setAttributeNodeNS(final Attr newAttr)
        throws DOMException
    {
        throw new DOMException(
            DOMException.NO_MODIFICATION_ALLOWED_ERR,
            "No modification allowed error: " +
            "the element is read only."
        );
    }

    /**
     * Unsupported level-3 operations throw an unchecked exception, not DOMException.
     */
    public TypeInfo getSchemaTypeInfo() {
        throw new UnsupportedOperationException(
            "The 'getSchemaTypeInfo' operation is not supported."
        );
    }

    public void setIdAttribute(
        final String name,
        final boolean isId)
        throws DOMException
    {
        throw new UnsupportedOperationException(
            "The 'setIdAttribute' operation is not supported."
        );
    }

    public void setIdAttributeNS(
        final String namespaceURI,
        final String localName,
        final boolean isId)
        throws DOMException
    {
        throw new UnsupportedOperationException(
            "The 'setIdAttributeNS' operation is not supported."
        );
    }

    public void setIdAttributeNode(
        final Attr idAttr,
        final boolean isId)
        throws DOMException
    {
        throw new UnsupportedOperationException(
            "The 'setIdAttributeNode' operation is not supported."
        );
    }

    ///////////////////////
    //  Node interface   //
    ///////////////////////

    /**
     * See DOM specification
     */
    public NamedNodeMap getAttributes() {
        if (!m_synchronizedAttributes) {
            synchronizeAttributes();
        }

        // Never returns null. Without attributes it returns the shared empty set instead of the
        // base class's null.
        return null == m_attributes
            ? AttributeSet.EMPTY_ATTRIBUTE_SET
            : m_attributes;
    }

    /**
     * See DOM specification
     */
    public String getLocalName() {
        if (!m_synchronizedData) {
            synchronizeData();
        }

        // A prefix length of 0 or less means the qualified name has no colon. For "ns1:root",
        // substring(4) gives "root".
        return m_prefixLength <=0
            ? m_qualifiedName
            : m_qualifiedName.substring(m_prefixLength+1);
    }

    /**
     * See DOM specification
     */
    public String getNamespaceURI() {
        if (!m_synchronizedData) {
            synchronizeData();
        }

        return m_namespaceURI;
    }

    /**
     * See DOM specification
     */
    public String getNodeName() { return getTagName(); }

    /**
     * See DOM specification
     */
    public short getNodeType() { return Node.ELEMENT_NODE; }

    /**
     * See DOM specification
     */
    public String getPrefix() {
        if (!m_synchronizedData) {
            synchronizeData();
        }

        // -1 gives null and 0 gives "", so these two cases must stay distinct.
        if (m_prefixLength == -1) {
            return null;
        }

        if (m_prefixLength == 0) {
            return "";
        }

        return m_qualifiedName.substring(0, m_prefixLength);
    }

    /**
     * See DOM specification
     */
    public boolean hasAttributes() {
        if (!m_synchronizedAttributes) {
            synchronizeAttributes();
        }
        return null != m_attributes;
    }

    ////////////////////////////////
    //  ParentNode implementation //
    ////////////////////////////////

    public Node getFirstChild() {
        // The lookup runs only once. A null result for a leaf is cached too.
        if (!m_synchronizedFirstChild) {
            final XMLIterator.Marker marker = getEventStreamMarker();
            final XMLIterator iter = marker.getIterator();
            iter.gotoMarker(marker);

            // skip the attribute events (ATTRIBUTE) of the start tag
            int event = iter.next();
            while (event == XMLIterator.ATTRIBUTE) {
                event = iter.next();
            }
            // Any event other than END_ELEMENT is taken to be this element's first child.
            if (event != XMLIterator.END_ELEMENT) {
                // element is not a leaf
                final XMLIterator.Marker firstChildMarker = iter.mark();
                // Reuses a node already built for this position, so one position maps to one
                // object. Only a newly built node gets its parent set here.
                m_firstChild = m_nodeBuilder.findNode(firstChildMarker);
                if (null == m_firstChild) {
                  // Create a NodeImpl that represents the node occurs at
                  // specified location
                  m_firstChild = m_nodeBuilder.newNode(event, firstChildMarker);
                  m_firstChild.setParent(this);
                }
                // Flagged on both found and new nodes.
                m_firstChild.setIsFirstChild(true);
            } else if (event == XMLIterator.END_DOCUMENT) {
                throw new XMLIteratorException(
                    Messages.getString(
                        "error.unexpected.end_document.event.after."
                        + "start_element"
                    )
                );
            }

            // Set after the lookup, so a leaf's null child is not searched for again.
            m_synchronizedFirstChild = true;
        }

        return m_firstChild;
    }

    protected NodeBuilder getNodeBuilder() {
        return m_nodeBuilder;
    }
}
