/*
 * Exposes a processing instruction from the event stream as a read-only DOM node. Target and data
 * are read lazily: the first call to getTarget, getData, getNodeName or getNodeValue moves the
 * marker's iterator to this node and caches both values, so later calls return them without
 * touching the stream. setData always throws NO_MODIFICATION_ALLOWED_ERR.
 */
package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

final class ProcessingInstructionImpl
    extends ChildNode
    implements ProcessingInstruction
{

    //////////////////////
    //    Attributes    //
    //////////////////////

    // true once the target and data have been read
    // from the event stream
    private boolean m_synchronizedData;

    private String m_data;
    private String m_target;

    private NodeBuilder m_nodeBuilder;

    ///////////////////
    //  Constructor  //
    ///////////////////

    public ProcessingInstructionImpl(
        final XMLIterator.Marker marker,
        final NodeBuilder nodeBuilder)
    {
        super(marker);

        assert null != nodeBuilder;
        m_nodeBuilder = nodeBuilder;
    }

    /**
     * The iterator is shared through the marker, so it is moved back to this node's marker before
     * reading. The target comes from the event's local name and the data from its text.
     */
    private void synchronizeData() {
        final XMLIterator.Marker marker = getEventStreamMarker();
        final XMLIterator iter = marker.getIterator();
        iter.gotoMarker(marker);

        m_target = iter.getLocalName();
        m_data = iter.getText();

        // The flag is set only after both reads, so if a read throws, the next getter tries again.
        m_synchronizedData = true;
    }

    ////////////////////////////////////////////
    //  ProcessingInstruction implementation  //
    ////////////////////////////////////////////

    /**
     * See DOM specification
     */
    public String getData() {
        if (!m_synchronizedData) {
            synchronizeData();
        }

        return m_data;
    }

    /**
     * See DOM specification
     */
    public String getTarget() {
        if (!m_synchronizedData) {
            synchronizeData();
        }

        return m_target;
    }

    /**
     * See DOM specification
     */
    public void setData(final String data) throws DOMException
    {
        throw new DOMException(
            DOMException.NO_MODIFICATION_ALLOWED_ERR,
            "No modification allowed error: " +
            "the processing instruction is read only."
        );
    }

    /////////////////////
    //     DOM Node    //
    /////////////////////

    /**
     * See DOM specification
     */
    public String getNodeName() {
        // The DOM node name of a processing instruction is its target, and asking for it triggers
        // the lazy read.
        return getTarget();
    }

    /**
     * See DOM specification
     */
    public short getNodeType() {
        return Node.PROCESSING_INSTRUCTION_NODE;
    }

    /**
     * See DOM specification
     */
    public String getNodeValue() throws DOMException {
        return getData();
    }

    /**
     * Returns the builder passed to the constructor. NodeListImpl asks a list's first node for it
     * to find or create sibling nodes.
     */
    protected NodeBuilder getNodeBuilder() {
        return m_nodeBuilder;
    }
}
