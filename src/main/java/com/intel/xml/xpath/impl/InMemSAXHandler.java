/*
 * Turns SAX content and lexical events into calls on an InMemEventStreamBuilder that writes to the
 * given EventStream. A start element is not written at once: startElement gathers its name,
 * namespace declarations and attributes into one reused StartElement and marks it pending. The
 * next characters, comment, processing instruction, startElement or endElement call writes it
 * first. When coalescing is on, adjacent text runs are buffered and flushed as one write before
 * any other content event, or when the buffer would reach MAX_CHARS. The public m_currentNode,
 * m_currentDOMData and m_currentNNM fields, assigned nowhere else here, let writes record stream
 * offsets for DOM nodes through ESIIConvert.markOffset.
 */
package com.intel.xml.xpath.impl;

import com.intel.xml.esii.impl.WSStripInfo;
import com.intel.xml.util.impl.GrowableCharSequence;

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

public class InMemSAXHandler
implements ContentHandler, LexicalHandler {
	private static final Logger      LOG        = Logger.getLogger(InMemSAXHandler.class.getName());
	/**
	 * Coalescing limit: once buffered length plus an incoming run would reach 1024 or more, the
	 * buffer is flushed and the run is written directly instead of appended; for example 1000
	 * buffered plus 30 new gives 1030, so the 1000 are flushed and the 30 written alone.
	 */
	private static final int MAX_CHARS = 1024;

	private final InMemEventStreamBuilder  m_builder;
	/**
	 * Null when coalescing is off; every caller of commitCharacters checks for null first, since
	 * that method does not.
	 */
	private final GrowableCharSequence m_chars;
	/**
	 * Set at the end of startElement and cleared by commitStartElement, even when the write fails.
	 */
	private boolean m_isStartElementPending = false;
	/**
	 * A single StartElement is reused for every element and reset after each commit, so it only
	 * ever holds the element that is currently pending.
	 */
	private final InMemEventStreamBuilder.StartElement         m_startElement;
	public final EventStream m_stream ;
	private final NamespaceSupport m_namespaces;
	/**
	 * True when the next startElement must push a new NamespaceSupport context; startPrefixMapping
	 * pushes early and clears it, so mappings reported before startElement land in that element's
	 * context without a second push.
	 */
	private boolean m_startNewNsContext;
	public Node m_currentNode = null;
	public DOMData m_currentDOMData = null;
	public NamedNodeMap m_currentNNM = null;

	/**
	 * 
	 * @param stream -- InMemEventStream
	 * @param isCoalescing -- whether to coalesce consecutive Characters i.e. character data in the same node.
	 * @throws SAXException
	 */
	public InMemSAXHandler(EventStream stream, boolean isCoalescing)
	throws SAXException {
	    // Builds the builder over the stream and gives it a back-reference to this handler. Any
	    // setup failure is rethrown as a SAXException, so the final fields are never left
	    // unassigned.
	    m_stream = stream;
		m_chars = (isCoalescing) ? new GrowableCharSequence() : null;
	    try {
			m_builder = new InMemEventStreamBuilder(m_stream);
			m_builder.m_SaxHandle = this;
		    m_startElement = m_builder.new StartElement();
		} catch (final Exception e) {
			throw wrap(e);
		}
		m_namespaces = new NamespaceSupport();
		m_startNewNsContext = true;
	}
	
	/**
	 * 
	 * @param stream -- InMemEventStream
	 * @param isCoalescing -- whether to coalesce consecutive Characters i.e. character data in the same node.
	 * @throws SAXException
	 */
	public InMemSAXHandler(EventStream stream, boolean isCoalescing, WSStripInfo info)
	throws SAXException {
	    // Same setup as the two-argument constructor, except the builder also receives the
	    // WSStripInfo.
	    m_stream = stream;
		m_chars = (isCoalescing) ? new GrowableCharSequence() : null;
	    try {
			m_builder = new InMemEventStreamBuilder(m_stream, info);
			m_builder.m_SaxHandle = this;
		    m_startElement = m_builder.new StartElement();
		} catch (final Exception e) {
			throw wrap(e);
		}
		m_namespaces = new NamespaceSupport();
		m_startNewNsContext = true;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(final char[] ch, final int start, final int length)
	throws SAXException {
		// Empty or negative runs produce no event and leave a pending start element uncommitted.
		if (length <= 0) {
			return;
		}
		// The pending start tag must reach the stream before its text. Afterwards, a nonzero
		// getLastParentLag value is recorded as an offset for the current node's parent, unless
		// OffsetToNode already holds that offset.
		if (m_isStartElementPending) {
			commitStartElement();
			// setup mapping s nodes to offset for last parent node
			if(m_currentNode != null && m_currentDOMData != null){
				long rightpos = m_builder.getLastParentLag();
				if(rightpos != 0L && !m_currentDOMData.OffsetToNode.containsKey(new Long (rightpos) ))
				ESIIConvert.markOffset(m_currentNode.getParentNode(), rightpos, m_currentDOMData);
			}

		}
		try {
			// Without coalescing, each run is written immediately, after the current node's offset
			// is marked.
			if (m_chars == null) {
				ESIIConvert.markOffset(m_currentNode, m_stream, 0, m_currentDOMData);
				m_builder.writeCharacters(ch, start, length);
			} else {
				if (m_chars.length() + length >= MAX_CHARS) {
					commitCharacters();
					ESIIConvert.markOffset(m_currentNode, m_stream, 0, m_currentDOMData);
					m_builder.writeCharacters(ch, start, length);
				} else {
					//assure if moved to next currentNode sets next Offset to marker location
					if(m_currentNode != null && m_currentDOMData != null && 
							(m_builder.m_CurrentCoalesceNode == null ||
							!  m_currentNode.equals(m_builder.m_CurrentCoalesceNode) && 
							m_currentDOMData.NodeToOffset.containsKey(m_builder.m_CurrentCoalesceNode)) ){
						//store tag collapsed node so can set its node to offset on end gtag
						m_builder.m_CurrentCoalesceNode = m_currentNode;
					}
					// The run is only buffered here; it reaches the stream on the next
					// commitCharacters. The builder's m_CurrentCoalesceNode is switched to the
					// current node when it is unset, or when it differs and already has an entry
					// in NodeToOffset.
					m_chars.append(ch, start, length);
				}
			}
		} catch (final Exception e) {
			throw wrap(e);
		}
	}

	public void comment(final char[] ch, final int start, final int length) 
	throws SAXException {
		// Flushes the pending start tag and any buffered text first, so the comment keeps its
		// place in document order.
		if (m_isStartElementPending) {
			commitStartElement();
			if(m_currentNode != null && m_currentDOMData != null){
				long rightpos = m_builder.getLastParentLag();
				if(rightpos != 0L && !m_currentDOMData.OffsetToNode.containsKey(new Long (rightpos) )){
				ESIIConvert.markOffset(m_currentNode.getParentNode(), rightpos, m_currentDOMData);
				}
			}

		} 
		if(m_chars != null){
			commitCharacters();
		}
		ESIIConvert.markOffset(m_currentNode, m_stream, 0, m_currentDOMData);
		try {
			m_builder.writeComment(new String(ch, start, length));
		} catch (final Exception e) {
			throw wrap(e);
		}
	}

	/**
	 * CDATA boundaries are not marked; the section's content arrives through characters and is
	 * treated as ordinary text.
	 */
	public void endCDATA() throws SAXException {
	}

	public void startCDATA() throws SAXException {
	}
	
	public void endDocument() throws SAXException {
		try {
			m_builder.writeEndDocument();
		} catch (final Exception e) {
			throw wrap(e);
		}	
	}
	
	public void startDTD(String name, String publicId, String systemId)
	throws SAXException {
		// not represented in the event stream
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(final String uri, final String localName,
			final String qName) throws SAXException {
		// Pops the context pushed by the matching startElement or startPrefixMapping.
		m_namespaces.popContext();
		// For an empty element, the start tag is still pending here and is written just before its
		// end.
		if (m_isStartElementPending) {
			commitStartElement();
		}
		if (m_chars != null) {
			commitCharacters();
		}
		// Unlike the other handlers, the lag offset is recorded against the current node itself
		// rather than its parent.
		if(m_currentNode != null && m_currentDOMData != null){
			long rightpos = m_builder.getLastParentLag();
			if(rightpos != 0L && !m_currentDOMData.OffsetToNode.containsKey(new Long (rightpos) ))
			ESIIConvert.markOffset(m_currentNode, rightpos, m_currentDOMData);
		}

		try {
			m_builder.writeEndElement();
		} catch (final Exception e) {
			throw wrap(e);
		}
	}
	
	/**
	 * Entities are not represented in the event stream.
	 */
	public void endEntity(String name) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(final String prefix) throws SAXException {
		// do nothing
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(final char[] ch, final int start,
			final int length) throws SAXException {
		// treated as ordinary character data
		characters(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(final String target, final String data)
			throws SAXException {

		// Same ordering as comment: pending start tag, then buffered text, then the instruction.
		if (m_isStartElementPending) {
			commitStartElement();
			// setup mapping s nodes to offset for last parent node
			if(m_currentNode != null && m_currentDOMData != null){
				long rightpos = m_builder.getLastParentLag();
				if(rightpos != 0L && !m_currentDOMData.OffsetToNode.containsKey(new Long (rightpos) )){
				ESIIConvert.markOffset(m_currentNode.getParentNode(), rightpos, m_currentDOMData);
				}
			}

		}
		if (m_chars != null) {
			commitCharacters();
		}		
		try {
			ESIIConvert.markOffset(m_currentNode, m_stream, 0, m_currentDOMData);
			m_builder.writeProcessingInstruction(target, data);
		} catch (final Exception e) {
			throw wrap(e);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(final Locator locator) {
		// do nothing
	}

	/**
	 * Skipped entities are ignored.
	 */
	public void skippedEntity(String name) throws SAXException {
		//do nothing
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		LOG.fine("startDocument()");
		try {
			m_builder.writeStartDocument();
		} catch (final Exception e) {
			throw wrap(e);
		}
	}
	
	public void startEntity(String name) throws SAXException {
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName,
			final String qName, final Attributes attributes) throws SAXException {
		// Skips the push when startPrefixMapping has already opened this element's context.
		if (m_startNewNsContext) {
			m_namespaces.pushContext();
		}
		m_startNewNsContext = true;
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("startElement(\"" + uri + "\", \"" + localName + "\", \""
					+ qName + "\", " + attributes);
		}
		// The previous pending start (this element's parent) must be written before m_startElement
		// is reused for this element.
		if (m_isStartElementPending) {
			commitStartElement();
		}
		if (m_chars != null) {
			commitCharacters();
		}		
		if(m_currentNode != null && m_currentDOMData != null){
			long rightpos = m_builder.getLastParentLag();
			if(rightpos != 0L && !m_currentDOMData.OffsetToNode.containsKey(new Long (rightpos) ))
			ESIIConvert.markOffset(m_currentNode.getParentNode(), rightpos, m_currentDOMData);
		}
		try {
			// The first pass declares every namespace attribute, so the second pass can resolve
			// attribute prefixes whatever their order in the tag.
			int i = 0;
			final int n = attributes.getLength();
			for (; i < n; ++i) {
				final String attrNsURI = attributes.getURI(i);
				String attrLocalName = attributes.getLocalName(i);
				final String attrQName = attributes.getQName(i);
				final String attrValue = attributes.getValue(i);
				// An empty attribute URI means namespaces were not reported, so declarations are
				// recognised by qName; for example "xmlns:a" declares prefix "a", and the length
				// check excludes a bare "xmlns:".
				if (attrNsURI.length() == 0) {
					if ("xmlns".equals(attrQName)) {
						declareNamespaceIfNeeded("", attrValue);
					} else if (attrQName.startsWith("xmlns:")
							&& attrQName.length() > 6) {
						attrLocalName = attrQName.substring(6);
						declareNamespaceIfNeeded(attrLocalName, attrValue);
					}
				} else {
					// When URIs are reported, a declaration is recognised by the local name xmlns
					// or by the xmlns namespace URI.
					if ("xmlns".equals(attrLocalName)) {
						declareNamespaceIfNeeded("", attrValue);
					} else if("http://www.w3.org/2000/xmlns/".equals(attrNsURI)) {
						declareNamespaceIfNeeded(attrLocalName, attrValue);
					}
				}
			}
			// The second pass skips declarations and adds only real attributes, with their
			// resolved prefix and URI.
			for (i = 0; i < n; ++i) {
				String attrNsURI = attributes.getURI(i);
				String attrLocalName = attributes.getLocalName(i);
				final String attrQName = attributes.getQName(i);
				final String attrValue = attributes.getValue(i);
				String attrPrefix = null;
				if (attrNsURI.length() == 0) {
					if ("xmlns".equals(attrQName)
							|| (attrQName.startsWith("xmlns:") && attrQName
									.length() > 6)) {
						continue;
					} else {
						// For example, "a:id" gives prefix "a", local name "id" and the URI bound
						// to "a"; an unprefixed attribute keeps its empty URI.
						attrPrefix = getPrefixFromQName(attrQName);
						final int attrPrefixLen = attrPrefix.length();
						if (0 != attrPrefixLen) {
							attrLocalName = attrQName.substring(attrPrefixLen + 1);
							attrNsURI = m_namespaces.getURI(attrPrefix);
						} else {
							attrLocalName = attrQName;
						}
					}
					
				} else {
					if ("xmlns".equals(attrLocalName) || "http://www.w3.org/2000/xmlns/".equals(attrNsURI)) {
						continue;
					}
					attrPrefix = getPrefixAndDeclare(attrNsURI, attrQName);
				}
				// When a NamedNodeMap is set, the DOM attribute with the same index i is paired
				// with this SAX attribute.
				m_startElement.addAttribute(attrNsURI, attrPrefix,
						attrLocalName, attrValue, 
								(m_currentNNM != null) ? m_currentNNM.item(i) : null, m_currentDOMData
				);
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine("attr " + i + ": uri-\"" + attrNsURI
							+ "\" prefix=\"" + attrPrefix + "\" name=\""
							+ attrLocalName + "\" value=\"" + attrValue + "\"");
				}
			}
			String prefix;
			// The element name is resolved like an attribute: with no URI the prefix is split from
			// qName and looked up; otherwise the qName prefix is taken and declared if needed.
			if (uri.length() == 0) {
				prefix = getPrefixFromQName(qName);
				final int prefixLen = prefix.length();
				if (0 != prefixLen) {
					localName = qName.substring(prefixLen + 1);
				} else {
					localName = qName;
				}
				uri = m_namespaces.getURI(prefix);
			} else {
				prefix = getPrefixAndDeclare(uri, qName);
			}
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("prefix=\"" + prefix + "\", localName=\"" + localName
						+ "\", uri\"" + uri + "\"");
			}
			m_startElement.setName(uri, prefix, localName);
			// The start tag is not written here; the next event commits it.
			m_isStartElementPending = true;
		} catch (final Exception e) {
			throw wrap(e);
		}
	}
	
	/**
	 * The reserved prefixes xml and xmlns are never declared.
	 */
	private void declareNamespaceIfNeeded(final String prefix, final String uri) {
		if ("xml".equals(prefix) || "xmlns".equals(prefix)) {
			return;
		}
		final String declaredURI = m_namespaces.getURI(prefix);
		// A prefix already bound to the same URI in an enclosing context is not redeclared, so the
		// StartElement only receives new or changed bindings.
		if (null == declaredURI || !uri.equals(declaredURI)) {
			//if not already declared do so
			m_namespaces.declarePrefix(prefix, uri);
			m_startElement.addNamespace(uri, prefix);
		}

	}
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(final String prefix, final String uri)
			throws SAXException {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("startPrefixMapping(\"" + prefix + "\", \"" + uri + "\")");
		}
		// SAX reports prefix mappings before their startElement, so the element's context is
		// opened here.
		if(m_startNewNsContext) {
			m_namespaces.pushContext();
			m_startNewNsContext = false;
		}
		declareNamespaceIfNeeded(prefix, uri);
		
	}

	
	private void commitCharacters() throws SAXException {
		// An empty buffer writes nothing. The buffer is cleared in finally, so text that failed to
		// write is not written again with the next run.
		if (m_chars.length() > 0) {
			try {
				m_builder.writeCharacters(CharBuffer.wrap(m_chars));
			} catch (final Exception e) {
				throw wrap(e);
			} finally {
				m_chars.setLength(0);
			}
		}
	}

	/**
	 * The reset and flag clear in finally mean a failed write never leaves the element pending.
	 */
	private void commitStartElement() throws SAXException {
		try {
			m_builder.writeStartElement(m_startElement);
		} catch (final Exception e) {
			throw wrap(e);
		} finally {
			m_startElement.reset();
			m_isStartElementPending = false;
		}
	}

	/**
	 * For example "a:b" gives "a", and "b" gives the empty prefix.
	 */
	private String getPrefixFromQName(final String qName) {
		final int ix = qName.indexOf(':');
		return (ix == -1) ? "" : qName.substring(0, ix);
	}

	/**
	 * With a qName, the prefix is taken from it and bound to the parser's URI when needed. Without
	 * one, an existing prefix for the URI is looked up, falling back to "" when the URI is the
	 * default namespace; otherwise a SAXException is thrown.
	 */
	private String getPrefixAndDeclare(final String uri, final String qName)
			throws SAXException {
		String prefix = null;
		if (0 != qName.length()) {
			prefix = getPrefixFromQName(qName);
			declareNamespaceIfNeeded(prefix, uri);
		} else {
			prefix = m_namespaces.getPrefix(uri);
			if (null == prefix
					&& uri.equals(m_namespaces.getURI(""))) {
				prefix = "";
			} else if (null == prefix) {
				throw new SAXException("Undeclared namespace: " + uri);
			}
		}
		return prefix;
	}

	/**
	 * Keeps the original exception as the cause and reuses its message.
	 */
	private SAXException wrap(final Exception e) {
		return new SAXException(e.getMessage(), e);
	}

	public void endDTD() throws SAXException {
		// not represented in the event stream
	}
}
