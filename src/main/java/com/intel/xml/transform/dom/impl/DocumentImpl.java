/*
 * Root of a lazily built read-only DOM over an XML event stream, acting as a Document or, by flag,
 * a DocumentFragment. It is also the NodeBuilder for every node it creates: newNode maps an event
 * type to a node class, sets the owner document and records the node in a registry keyed by
 * marker, and findNode reads that registry so each stream position gets one node object. Child
 * nodes then call back into it through getNodeBuilder as they navigate. The constructor creates
 * only the first child and, for a document, the document element.
 */
package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.XMLIterator.Marker;

import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public final class DocumentImpl extends ParentNode implements Document,
		DocumentFragment, NodeBuilder {

	/**
	 * Null for fragments and for a document with no events between its start and end.
	 */
	private ChildNode m_documentElement;

	/**
	 * Maps each marker to the node created for it, including this object under its own marker.
	 */
	private final HashMap m_nodeRegistry;

	private final boolean m_isDocumentFragment;

	/**
	 * The marker's iterator is moved to the marker and then advanced by one event, so it is left
	 * past the start.
	 */
	private DocumentImpl(final Marker marker, final boolean isDocumentFragment)
			throws IllegalArgumentException {
		super(marker);
		final XMLIterator xmlIterator = marker.getIterator();
		xmlIterator.gotoMarker(marker);
		m_documentElement = null;
		m_isDocumentFragment = isDocumentFragment;
		// A fragment's starting event is not checked; a document must start at START_DOCUMENT.
		if (!isDocumentFragment && xmlIterator.current() != XMLIterator.START_DOCUMENT)
			throw new IllegalArgumentException(Messages.getString(
					"error.not.start_document.event", convertTypeToString(xmlIterator.current())));

		// Must exist before newNode is called below, since newNode stores each node here.
		m_nodeRegistry = new HashMap();

		final int firstEvent = xmlIterator.next();
		// An empty document, one whose next event is END_DOCUMENT, gets no first child and no
		// document element.
		if (firstEvent != XMLIterator.END_DOCUMENT) {
			final ChildNode node = newNode(firstEvent, xmlIterator.mark());
			node.setParent(this);
			setFirstChild(node);
			if (!isDocumentFragment) {
				// If comments or processing instructions come before the root, nextElement scans
				// ahead to the first element and that element is created separately from the first
				// child.
				if (firstEvent == XMLIterator.START_ELEMENT) {
					m_documentElement = node;
				} else if (xmlIterator.nextElement()) {
					m_documentElement = newNode(XMLIterator.START_ELEMENT,
							xmlIterator.mark());
					m_documentElement.setParent(this);
				} else
					throw new IllegalArgumentException(Messages.getString("error.no.root.element"));
			}
		}
		// Registered last, after its children, under the marker it was given.
		m_nodeRegistry.put(marker, this);
	}

	/**
	 * Factory method to create a new document object.
	 * 
	 * @param marker
	 *            the marker that denotes the first event of the new document.
	 * @return the new document object.
	 * @throws IllegalArgumentException
	 *             if an illegal argument is specified.
	 */
	public static DocumentImpl newDocument(final Marker marker) {
		// Both factories reject a null marker here, before the constructor calls
		// marker.getIterator().
		if (marker == null)
			throw new IllegalArgumentException(
					"Null marker was specified.");
		return new DocumentImpl(marker, false);
	}

	/**
	 * Factory method to create a new document fragment object.
	 * 
	 * @param marker
	 *            the marker that denotes the first event of the new document
	 *            fragment.
	 * @return the new document fragment object.
	 * @throws IllegalArgumentException
	 *             if an illegal argument is specified.
	 */
	public static DocumentImpl newDocumentFragment(final Marker marker) {
		if (marker == null)
			throw new IllegalArgumentException("Null marker was specified.");
		return new DocumentImpl(marker, true);
	}

	// /////////////////////////////
	// Document Methods
	// /////////////////////////////

	public Attr createAttribute(String name) throws DOMException {
		// The create methods throw UnsupportedOperationException rather than DOMException; nodes
		// are built from the event stream through newNode.
		throw new UnsupportedOperationException(
				"The 'create attribute' operation is not supported.'");
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName)
			throws DOMException {
		throw new UnsupportedOperationException(
				"The 'create attribute' operation is not supported.");
	}

	public CDATASection createCDATASection(String data) throws DOMException {
		throw new UnsupportedOperationException(
				"The 'create CDATA section' operation is not supported.");
	}

	public Comment createComment(String data) {
		throw new UnsupportedOperationException(
				"The 'create comment' operation is not supported.");
	}

	public DocumentFragment createDocumentFragment() {
		throw new UnsupportedOperationException(
				"The 'create document fragment' operation is not supported.");
	}

	public Element createElement(String tagName) throws DOMException {
		throw new UnsupportedOperationException(
				"The 'create element' operation is not supported.");
	}

	public Element createElementNS(String namespaceURI, String qualifiedName)
			throws DOMException {
		throw new UnsupportedOperationException(
				"The 'create element' operation is not supported.");
	}

	public EntityReference createEntityReference(String name)
			throws DOMException {
		throw new UnsupportedOperationException(
				"The 'create entity reference' operation is not supported.");
	}

	public ProcessingInstruction createProcessingInstruction(String target,
			String data) throws DOMException {
		throw new UnsupportedOperationException(
				"The 'create processing instruction' operation is not supported.");
	}

	public Text createTextNode(String data) {
		throw new UnsupportedOperationException(
				"The 'create text node' operation is not supported.");
	}

	public DocumentType getDoctype() {
		throw new UnsupportedOperationException(
				"The 'getDoctype' operation is not supported.");
	}

	public Element getDocumentElement() {
		// The cast holds because the document element is always created from a START_ELEMENT
		// event.
		return (Element) m_documentElement;
	}

	public DOMImplementation getImplementation() {
		throw new UnsupportedOperationException(
				"The 'get implementation' operation is not supported.");
	}

	public Node importNode(Node importedNode, boolean deep)
			throws DOMException {
		throw new UnsupportedOperationException(
				"The 'import node' operation is not supported.");
	}

	// /////////////////////////////
	// Node Methods
	// /////////////////////////////

	public String getNodeName() {
		// The same flag picks the node name and the node type.
		return m_isDocumentFragment ? "#document-fragment" : "#document";
	}

	public short getNodeType() {
		return m_isDocumentFragment ? NodeImpl.DOCUMENT_FRAGMENT_NODE
				: NodeImpl.DOCUMENT_NODE;
	}

	/**
	 * The root has no owner, parent or siblings, so these return null.
	 */
	public Document getOwnerDocument() {
		return null;
	}

	public Node getParentNode() {
		return null;
	}

	public Node getNextSibling() {
		return null;
	}

	public Node getPreviousSibling() {
		return null;
	}

	// /////////////////////////////
	// NodeBuilder Methods
	// /////////////////////////////

	public ChildNode findNode(final Marker marker) {
		// Null when no node was created for that position yet; callers then fall back to newNode.
		return (ChildNode) m_nodeRegistry.get(marker);
	}

	public ChildNode newNode(final int nodeType, final Marker marker) {
		assert (null != marker);
		ChildNode node = null;
		// Only element, text, comment and processing instruction events become nodes; any other,
		// such as END_ELEMENT or ATTRIBUTE, throws with the event's name from convertTypeToString.
		switch (nodeType) {
		case XMLIterator.START_ELEMENT:
			node = new ElementImpl(marker, this);
			break;
		case XMLIterator.TEXT:
			node = new TextImpl(marker, this);
			break;
		case XMLIterator.COMMENT:
			node = new CommentImpl(marker, this);
			break;
		case XMLIterator.PROCESSING_INSTRUCTION:
			node = new ProcessingInstructionImpl(marker, this);
			break;
		default:
			throw new IllegalArgumentException(
					Messages.getString(
							"error.not.node.event",
							convertTypeToString(nodeType)));
		}
		// Fragment nodes get a null owner document.
		final Document ownerDocument = m_isDocumentFragment ? null : this;
		node.setOwnerDocument(ownerDocument);
		// Replaces any earlier entry for the marker, so callers check findNode first to keep one
		// node per position.
		m_nodeRegistry.put(marker, node);
		return node;
	}

	/**
	 * Moves the iterator to the marker to read its event type, then delegates to the two-argument
	 * form.
	 */
	public ChildNode newNode(final Marker marker) {
		assert (null != marker);
		final XMLIterator xmlIterator = marker.getIterator();
		assert (null != xmlIterator);
		xmlIterator.gotoMarker(marker);
		return newNode(xmlIterator.current(), marker);
	}

	public Node getFirstChild() {
		// Returns the field set in the constructor directly.
		return m_firstChild;
	}

	public Node adoptNode(Node source) throws DOMException {
		throw new UnsupportedOperationException(
				"The 'adopt node' operation is not supported.");
	}

	public String getDocumentURI() {
		throw new UnsupportedOperationException(
				"The 'get document URI' operation is not supported.");
	}

	public DOMConfiguration getDomConfig() {
		throw new UnsupportedOperationException(
				"The 'getDomConfig' operation is not supported.");
	}

	public String getInputEncoding() {
		throw new UnsupportedOperationException(
				"The 'get input encoding' operation is not supported.");
	}

	public boolean getStrictErrorChecking() {
		throw new UnsupportedOperationException(
				"The 'getStrictErrorChecking' operation is not supported.");
	}

	public String getXmlEncoding() {
		throw new UnsupportedOperationException(
				"The 'getXmlEncoding' operation is not supported.");
	}

	public boolean getXmlStandalone() {
		throw new UnsupportedOperationException(
				"The 'getXmlStandalone' operation is not supported.");
	}

	public String getXmlVersion() {
		throw new UnsupportedOperationException(
				"The 'getXmlVersion' operation is not supported.");
	}

	public void normalizeDocument() {
		throw new UnsupportedOperationException(
				"The 'normalizeDocument' operation is not supported.");
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName)
			throws DOMException {
		throw new UnsupportedOperationException(
				"The 'renameNode' operation is not supported.");
	}

	public void setDocumentURI(String documentURI) {
		throw new UnsupportedOperationException(
				"The 'setDocumentURI' operation is not supported.");
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {
		throw new UnsupportedOperationException(
				"The 'setStrictErrorChecking' operation is not supported.");
	}

	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
		throw new UnsupportedOperationException(
				"The 'setXmlStandalone' operation is not supported.");
	}

	public void setXmlVersion(String xmlVersion) throws DOMException {
		throw new UnsupportedOperationException(
				"The 'setXmlVersion' operation is not supported.");
	}

	@Override
	protected NodeBuilder getNodeBuilder() {
		// Nodes made here receive this object as their builder, and the document uses itself in
		// the same way.
		return this;
	}
}
