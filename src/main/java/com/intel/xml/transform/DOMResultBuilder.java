package com.intel.xml.transform;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the DOM of the result when the transform method receives a
 * DOMResult.
 */
final class DOMResultBuilder extends DefaultHandler
        implements LexicalHandler {

    /**
     * The prefix of a namespace declaration for a XML node.
     */
    private static final String XMLNS_PREFIX = "xmlns";
    /**
     * XMLNamespace URI, from http://www.w3.org/TR/xml-names.
     */
    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
    /**
     * XML namespace URI constant.
     */
    private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";
    /**
     * Some prefix constants.
     */
    private static final String XML_PREFIX = "xml:";
    /**
     * DOM document object that owns all nodes in this handler's output tree.
     */
    private final Document ownerDocument_;
    /**
     * Root of the DOMResult, where the output DOM is built.
     */
    private Node parentNode_;
    /**
     * The sibling before which the output DOM is built.
     */
    private final Node nextSibling_;
    /**
     * Kept so that endDocument can hand the built node back when the result came with no node.
     */
    private final DOMResult m_domResult;
    /**
     * Node to which output is currently appended.
     */
    private Node currentNode_;
    /**
     * Map of currently active namespace declarations. List of name-value
     * pairs.
     */
    private ArrayList<String> m_nsDeclarations;
    /**
     * To keep track of whether the fragment is a well-formed, i.e., it is has
     * only one Element node and no Text node at the top level.
     */
    private boolean m_isFragmentWellFormedDocument = true;
    /**
     * To keep track of whether a first element node is added to the created
     * DocumentFragment.
     */
    private boolean m_firstElementAdded = false;
    /**
     * Keeps track whether a node we are at is inside a CDATA section
     */
    private boolean m_inCDATASection = false;

    /**
     * Creates a builder for the given DOMResult. If the result has no node, a
     * new Document is created to own the output.
     *
     * @param result the result receiving the output DOM
     */
    DOMResultBuilder(DOMResult result) throws ParserConfigurationException {

        m_domResult = result;
        parentNode_ = result.getNode();

        if (parentNode_ != null) {
            final short type = parentNode_.getNodeType();
            if (type != Node.DOCUMENT_NODE
                    && type != Node.DOCUMENT_FRAGMENT_NODE
                    && type != Node.ELEMENT_NODE) {
                String msg = "In DOMResult the node is not a Document node, a"
                        + " DocumentFragment node, or a Element node.";
                throw new IllegalArgumentException(msg);
            }
            if (type == Node.DOCUMENT_NODE) {
                // A Document node owns itself, and its getOwnerDocument() is null, so it must be
                // handled apart from the other node types.
                ownerDocument_ = (Document) parentNode_;
            } else {
                ownerDocument_ = parentNode_.getOwnerDocument();
                if (ownerDocument_ == null) {
                    String msg = "In DOMResult the node that is not a Document"
                            + " object does not have an owner document.";
                    throw new IllegalArgumentException(msg);
                }
            }
            // Used only when the result has a node; with no parent there is nothing to insert
            // before.
            nextSibling_ = result.getNextSibling();
        } else {
            ownerDocument_
                    = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            nextSibling_ = null;
        }
        // All output is collected in one fragment and attached in a single step in endDocument.
        currentNode_ = ownerDocument_.createDocumentFragment();
        // Holds name and value in alternating slots, so its size is always even. For example, one
        // declaration takes two slots: "xmlns:p" and its URI.
        m_nsDeclarations = new ArrayList<String>(32);
    }

// -- DefaultHandler --------------------------------------------------------
    /**
     * This method implements the SAX characters(,,) handler
     *
     * @param ch char buffer
     * @param s start position in buffer
     * @param l length of data in buffer
     * @throws SAXException wraps any DOM exceptions
     */
    @Override
    public void characters(char[] ch, int s, int l)
            throws SAXException {
        assert 0 != l;
        assert null != currentNode_;

        final String str = new String(ch, s, l);
        try {
            final Node last = currentNode_.getLastChild();
            // Concatenate string if previous node is of the same kind (text, or CDATA when in CDATA)
            final short type
                    = !m_inCDATASection ? Node.TEXT_NODE : Node.CDATA_SECTION_NODE;
            // Joins adjacent character chunks into one node, but only when the last node has the
            // same kind. A text chunk after a CDATA section therefore starts a new node.
            if (null != last && last.getNodeType() == type) {
                ((Text) last).appendData(str);
            } else {
                final Node text
                        = !m_inCDATASection
                                ? ownerDocument_.createTextNode(str)
                                : ownerDocument_.createCDATASection(str);
                currentNode_.appendChild(text);
                //If we are in here, then a Text node has been added as a child of a
                //DocumentFragment. If a Text node is added as a child of a DocumentFragment
                //we need to set m_isFragmentWellFormedDocument variable to false, which was initially true.
                if (currentNode_.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                    m_isFragmentWellFormedDocument = false;
                }
            }
        } catch (final DOMException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int s, int l)
            throws SAXException {
        characters(ch, s, l);
    }

    /**
     * This method implements the SAX endDocument() handler.
     *
     * @throws SAXException wraps any DOM exceptions
     */
    @Override
    public void endDocument()
            throws SAXException {
        assert null != currentNode_;
        assert currentNode_.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE;

        try {
            if (null != parentNode_) {
                // With a caller-supplied parent, the fragment's children are inserted before
                // nextSibling_. A null nextSibling_ appends them at the end.
                parentNode_.insertBefore(currentNode_, nextSibling_);
            } else {
                parentNode_ = currentNode_;
                //Create a Document node if it is a valid document node with one root Element node and
                //nothing else.
                if (m_isFragmentWellFormedDocument) {
                    ownerDocument_.appendChild(currentNode_);
                    parentNode_ = ownerDocument_;
                }
                // If DOMResult contained a null Node, must set it to the transformer
                // after we're done building it.
                m_domResult.setNode(parentNode_);
            }
        } catch (final DOMException e) {
            throw new SAXException(e);
        }
    }

    /**
     * This method implements the SAX endElement() handler.
     *
     * @param namespaceURI Namespace URI or empty string
     * @param localName local (unprefixed) name of the element tag
     * @param qnameString qualified name for the element tag
     * @throws SAXException wraps any DOM exceptions
     */
    @Override
    public void endElement(String namespaceURI, String localName,
            String qnameString) throws SAXException {
        // Steps back up to the parent; this relies on start and end events being balanced.
        currentNode_ = currentNode_.getParentNode();
        assert null != currentNode_;

    }

    /**
     * This method implements the SAX processingInstruction() handler.
     *
     * @param target processing-instruction target
     * @param data processing-instruction data, or empty string
     * @throws SAXException wraps any DOM exceptions
     */
    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
        assert null != currentNode_;

        try {
            currentNode_.appendChild(ownerDocument_.createProcessingInstruction(target, data));
        } catch (final DOMException e) {
            throw new SAXException(e);
        }
    }

    /**
     * This method implements the SAX startElement() handler. Pending namespace
     * declarations are added to the new element before its attributes.
     *
     * @param namespaceURI Namespace URI or empty string
     * @param localName local (unprefixed) name of the element tag
     * @param qnameString qualified name for the element tag
     * @throws SAXException wraps any DOM exceptions
     */
    @Override
    public void startElement(String namespaceURI, String localName,
            String qnameString, Attributes atts)
            throws SAXException {
        assert null != currentNode_;
        assert null != namespaceURI;
        assert null != localName;
        assert 0 != qnameString.length();

        try {
            if (namespaceURI.length() == 0) {
                // DOM expects a null namespace for "no namespace"; SAX passes an empty string
                // instead.
                namespaceURI = null;
            }
            final Element element = ownerDocument_.createElementNS(namespaceURI, qnameString);
            //
            // Add namespace declarations first.
            //
            assert m_nsDeclarations.size() % 2 == 0; // has to be even!
            // Declarations collected by startPrefixMapping since the previous element belong to
            // this element, and they are set before the ordinary attributes.
            for (int i = 0, n = m_nsDeclarations.size(); i < n; i += 2) {
                element.setAttributeNS(XMLNS_URI, m_nsDeclarations.get(i),
                        m_nsDeclarations.get(i + 1));
            }

            final int n = atts.getLength();
            for (int i = 0; i < n; i++) {
                String attributeQName = atts.getQName(i);
                String attUri = atts.getURI(i);

                assert attributeQName != null;
                assert attributeQName.length() != 0;
                assert attUri != null;

                // SAX may report an empty URI for xml: attributes, so the fixed XML namespace is
                // forced here; setAttributeNS needs it for the xml prefix.
                if (attributeQName.startsWith(XML_PREFIX)) {
                    attUri = XML_URI;
                }
                if (attUri.length() == 0) {
                    // configure Attr node
                    element.setAttribute(attributeQName, atts.getValue(i));
                } else {
                    // configure Attr node in namespace
                    element.setAttributeNS(attUri, attributeQName, atts.getValue(i));
                }
            }
            currentNode_.appendChild(element);
            // check node types and properties to determine if this is a well-fomred document fragment,
            // provided we have added at least one element
            if (currentNode_.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE
                    && m_firstElementAdded) {
                // OK, once we already have an element node and a new second element
                // node is being added, this means we can't have a well formed document fragment.
                m_isFragmentWellFormedDocument = false;
            }
            if (!m_firstElementAdded) {
                m_firstElementAdded = true;
            }
            currentNode_ = element;
            // Clears the pending declarations so they do not carry over to the next element.
            m_nsDeclarations.clear();
        } catch (final DOMException e) {
            throw new SAXException(e);
        }
    }

    /**
     * This method implements the SAX LexicalHandler comment() handler
     *
     * @param ch char buffer
     * @param s start position in buffer
     * @param l length of data in buffer
     * @throws SAXException wraps any DOM exceptions
     */
    @Override
    public void comment(char[] ch, int s, int l)
            throws SAXException {
        assert null != currentNode_;

        final String str = new String(ch, s, l);
        try {
            currentNode_.appendChild(ownerDocument_.createComment(str));
        } catch (final DOMException e) {
            throw new SAXException(e);
        }
    }

    /**
     * This method implements the SAX startPrefixMapping() handler
     *
     * @param prefix namespace prefix
     * @param uri uri for namespace
     * @throws SAXException never thrown here
     */
    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        assert null != prefix;
        assert null != uri;

        // The xml prefix is bound implicitly and needs no declaration
        if (prefix.equals("xml")) {
            return;
        }

        String declAttributeName = XMLNS_PREFIX;
        // The default namespace (empty prefix) is declared as plain "xmlns"; any other prefix
        // becomes "xmlns:prefix".
        if ((prefix != null) && (prefix.length() != 0)) {
            declAttributeName = declAttributeName + ":" + prefix;
        }

        m_nsDeclarations.add(declAttributeName);
        m_nsDeclarations.add(uri);
    }

    /**
     * This method implements the SAX LexicalHandler startCDATA handler
     *
     * @throws SAXException never thrown here
     */
    public void startCDATA()
            throws SAXException {
        // This only changes the node kind chosen for later characters calls; no node is created
        // here.
        m_inCDATASection = true;
    }

    /**
     * This method implements the SAX LexicalHandler endCDATA handler
     *
     * @throws SAXException never thrown here
     */
    public void endCDATA()
            throws SAXException {
        m_inCDATASection = false;
    }

    /**
     * This method implements the SAX LexicalHandler startDTD handler. Empty
     * since the DTD is not kept in DOM.
     *
     * @throws SAXException never thrown here
     */
    public void startDTD(String name, String publicId, String systemId)
            throws SAXException {
    }

    /**
     * This method implements the SAX LexicalHandler endDTD handler. Empty since
     * the DTD is not kept in DOM.
     *
     * @throws SAXException never thrown here
     */
    public void endDTD()
            throws SAXException {
    }

    /**
     * This method implements the SAX LexicalHandler startEntity handler. Empty
     * since no entities are kept in DOM
     *
     * @throws SAXException never thrown here
     */
    public void startEntity(String name)
            throws SAXException {
    }

    /**
     * This method implements the SAX LexicalHandler endEntity handler. Empty
     * since no entities are kept in DOM
     *
     * @throws SAXException never thrown here
     */
    public void endEntity(String name)
            throws SAXException {
    }
}
