/*
 * Models a DTD entity declaration as a DOM Entity node. Its children are not read from the
 * document tables: the first child access runs SimpleEntityParse over this entity and keeps the
 * returned list, and every later read, append and clone works on that list. Name, value, notation
 * and the public and system ids are filled through the protected setters and then used by
 * getNodeName, the getters and toString, which writes them back out as a declaration. Nodes can be
 * added only by appending; insertBefore always refuses.
 */
package com.intel.xml.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Entity;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ESEntity extends ESNode implements Entity {

	private String entityName;
	private String entityValue;
	private String notationName;
	private String publicId;
	private String systemId;


	/**
	 * Kept exactly as either constructor receives it; ESNode's position is set to -1 instead.
	 */
	private long marker;


	/**
	 * Null until the first child access fills it by parsing; after that it alone holds this
	 * entity's children.
	 */
	private ESNodeList childNodes;

	/**
	 * Node id 0 makes ESNode set the SYNC_DATA, SYNC_ATTR and SYNC_CHILD flags.
	 */
	public ESEntity(ESDocument ownerDocument, long marker) {
		this(ownerDocument, 0, marker);
	}

	public ESEntity(ESDocument ownerDocument, int nodeId, long marker) {
		super(ownerDocument, nodeId, -1);
		this.marker = marker;
	}

	public NodeList getChildNodes() {
		// The parse runs once; later calls return the same list, including any nodes appended
		// since.
		if (childNodes == null) {
			SimpleEntityParse parser = new SimpleEntityParse(this);
			childNodes = parser.parse();
		}
		return childNodes;
	}

	@Override
	public boolean hasChildNodes() {
		// Each child accessor forces the parse first, so an entity that has not been parsed yet
		// still reports its real children.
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
		return childNodes.getLength() > 0 ? childNodes.item(0) : null;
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
	public String getNodeName() {
		return getEntityName();
	}

	@Override
	public short getNodeType() {
		return Node.ENTITY_NODE;
	}

	public String getPublicId() {
		return publicId;
	}

	public String getSystemId() {
		return systemId;
	}

	public String getNotationName() {
		return notationName;
	}

	@Override
	public Node appendChild(Node newChild) {
		// Without this the list could still be null when addNode is called below.
		if (childNodes == null) {
			getChildNodes();
		}
		// A null child is returned unchanged without the read-only check, so it passes even on a
		// read-only entity.
		if (newChild != null) {
			if (isReadOnly()) {
				throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
						"This node is read only.");
			}
			int type = newChild.getNodeType();
			// Attributes, documents and the other node types raise HIERARCHY_REQUEST_ERR instead.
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

	/**
	 * Inserting children is not allowed on an entity; always throws.
	 */
	@Override
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
				"Current node was rean-only.");
	}

	@Override
	public ESEntity cloneNode(boolean deep) {
		// ESNode.cloneNode gives a shallow copy with id 0, so equals and hashCode treat the clone
		// by identity.
		ESEntity newEntity = (ESEntity) super.cloneNode(deep);
		newEntity.entityName = this.entityName;
		newEntity.entityValue = this.entityValue;
		newEntity.notationName = this.notationName;
		newEntity.systemId = this.systemId;
		newEntity.publicId = this.publicId;
		// The clone gets a child list of its own, so that it neither shares this entity's list nor
		// parses its value again; read-only is cleared while the children are copied in.
		newEntity.childNodes = new ESNodeList(0, newEntity);
		newEntity.setReadOnly(false);

		// hasChildNodes parses this entity if needed, so a deep clone copies the parsed content.
		if (deep && hasChildNodes()) {
			Node child = getFirstChild();
			while (child != null) {
				newEntity.appendChild(child.cloneNode(deep));
				child = child.getNextSibling();
			}
		}
		// Restoring the original flag only now lets the appends above pass the read-only check.
		newEntity.setReadOnly(isReadOnly());
		return newEntity;

	}

	public String getInputEncoding() {
		return null;
	}

	/**
	 * Concatenates the text content of all children, skipping processing
	 * instructions and comments.
	 */
	@Override
	public String getTextContent() {
		// An entity with no children yields an empty string rather than null; a child whose own
		// text content is null adds nothing.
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

	public String getXmlEncoding() {
		return null;
	}

	public String getXmlVersion() {
		return null;
	}

	protected String getEntityName() {
		return entityName;
	}

	protected void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	protected String getEntityValue() {
		return entityValue;
	}

	protected void setEntityValue(String entityValue) {
		this.entityValue = entityValue;
	}

	protected void setNotationName(String notationName) {
		this.notationName = notationName;
	}

	protected void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	protected void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/**
	 * Builds an &lt;!ENTITY ...&gt; declaration for this entity.
	 * 
	 * @return the string representation of this node.
	 */
	@Override
	public String toString() {
		// For name "a" and value "x" with no ids or notation the result is <!ENTITY a "x">.
		StringBuffer entityString = new StringBuffer();
		entityString.append("<!ENTITY ");
		entityString.append(entityName);
		if (entityValue != null) {
			entityString.append(" \"" + entityValue + "\"");
		}

		// An empty id counts as absent: publicId "p" and systemId "s" give <!ENTITY a PUBLIC "p"
		// "s">, while systemId "s" alone gives <!ENTITY a SYSTEM "s">.
		if (publicId != null && publicId.length() > 0) {
			entityString.append(" PUBLIC");
			entityString.append(" \"" + publicId + "\"");
			if (systemId != null && systemId.length() > 0) {
				entityString.append(" \"" + systemId + "\"");
			}
		} else {
			if (systemId != null && systemId.length() > 0) {
				entityString.append(" SYSTEM");
				entityString.append(" \"" + systemId + "\"");
			}
		}
		// A notation "n" adds NDATA n without quotes.
		if (notationName != null && notationName.length() > 0) {
			entityString.append(" NDATA");
			entityString.append(" " + notationName);
		}
		entityString.append(">");
		return entityString.toString();

	}

}
