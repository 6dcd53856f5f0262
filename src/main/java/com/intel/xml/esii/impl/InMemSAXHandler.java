/*
 * Receives SAX content and lexical events and turns them into writes on an InMemEventStreamBuilder
 * that fills the given EventStream. A start tag is not written when it arrives: its name,
 * namespaces and attributes are gathered in one reusable StartElement and committed by whichever
 * event comes next (text, comment, processing instruction, child start, or end). In coalescing
 * mode, adjacent text chunks are buffered and flushed as a single run before any other event, or
 * earlier once the buffer would reach MAX_CHARS. A NamespaceSupport tracks scopes:
 * startPrefixMapping and startElement share one pushed context per element, and endElement pops
 * it. When a caller sets the public m_current* fields, each event also records stream offsets
 * against DOM nodes through ESIIConvert.markOffset.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.util.impl.GrowableCharSequence;
import com.intel.xml.xpath.impl.DOMData;

import java.nio.CharBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Builds an event stream in memory. This is accomplished using
 * an {@link InMemEventStreamBuilder}.
 */

public class InMemSAXHandler implements ContentHandler, LexicalHandler {

    private static final Logger LOG = Logger.getLogger(InMemSAXHandler.class.getName());

    /**
     * Limit for the coalescing buffer, e.g. 1000 chars buffered plus a 30-char chunk gives 1030 >=
     * 1024, so the buffer is flushed and the chunk is written directly instead of appended.
     */
    private static final int MAX_CHARS = 1024;

    private final InMemEventStreamBuilder m_builder;

    /**
     * Null when not coalescing; every text path chooses its mode by testing this for null.
     */
    private final GrowableCharSequence m_chars;

    /**
     * True from startElement until the next event commits m_startElement into the builder.
     */
    private boolean m_isStartElementPending = false;

    /**
     * Single instance reused for every element; commitStartElement resets it after each write.
     */
    private final InMemEventStreamBuilder.StartElement m_startElement;

    public final EventStream m_stream;

    private final NamespaceSupport m_namespaces;

    /**
     * True means the next startElement must push its own namespace context; false means
     * startPrefixMapping has already pushed the context for the coming element.
     */
    private boolean m_startNewNsContext;

    /**
     * Set from outside; when this and m_currentDOMData are non-null, committing a start tag also
     * marks the parent node's offset.
     */
    public Node m_currentNode = null;

    public DOMData m_currentDOMData = null;

    /**
     * When set, item(i) at the SAX attribute's own index is passed along with that attribute.
     */
    public NamedNodeMap m_currentNNM = null;

    /**
     * Builder creation failures are rethrown as SAXException; the flag starts true so the first
     * element pushes a context.
     */
    public InMemSAXHandler(EventStream stream, boolean isCoalescing) throws SAXException {
        m_stream = stream;

        m_chars = isCoalescing ? new GrowableCharSequence() : null;

        try {
            m_builder = new InMemEventStreamBuilder(m_stream);
            m_startElement = m_builder.new StartElement();
        } catch (Exception e) {
            throw wrap(e);
        }

        m_namespaces = new NamespaceSupport();
        m_startNewNsContext = true;
    }

    /**
     * Same as the two-argument constructor, but the builder also receives the whitespace strip
     * info.
     */
    public InMemSAXHandler(EventStream stream, boolean isCoalescing, WSStripInfo stripInfo) throws SAXException {
        m_stream = stream;

        m_chars = isCoalescing ? new GrowableCharSequence() : null;

        try {
            m_builder = new InMemEventStreamBuilder(m_stream, stripInfo);
            m_startElement = m_builder.new StartElement();
        } catch (Exception e) {
            throw wrap(e);
        }

        m_namespaces = new NamespaceSupport();
        m_startNewNsContext = true;
    }

    public void characters(final char[] ch, final int start, final int length) throws SAXException {

        // Empty chunks are dropped before anything else, so they neither commit a pending start
        // tag nor mark an offset.
        if (length <= 0)
            return;
        // Text ends the pending start tag; after the commit, a non-zero getLastParentLag offset
        // that has no node in OffsetToNode yet is recorded for the current node's parent, so each
        // offset is registered once.
        if (m_isStartElementPending) {
            commitStartElement();
            // handle non-coalescing text node offsets
            if (m_currentNode != null && m_currentDOMData != null) {
                long rightpos = m_builder.getLastParentLag();
                if (rightpos != 0 && !m_currentDOMData.OffsetToNode.containsKey(new Long(rightpos))) {
                    ESIIConvert.markOffset(m_currentNode.getParentNode(), rightpos, m_currentDOMData);
                }
            }
        }
        try {
            // Non-coalescing mode: each chunk becomes its own text event at offset 0.
            if (null == m_chars) {
                // Non-coalescing: write the text straight through.
                ESIIConvert.markOffset(m_currentNode, m_stream, 0, m_currentDOMData);
                m_builder.writeCharacters(ch, start, length);
            } else {
                // Flushing first keeps the earlier text ahead of this chunk; the chunk then starts
                // a fresh run, so its offset is 0.
                if (m_chars.length() + length >= MAX_CHARS) {
                    commitCharacters();
                    ESIIConvert.markOffset(m_currentNode, m_stream, 0, m_currentDOMData);
                    m_builder.writeCharacters(ch, start, length);
                } else {
                    // The offset is the chunk's position inside the coalesced run, e.g. with 10
                    // chars buffered the next chunk is marked at 10.
                    ESIIConvert.markOffset(m_currentNode, m_stream, m_chars.length(), m_currentDOMData);
                    m_chars.append(ch, start, length);
                }
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void endDocument() throws SAXException {
        try {
            m_builder.writeEndDocument();
        } catch (Exception e) {
            throw wrap(e);
        }

    }

    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // Drops the scope opened for this element by startElement or startPrefixMapping.
        m_namespaces.popContext();
        // An element with no content still has its start tag pending here, so it is written right
        // before its end tag.
        if (m_isStartElementPending) {
            commitStartElement();
            // handle non-coalescing text node offsets
            if (m_currentNode != null && m_currentDOMData != null) {
                long rightpos = m_builder.getLastParentLag();
                if (rightpos != 0 && !m_currentDOMData.OffsetToNode.containsKey(new Long(rightpos))) {
                    ESIIConvert.markOffset(m_currentNode.getParentNode(), rightpos, m_currentDOMData);
                }
            }
        }
        // Buffered text belongs inside this element, so it must be flushed before the end event.
        if (null != m_chars) {
            commitCharacters();
        }

        try {
            m_builder.writeEndElement();
        } catch (Exception e) {
            throw wrap(e);

        }
    }

    /**
     * Scopes are popped as a whole in endElement, so individual mappings need no action here.
     */
    public void endPrefixMapping(final String prefix) throws SAXException {
    }

    public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {
        // Treated as ordinary text, so in coalescing mode it merges with neighbouring character
        // data.
        characters(ch, start, length);

    }

    public void processingInstruction(final String target, final String data) throws SAXException {
        // Same commit-then-flush order as other events, so the instruction lands after any
        // preceding start tag and text.
        if (m_isStartElementPending) {
            commitStartElement();
            // handle non-coalescing text node offsets
            if (m_currentNode != null && m_currentDOMData != null) {
                long rightpos = m_builder.getLastParentLag();
                if (rightpos != 0 && !m_currentDOMData.OffsetToNode.containsKey(new Long(rightpos))) {
                    ESIIConvert.markOffset(m_currentNode.getParentNode(), rightpos, m_currentDOMData);
                }
            }
        }
        if (null != m_chars) {
            commitCharacters();
        }

        try {
            ESIIConvert.markOffset(m_currentNode, m_stream, 0, m_currentDOMData);
            m_builder.writeProcessingInstruction(target, data);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void setDocumentLocator(final Locator locator) {
    }

    public void skippedEntity(final String name) throws SAXException {
    }

    public void startDocument() throws SAXException {
        LOG.fine("startDocument()");

        try {
            m_builder.writeStartDocument();
        } catch (Exception e) {
            throw wrap(e);
        }

    }

    public void startElement(String uri, String localName, final String qName, final Attributes attributes)
            throws SAXException {
        // Reuses the context already opened by startPrefixMapping for this element; the flag is
        // then reset so the next element pushes again.
        if (m_startNewNsContext) {
            m_namespaces.pushContext();
        }

        m_startNewNsContext = true;

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("startElement(\"" + uri + "\", \"" + localName + "\", \"" + qName + "\", " + attributes);
        }

        // A pending start tag here belongs to the parent, which must be written before this child.
        if (m_isStartElementPending) {
            commitStartElement();
            // handle non-coalescing text node offsets
            if (m_currentNode != null && m_currentDOMData != null) {
                long rightpos = m_builder.getLastParentLag();
                if (rightpos != 0 && !m_currentDOMData.OffsetToNode.containsKey(new Long(rightpos))) {
                    ESIIConvert.markOffset(m_currentNode.getParentNode(), rightpos, m_currentDOMData);
                }
            }
        }

        if (null != m_chars) {
            commitCharacters();
        }

        try {
            // Declare the namespaces carried by namespace
            // declaration attributes.
            int i = 0;
            // First pass: register every namespace declaration so the second pass can resolve
            // prefixed attribute names against them.
            int n = attributes.getLength();
            String attrNsURI, attrLocalName, attrQName, attrValue;
            for (; i < n; i++) {
                attrNsURI = attributes.getURI(i);
                attrLocalName = attributes.getLocalName(i);
                attrQName = attributes.getQName(i);
                attrValue = attributes.getValue(i);

                // Declarations can arrive either with no URI and an xmlns qName, or in the xmlns
                // namespace; e.g. "xmlns:a" yields prefix "a", while a bare "xmlns:" is excluded
                // by the length test.
                if (0 == attrNsURI.length()) {
                    // Attribute with no namespace.
                    if ("xmlns".equals(attrQName)) {
                        // Declaration of a default namespace;
                        // declare it.
                        declareNamespaceIfNeeded("", attrValue);
                    } else if (attrQName.startsWith("xmlns:") && attrQName.length() > 6) {
                        // Declaration of a prefixed namespace;
                        // declare it
                        // if required.
                        attrLocalName = attrQName.substring(6);
                        declareNamespaceIfNeeded(attrLocalName, attrValue);
                    }
                } else {
                    // The attribute localName depends on the parser;
                    // declare namespace if the attrLocalName is 'xmlns'
                    // or the attribute is in the 'xmlns' namespace.
                    if ("xmlns".equals(attrLocalName)) {
                        // Declaration of a default namespace;
                        // declare it if required.
                        declareNamespaceIfNeeded("", attrValue);
                    } else if ("http://www.w3.org/2000/xmlns/".equals(attrNsURI)) {
                        // Declaration of a prefixed namespace;
                        // declare it if required.
                        declareNamespaceIfNeeded(attrLocalName, attrValue);
                    }
                }

            }

            // Finally, now that all namespaces are declared
            // and buffered, output the attributes.
            String attrPrefix;
            // Second pass: emit only non-declaration attributes, resolving each one's prefix and
            // URI.
            for (i = 0, attrNsURI = null, attrPrefix = null; i < n; i++) {
                // It's ok to reuse local variables here.
                attrNsURI = attributes.getURI(i);
                attrLocalName = attributes.getLocalName(i);
                attrQName = attributes.getQName(i);
                attrValue = attributes.getValue(i);
                attrPrefix = null;

                if (0 == attrNsURI.length()) {
                    // Attribute with no namespace.
                    if ("xmlns".equals(attrQName) || (attrQName.startsWith("xmlns:") && attrQName.length() > 6)) {
                        // Skip declaration. These were handled previously.
                        continue;
                    } else {
                        // Derive prefix and namespace from the
                        // qualified name.
                        attrPrefix = getPrefixFromQName(attrQName);
                        // E.g. "a:b" gives prefix "a", local name "b" and the URI bound to "a"; an
                        // unprefixed name keeps its empty URI and an empty prefix.
                        int attrPrefixLen = attrPrefix.length();
                        attrLocalName = attrQName;
                        if (0 != attrPrefixLen) {
                            // Attribute with prefix.
                            attrLocalName = attrQName.substring(attrPrefixLen + 1);
                            // NamespaceSupport returns null here when the prefix is unbound.
                            attrNsURI = m_namespaces.getURI(attrPrefix);
                        }

                    }
                } else {
                    // Attribute with namespace and with or without prefix.
                    if ("xmlns".equals(attrLocalName) || "http://www.w3.org/2000/xmlns/".equals(attrNsURI)) {
                        // Skip if declaration. These were handled
                        // previously.
                        continue;
                    } else {
                        // Attribute with namespace.
                        attrPrefix = getPrefixAndDeclare(attrNsURI, attrQName);
                    }
                }

                // The DOM attribute passed is taken by the SAX index i, which also counts the
                // skipped declaration attributes.
                m_startElement.addAttribute(attrNsURI, attrPrefix, attrLocalName, attrValue, m_currentNNM != null ? m_currentNNM
                        .item(i) : null, m_currentDOMData);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("attr " + i + ": uri-\"" + attrNsURI + "\" prefix=\"" + attrPrefix + "\" name=\"" + attrLocalName
                            + "\" value=\"" + attrValue + "\"");
                }
            }

            // Set element prefix and namespace.

            String prefix;
            // No URI from the parser: the prefix and local name are split from the qName, and the
            // URI comes from the current bindings.
            if (uri.length() == 0) {
                // Element has no namespace.
                // Get prefix from qualified name.
                prefix = getPrefixFromQName(qName);
                int prefixLen = prefix.length();
                localName = qName;
                if (0 != prefixLen) {
                    localName = qName.substring(prefixLen + 1);
                }
                // Look up the namespace bound to the prefix.
                uri = m_namespaces.getURI(prefix);
            } else {
                // Element has namespace.
                prefix = getPrefixAndDeclare(uri, qName);
            }

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("prefix=\"" + prefix + "\", localName=\"" + localName + "\", uri\"" + uri + "\"");
            }
            // The start tag stays buffered; the next event writes it.
            m_startElement.setName(uri, prefix, localName);
            m_isStartElementPending = true;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    private void declareNamespaceIfNeeded(String prefix, String uri) {
        // The reserved xml and xmlns prefixes are never declared or emitted.
        if ("xml".equals(prefix) || "xmlns".equals(prefix)) {
            // Ignore "xml" namespace and xmlns prefix
            return;
        }

        String declaredURI = m_namespaces.getURI(prefix);
        // We are not declaring a new namespace if this one
        // is already declared.
        if (null == declaredURI || !uri.equals(declaredURI)) {
            m_namespaces.declarePrefix(prefix, uri);
            m_startElement.addNamespace(uri, prefix);
        }
    }

    public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("startPrefixMapping(\"" + prefix + "\", \"" + uri + "\")");
        }

        // The pending tag belongs to the parent, so it is written before this mapping is added to
        // the child's StartElement; unlike other commit sites, no offset is marked here.
        if (m_isStartElementPending) {
            commitStartElement();
        }
        // Several mappings on one element share a single context, because the flag stays false
        // until startElement resets it.
        if (m_startNewNsContext) {
            m_namespaces.pushContext();
            m_startNewNsContext = false;
        }
        declareNamespaceIfNeeded(prefix, uri);
    }

    private void commitCharacters() throws SAXException {
        // An empty buffer writes nothing; the finally clears the buffer even if the write fails.
        if (m_chars.length() > 0)
            try {
                m_builder.writeCharacters(CharBuffer.wrap(m_chars));
            } catch (Exception e) {
                throw wrap(e);
            } finally {
                m_chars.setLength(0);
            }
    }

    private void commitStartElement() throws SAXException {
        try {
            m_builder.writeStartElement(m_startElement);
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            // Resetting in finally means a failed write does not leave a stale start tag pending.
            m_startElement.reset();
            m_isStartElementPending = false;
        }
    }

    private String getPrefixFromQName(final String qName) {
        // E.g. "a:b" gives "a"; "b" has no colon and gives "".
        final int ix = qName.indexOf(':');
        return -1 == ix ? "" : qName.substring(0, ix);
    }

    private String getPrefixAndDeclare(String uri, final String qName) throws SAXException {

        String prefix = null;
        assert 0 != uri.length();
        // With a qName, its prefix is bound to the URI (declared if not already), so a namespace
        // never announced by xmlns still gets a declaration.
        if (0 != qName.length()) {
            prefix = getPrefixFromQName(qName);
            declareNamespaceIfNeeded(prefix, uri);
        } else {
            // Namespace but no prefixed name.
            // Get the prefix declared for it.
            prefix = m_namespaces.getPrefix(uri);
            if (null == prefix) {
                // No prefix for this namespace.
                if (uri.equals(m_namespaces.getURI(""))) {
                    // Default element namespace is same; use empty
                    // string for prefix.
                    prefix = "";
                } else {
                    // QName namespace expected to be previously declared.
                    throw new SAXException("Undeclared namespace: " + uri);
                }
            }
        }
        return prefix;
    }

    /**
     * The cause is passed to the constructor, which makes it the SAXException's cause.
     */
    private SAXException wrap(Exception e) {
        return new SAXException(e.getMessage(), e);
    }

    public void comment(char[] ch, int start, int length) throws SAXException {

        // Same commit and flush order as text, so the comment follows any pending start tag and
        // buffered text; empty comments are not skipped.
        if (m_isStartElementPending) {
            commitStartElement();
            // handle non-coalescing text node offsets
            if (m_currentNode != null && m_currentDOMData != null) {
                long rightpos = m_builder.getLastParentLag();
                if (rightpos != 0 && !m_currentDOMData.OffsetToNode.containsKey(new Long(rightpos))) {
                    ESIIConvert.markOffset(m_currentNode.getParentNode(), rightpos, m_currentDOMData);
                }
            }
        }
        if (null != m_chars) {
            commitCharacters();
        }
        ESIIConvert.markOffset(m_currentNode, m_stream, 0, m_currentDOMData);
        try {
            m_builder.writeComment(new String(ch, start, length));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * CDATA boundaries are ignored; SAX still delivers CDATA content through characters, where it
     * is handled as plain text.
     */
    public void endCDATA() throws SAXException {
    }

    public void endDTD() throws SAXException {
    }

    public void endEntity(String name) throws SAXException {
    }

    public void startCDATA() throws SAXException {
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }

    public void startEntity(String name) throws SAXException {
    }

}
