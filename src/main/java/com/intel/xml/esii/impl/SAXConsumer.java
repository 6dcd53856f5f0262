/*
 * Turns the encoded event stream, which arrives in byte buffers, into calls on the ContentHandler
 * of a SAXResult. consume pulls events through an EventStreamIterator over an
 * IncrementalEventStream and returns the next buffer to fill, or null once the document has ended.
 * A start element is held back until a non-attribute event arrives, because its attributes follow
 * it in the stream. Two parallel stacks, one of names and one of namespace scopes, mirror the open
 * elements so that end events can report the name and end the prefix mappings. A pooled char
 * buffer serves as the decoding target and is handed back by cleanup.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.util.impl.StringUtils;
import com.intel.xml.util.nio.ByteBufferConsumer;
import com.intel.xml.util.nio.ByteBufferFactory;
import com.intel.xml.util.nio.CharBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Iterator;

import javax.xml.transform.sax.SAXResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SAXConsumer implements ByteBufferConsumer {

    /**
     * Collects the pending element's attributes; cleared at each start element and passed to
     * startElement as this same object.
     */
    private final AttributesImpl m_attributes = new AttributesImpl();

    /**
     * Target of text decoding, taken from the pool at construction; null after cleanup.
     */
    private CharBuffer m_charBuffer = null;

    /** Shared char buffer pool */
    private final CharBufferPool m_charPool;

    private final CharsetDecoder m_decoder;

    /**
     * True from a start-element event until that element is reported to the handler.
     */
    private boolean m_isStartElementPending = false;

    private final EventStreamIterator m_iterator;

    /**
     * Top of the name stack; -1 when no element is open.
     */
    private int m_nameIndex = -1;

    private int m_namespaceIndex = -1;

    /**
     * One entry per open element, in step with the name stack; an entry is null when the iterator
     * gave no scope.
     */
    private NamespaceScope[] m_namespaces = new NamespaceScope[32];

    private Name[] m_nameStack = new Name[32];

    private final SAXResult m_result;

    private final IncrementalEventStream m_stream;

    public SAXConsumer(ByteBufferFactory pool, CharBufferPool charPool,
            SAXResult result) throws IOException {
        m_stream = new IncrementalEventStream(pool);
        m_iterator = new EventStreamIterator(m_stream);
        m_result = result;

        // One decoder reused for every text run, reset at the start of each.
        m_decoder = EventStream.CHARSET.newDecoder();
        
        m_charPool = charPool;
        m_charBuffer = m_charPool.allocateCharBuffer();

        // Any SAXException is rethrown as an IOException with the original as its cause, because
        // the constructor declares only IOException.
        try {
            // The handler receives startDocument here, at construction; the start-of-document
            // event in the stream does not call it again.
            m_result.getHandler().startDocument();
        } catch (SAXException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }
    
    public ByteBuffer allocateByteBuffer() throws IOException {        
        // Returns the stream's next atom for the producer to fill.
        return m_stream.nextAtom(true);
    }

    public ByteBuffer consume(ByteBuffer buffer, boolean isLast)
            throws IOException {
        boolean hasMoreEvents = true;

        while (hasMoreEvents) {

            try {
                // Events keep being read until the stream runs out of input or the document ends.
                int event = m_iterator.next();

                switch (event) {
                // The iterator needs more bytes, so consume returns the buffer the producer fills
                // next.
                case EventStream.EVENT_UNDERFLOW: // no more events available yet
                    hasMoreEvents = false;
                    return allocateByteBuffer();

                case EventStream.EVENT_END_DOCUMENT: // end of document
                    // Returning null requests no further buffer.
                    m_result.getHandler().endDocument();
                    return null;

                case EventStream.EVENT_START_DOCUMENT: // start of document, reported at construction
                    break;

                case EventStream.EVENT_START_ELEMENT: // start element
                    if (m_isStartElementPending)
                        dispatchStartElement();

                    NamespaceScope startScope = m_iterator
                            .getNamespaceScope();
                    // Each scope's list starts with a default-namespace entry, so a mapping for
                    // the empty prefix is reported for every element that has a scope. The xml
                    // prefix is predeclared and is never reported. The mappings are reported
                    // before the element starts.
                    if (startScope != null) {
                        Iterator namespaces = startScope.iterator();

                        while (namespaces.hasNext()) {
                            Namespace ns = (Namespace) namespaces
                                    .next();
                            String prefix = ns.getPrefix();

                            if (!NamespaceScope.XML_NS_PREFIX
                                    .equals(prefix))
                                m_result.getHandler()
                                        .startPrefixMapping(prefix,
                                                ns.getUri());
                        }
                    }

                    // Pushed even when null, so the pop at the end element stays paired with this
                    // element.
                    pushNamespaceScope(startScope);

                    String localName = m_iterator.getLocalName();

                    // The name is saved now because the iterator moves on to the attribute events
                    // before the element is reported.
                    pushName(m_iterator.getNamespaceURI(), localName,
                            getQName(m_iterator.getPrefix(), localName));

                    m_attributes.clear();
                    m_isStartElementPending = true;
                    break;

                case EventStream.EVENT_END_ELEMENT: // end element
                    // An element with no content is reported here, so the handler gets
                    // startElement directly followed by endElement.
                    if (m_isStartElementPending)
                        dispatchStartElement();

                    Name name = popName();
                    m_result.getHandler().endElement(name.getUri(),
                            name.getLocalName(), name.getQName());

                    // Prefix mappings end after endElement, the reverse of the order used at the
                    // start.
                    NamespaceScope endScope = popNamespaceScope();
                    if (endScope != null) {
                        Iterator namespaces = endScope.iterator();

                        while (namespaces.hasNext()) {
                            Namespace ns = (Namespace) namespaces
                                    .next();
                            String prefix = ns.getPrefix();

                            if (!NamespaceScope.XML_NS_PREFIX
                                    .equals(prefix))
                                m_result.getHandler()
                                        .endPrefixMapping(prefix);
                        }
                    }

                    break;

                case EventStream.EVENT_PI: // processing instruction
                    m_result.getHandler().processingInstruction(
                            m_iterator.getLocalName(),
                            m_iterator.getText());
                    break;

                case EventStream.EVENT_ATTRIBUTE: // attribute
                    // Every attribute is reported with type CDATA and a qName built from its
                    // prefix.
                    m_attributes.addAttribute(m_iterator
                            .getNamespaceURI(), m_iterator
                            .getLocalName(), getQName(m_iterator
                            .getPrefix(), m_iterator.getLocalName()),
                            "CDATA", m_iterator.getText());
                    break;

                case EventStream.EVENT_CHARACTERS: // text
                    if (m_isStartElementPending)
                        dispatchStartElement();

                    // rest holds the previous buffer, whose unread bytes are the start of a
                    // character split across buffers.
                    ByteBuffer text = null;
                    ByteBuffer rest = null;
                    // The text's buffers are decoded as one input, so the decoder is reset once.
                    m_decoder.reset();
                    
                    // Each text buffer is decoded with endOfInput false, so an incomplete trailing
                    // character waits for the next buffer.
                    while ((text = m_iterator
                            .getNextTextBuffer()) != null) {
                        CoderResult result = CoderResult.OVERFLOW;
                        // The decoder does not keep the first bytes of a character split between
                        // two buffers; they are left in the previous buffer and put before this one.
                        text = EventStreamIterator.joinRest(rest, text);
                        
                        // Overflow means the char buffer filled before the bytes were used up. Its
                        // chars are passed to the handler and decoding resumes; for example, text
                        // that decodes to 2.5 times the buffer's capacity gives three characters
                        // calls, of full, full and half size. The loop ends on underflow.
                        while (result.isOverflow()) {
                            m_charBuffer.clear();
                            result = m_decoder.decode(text, m_charBuffer, false);
                            
                            if (result.isError()) {
                                throw new IOException(Messages
                                        .getString("SAXConsumer.decode.failed")); //$NON-NLS-1$
                            }
                            
                            m_charBuffer.flip();
                            m_result.getHandler().characters(
                                    m_charBuffer.array(), 0,
                                    m_charBuffer.remaining());
                        }
                        // Kept so that its unread bytes are put in front of the next buffer.
                        rest = text;
                    }
                    
                    if (rest != null) {
                        // Bytes still left over at the end are a truncated character.
                        m_charBuffer.clear();
                        // endOfInput true makes leftover bytes count as malformed input, which is
                        // reported as an error.
                        if (m_decoder.decode(rest, m_charBuffer, true).isError()) {
                            throw new IOException(Messages
                                    .getString("SAXConsumer.decode.failed")); //$NON-NLS-1$
                        }
                        
                        CoderResult result = CoderResult.OVERFLOW;
                        
                        // flush drains any output the decoder still holds; only non-empty results
                        // reach the handler.
                        while (result.isOverflow()) {
                            m_charBuffer.clear();
                            result = m_decoder.flush(m_charBuffer);
                            m_charBuffer.flip();
                            
                            if (m_charBuffer.remaining() != 0) {
                                m_result.getHandler().characters(
                                        m_charBuffer.array(), 0,
                                        m_charBuffer.remaining());
                            }
                        }
                    }

                    break;

                // Events of any other type are skipped.
                default:
                    // do nothing
                    break;
                }

            } catch (SAXException e) {
                // Handler errors are wrapped in an IOException with the cause kept, since consume
                // declares only IOException.
                IOException ioe = new IOException(e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }

        return isLast ? null : m_stream.nextAtom(true);
    }
    
    public void cleanup() {
        // The null check keeps a second call from releasing the char buffer to the pool twice; the
        // stream is cleaned up on every call.
        if (m_charBuffer != null) {
            m_charPool.releaseCharBuffer(m_charBuffer);
            m_charBuffer = null;
        }
        
        m_stream.cleanup();
    }

    private void dispatchStartElement() throws SAXException {
        Name name = peekName();

        // The name stays on the stack so that the matching end element can pop it.
        m_result.getHandler().startElement(name.getUri(),
                name.getLocalName(), name.getQName(), m_attributes);
        
        m_isStartElementPending = false;
    }

    /**
     * For example, prefix p and local name item give p:item; an empty prefix gives item alone.
     */
    private String getQName(String prefix, String localName) {
        StringBuffer b = new StringBuffer();

        if (!StringUtils.isEmpty(prefix))
            b.append(prefix).append(':');

        b.append(localName);

        return b.toString();
    }

    private Name peekName() {
        // Requires at least one open element (m_nameIndex >= 0).
        return m_nameStack[m_nameIndex];
    }

    private Name popName() {
        // The returned Name stays in its slot and a later pushName resets it, so the caller uses
        // it before the next push.
        return m_nameStack[m_nameIndex--];
    }

    private NamespaceScope popNamespaceScope() {
        return m_namespaces[m_namespaceIndex--];
    }

    private void pushName(String uri, String localName, String qName) {
        // Grows by half each time: 32, then 48, then 72 slots.
        if (++m_nameIndex >= m_nameStack.length) {
            Name[] old = m_nameStack;
            m_nameStack = new Name[(int) (old.length * 1.5F)];

            System.arraycopy(old, 0, m_nameStack, 0, old.length);
        }

        // Name objects left in slots by earlier pops are reused through reset rather than
        // allocated again.
        if (m_nameStack[m_nameIndex] == null) {
            m_nameStack[m_nameIndex] = new Name(uri, localName, qName);
        } else {
            m_nameStack[m_nameIndex].reset(uri, localName, qName);
        }
    }

    private void pushNamespaceScope(NamespaceScope scope) {
        // Grows the same way as the name stack, keeping both stacks able to reach the same depth.
        if (++m_namespaceIndex >= m_namespaces.length) {
            NamespaceScope[] old = m_namespaces;
            m_namespaces = new NamespaceScope[(int) (old.length * 1.5F)];

            System.arraycopy(old, 0, m_namespaces, 0, old.length);
        }

        m_namespaces[m_namespaceIndex] = scope;
    }

    /**
     * Mutable name of an open element; pushName reuses instances through reset.
     */
    private static class Name {
        private String m_localName;

        private String m_qName;

        private String m_uri;

        private Name(String uri, String localName, String qName) {
            m_uri = uri;
            m_localName = localName;
            m_qName = qName;
        }

        private final String getLocalName() {
            return m_localName;
        }

        private final String getQName() {
            return m_qName;
        }

        private final String getUri() {
            return m_uri;
        }

        private final void reset(String uri, String localName,
                String qName) {
            m_uri = uri;
            m_localName = localName;
            m_qName = qName;
        }
    }
}
