package com.intel.xml.dom.impl;

import com.intel.xml.esii.impl.ByteBufferArrayEventStreamFast;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * This class implements the "Element" interface of DOM, as well as provides
 * some internal methods for implementation of other DOM nodes.
 */
public class ESElement extends ESNode implements Element {
	protected AttributeMap attributes;
	protected String localName, prefix, namespaceURI, nodeName;

	protected ESNodeList childNodes;

	protected ESElement(ESDocument ownerDocument, int marker) {
		super(ownerDocument, 0, marker);

		// Elements made with this constructor start with an empty attribute map and an empty child
		// list.
		attributes = new AttributeMap(AttributeMap.READ_WRITE, ownerDocument,
				this);

		childNodes = new ESNodeList(0, this);
	}

	protected ESElement(ESDocument ownerDocument, int nodeId, int offset) {
		super(ownerDocument, nodeId, offset);
	}

	@Override
	public Node cloneNode(boolean deep) {
		// We must synchronize the data to keep consistency.
		ESElement newElement = (ESElement) super.cloneNode(deep);
		// The source must be synchronized before its names are copied; otherwise the clone would
		// get unloaded fields.
		if (needSyncData())
			syncData();
		newElement.localName = this.localName;
		newElement.namespaceURI = this.namespaceURI;
		newElement.nodeName = this.nodeName;
		newElement.prefix = this.prefix;

		newElement.attributes = new AttributeMap(AttributeMap.READ_WRITE,
				newElement.ownerDocument, newElement);
		// Synchronize attributes
		if (hasAttributes()) {
			// The attribute list is read directly below, so it must be loaded from the static
			// table first.
			if (needSyncAttribute())
				syncAttribute();
			for (int i = 0; i < this.attributes.attrList.size(); i++) {
				ESAttribute attr = (ESAttribute) attributes.attrList.get(i);
				ESAttribute newAttr = attr.cloneNode(deep);
				newElement.setAttributeNodeNS(newAttr);
			}
		}

		newElement.childNodes = new ESNodeList(0, newElement);
		if (deep && hasChildNodes()) {
			for (Node child = this.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				newElement.appendChild(child.cloneNode(deep));
			}
		}

		// A clone starts detached from any parent.
		newElement.setParentNode(null);

		// Setting all three flags makes the clone keep its copied names, attributes and children,
		// and never reload them from the static table for its id.
		newElement.flag |= SYNC_ATTR;
		newElement.flag |= SYNC_DATA;
		newElement.flag |= SYNC_CHILD;

		return newElement;
	}

	/**
	 * @see org.w3c.dom.Node#getNodeName()
	 */
	public String getNodeName() {
		if (needSyncData())
			syncData();
		return nodeName;
	}

	/**
	 * @see org.w3c.dom.Node#getPrefix()
	 */
	public String getPrefix() {
		if (needSyncData())
			syncData();
		return prefix;
	}

	/**
	 * @see org.w3c.dom.Node#getLocalName()
	 */
	public String getLocalName() {
		if (needSyncData())
			syncData();
		return localName;
	}

	/**
	 * @see org.w3c.dom.Node#getNamespaceURI()
	 */
	public String getNamespaceURI() {
		if (needSyncData())
			syncData();
		return namespaceURI;
	}

	/**
	 * @see org.w3c.dom.Node#getAttributes()
	 */
	public NamedNodeMap getAttributes() {
		if (needSyncAttribute())
			syncAttribute();
		return attributes;
	}

	/**
	 * @see org.w3c.dom.Element#getAttribute(String)
	 */
	public String getAttribute(String name) {
		if (needSyncAttribute())
			syncAttribute();
		// Following the DOM convention, a missing attribute yields the empty string, not null.
		String attributeValue = "";
		Attr attr = getAttributeNode(name);

		if (attr != null) {
			attributeValue = attr.getValue();
		}

		return attributeValue;
	}

	/**
	 * @see org.w3c.dom.Element#getAttributeNode(String)
	 */
	public Attr getAttributeNode(String name) {
		if (needSyncAttribute())
			syncAttribute();
		ESAttribute attr = null;
		if (attributes != null) {
			attr = (ESAttribute) attributes.getNamedItem(name);
		}
		return attr;
	}

	/**
	 * @see org.w3c.dom.Element#getAttributeNodeNS(String,String)
	 */
	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		if (needSyncAttribute())
			syncAttribute();
		ESAttribute attr = null;
		if (attributes != null) {
			attr = (ESAttribute) attributes.getNamedItemNS(namespaceURI,
					localName);
		}
		return attr;
	}

	/**
	 * @see org.w3c.dom.Element#getAttributeNS(String,String)
	 */
	public String getAttributeNS(String namespaceURI, String localName) {
		if (needSyncAttribute())
			syncAttribute();
		// A missing attribute yields the empty string here too.
		String attributeValue = "";
		Attr attr = getAttributeNodeNS(namespaceURI, localName);

		if (attr != null) {
			attributeValue = attr.getValue();
		}

		return attributeValue;
	}


	public NodeList getElementsByTagName(String name) {
		return new DeepNodeList(this, name);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return new DeepNodeList(this, namespaceURI, localName);
	}

	public String getTagName() {
		return getNodeName();
	}

	/**
	 * Once the attributes are loaded, or a newer copy of this node has them, the map answers;
	 * before that, the static table answers this without loading them. A first-attribute id of 0
	 * means none.
	 */
	public boolean hasAttributes() {
		if (needSyncAttribute() && hasNewerNode())
			syncAttribute();
		if ((flag & SYNC_ATTR) != 0)
			return attributes.getLength() > 0;
		// Looks up the static table instead of synchronizing the attributes.
		int attr = ownerDocument.getNodeFirstAttr(id);
		return attr != 0;

	}

	public boolean hasAttribute(String name) {
		if (needSyncAttribute())
			syncAttribute();
		Attr attr = getAttributeNode(name);
		return attr != null;
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		if (needSyncAttribute())
			syncAttribute();
		Attr attr = getAttributeNodeNS(namespaceURI, localName);
		return attr != null;
	}

	public NodeList getChildNodes() {
		if (needSyncChildren())
			syncChildren();
		return childNodes;
	}

	@Override
	public short getNodeType() {
		return org.w3c.dom.Node.ELEMENT_NODE;
	}

	/**
	 * @see org.w3c.dom.Node#setPrefix(String)
	 */
	public void setPrefix(String prefix) throws DOMException {
		if (isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"This node is read only.");
		// The names are read first, so that the checks and the new node name use them.
		if (needSyncData())
			syncData();
		if(namespaceURI==null || namespaceURI.length()==0){
			throw new DOMException(org.w3c.dom.DOMException.NAMESPACE_ERR, "No namespace in this node.");
		}
		// The prefix must be a single name part, so any colon is rejected before the name check.
		if (prefix.indexOf(':') >= 0)
			throw new DOMException(org.w3c.dom.DOMException.NAMESPACE_ERR,"Namespace error.");

		XMLNameValidator nameValidator = XMLNameValidator.getInstance();
		if (!nameValidator.isXMLName(prefix))
			throw new DOMException(org.w3c.dom.DOMException.INVALID_CHARACTER_ERR,"The prefix contains invalid characters.");

		// If the specified prefix is "xml" and the namespaceURI of this node is
		// different from
		// "http://www.w3.org/XML/1998/namespace", raise a NAMESPACE_ERR
		// exception.
		// If the specified prefix is "xmlns" and
		// the namespaceURI of this node is different from
		// "http://www.w3.org/2000/xmlns/", raise a NAMESPACE_ERR exception.

		if ("xml".equals(prefix)
				&& !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI))
			throw new DOMException(DOMException.NAMESPACE_ERR,
					"The namespace is not http://www.w3.org/XML/1998/namespace.");

		if ("xmlns".equals(prefix)
				&& !"http://www.w3.org/2000/xmlns/".equals(namespaceURI))
			throw new DOMException(DOMException.NAMESPACE_ERR,
					"The namespace is not http://www.w3.org/2000/xmlns.");

		// The node name is rebuilt from the new prefix and the current local name. An empty prefix
		// leaves only the local name.
		if (prefix != null && prefix.length() != 0) {
			nodeName = prefix + ":" + localName;
		} else {
			nodeName = localName;
		}
		this.prefix = prefix;

		setModified();
	}

	/**
	 * @see org.w3c.dom.Element#setAttribute(String,String)
	 */
	public void setAttribute(String name, String value) {
		if (this.isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"The element is read only.");
		XMLNameValidator nameValidator = XMLNameValidator.getInstance();
		if (!nameValidator.isXMLName(name))
			throw new DOMException(org.w3c.dom.DOMException.INVALID_CHARACTER_ERR,"The attribute name is not a validat xml name.");
		if (needSyncAttribute())
			syncAttribute();
		// If an attribute with that name is present, its value is changed.
		// If no attribute with that name is present, then a new attribute with
		// the specified name is added.
		int attrIndex = attributes.findAttribute(name);
		// An index of -1 means no attribute has this name, so a new one is added. Otherwise only
		// the value of the existing one changes.
		if (attrIndex == -1) {
			ESAttribute attr = new ESAttribute(null, ownerDocument, false);
			attr.setAttrName(name);
			attr.setAttrValue(value);

			attributes.setNamedItem(attr);
		} else {
			ESAttribute attr = (ESAttribute) attributes.item(attrIndex);
			attr.setNodeValue(value);
			setModified();
		}
	}

	/**
	 * @see org.w3c.dom.Element#setAttributeNode(Attr)
	 */
	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		if (this.needSyncAttribute())
			this.syncAttribute();
		if (this.isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"The element is read only.");
		if(newAttr.getOwnerDocument()!=null && !newAttr.getOwnerDocument().equals(ownerDocument)){
			throw new DOMException(org.w3c.dom.DOMException.WRONG_DOCUMENT_ERR,"The attribute was created from a different document.");
		}
		if(newAttr.getOwnerElement()!=null && !newAttr.getOwnerElement().equals(this)){
			throw new DOMException(org.w3c.dom.DOMException.INUSE_ATTRIBUTE_ERR,"The attribute is already an attribute of another Element object.");
		}

		return (ESAttribute) attributes.setNamedItem(newAttr);
	}

	/**
	 * @see org.w3c.dom.Element#setAttributeNodeNS(Attr)
	 */
	public Attr setAttributeNodeNS(Attr newAttr) {
		// If an attribute with the same localName and namespaceURI is already
		// present
		// on the element, it is replaced by the new one.
		if (this.needSyncAttribute())
			this.syncAttribute();
		if (this.isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"The element is read only.");
		if(newAttr.getOwnerDocument()!=null && !newAttr.getOwnerDocument().equals(ownerDocument)){
			throw new DOMException(org.w3c.dom.DOMException.WRONG_DOCUMENT_ERR,"The attribute was created from a different document.");
		}
		if(newAttr.getOwnerElement()!=null && !newAttr.getOwnerElement().equals(this)){
			throw new DOMException(org.w3c.dom.DOMException.INUSE_ATTRIBUTE_ERR,"The attribute is already an attribute of another Element object.");
		}

		return (ESAttribute) attributes.setNamedItemNS(newAttr);
	}

	/**
	 * @see org.w3c.dom.Element#setAttributeNS(String,String,String)
	 */
	public void setAttributeNS(String namespaceURI, String qualifiedName,
			String value) {
		if (this.isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"The element is read only.");

		XMLNameValidator nameValidator = XMLNameValidator.getInstance();
		if (!nameValidator.isXMLName(qualifiedName))
			throw new DOMException(org.w3c.dom.DOMException.INVALID_CHARACTER_ERR,"The attribute name is not a validat xml name.");

		// If there is already an attribute with the same namespaceURI and
		// localName
		// then its prefix is changed to be the prefix part of the qualifiedName
		int pos = -1;
		String prefix = null;
		String localName = null;
		// A qualified name such as "x:y" splits at the first colon into prefix "x" and local name
		// "y". A colon at either end, or a null namespace with a prefix, is rejected.
		if (qualifiedName != null) {
			pos = qualifiedName.indexOf(':');
			if (pos >= 0) {
				if (namespaceURI == null || qualifiedName.startsWith(":")
						|| qualifiedName.endsWith(":"))
					// Or the qualifiedName is a malformed qualifiedName.
					throw new DOMException(
							org.w3c.dom.DOMException.NAMESPACE_ERR,
							"Can not process the namespace");
				prefix = qualifiedName.substring(0, pos);
				localName = qualifiedName.substring(pos + 1, qualifiedName
						.length());
			}
			// The xmlns and xml names must be paired with their reserved namespaces, in both
			// directions.
			if (("xmlns".equals(prefix) || "xmlns".equals(qualifiedName))
					&& !"http://www.w3.org/2000/xmlns/".equals(namespaceURI))
				throw new DOMException(DOMException.NAMESPACE_ERR,
						"NamespaceURI should be \"http://www.w3.org/2000/xmlns/\".");
			if (!"xmlns".equals(prefix) && !"xmlns".equals(qualifiedName)
					&& "http://www.w3.org/2000/xmlns/".equals(namespaceURI))
				throw new DOMException(DOMException.NAMESPACE_ERR,
						"Attribute name should be \"xmlns\".");

			if (("xml".equals(prefix) || "xml".equals(qualifiedName))
					&& !"http://www.w3.org/XML/1998/namespace"
							.equals(namespaceURI))
				throw new DOMException(DOMException.NAMESPACE_ERR,
						"Attribute name should be \"xml\".");
			if (!"xml".equals(prefix) && !"xml".equals(qualifiedName)
					&& "http://www.w3.org/XML/1998/namespace"
							.equals(namespaceURI))
				throw new DOMException(DOMException.NAMESPACE_ERR,
						"Namespace should be \"http://www.w3.org/XML/1998/namespace\".");

		}
		if (this.needSyncAttribute())
			this.syncAttribute();

		// If there is no prefix, localName is stored as it is.
		if (pos < 0) {
			localName = qualifiedName;
		} else {
			prefix = qualifiedName.substring(0, pos);
			localName = qualifiedName.substring(pos + 1, qualifiedName
					.length());
		}
		// Matching goes by local name and namespace. An existing match takes the new value and
		// prefix.
		int attrIndex = attributes.findAttributeNS(localName, namespaceURI);
		if (attrIndex == -1) {
			// If there is no matched attribute, create a new one.
			ESAttribute attr = new ESAttribute(null, ownerDocument, false);

			attr.localName = localName;
			attr.prefix = prefix;
			attr.namespaceURI = namespaceURI;
			attr.nodeValue = value;
			attr.nodeName = prefix == null ? localName : prefix + ":"
					+ localName;
			attributes.setNamedItemNS(attr);
		} else {
			// If there is a matched attribute, set its value.
			ESAttribute attr = (ESAttribute) attributes.item(attrIndex);
			attr.nodeValue = value;
			attr.prefix = prefix;
			attr.nodeName = pos >= 0 ? qualifiedName : localName;
			setModified();
		}
	}

	@Override
	public Node removeChild(Node oldChild) throws DOMException {
		if (oldChild == null)
			return null;
		// DOMEXception check
		if (this.isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"This node is read only.");
		if (this.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE) {
			throw new DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,"Current node can not be a document.");
		}
		if (oldChild.getNodeType() == org.w3c.dom.Node.ATTRIBUTE_NODE) {
			throw new DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,"Use removeAttribute() method to remove an atribute.");
		}

		boolean findNode = false;
		if (needSyncChildren())
			syncChildren();
		if (childNodes.getLength() <= 0) {
			throw new DOMException(org.w3c.dom.DOMException.NOT_FOUND_ERR,"Can not find the node to remove.");
		}

		// Children are matched by equals, and only the first match is removed.
		for (int i = 0; i < childNodes.getLength(); i++) {

			if (!oldChild.equals(childNodes.item(i)))
				continue;
			ESNode previousNode = i - 1 < 0 ? null
					: (ESNode) childNodes.item(i - 1);
			ESNode nextNode = i + 1 >= childNodes.getLength() ? null
					: (ESNode) childNodes.item(i + 1);
			// The neighbours are relinked around the removed child before it is dropped from the
			// list.
			if (previousNode != null)
				previousNode.setNextSibling(nextNode);
			if (nextNode != null)
				nextNode.setPreviousSibling(previousNode);
			childNodes.removeNode(i);
			findNode = true;
			break;
		}
		if (!findNode)
			throw new DOMException(org.w3c.dom.DOMException.NOT_FOUND_ERR,"Can not find the node to remove.");

		((ESNode) oldChild).setParentNode(null);
		return oldChild;
	}

	@Override
	public Node appendChild(Node newChild) {
		// A null child is ignored and returned as is.
		if (newChild != null) {
			if (this.isReadOnly())
				throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"This node is read only.");
			int type = newChild.getNodeType();
			if (type == org.w3c.dom.Node.DOCUMENT_NODE
					|| type == org.w3c.dom.Node.DOCUMENT_TYPE_NODE
					|| type == org.w3c.dom.Node.ENTITY_NODE
					|| type == org.w3c.dom.Node.NOTATION_NODE) {
				throw new DOMException(org.w3c.dom.DOMException.HIERARCHY_REQUEST_ERR,"This node can not be the child node of an element.");
			}
			// A fragment's children are moved here as insertBefore does.
			if (type == org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE)
				return insertBefore(newChild, null);
			removeFromOldParent(newChild);
			if (needSyncChildren())
				syncChildren();

			childNodes.addNode(newChild);
		}
		return newChild;
	}

	@Override
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		// When either argument is null, nothing changes and oldChild is returned.
		if (newChild == null || oldChild == null)
			return oldChild;
		// DOMEXception check
		if (this.isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,
					"This node is read only.");
		int type = newChild.getNodeType();
		if (type == org.w3c.dom.Node.DOCUMENT_NODE
				|| type == org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE
				|| type == org.w3c.dom.Node.DOCUMENT_TYPE_NODE
				|| type == org.w3c.dom.Node.ENTITY_NODE
				|| type == org.w3c.dom.Node.NOTATION_NODE) {
			throw new DOMException(org.w3c.dom.DOMException.HIERARCHY_REQUEST_ERR,
					"This node can not be the child node of an attribute.");
		}

		removeFromOldParent(newChild);
		if (needSyncChildren())
			syncChildren();
		if (childNodes.getLength() <= 0) {
			throw new DOMException(org.w3c.dom.DOMException.NOT_FOUND_ERR,
					"Can not find the node to remove.");
		}

		// Remove old child and insert new chld.
		ESNode removedNode = null;
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (!oldChild.equals(childNodes.item(i)))
				continue;

			removedNode = (ESNode) childNodes.item(i);

			ESNode newNode = (ESNode) newChild;
			// A node with id 0 gets a dynamic id from the owner document and this element as
			// parent before it is linked.
			if (newNode.id == 0) {
				newNode.id = ownerDocument.applyDynamicNodeId();
				newNode.setParentNode(this);
			}
			// Don't modify the orders of nextSibling and parentNode property
			// here because they are used to retrive
			// the old sibling.
			ESNode nextSibling = (ESNode) removedNode.getNextSibling();
			ESNode prevSibling = (ESNode) removedNode.getPreviousSibling();
			if (nextSibling != null) {
				newNode.setNextSibling(nextSibling);
				nextSibling.setPreviousSibling(newNode);
			}
			// When a node is first, its previous-sibling slot points at the parent's last child. A
			// single child points to itself.
			if (prevSibling == null) {
				if (nextSibling == null)
					// It is the only node.
					newNode.setPreviousSibling(newNode);
				else
					newNode.setPreviousSibling(((ESNode) removedNode
							.getParentNode()).getLastChild());
			} else {
				newNode.setPreviousSibling(prevSibling);
				prevSibling.setNextSibling(newNode);

			}

			// set child list
			childNodes.removeNode(i);
			// After removal, i equals the length when the old child was last, so the new child is
			// appended rather than inserted at a position past the end.
			if (childNodes.getLength() == i)
				childNodes.addNode(newChild);
			else
				childNodes.insertNode(newChild, i);

			break;
		}
		if (removedNode == null) {
			throw new DOMException(org.w3c.dom.DOMException.NOT_FOUND_ERR,
					"Can not find the node to remove.");
		}

		return oldChild;
	}

	/**
	 * @see org.w3c.dom.Element#removeAttribute(String)
	 */
	public void removeAttribute(String name) throws DOMException {
		if (isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"The element is read only.");
		if (needSyncAttribute())
			syncAttribute();

		if (attributes != null) {
			attributes.removeNamedItem(name);
		}
	}

	/**
	 * @see org.w3c.dom.Element#removeAttributeNode(Attr)
	 */
	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		if (isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"The element is read only.");
		if (needSyncAttribute())
			syncAttribute();

		if (attributes != null) {
			ESAttribute attr = null;
			// An attribute with a namespace is looked up by namespace and local name, otherwise by
			// name. Either way it is removed by its qualified name.
			if (oldAttr.getNamespaceURI() != null) {
				attr = (ESAttribute) getAttributeNodeNS(oldAttr
						.getNamespaceURI(), oldAttr.getLocalName());
			} else {
				attr = (ESAttribute) getAttributeNode(oldAttr.getName());
			}

			if (attr != null) {
				attributes.removeNamedItem(oldAttr.getName());
			} else {
				throw new DOMException(org.w3c.dom.DOMException.NOT_FOUND_ERR,
						"The attribute to remove is not found.");
			}
			return oldAttr;
		}

		// Null is returned only when no attribute map exists.
		return null;
	}

	/**
	 * @see org.w3c.dom.Element#removeAttributeNS(String,String)
	 */
	public void removeAttributeNS(String namespaceURI, String localName) {
		if (isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,"The element is read only.");
		if (needSyncAttribute())
			syncAttribute();

		if (attributes != null) {
			attributes.removeNamedItemNS(namespaceURI, localName);
		}

		setModified();
	}

	@Override
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		int newChildType = newChild.getNodeType();
		if (newChildType == org.w3c.dom.Node.DOCUMENT_NODE
				|| newChildType == org.w3c.dom.Node.DOCUMENT_TYPE_NODE
				|| newChildType == org.w3c.dom.Node.ENTITY_NODE
				|| newChildType == org.w3c.dom.Node.NOTATION_NODE) {
			throw new DOMException(org.w3c.dom.DOMException.HIERARCHY_REQUEST_ERR,
					"This node can not be the child node of an element.");
		}
		// Identity comparison: the new node must belong to exactly this owner document.
		if (newChild.getOwnerDocument() != ownerDocument)
			throw new DOMException(org.w3c.dom.DOMException.WRONG_DOCUMENT_ERR,
					"There new node to be inserted was created from another document.");
		if (this.isReadOnly())
			throw new DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,
					"Current document was read-only.");
		// The length call follows synchronization, so the child list is built before it is used.
		if (this.needSyncChildren()) {
			this.syncChildren();
			childNodes.getLength();
		}
		// For a fragment, its children are moved out of it one by one and inserted before
		// refChild, in order, and the fragment node itself is never added.
		if (newChildType == org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE) {
			NodeList list = newChild.getChildNodes();
			while (list.getLength() > 0) {
				internalInsertBefore(newChild.removeChild(list.item(0)), refChild);
			}
		} else
			internalInsertBefore(newChild, refChild);

		return newChild;
	}

	public TypeInfo getSchemaTypeInfo() {
		throw new UnsupportedOperationException(
				"The 'getSchemaTypeInfo' operation is not supported.");
	}

	/**
	 * Text from all children except processing instructions and comments is joined.
	 */
	public String getTextContent() {
		Node child = this.getFirstChild();
		StringBuffer buf = new StringBuffer();
		while (child != null) {
			int type = child.getNodeType();
			if(type!=org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE &&
					type!=org.w3c.dom.Node.COMMENT_NODE){
				String content = child.getTextContent();
				if (content != null)
					buf.append(content);
			}
			child = child.getNextSibling();
		}
		return buf.toString();
	}

	public void setIdAttribute(String name, boolean isId) throws DOMException {
		throw new UnsupportedOperationException(
				"The 'setIdAttribute' operation is not supported.");
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
			throws DOMException {
		throw new UnsupportedOperationException(
				"The 'setIdAttributeNS' operation is not supported.");
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId)
			throws DOMException {
		throw new UnsupportedOperationException(
				"The 'setIdAttributeNode' operation is not supported.");
	}

	public String toString() {
		if (needSyncData())
			syncData();
		// Elements without a local name print as an empty string. Otherwise the form is
		// "<uri:local>", or "<local>" when there is no namespace.
		if (localName == null)
			return "";
		if (namespaceURI != null && namespaceURI.length() > 0)
			return "<" + namespaceURI + ":" + localName + ">";
		else
			return "<" + localName + ">";
	}

	protected void setNamespanceURI(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	protected void setTagName(String tagName) {
		this.nodeName = tagName;
	}

	/**
	 * Status 0 means no other copy of this node has been synchronized, so only the local SYNC_ATTR
	 * flag decides. Otherwise findNode stores the matching copy in syncNode as a side effect, and
	 * syncAttribute relies on that field.
	 */
	protected boolean needSyncAttribute() {
		int status = ownerDocument.getNodeStatus(id);
		// Synchronized means that the node's data has been touched once. The
		// data is obtained from either the temporary node or
		// static table.
		if (status == ESDocument.NodeSkeletonInfo.NODE_STATUS_CLEAN) {
			return (flag & SYNC_ATTR) == 0;
		}
		syncNode = ownerDocument.findNode(status, id);

		// If the node has been synchronized before, check whether the
		// sychronized node is newer.
		// In other word, the node should be re-synchronized.
		// A copy with a higher version than this node carries newer state and must be pulled in,
		// even when SYNC_ATTR is already set.
		if (hasNewerNode())
			return true;

		return (flag & SYNC_ATTR) == 0;
	}

	/**
	 * The first pass reads attributes from the static table. A newer syncNode is taken over whole,
	 * sharing its attribute map instead of copying it.
	 */
	protected void syncAttribute() {
		if (hasNewerNode()) {
			syncFromNode();
			return;
		}
		//First time, create the attribute map
		if(attributes==null){
			attributes = new AttributeMap(AttributeMap.READ_WRITE,
					ownerDocument, this);
		}
		//Synchronize the attributes into attribute list
		if ((flag & SYNC_ATTR) == 0) {
			// Attributes form a sibling chain in the static table, and an id of 0 ends the chain.
			int attrNode = ownerDocument.getNodeFirstAttr(id);
			while (attrNode != 0) {
				ESAttribute attr = (ESAttribute) ownerDocument
						.getDeferNode(attrNode);
				attr.setOwnerElement(this);
				// Attributes without a name are linked to this element as owner but are not added
				// to the list.
				if(attr.getName()!=null)
					//AttrName may be null when the events are arranged in wrong order.
					attributes.attrList.add(attr);
				attrNode = ownerDocument.getNodeNextSibling(attrNode);
			}
			flag |= SYNC_ATTR;
		}
	}

	/**
	 * Same scheme as needSyncAttribute, but it decides for the child list through SYNC_CHILD.
	 */
	protected boolean needSyncChildren() {
		int status = ownerDocument.getNodeStatus(id);
		// Synchronized means that the node's data has been touched once. The
		// data is obtained from either the temporary node or
		// static table.
		if (status == ESDocument.NodeSkeletonInfo.NODE_STATUS_CLEAN) {
			return (flag & SYNC_CHILD) == 0;
		}

		syncNode = ownerDocument.findNode(status, id);

		// If the node has been synchronized before, check whether the
		// sychronized node is newer.
		// In other word, the node should be re-synchronized.
		if (hasNewerNode())
			return true;

		return (flag & SYNC_CHILD) == 0;
	}

	/**
	 * The child list is only built from the static table when none exists. The constructor that
	 * takes a document and an id already sets an empty list, so such elements keep it.
	 */
	protected void syncChildren() {
		// First time, create the node list.

		if (hasNewerNode()) {
			syncFromNode();
		} else if ((flag & SYNC_CHILD) == 0) {
			if (childNodes == null) {
				int firstChild = ownerDocument.getNodeFirstChild(id);

				childNodes = new ESNodeList(firstChild, this);

			}
			flag |= SYNC_CHILD;
		}
	}

	protected void syncData() {
		if (hasNewerNode()) {
			syncFromNode();
		} else if ((flag & SYNC_DATA) == 0) {
			// Reads the element's names from the event stream symbol tables, indexed by this
			// node's id, the first time its data is needed.
			ByteBufferArrayEventStreamFast eventStream = ownerDocument.eventStream;
			localName = eventStream
					.getSymbol(ownerDocument.staticnode2localname[id]);
			prefix = eventStream
					.getSymbol(ownerDocument.staticnode2prefix[id]);
			namespaceURI = eventStream
					.getSymbol(ownerDocument.staticnode2uri[id]);

			// A null prefix gives the bare local name. For example, prefix "a" and local name "b"
			// give "a:b".
			nodeName = prefix == null ? localName : prefix + ":" + localName;
			flag |= SYNC_DATA;
		}
	}

	/**
	 * Takes the names, the attribute map and the child list of the newer copy, so that changes
	 * through either copy are seen by both.
	 */
	protected void syncFromNode() {
		ESElement newElement = (ESElement) syncNode;
		localName = newElement.getLocalName();
		prefix = newElement.getPrefix();
		namespaceURI = newElement.getNamespaceURI();
		nodeName = newElement.getNodeName();
		attributes = (AttributeMap) newElement.getAttributes();
		childNodes = (ESNodeList) newElement.getChildNodes();
		flag |= SYNC_DATA | SYNC_ATTR | SYNC_CHILD;
		super.syncFromNode();
	}
	
	/**
	 * Insert newChild befor refChild.
	 * @param newChild
	 * @param refChild
	 * @throws DOMException
	 */
	protected void internalInsertBefore(Node newChild, Node refChild)throws DOMException{
		removeFromOldParent(newChild);
		boolean refChildExisted = false;
		boolean newChildExisted = false;
		int refChildPosition = 0;
		int newChildPosition = 0;
		// A single pass over the sibling chain records the positions of both the reference node
		// and the new node.
		Node firstChild = this.getFirstChild();
		if (firstChild != null) {
			int offset = 0;
			while (firstChild != null) {
				if (firstChild.equals(refChild)) {
					refChildExisted = true;
					refChildPosition = offset;
				}

				if (firstChild.equals(newChild)) {
					newChildExisted = true;
					newChildPosition = offset;
				}

				firstChild = firstChild.getNextSibling();
				offset++;
			}
		}

		if (refChild != null) {
			if (!refChildExisted){
				throw new DOMException(org.w3c.dom.DOMException.NOT_FOUND_ERR,
						"The reference node was not a child of current node.");
			}
			// If the new node is already a child, it is removed first. When it sat before the
			// reference node, the reference index drops by one. For example, with children A,B,C,
			// moving A before C: C is at index 2, and after removing A it is at index 1.
			if (newChildExisted) {
				// Remove the new node first.
				this.removeChild(newChild);
				// Removing a node before refChild shifts its position.
				if (newChildPosition < refChildPosition)
					refChildPosition--;
			}
			childNodes.insertNode(newChild, refChildPosition);
		}else{
			// If no node with the specified refChild, it is appended at the end
			// of the existing children
			if (newChildExisted)
				// Remove the new node first.
				this.removeChild(newChild);
			childNodes.addNode(newChild);
		}
	}

}
