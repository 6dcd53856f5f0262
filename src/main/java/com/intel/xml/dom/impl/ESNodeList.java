package com.intel.xml.dom.impl;

import com.intel.xml.esii.impl.EventStream;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Child list of ownerNode that builds its nodes lazily by following the document's next-sibling
 * links from firstNode. An id of 0 marks the end of that chain, and a firstNode of 0 means an
 * empty list.
 */
public class ESNodeList implements NodeList {
    private ArrayList nodeList;//parent node's sequence child nodes list
    private int firstNode;//node id
    private ESNode ownerNode;

    //build an empty node list
    public ESNodeList() {
        this(0, null);
    }

    //build a node list with first node id
    public ESNodeList(int firstNode, ESNode ownerNode) {
        this.firstNode = firstNode;
        this.ownerNode = ownerNode;
        nodeList = new ArrayList();
    }

    public int getLength() {
        // With no first child there is no chain to walk.
        if (firstNode == 0) {
            return 0;
        } else {
            // Forces every remaining sibling to be built, so the size covers the whole chain.
            item(Integer.MAX_VALUE);
        }
        return nodeList.size();
    }

    /**
     * Returns the cached node when index is below the list size. Otherwise it extends the list one
     * sibling at a time until the index is reached or the chain ends.
     */
    public Node item(int index) {
        //if required child node has been in list,return it immediately,otherwise defer created it
        if (index >= nodeList.size()) {
            //find pos for first node to iterate
            int pos = 0;
            int nextsibling;
            ESNode node = null;
            if (nodeList.size() == 0) {
                nextsibling = firstNode;
            } else {
                ESNode lastNode = (ESNode) nodeList.get(nodeList.size() - 1);
                // Resumes after the last cached node, so earlier entries are not built again.
                nextsibling = ownerNode.ownerDocument.getNodeNextSibling(lastNode.id);
                pos = nodeList.size();
            }
            // Stops after the node at index or at a next-sibling id of 0.
            for (; pos <= index && nextsibling != 0; nextsibling = ownerNode.ownerDocument.getNodeNextSibling(nextsibling), pos++) {
                //construct next node's skeleton until target sequence was found
                node = ownerNode.ownerDocument.getDeferNode(nextsibling);
                nodeList.add(node);
            }
            return node;
        } else {
            return (ESNode) nodeList.get(index);
        }
    }

    /**
     * Reads the whole chain into the Java list, appends to it, then links the node in at the tail
     * of the sibling chain. A node already in the list is unlinked first, so that it moves to the
     * end instead of closing the chain into a loop.
     */
    protected void addNode(Node node) {
        getLength();
        if (nodeList.contains(node))
            removeNode(node);
        nodeList.add(node);
        addNodeSkeleton((ESNode) node, null);
    }

    /**
     * The whole chain is read first. After the add, position + 1 holds the old occupant, which
     * becomes the new node's next sibling. Position must be below the length before insertion, or
     * get(position + 1) throws IndexOutOfBoundsException.
     */
    protected void insertNode(Node node, int position) {
        getLength();
        nodeList.add(position, node);
        addNodeSkeleton((ESNode) node, (ESNode) nodeList.get(position + 1));
    }

    protected void removeNode(Node node) {
        nodeList.remove(node);
        deleteNodeSkeleton((ESNode) node);
    }

    protected void removeNode(int pos) {
        // Fetched before removal so its skeleton can still be unlinked.
        ESNode node = (ESNode) nodeList.get(pos);
        nodeList.remove(pos);
        deleteNodeSkeleton(node);
    }

    /**
     * Both neighbours are read before any link of the node is changed.
     */
    private void deleteNodeSkeleton(ESNode node) {
        int nextsibling = ownerNode.ownerDocument.getNodeNextSibling(node.id);
        int prevsibling = ownerNode.ownerDocument.getNodePrevSibling(node.id);
        //delete current node,breaking its connections at first
        ownerNode.ownerDocument.setNodeStatus(node.id, ESDocument.NodeSkeletonInfo.NODE_STATUS_ORPHAN);

        // When the removed node is the first child, the parent's first child moves on to its next
        // sibling, which is 0 if it was the only child.
        if (ownerNode.ownerDocument.getNodeFirstChild(ownerNode.id) == node.id) {
            ownerNode.ownerDocument.setNodeStatus(ownerNode.id, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
            ownerNode.ownerDocument.setNodeFirstChild(ownerNode.id, nextsibling);
        }
        if (firstNode == node.id) {
            firstNode = nextsibling;
        }

        // The first child's previous link points at the last child, and an only child points at
        // itself. So prevsibling equal to the node's own id means there are no neighbours to
        // relink.
        if (prevsibling != node.id) {
            if (nextsibling != 0) {
                //fix following sibling's skeleton
                int nodeType = ownerNode.ownerDocument.getNodeType(nextsibling);
                ownerNode.ownerDocument.setNodeStatus(nextsibling, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
                ownerNode.ownerDocument.setNodePrevSibling(nextsibling, prevsibling);
                ownerNode.ownerDocument.setNodeType(nextsibling, getEventByType(nodeType));
            } else {
                // The removed node was the tail, so the first child's previous link must now name
                // the new tail.
                int first = ownerNode.ownerDocument.getNodeFirstChild(ownerNode.id);
                ownerNode.ownerDocument.setNodeStatus(first, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
                ownerNode.ownerDocument.setNodePrevSibling(first, prevsibling);
            }
            //fix previous sibling's skeleton
            if (0 != ownerNode.ownerDocument.getNodeNextSibling(prevsibling)) {
                ownerNode.ownerDocument.setNodeStatus(prevsibling, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
                ESDocument.NodeSkeletonInfo info = ownerNode.ownerDocument.applySkeletonInfo(prevsibling);
                info.eventtype = getEventByType(ownerNode.ownerDocument.getNodeType(prevsibling));
                ownerNode.ownerDocument.setNodeNextSibling(prevsibling, nextsibling);
            }
        }
        ownerNode.ownerDocument.breakAllNodeLink(node.id);
        ownerNode.ownerDocument.addNodeToDynamicCache(node.id, node);
        ownerNode.setModified();
    }

    /**
     * Gives the parent and the node ids if they have none, registers both in the dynamic cache,
     * then links the node into the chain. It keeps two rules: the first child's previous link
     * names the last child, and the last child's next link is 0. Like a removal, it marks the
     * parent modified, so that its other copies take this list.
     */
    private void addNodeSkeleton(ESNode node, ESNode nextNode) {
        //build current node's skeleton
        if (ownerNode.id == 0) {
            ownerNode.id = ownerNode.ownerDocument.applyDynamicNodeId();
        }

        ESDocument.NodeSkeletonInfo info = ownerNode.ownerDocument.applySkeletonInfo(ownerNode.id);
        info.eventtype = getEventByType(ownerNode.getNodeType());
        info.nodestatus = ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE;
        ownerNode.setModified();
        if (node.id == 0) {
            node.id = ownerNode.ownerDocument.applyDynamicNodeId();
        }
        info = ownerNode.ownerDocument.applySkeletonInfo(node.id);
        info.nodestatus = ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE;
        info.eventtype = getEventByType(node.getNodeType());
        ownerNode.ownerDocument.setNodeOwnerNode(node.id, ownerNode.id);
        ownerNode.ownerDocument.addNodeToDynamicCache(node.id, node);
        //connect siblings nodes' skeleton
        int firstN = ownerNode.ownerDocument.getNodeFirstChild(ownerNode.id);
        //current node is the only one child of parent node
        if (firstN == 0) {
            firstNode = node.id;
            ownerNode.ownerDocument.setNodeFirstChild(ownerNode.id, node.id);
            // An only child points back at itself, keeping first.prev equal to the last child.
            ownerNode.ownerDocument.setNodePrevSibling(node.id, node.id);
        }//current node is appended to the sequence tail
        else if (nextNode == null) {
            // The tail is found through the first child's previous link.
            int lastN = ownerNode.ownerDocument.getNodePrevSibling(firstN);
            ESNode nodeLast = ownerNode.ownerDocument.getDeferNode(lastN);
            ESNode nodeFirst = ownerNode.ownerDocument.getDeferNode(firstN);
            info = ownerNode.ownerDocument.applySkeletonInfo(nodeLast.id);
            info.nodestatus = ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE;
            ownerNode.ownerDocument.addNodeToDynamicCache(nodeLast.id, nodeLast);
            info = ownerNode.ownerDocument.applySkeletonInfo(nodeFirst.id);
            info.nodestatus = ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE;
            ownerNode.ownerDocument.addNodeToDynamicCache(nodeFirst.id, nodeFirst);
            ownerNode.ownerDocument.setNodeNextSibling(lastN, node.id);
            ownerNode.ownerDocument.setNodePrevSibling(node.id, lastN);
            // The first child's previous link follows the new tail.
            ownerNode.ownerDocument.setNodePrevSibling(firstN, node.id);
        } //current node is inserted into the sequence before nextNode
        else {
            int prevSibling = ownerNode.ownerDocument.getNodePrevSibling(nextNode.id);
            //fix previous sibling's skeleton
            if (prevSibling != 0) {
                // A next link of 0 on prevSibling means nextNode is the first child, whose
                // previous link names the tail. The new node becomes the first child and the
                // tail's next link stays 0.
                if (0 == ownerNode.ownerDocument.getNodeNextSibling(prevSibling)) {
                    firstNode = node.id;
                    ownerNode.ownerDocument.setNodeFirstChild(ownerNode.ownerDocument.getNodeOwnerNode(nextNode.id), node.id);
                } else {
                    ESNode prevNode = ownerNode.ownerDocument.getDeferNode(prevSibling);
                    info = ownerNode.ownerDocument.applySkeletonInfo(prevNode.id);
                    info.nodestatus = ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE;
                    ownerNode.ownerDocument.addNodeToDynamicCache(prevNode.id, prevNode);
                    ownerNode.ownerDocument.setNodeNextSibling(prevNode.id, node.id);
                }
                ownerNode.ownerDocument.setNodePrevSibling(node.id, prevSibling);
                ownerNode.ownerDocument.setNodeStatus(prevSibling, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
            }
            //fix next sibling's skeleton info
            info = ownerNode.ownerDocument.applySkeletonInfo(nextNode.id);
            info.nodestatus = ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE;
            ownerNode.ownerDocument.addNodeToDynamicCache(nextNode.id, nextNode);
            ownerNode.ownerDocument.setNodePrevSibling(nextNode.id, node.id);
            ownerNode.ownerDocument.setNodeNextSibling(node.id, nextNode.id);
            ownerNode.ownerDocument.setNodeStatus(nextNode.id, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
        }
    }

    /**
     * Maps DOM node types to event codes. Text and CDATA share one code, and any other type yields
     * -2.
     */
    private byte getEventByType(int nodeType) {
        byte event = EventStream.EVENT_UNKNOWN;
        switch (nodeType) {
            case Node.ELEMENT_NODE:
                event = EventStream.EVENT_START_ELEMENT;
                break;
            case Node.ATTRIBUTE_NODE:
                event = EventStream.EVENT_ATTRIBUTE;
                break;
            case Node.TEXT_NODE:
                event = EventStream.EVENT_CHARACTERS;
                break;
            case Node.CDATA_SECTION_NODE:
                event = EventStream.EVENT_CHARACTERS;
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                event = EventStream.EVENT_PI;
                break;
            case Node.COMMENT_NODE:
                event = EventStream.EVENT_COMMENT;
                break;
            case Node.DOCUMENT_NODE:
                event = EventStream.EVENT_START_DOCUMENT;
                break;
        }
        return event;
    }
}
