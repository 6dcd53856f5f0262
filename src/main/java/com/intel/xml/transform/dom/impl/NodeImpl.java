package com.intel.xml.transform.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Base for read-only nodes. Mutators throw DOMException NO_MODIFICATION_ALLOWED_ERR, most
 * unsupported operations throw UnsupportedOperationException, and queries return null, false or
 * empty for subclasses to override.
 */
abstract class NodeImpl implements Node {

  /////////////////////
  // Attributes //
  /////////////////////

  /**
   * Owner document of this node
   */
  private Document m_ownerDocument = null;

  /////////////////////
  // Constructor //
  /////////////////////

  protected NodeImpl() {
  }

  /////////////////////////
  // Node interface //
  /////////////////////////

  /**
   * See DOM specification
   */
  public Node appendChild(Node newChild) throws DOMException {
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
        "No modification allowed error: " + "the node is read only.");
  }

  /**
   * See DOM specification
   */
  public Node cloneNode(boolean deep) {
    // Throws an unchecked exception, not DOMException, so callers catching only DOMException will
    // not catch it.
    throw new UnsupportedOperationException(
        "The clone node operation is not supported.");
  }

  /**
   * See DOM specification
   */
  public NamedNodeMap getAttributes() {
    // Null for node kinds without attributes; ElementImpl overrides this with a never-null map.
    return null;
  }

  /**
   * See DOM specification
   */
  public NodeList getChildNodes() {
    // A shared empty list, so callers never receive null.
    return NodeListImpl.EMPTY_NODE_LIST;
  }

  /**
   * See DOM specification
   */
  public Node getFirstChild() {
    return null;
  }

  /**
   * See DOM specification
   */
  public Node getLastChild() {
    return null;
  }

  /**
   * See DOM specification
   */
  public String getLocalName() {
    return null;
  }

  /**
   * See DOM specification
   */
  public String getNamespaceURI() {
    return null;
  }

  /**
   * See DOM specification
   */
  public Node getNextSibling() {
    return null;
  }

  /**
   * See DOM specification
   */
  public String getNodeName() {
    return null;
  }

  /**
   * See DOM specification
   */
  public short getNodeType() {
    // should be implemented in derived classes
    return 0;
  }

  /**
   * See DOM specification
   */
  public String getNodeValue() throws DOMException {
    return null;
  }

  /**
   * See DOM specification
   */
  public Document getOwnerDocument() {
    // Null until setOwnerDocument is called.
    return m_ownerDocument;
  }

  /**
   * See DOM specification
   */
  public Node getParentNode() {
    return null;
  }

  /**
   * See DOM specification
   */
  public String getPrefix() {
    return null;
  }

  /**
   * See DOM specification
   */
  public Node getPreviousSibling() {
    return null;
  }

  /**
   * See DOM specification
   */
  public boolean hasAttributes() {
    return false;
  }

  /**
   * See DOM specification
   */
  public boolean hasChildNodes() {
    return false;
  }

  /**
   * See DOM specification
   */
  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
        "No modification allowed error: " + "the node is read only.");
  }

  /**
   * See DOM specification
   */
  public boolean isSupported(String feature, String version) {
    // The feature name is matched ignoring case, but the version must be exactly "1.0" or "2.0"; a
    // null version or "3.0" gives false.
    return ("Core".equalsIgnoreCase(feature)
        && ("2.0".equals(version) || "1.0".equals(version)));
  }

  /**
   * See DOM specification
   */
  public void normalize() {
    // normalize would change the tree, but it throws an unchecked exception instead of
    // DOMException.
    throw new UnsupportedOperationException(
        "The normalize operation is not supported.");
  }

  /**
   * See DOM specification
   */
  public Node removeChild(Node oldChild) throws DOMException {
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
        "No modification allowed error: " + "the node is read only.");
  }

  /**
   * See DOM specification
   */
  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
        "No modification allowed error: " + "the node is read only.");
  }

  /**
   * See DOM specification
   */
  public void setNodeValue(String nodeValue) throws DOMException {
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
        "No modification allowed error: " + "the node is read only.");
  }

  /**
   * See DOM specification
   */
  public void setPrefix(String prefix) throws DOMException {
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
        "No modification allowed error: " + "the node is read only.");
  }

  ///////////////////////////
  // Init methods (internal) //
  ///////////////////////////

  /**
   * Sets owner document of this node
   *
   * @param ownerDocument
   *                the document this node belongs to or {@code null}
   */
  protected void setOwnerDocument(Document ownerDocument) {
    // May be set to null.
    m_ownerDocument = ownerDocument;
  }

  /**
   * Comparing document positions is not supported.
   *
   * @param other
   *          the node to compare against this node
   *
   * @throws DOMException
   *           NOT_SUPPORTED_ERR: always.
   */
  public short compareDocumentPosition(Node other) throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
        "The compare document position operation is not supported.");
  }

  /**
   * The base URI is not supported.
   *
   * @throws UnsupportedOperationException always
   */
  public String getBaseURI() {
    throw new UnsupportedOperationException(
        "The get base URI operation is not supported.");
  }

  /**
   * Specialized feature objects are not supported.
   *
   * @param feature The name of the feature requested (case-insensitive).
   * @param version This is the version number of the feature to test.
   *
   * @throws UnsupportedOperationException always
   */
  public Object getFeature(final String feature, final String version) {
    throw new UnsupportedOperationException(
        "The get feature operation is not supported.");
  }

  /**
   * The text content is not supported.
   *
   * @throws DOMException
   *           NOT_SUPPORTED_ERR: always.
   */
  public String getTextContent() throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
        "The get text content operation is not supported.");
  }

  /**
   * User data is not supported.
   *
   * @param key The key the object is associated to.
   *
   * @throws UnsupportedOperationException always
   */
  public Object getUserData(final String key) {
    throw new UnsupportedOperationException(
        "The get user data operation is not supported.");
  }

  /**
   * Checking the default namespace is not supported.
   *
   * @param namespaceURI The namespace URI to look for.
   *
   * @throws UnsupportedOperationException always
   */
  public boolean isDefaultNamespace(final String namespaceURI) {
    throw new UnsupportedOperationException(
        "The checking default namespace operation is not supported.");
  }

  /**
   * Testing nodes for equality is not supported.
   *
   * @param arg The node to compare equality with.
   *
   * @throws UnsupportedOperationException always
   */
  public boolean isEqualNode(final Node arg) {
    throw new UnsupportedOperationException("The equal node operation is not supported.");
  }

  /**
   * Testing nodes for sameness is not supported.
   *
   * @param other The node to test against.
   *
   * @throws UnsupportedOperationException always
   */
  public boolean isSameNode(Node other) {
    // This throws, so node identity has to be tested with == instead.
    throw new UnsupportedOperationException("The 'is same node' operation is not supported.");
  }

  /**
   * Looking up a namespace URI is not supported.
   *
   * @param prefix
   *          The prefix to look for.
   *
   * @throws UnsupportedOperationException always
   */
  public String lookupNamespaceURI(String prefix)
  {
    // Namespace lookups throw even where the element's own namespace is known.
    throw new UnsupportedOperationException("The 'look up namespace URI' operation is not supported.'");
  }

  /**
   * Looking up a prefix is not supported.
   *
   * @param namespaceURI The namespace URI to look for.
   *
   * @throws UnsupportedOperationException always
   */
  public String lookupPrefix(String namespaceURI)
  {
    throw new UnsupportedOperationException("The 'look up prefix' operation is not supported.'");
  }

  /**
   * The node is read only, so the text content cannot be set.
   *
   * @param textContent The textContent to set at this node.
   *
   * @throws DOMException
   *           NO_MODIFICATION_ALLOWED_ERR: always.
   */
  public void setTextContent(String textContent) throws DOMException
  {
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
        "No modification allowed error: " + "the node is read only.");
  }

  /**
   * User data is not supported.
   *
   * @param key The key to associate the object to.
   * @param data The object to associate to the given key.
   * @param handler The handler to associate to that key.
   *
   * @throws UnsupportedOperationException always
   */
  public Object setUserData(final String key, final Object data, final UserDataHandler handler)
  {
    throw new UnsupportedOperationException("The 'set user data' operation is not supported.");
  }
}
