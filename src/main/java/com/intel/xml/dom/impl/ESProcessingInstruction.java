package com.intel.xml.dom.impl;

import com.intel.xml.esii.impl.ByteBufferArrayEventStreamFast;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * This interface represents a "processing instruction", used in XML as a way to
 * keep processor-specific information in the text of the document.
 */
public class ESProcessingInstruction extends ESNode implements ProcessingInstruction {

    //the pi data content string
    protected String data;
    //the pi target string
    protected String target;

    protected ESProcessingInstruction(ESDocument ownerDocument, int nodeId, int marker) {
        super(ownerDocument, nodeId, marker);
    }

    public boolean hasChildNodes() {
        return false;
    }

    /**
     * Target and data are loaded on first read, not at construction.
     */
    public String getData() {
        if (needSyncData()) {
            syncPI();
        }
        return data;
    }

    public String getTarget() {
        if (needSyncData()) {
            syncPI();
        }
        return target;
    }

    public void setData(String data) throws DOMException {
        if (isReadOnly()) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
        }
        // The target and data are read first, so that a later read does not replace this data.
        if (needSyncData()) {
            syncPI();
        }
        // A null argument throws NullPointerException here.
        this.data = new String(data);
        setModified();
    }

    public short getNodeType() {
        return Node.PROCESSING_INSTRUCTION_NODE;
    }

    public String getNodeName() {
        return getTarget();
    }

    public String getNodeValue() {
        return getData();
    }

    @Override
    public Node cloneNode(boolean deep) {
        if (needSyncData()) {
            syncPI();
        }
        ESProcessingInstruction newNode = (ESProcessingInstruction) super.cloneNode(deep);
        newNode.data = this.data;
        newNode.target = this.target;
        return newNode;
    }

    @Override
    public String getTextContent() {
        return getNodeValue();
    }

    protected void setTarget(String target) {
        this.target = target;
    }

    //load pi target and data from the static node or the sync node
    private void syncPI() {

        // With SYNC_DATA clear, the fields come from the static arrays. The text starts at
        // staticnode2firstattr[id], and staticnode2firstchild[id] gives its length.
        if (hasNewerNode()) {
            syncFromNode();
        } else if ((flag & SYNC_DATA) == 0) {
            ByteBufferArrayEventStreamFast eventStream = ownerDocument.eventStream;
            this.target = eventStream.getSymbol(ownerDocument.staticnode2localname[id]);

            this.data = new String(ownerDocument.staticnode2text, ownerDocument.staticnode2firstattr[id], ownerDocument.staticnode2firstchild[id]);
            // Set so the static load happens only once.
            flag |= SYNC_DATA;
        }


    }

    protected void syncFromNode() {
        ESProcessingInstruction newpi = (ESProcessingInstruction) syncNode;
        this.target = newpi.getTarget();
        this.data = newpi.getData();
        flag |= SYNC_DATA;
        super.syncFromNode();
    }
}
