/*
 * Implements a DOM document fragment as an ESNode whose children are held in an ESNodeList. Before
 * reading or changing children, each method asks needSyncChildren whether the owner document holds
 * a newer state for this node. If it does, the method calls syncChildren to mark or replace the
 * list. Mutators check the read-only state and the allowed child types, then detach the incoming
 * node from its old parent. They then update both the list and the neighbours' sibling links,
 * which must be kept in step.
 */
package com.intel.xml.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ESDocumentFragment extends ESNode implements DocumentFragment{
	/**
	 * Child list; created by the constructor and possibly swapped for another node's list by
	 * syncChildren.
	 */
	protected ESNodeList childNodes;
	
	public ESDocumentFragment(ESDocument ownerDocument, int nodeID, int marker) {
		super(ownerDocument, 0, marker);
		int firstChild = 0;
		// Because the list is set here, the null check in syncChildren does not rebuild it unless
		// it has been cleared.
		childNodes = new ESNodeList(firstChild, this);
	}

	public NodeList getChildNodes() {
		if (needSyncChildren()) {
			syncChildren();
		}
		return childNodes;
	}
	
	public Node removeChild(Node oldChild) throws DOMException {
		// A null argument is ignored and returns null rather than throwing.
		if(oldChild == null){
			return null;
		}
		
		if(isReadOnly()){
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
		}
		
		if(this.getNodeType() == Node.DOCUMENT_NODE){
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Current node can not be a document.");
		}
		
		if(oldChild.getNodeType() == Node.ATTRIBUTE_NODE){
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Use removeAttribute() method to remove an atribute.");
		}
		
		if(needSyncChildren()){
			syncChildren();
		}

		// An empty list fails early with NOT_FOUND_ERR.
		if(childNodes.getLength() <= 0){
			throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
		}
		
		// Children are matched with equals, index by index. For example, removing B from [A,B,C]
		// links A.next to C and C.previous to A, then drops index 1. A first or last child has a
		// null neighbour on that side.
		for(int i = 0; i < childNodes.getLength(); i++){
			if(oldChild.equals(childNodes.item(i))){
				ESNode previousNode = (i-1<0?null:(ESNode)childNodes.item(i-1));
				ESNode nextNode = (i+1>=childNodes.getLength()?null:(ESNode)childNodes.item(i+1));
				if(previousNode != null){
					previousNode.setNextSibling(nextNode);
				}
				if(nextNode != null){
					nextNode.setPreviousSibling(previousNode);
				}
				childNodes.removeNode(i);
				return oldChild;
			}
		}
		
		throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
	}
	
	public Node appendChild(Node newChild){
		// A null child is returned as is and nothing is modified.
		if(newChild != null){
			if(isReadOnly()){
				throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
			}
			int type = newChild.getNodeType();
			// Only elements, processing instructions, comments, text, CDATA sections and entity
			// references may be children; any other type gets HIERARCHY_REQUEST_ERR.
			if (type != Node.ELEMENT_NODE && type != Node.PROCESSING_INSTRUCTION_NODE
					&& type != Node.COMMENT_NODE && type != Node.TEXT_NODE
					&& type != Node.CDATA_SECTION_NODE
					&& type != Node.ENTITY_REFERENCE_NODE) {

				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node can not be the child node of an document.");
			}
			// The node is detached from its old parent before the list is synced and appended to.
			removeFromOldParent(newChild);
			if(needSyncChildren()){
				syncChildren();
			}
			childNodes.addNode(newChild);
		}
		return newChild;
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		// If either argument is null, nothing is changed and oldChild is returned.
		if (newChild == null || oldChild == null) {
			return oldChild;
		}
		
		if(isReadOnly()){
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
		}
		int type = newChild.getNodeType();
		if (type != Node.ELEMENT_NODE && type != Node.PROCESSING_INSTRUCTION_NODE
				&& type != Node.COMMENT_NODE && type != Node.TEXT_NODE
				&& type != Node.CDATA_SECTION_NODE
				&& type != Node.ENTITY_REFERENCE_NODE) {
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
					"This node can not be the child node of an document.");
		}
		
		// newChild is detached before the search, so it stays detached even when the call then
		// fails with NOT_FOUND_ERR.
		removeFromOldParent(newChild);
		if (needSyncChildren()) {
			syncChildren();
		}

		if(childNodes.getLength() <= 0){
			throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
		}
		
		ESNode removedNode = null;
		// The replacement takes over oldChild's sibling links, and its neighbours are pointed at
		// it. For example, replacing B with D in [A,B,C] sets A.next and C.previous to D.
		for(int i = 0; i < childNodes.getLength(); i++){
			if(oldChild.equals(childNodes.item(i))){
				removedNode = (ESNode) childNodes.item(i);
				// The new child gets its id and parent before it is linked, so that its
				// neighbours are not linked to id 0.
				((ESNode)newChild).id = ownerDocument.applyDynamicNodeId();
				((ESNode)newChild).setParentNode(this);
				
				((ESNode)newChild).setNextSibling(removedNode.getNextSibling());
				((ESNode)newChild).setPreviousSibling(removedNode.getPreviousSibling());
				
				if(removedNode.getNextSibling() != null){
					((ESNode)(removedNode.getNextSibling())).setPreviousSibling(newChild);
				}
				if(removedNode.getPreviousSibling() != null){
					((ESNode)(removedNode.getPreviousSibling())).setNextSibling(newChild);
				}
				
				// Removing and inserting at the same index keeps the position; a last child is
				// replaced by appending, since i then equals the length.
				childNodes.removeNode(i);
				
				if(childNodes.getLength() == i){
					childNodes.addNode(newChild);
				}else{
					childNodes.insertNode(newChild, i);
				}
				break;
			}
		}
		
		if(removedNode == null){
			throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
		}
		// Returns the node that was replaced, as the DOM replaceChild contract requires.
		return oldChild;
	}
	
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		int newChildType = newChild.getNodeType();

		if (newChildType != Node.ELEMENT_NODE
				&& newChildType != Node.PROCESSING_INSTRUCTION_NODE
				&& newChildType != Node.COMMENT_NODE
				&& newChildType != Node.TEXT_NODE
				&& newChildType != Node.CDATA_SECTION_NODE
				&& newChildType != Node.ENTITY_REFERENCE_NODE) {
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node can not be the child node of an document.");
		}
		
		// Compared by reference, so only nodes created by this fragment's own owner document are
		// accepted.
		if(newChild.getOwnerDocument() != ownerDocument){
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "There new node to be inserted was created from another document.");
		}
		
		if(isReadOnly()){
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Current document was read-only.");
		}

		if (needSyncChildren()) {
			syncChildren();
			childNodes.getLength();
		}
		if(newChildType == Node.DOCUMENT_FRAGMENT_NODE){
			NodeList list = newChild.getChildNodes();
			for(int i = 0; i < list.getLength(); i++){
				internalInsertBefore(list.item(i), refChild);
			}
		}else{
			internalInsertBefore(newChild, refChild);
		}
		return newChild;
	}

	public String getTextContent() {
		// Walks the sibling chain. An empty fragment yields an empty string rather than null, and
		// a child whose text content is null adds nothing.
		Node child = getFirstChild();
		StringBuffer buf = new StringBuffer();
		while (child != null) {
			int type = child.getNodeType();
			// processing instructions and comments carry no text content
			if (type != Node.PROCESSING_INSTRUCTION_NODE && type != Node.COMMENT_NODE) {
				String content = child.getTextContent();
				if (content != null){
					buf.append(content);
				}
			}
			child = child.getNextSibling();
		}
		return buf.toString();
	}

	public String getNodeName() {
		return "#document-fragment";
	}

	public short getNodeType() {
		return Node.DOCUMENT_FRAGMENT_NODE;
	}

	public String getNodeValue(){
		return null;
	}

	public Document getOwnerDocument() {
		return ownerDocument;
	}

	protected boolean needSyncChildren() {
		// With a clean status only the local SYNC_CHILD bit matters, so this is true until
		// syncChildren has run once. Any other status looks up the node's counterpart and keeps it
		// in syncNode for syncChildren, syncing only when hasNewerNode reports a newer node.
		int status = ownerDocument.getNodeStatus(id );
		if (status == ESDocument.NodeSkeletonInfo.NODE_STATUS_CLEAN) {
			return (flag & SYNC_CHILD) == 0;
		}
		syncNode = ownerDocument.findNode (status, id);
		if (hasNewerNode()) {
			return true;
		}
		return false;
	}
	
	protected void syncChildren() {
		// The first call only marks the children as synced. Later calls adopt the child list of
		// the newer node found by needSyncChildren, which must be an ESElement.
		if ((flag & SYNC_CHILD) == 0) {
			if (childNodes == null) {
				int firstChild = ownerDocument.getNodeFirstChild(id);
				childNodes = new ESNodeList(firstChild, this);
			}
			flag |= SYNC_CHILD;
		} else if (syncNode != null) {
			ESElement newElement = (ESElement) syncNode;
			childNodes = newElement.childNodes;
		}
	}
	
	protected void internalInsertBefore(Node newChild, Node refChild) throws DOMException{
		// The node is detached from any old parent before the positions are measured.
		removeFromOldParent(newChild);
		boolean refChildExisted = false, newChildExisted = false;
		int refChildPosition = 0, newChildPosition = 0;
		// One pass over the sibling chain records the indices of refChild and newChild. For
		// example, in [A,B,C] with refChild C and newChild A, refChildPosition is 2 and
		// newChildPosition is 0.
		Node firstChild = getFirstChild();
		if(firstChild != null){
			int offset = 0;
			while(firstChild != null){
				if(firstChild.equals(refChild)){
					refChildExisted = true;
					refChildPosition = offset;
				}
				if(firstChild.equals(newChild)){
					newChildExisted = true;
					newChildPosition = offset;
				}
				firstChild = firstChild.getNextSibling();
				offset ++;
			}
		}
		
		// A null reference appends; a reference that is not a child raises NOT_FOUND_ERR. A child
		// already present is removed first so it is not listed twice; when it sat before the
		// reference child, the reference child's index drops by one.
		if(refChild != null){// specify the insert position
			if(refChildExisted){
				if(newChildExisted){
					removeChild(newChild);
					// Continuing [A,B,C]: A sat before C, so after A is removed the list is [B,C].
					// C is then at index 1, and inserting there gives [B,A,C].
					if(newChildPosition < refChildPosition){
						refChildPosition--;
					}
				}
				childNodes.insertNode(newChild, refChildPosition);
			}else{
				throw new DOMException(DOMException.NOT_FOUND_ERR, "The reference node was not a child of current node.");
			}
		}else{// no reference node: append at the end
			// Appending a node that is already a child moves it to the end instead of listing it
			// twice.
			if(newChildExisted){
				removeChild(newChild);
			}
			childNodes.addNode(newChild);
		}
	}
}
