/*
 * Models a DOM EntityReference node whose children live in a list of its own rather than in the
 * document tables. The list starts empty and grows only through appendChild or a deep clone;
 * nothing is parsed or looked up from a matching entity. Read accessors, text content and cloning
 * all go through that list, and insertBefore always refuses.
 */
package com.intel.xml.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ESEntityReference extends ESNode implements EntityReference {

	private String nodeName;
	private String nodeValue;
	private ESNodeList childNodes;

	/**
	 * The marker is passed to ESNode as its position; a node id of 0 makes ESNode set its sync
	 * flags.
	 */
	protected ESEntityReference(ESDocument ownerDocument, String entityName,
			int nodeId, int marker) {
		super(ownerDocument, nodeId, marker);
		this.nodeName = entityName;
	}

	@Override
	public String getNodeName() {
		return nodeName;
	}

	@Override
	public short getNodeType() {
		return Node.ENTITY_REFERENCE_NODE;
	}

	/**
	 * Only stores the value; unlike ESNode's version it never throws.
	 */
	@Override
	public void setNodeValue(String nodeValue) {
		this.nodeValue = nodeValue;

	}

	@Override
	public NodeList getChildNodes() {
		// Unlike an entity's, this list is never filled by parsing and stays empty until something
		// is appended.
		if (childNodes == null) {
			childNodes = new ESNodeList(0, this);
		}
		return childNodes;
	}

	@Override
	public Node appendChild(Node newChild) {
		// Creates the list so that addNode below has one to add to.
		if (childNodes == null) {
			getChildNodes();
		}
		// A null child is returned unchanged and skips the read-only check.
		if (newChild != null) {
			if (isReadOnly()) {
				throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
						"This node is read only.");
			}
			int type = newChild.getNodeType();
			if (type == Node.ELEMENT_NODE
					|| type == Node.PROCESSING_INSTRUCTION_NODE
					|| type == Node.COMMENT_NODE || type == Node.TEXT_NODE
					|| type == Node.CDATA_SECTION_NODE
					|| type == Node.ENTITY_REFERENCE_NODE) {
				childNodes.addNode(newChild);
			} else {
				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
						"This node can not be the child node of an element.");
			}
		}
		return newChild;
	}

	@Override
	public boolean hasChildNodes() {
		if (childNodes == null) {
			getChildNodes();
		}
		return childNodes.getLength() > 0;
	}

	@Override
	public Node getFirstChild() {
		if (childNodes == null) {
			getChildNodes();
		}
		return childNodes.getLength()>0?childNodes.item(0):null;

	}

	@Override
	public Node getLastChild() {
		if (childNodes == null) {
			getChildNodes();
		}
		return childNodes.getLength() > 0 ? childNodes.item(childNodes
				.getLength() - 1) : null;
	}

	@Override
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		// Rejects any arguments, so appendChild is the only way to add children.
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"Current node was rean-only.");
	}

	@Override
	public Node cloneNode(boolean deep) {
		// The shallow copy from ESNode has id 0, so equals and hashCode treat it by identity.
		ESEntityReference newRef = (ESEntityReference) super.cloneNode(deep);
		newRef.nodeName = nodeName;
		newRef.nodeValue = nodeValue;
		// The clone gets a child list of its own instead of sharing this reference's; read-only
		// is cleared while the children are copied in.
		newRef.childNodes = new ESNodeList(0, newRef);
		newRef.setReadOnly(false);

		// Each child is cloned with the same depth and appended while the clone's read-only flag
		// is off.
		if (deep && hasChildNodes()) {
			Node child = getFirstChild();
			while (child != null) {
				newRef.appendChild(child.cloneNode(deep));
				child = child.getNextSibling();
			}
		}
		newRef.setReadOnly(isReadOnly());

		return newRef;
	}

	@Override
	public String getTextContent() {
		// With no children the result is an empty string, never null.
		Node child = getFirstChild();
		StringBuffer buf = new StringBuffer();
		while (child != null) {
			int type = child.getNodeType();
			if (type == Node.PROCESSING_INSTRUCTION_NODE
					|| type == Node.COMMENT_NODE) {
				child = child.getNextSibling();
				continue;
			}
			String content = child.getTextContent();
			if (content != null) {
				buf.append(content);
			}
			child = child.getNextSibling();
		}
		return buf.toString();

	}

	protected void setNodeName(String entityName) {
		this.nodeName = entityName;
	}
}
