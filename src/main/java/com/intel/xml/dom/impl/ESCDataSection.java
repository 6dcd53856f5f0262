package com.intel.xml.dom.impl;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;

/**
 * CDATA section node. Parsing never produces one: it is only created through the document or by
 * the entity parser.
 */
public class ESCDataSection extends ESText implements CDATASection {

    /**
     * Used for sections created through the document. The protected constructor takes a node id
     * and a marker.
     */
    public ESCDataSection(ESDocument ownerDocument) {
        super(ownerDocument);
    }

    protected ESCDataSection(ESDocument ownerDocument, int nodeId, int marker) {
        super(ownerDocument, nodeId, marker);
    }

    /**
     * Only the type and name differ from ESText; the text handling is inherited.
     */
    public short getNodeType() {
        return Node.CDATA_SECTION_NODE;
    }

    public String getNodeName() {
        return "#cdata-section";
    }

}
