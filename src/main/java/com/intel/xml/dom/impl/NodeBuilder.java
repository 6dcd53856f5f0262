package com.intel.xml.dom.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * provides methods to look up ESNode instances
 */
public class NodeBuilder {
    private NodeBuilder() {

    }
    
    public static NodeBuilder newInstance(){
        return new NodeBuilder();
    }

    public Node[] getNodeListByOffSet(long[] offsetList, ESDocument ownerDoc) {
        Node[] nodeList = new Node[offsetList.length];

        return nodeList;
    }

    /**
     * get a Node from its offset in the event stream
     * @return the Node as query
     */
    public ESNode getNodeByOffSet(long offset,Document doc){
        // doc must be an ESDocument, or the cast throws ClassCastException. The offset is first
        // turned into a static node id.
        int id= ((ESDocument)doc).findStaticNodeId(offset);
        return ((ESDocument)doc).getDeferNode(id);
    }
}
