package com.intel.xml.dom.impl;

import java.nio.ByteBuffer;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * Base DOM node backed by the owner document's tables and looked up by integer id. Id 0 means the
 * node has no table entry, and every link lookup then yields 0.
 */
public class ESNode implements Node, Cloneable {

	public static final String XMLNS_NAME = "xmlns";
	public static final String XML_NAME = "xml";
	public static final String XMLNS_URL = "http://www.w3.org/2000/xmlns/";
	public static final String NAMESPACE_URL = "http://www.w3.org/XML/1998/namespace";
	/**
	 * Bit flags combined in the flag field; each must stay a distinct power of two.
	 */
	public static short SYNC_DATA = 1;
	public static short SYNC_ATTR = 2;
	public static short NAMESPACE = 4;

	public static short READ_ONLY = 8;
	public static short SYNC_CHILD = 16;
	public static short SYNC_NORMALIZE = 32;

	protected ESDocument ownerDocument;
	protected short flag;
	protected int version;
	protected final int position;
	protected int id;

	protected ESNode syncNode;

	/**
	 * A node created without an id sets the SYNC_DATA, SYNC_ATTR and SYNC_CHILD bits.
	 */
	protected ESNode(ESDocument ownerDocument, int nodeId, int position) {
		this.position = position;
		this.id = nodeId;
		this.ownerDocument = ownerDocument;
		if (nodeId == 0) {
			flag |= (SYNC_DATA | SYNC_ATTR | SYNC_CHILD);
		}
	}

	public Node cloneNode(boolean deep) {
		ESNode node;
		try {
			node = (ESNode) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("**Internal Error**" + e);
		}
		node.ownerDocument = ownerDocument;
		// Clones other than documents get id 0, which detaches them from the original's table
		// entry and links, and equals then compares them by identity.
		node.id = (getNodeType() == Node.DOCUMENT_NODE) ? id : 0;

		return node;

	}

	public NamedNodeMap getAttributes() {
		return null;
	}

	public Node getFirstChild() {
		int firstChild = ownerDocument.getNodeFirstChild(id);
		if (firstChild != 0) {
			return ownerDocument.getDeferNode(firstChild);
		}
		return null;
	}

	/**
	 * The first child's previous-sibling link holds the last child, so a list with one child
	 * points back to that child.
	 */
	public Node getLastChild() {
		int firstChild = ownerDocument.getNodeFirstChild(id);
		if (firstChild != 0) {
			int lastChild = ownerDocument.getNodePrevSibling(firstChild);
			if (lastChild != 0) {
				return ownerDocument.getDeferNode(lastChild);
			}
		}
		return null;
	}

	public String getLocalName() {
		//this is given as null by default. Subclasses should re-implement this.
		return null;
	}

	public String getNamespaceURI() {
		//this is given as null by default. Subclasses should re-implement this.
		return null;
	}

	public Node getNextSibling() {
		int nextSibling = ownerDocument.getNodeNextSibling(id);
		if (nextSibling != 0) {
			return ownerDocument.getDeferNode(nextSibling);
		}
		return null;
	}

	public String getNodeName() {
		//this is given as null by default. Subclasses should re-implement this.
		return null;
	}

	public short getNodeType() {
		return -1; // return an invalid type value by default.
	}

	public String getNodeValue() {
		return null;
	}

	public Document getOwnerDocument() {
		return ownerDocument;
	}

	public Node getParentNode() {
		int parentNode = ownerDocument.getNodeOwnerNode(id);
		if (parentNode != 0) {
			return ownerDocument.getDeferNode(parentNode);
		}
		return null;
	}

	public String getPrefix() {
		return null;
	}

	public Node getPreviousSibling() {
		int prevSibling = ownerDocument.getNodePrevSibling(id);
		// Because the first child's previous link points to the last child, a link counts only
		// when that node's next link comes back here. This makes the first child report no
		// previous sibling.
		if (prevSibling != 0 && ownerDocument.getNodeNextSibling(prevSibling) == id) {
			return ownerDocument.getDeferNode(prevSibling);
		}
		return null;
	}

	public boolean hasAttributes() {
		return false;
	}

	public boolean hasChildNodes() {
		int firstChild = ownerDocument.getNodeFirstChild(id);
		return (firstChild != 0);
	}

	public NodeList getChildNodes() {
		return new ESNodeList();
	}

	public boolean isSupported(String feature, String version) {
		ESDOMImplementation domImpl = new ESDOMImplementation();
		return domImpl.hasFeature(feature, version);
	}

	public void setNodeValue(String nodeValue) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can't set node value.");
	}

	public void normalize() {
		// needNormalize tests SYNC_NORMALIZE | flag, which is never 0, so this guard never returns
		// early.
		if (needNormalize()) {
			return;
		}
		// combine all the continue Text nodes in the children
		Node firstChild = getFirstChild();
		// Iterate through the children
		Node kid = null;
		for (kid = firstChild; kid != null;) {
			Node next = kid.getNextSibling();
			if (kid.getNodeType() == Node.TEXT_NODE) {
				// If the next node is a text node as well
				// add its content and remove it from its
				// parent
				if (next != null && next.getNodeType() == Node.TEXT_NODE) {
					((Text) kid).appendData(next.getNodeValue());
					removeChild(next);
					// Keeps kid in place so a run of three or more text nodes merges into one.
					next = kid; // Don't advance; there might be another.
				} else if (kid.getNodeValue() == null || kid.getNodeValue().length() == 0) {
					// remove empty text nodes
					removeChild(kid);
				}
			}
			// Otherwise normalize child
			else {
				if (kid.getNodeType() == Node.ELEMENT_NODE) {
					kid.normalize();
				}
			}
			kid = next;
		}
		// normalize the attribute nodes as well.
		if (hasAttributes()) {
			NamedNodeMap attrSet = getAttributes();
			for (int i = 0; i < attrSet.getLength(); i++) {
				Node attr = attrSet.item(i);
				attr.normalize();
			}
		}

		// set the normalized flag of this node.
		flag |= SYNC_NORMALIZE;
	}

	public Node removeChild(Node oldChild) throws DOMException {
		throw new DOMException(DOMException.NOT_FOUND_ERR, "There was no child under this node.");
	}

	/**
	 * A node that has another parent is removed from it before it is added here, as a DOM insert
	 * moves it.
	 */
	protected void removeFromOldParent(Node newChild) {
		Node oldParent = newChild instanceof ESNode ? newChild.getParentNode() : null;
		if (oldParent != null && !oldParent.equals(this))
			oldParent.removeChild(newChild);
	}

	public Node appendChild(Node newChild) {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Can not append child to this node.");
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Can not replace child to this node.");
	}

	public void setPrefix(String prefix) throws DOMException {
		throw new DOMException(DOMException.NAMESPACE_ERR, "No namespace in this node.");
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Can not insert new node to current node.");
	}

	public short compareDocumentPosition(Node other) throws DOMException {
		throw new UnsupportedOperationException("The 'compareDocumentPosition' operation is not supported.");
	}

	public String getBaseURI() {
		throw new UnsupportedOperationException("The 'getBaseURI' operation is not supported.");
	
	}

	public Object getFeature(String feature, String version) {
		throw new UnsupportedOperationException("The 'getFeature' operation is not supported.");
	}

	public String getTextContent() throws DOMException {
		// returns null by default; subclasses re-implement this if needed.
		return null;
	}

	public Object getUserData(String key) {
		throw new UnsupportedOperationException("The 'getUserData' operation is not supported.");
	}

	public boolean isDefaultNamespace(String namespaceURI) {
		throw new UnsupportedOperationException("The 'isDefaultNamespace' operation is not supported.");
	}

	public boolean isEqualNode(Node arg) {
		throw new UnsupportedOperationException("The 'isEqualNode' operation is not supported.");
	}

	public boolean isSameNode(Node other) {
		throw new UnsupportedOperationException("The 'isSameNode' operation is not supported.");
	}

	public String lookupNamespaceURI(String prefix) {
		throw new UnsupportedOperationException("The 'lookupNamespaceURI' operation is not supported.");
	}

	public String lookupPrefix(String namespaceURI) {
		throw new UnsupportedOperationException("The 'lookupPrefix' operation is not supported.");
	}

	public void setTextContent(String textContent) throws DOMException {

		throw new UnsupportedOperationException("The 'setTextContent' operation is not supported.");
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {

		throw new UnsupportedOperationException("The 'setUserData' operation is not supported.");
	}

	@Override
	public boolean equals(Object obj) {
		// Non-ESNode objects fall back to identity. Nodes with an id are equal when they have the
		// same id and the same owner document.
		if (!(obj instanceof ESNode))
			return super.equals(obj);
		else if (obj != null) {
			ESNode node = (ESNode) obj;
			if (id != 0) {
				return id == node.id && ownerDocument == node.ownerDocument;
			} else {
				// nodes without an id are compared by identity.
				return super.equals(obj);
			}
		}
		return false;
	}

	/**
	 * Agrees with equals: nodes with an id hash by it, and nodes without one by identity.
	 */
	@Override
	public int hashCode() {
		return id != 0 ? id : super.hashCode();
	}

	protected ByteBuffer[] getByteBuffer() {
		return null;
	}

	/**
	 * Sets the next sibling link of this node and marks this node and its
	 * owner node as modified.
	 */
	protected void setNextSibling(Node nextSibling) {
		// NODE_STATUS_UPDATE marks a node as modified; both the owner and this node are marked
		// before the link changes.
		int ownerNode = ownerDocument.getNodeOwnerNode(id);
		if (ownerNode != 0) {
			ownerDocument.setNodeStatus(ownerNode, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
		}
		ownerDocument.setNodeStatus(id, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
		if (nextSibling != null)
			ownerDocument.setNodeNextSibling(id, ((ESNode) nextSibling).id);
		else
			ownerDocument.setNodeNextSibling(id, 0);
	}

	/**
	 * Sets the previous sibling link of this node and marks this node and its
	 * owner node as modified.
	 */
	protected void setPreviousSibling(Node previousSibling) {
		int ownerNode = ownerDocument.getNodeOwnerNode(id);
		if (ownerNode != 0) {
			ownerDocument.setNodeStatus(ownerNode, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
		}
		ownerDocument.setNodeStatus(id, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
		if (previousSibling != null)
			ownerDocument.setNodePrevSibling(id, ((ESNode) previousSibling).id);
		else
			ownerDocument.setNodePrevSibling(id, 0);
	}

	protected boolean isReadOnly() {
		return (flag & READ_ONLY) != 0;
	}

	protected void setReadOnly(boolean isReadOnly) {
		if (isReadOnly) {
			flag |= READ_ONLY;
		} else {
			flag &= ~READ_ONLY;
		}
	}

	protected boolean needSyncData() {
		int status = ownerDocument.getNodeStatus(id);
		//with a status, need to check the sync version
		//to get the newest data. This means
		//we retrieve the modified character data
		//from shared document (syncNode)
		if(status != ESDocument.NodeSkeletonInfo.NODE_STATUS_CLEAN) {
			syncNode = ownerDocument.findNode(status, id);
			if (hasNewerNode()) {

				return true;
			}
		}
		//otherwise, access the character data
		//in defer document unless it is loaded.
		return (flag & SYNC_DATA) == 0;
	}

	/**
	 * Sets the owner node of this node and marks both as modified.
	 */
	protected void setParentNode(Node parentNode) {
		// A null parent stores owner 0, detaching the node, and only this node is marked modified.
		int parentNodeid = (parentNode == null) ? 0 : ((ESNode)parentNode).id;
		if (parentNodeid != 0) {
			ownerDocument.setNodeStatus(parentNodeid, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
		}
		ownerDocument.setNodeStatus(id, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
		ownerDocument.setNodeOwnerNode(id, parentNodeid);
	}

	protected boolean needNormalize() {
		return (SYNC_NORMALIZE | flag) == 0;
	}

	protected void setModified() {
		// Nodes with id 0 are not tracked, so modifying them neither bumps the version nor pins
		// them. The new version passes the pinned copy's, so that every other copy takes this
		// node's state over.
		if (id != 0) {
			ownerDocument.setNodeStatus(id, ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE);
			ESNode pinned = ownerDocument.findNode(ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE, id);
			version = Math.max(version, pinned == null ? 0 : pinned.version) + 1;
			ownerDocument.pinNode(ESDocument.NodeSkeletonInfo.NODE_STATUS_UPDATE, id, this);
		}
	}

	/**
	 * Whether the last needSync call found a copy of this node with a newer version. The sync
	 * methods then take that copy's state over with syncFromNode instead of reading the tables.
	 */
	protected boolean hasNewerNode() {
		return syncNode != null && syncNode.version > version;
	}

	/**
	 * Takes over the whole state of the newer copy in syncNode, with its version. Subclasses take
	 * their fields through the copy's getters, so that it reads in what it has not read yet, and
	 * then call this.
	 */
	protected void syncFromNode() {
		version = syncNode.version;
		syncNode = null;
	}
	public long getPosition() {
		return position;
	}



}
