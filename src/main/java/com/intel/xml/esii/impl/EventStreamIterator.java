package com.intel.xml.esii.impl;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.XMLIteratorException;
import com.intel.xml.namespace.NamespaceContext;
import com.intel.xml.util.impl.GrowableCharSequence;
import com.intel.xml.util.impl.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * provides an ESII frontend to serialized XML.
 */
public final class EventStreamIterator implements InteroperableXMLIterator {

    /**
     * logger for this class
     */
    private static final Logger LOG = Logger.getLogger(EventStreamIterator.class.getName());

    /**
     * enclosing namespace scope. synthetic never defined scope.
     */
    private static final NamespaceScope NS_SCOPE_ROOT = new NamespaceScope();

    /**
     * the current atom (chunk) in the underlying eventstream.
     */
    private ByteBuffer m_atom = null;

    /**
     * reusable byte buffer to reduce heap allocation overhead
     */
    private final byte[] m_bytes = new byte[1024];

    /**
     * a easily reusable decoder
     */
    private CharsetDecoder m_decoder = null;

    /**
     * the cached distance to the matching end element, available once a start element has been encountered.
     */
    private int m_elementDistance = 0;

    /**
     * easily reusable {@link VarLong} object
     */
    private final VarLong m_length = new VarLong();

    /**
     * current local name symbol id.
     */
    private int m_localName = 0;

    /**
     * the current namespace scope, at any time at or below the current nesting level
     */
    private NamespaceScope m_namespaceScopeCurrent = NS_SCOPE_ROOT;

    /**
     * all existing namespace scopes of the current document instance
     */
    private final List m_namespaceScopes = new ArrayList(16);

    /**
     * current namespace prefix symbol id
     */
    private int m_prefix = 0;

    /**
     * the underlying event stream to read from.
     */
    private final EventStream m_stream;

    /**
     * current text value.
     */
    private ByteBuffer m_text = null;

    /**
     * possibly cached text string.
     */
    private String m_textString = null;

    /**
     * current namespace URI symbol id
     */
    private int m_uri = 0;

    /**
     * temporary long object
     */
    private final VarLong m_workLong = new VarLong();

    // this is a not a final field, we leave and late bind this
    // on purpose to be able to garbage collect under high pressure.
    private GrowableCharSequence m_builder = null;

    /**
     * true if the current record has been decoded and the position is behind it.
     */
    private boolean m_isDecoded = false;

    /**
     * first atom?
     */
    private boolean m_isFirstAtom = true;

    /**
     * there was an atom break between characters in current event
     */
    private boolean m_isEventPending = false;

    /**
     * current event type identifier
     */
    private int m_userEvent = EventStream.EVENT_START_DOCUMENT;

    /**
     * Creates a new instance of local ESII API parser acting on the given ESII stream buffer.
     * @param stream the {@link EventStream} to parse.
     * @throws java.io.IOException
     */
    public EventStreamIterator(final EventStream stream) throws IOException {
        // The stream must exist before any symbol can be registered; the empty string is
        // registered here so that symbol id 0 resolves to it, which the getters rely on when no
        // prefix or URI is present.
        m_stream = stream;
        m_stream.findOrRegisterSymbol(""); // make sure "" has handle 0
        m_namespaceScopes.add(null); // namespace scope id 0 is unused
        // add the root namespace scope to the scope map, at its id 1
        m_namespaceScopes.add(m_namespaceScopeCurrent);
    }

    /**
     * returns the current event
     * @return the event type constant
     */
    public int current() {
        return m_userEvent;
    }

    /**
     * not supported
     * @throws java.lang.IllegalStateException
     */
    public int getAttributeCount() throws IllegalStateException {
        throw new RuntimeException("not supported");
    }

    /**
     * not meaningful for non DOM backed implementations
     * @return 0 always
     */
    public long getHandle() {
        return 0L; // indicate this is not a DOM backed xt iterator
    }

    public String getLocalName() {
        switch (m_userEvent) {
            case EventStream.EVENT_START_ELEMENT:
            case EventStream.EVENT_ATTRIBUTE:
            case EventStream.EVENT_PI:
                return m_stream.getSymbol(m_localName);
        }
        throw new IllegalStateException(Messages.getString("EventStreamIterator.getLocalName.state", EventStream.getEventString(m_userEvent)));
    }

    /**
     * returns the current namespace context which is valid for the element
     * in whose context this method is called.
     * @return always returns a {@link NamespaceScope} backed context.
     */
    public NamespaceContext getNamespaceContext() throws IllegalStateException {
        return m_namespaceScopeCurrent;
    }

    public NamespaceScope getNamespaceScope() {
        switch (m_userEvent) {
            case EventStream.EVENT_START_ELEMENT:
                return m_namespaceScopeCurrent;
            default:
                throw new IllegalStateException(Messages.getString("EventStreamIterator.getNamespaceURI.state", EventStream.getEventString(m_userEvent)));
        }
    }

    public String getNamespaceURI() {
        switch (m_userEvent) {
            case EventStream.EVENT_START_ELEMENT:
            case EventStream.EVENT_ATTRIBUTE:
                return m_stream.getSymbol(m_uri);
        }
        throw new IllegalStateException(Messages.getString("EventStreamIterator.getNamespaceURI.state", EventStream.getEventString(m_userEvent)));
    }

    public String getPrefix() {
        switch (m_userEvent) {
            case EventStream.EVENT_START_ELEMENT:
            case EventStream.EVENT_ATTRIBUTE:
                return m_stream.getSymbol(m_prefix);
        }
        throw new IllegalStateException(Messages.getString("EventStreamIterator.getPrefix.state", EventStream.getEventString(m_userEvent)));
    }

    /**
     * method that returns the current text value at once, as if e.g. collected with {@link #getNextTextBuffer() }
     * @return the current text value
     * @throws java.lang.IllegalStateException this is the case if the current event does not have a text value attached.
     * @throws com.intel.xml.dom.XMLIteratorException
     */
    public String getText() throws IllegalStateException, XMLIteratorException {
        switch (m_userEvent) {
            case EventStream.EVENT_ATTRIBUTE:
            case EventStream.EVENT_CHARACTERS:
            case EventStream.EVENT_COMMENT:
            case EventStream.EVENT_PI:
                // The decoded string is cached until leaveEvent() clears it, because
                // getNextTextBuffer() hands each buffer out only once and a second decode would
                // find nothing.
                if (m_textString != null) {
                    return m_textString;
                }
                if (m_builder == null) {
                    m_decoder = EventStream.CHARSET.newDecoder();
                    m_builder = new GrowableCharSequence(1024, 1.5f);
                } else {
                    m_decoder.reset();
                    m_builder.setLength(0);
                }
                CoderResult result = null;
                ByteBuffer text = null;
                ByteBuffer rest = null;
                boolean isDecoded = false;
                while ((text = getNextTextBuffer()) != null) {
                    // The decoder does not keep the first bytes of a character split between two
                    // records; they are left in the previous buffer and put before this one.
                    text = joinRest(rest, text);
                    do {
                        final CharBuffer chars = m_builder.getWritableBuffer(text.remaining());
                        // endOfInput stays false, as a continued buffer may follow; the end of the
                        // input is given once all buffers are decoded.
                        result = m_decoder.decode(text, chars, false);
                        if (result.isError()) {
                            throw new XMLIteratorException(Messages.getString("EventStreamIterator.text.decoding"));
                        }
                        isDecoded = true;
                        // After the flip remaining() is the builder's new total length, not the
                        // count of new chars; the loop repeats on overflow because the writable
                        // buffer is sized by bytes, which may not fit all chars.
                        m_builder.setLength(chars.flip().remaining());
                    } while (result.isOverflow());
                    rest = text;
                }
                // The decoder is flushed only when at least one buffer was decoded; with no
                // buffers the builder stays empty and an empty string is returned. Bytes still
                // left over at the end are a truncated character.
                if (isDecoded) {
                    if (m_decoder.decode(rest, m_builder.getWritableBuffer(16), true).isError()) {
                        throw new XMLIteratorException(Messages.getString("EventStreamIterator.text.decoding"));
                    }
                    do {
                        final CharBuffer chars = m_builder.getWritableBuffer(16);
                        result = m_decoder.flush(chars);
                        if (result.isError()) {
                            throw new XMLIteratorException(Messages.getString("EventStreamIterator.text.decoding"));
                        }
                    } while (result.isOverflow());
                }
                m_textString = m_builder.toString();
                return m_textString;
        }
        throw new IllegalStateException(Messages.getString("EventStreamIterator.getText.state", EventStream.getEventString(m_userEvent)));
    }

    public ByteBuffer getNextTextBuffer() throws IllegalStateException, XMLIteratorException {
        // the text of the current event is handed out first, followed by
        // any continued characters records found behind it.
        switch (m_userEvent) {
            case EventStream.EVENT_ATTRIBUTE:
            case EventStream.EVENT_CHARACTERS:
            case EventStream.EVENT_COMMENT:
            case EventStream.EVENT_PI:
                // The current text is handed out once and cleared, so a later call moves on to the
                // continued records behind it.
                if (m_text != null) {
                    try {
                        return m_text;
                    } finally {
                        m_text = null;
                    }
                }
                return collectContinuedChars();
        }
        throw new IllegalStateException(Messages.getString("EventStreamIterator.getText.state", EventStream.getEventString(m_userEvent)));
    }

    /**
     * @param marker
     * @throws java.lang.IllegalArgumentException
     * @throws java.lang.IllegalStateException
     * @throws com.intel.xml.dom.XMLIteratorException
     */
    public void gotoMarker(final XMLIterator.Marker marker) throws IllegalArgumentException, IllegalStateException, XMLIteratorException {
        checkRandomAccess();
        leaveEvent();
        jumpAbsolutePosition(((MarkerImpl) marker).getValue());

        // peek to debug opaque markers
        if (LOG.isLoggable(Level.FINEST)) {
            final int pos = m_atom.position();
            try {
                m_atom.get(m_bytes, 0, 10);
                LOG.finest(StringUtils.toHexString(m_bytes, 10));
            } finally {
                m_atom.position(pos);
            }
        }

        next();
    }

    public boolean gotoParent() throws IllegalStateException, XMLIteratorException {
        checkRandomAccess();
        leaveEvent();
        switch (m_userEvent) {
            case EventStream.EVENT_END_ELEMENT:
                // No break: after moving back over the end element to its start element, the
                // search continues as for a start element.
                jumpPreviousRecord(m_workLong);
                jumpStartElement();
            case EventStream.EVENT_START_ELEMENT:
                byte type = 0;
                int depth = 1;
                // a start element first steps back over its namespace records to its own start
                while (m_userEvent == EventStream.EVENT_START_ELEMENT && jumpPreviousRecord(m_workLong) != EventStream.ESII_STARTELEMENT) {
                }
                do {
                    type = jumpPreviousRecord(m_workLong);
                    switch (type) {
                        case EventStream.ESII_STARTELEMENT:
                            depth -= 1;
                            break;
                        case EventStream.ESII_ENDELEMENT:
                            depth += 1;
                            jumpStartElement();
                            break;
                        case EventStream.ESII_STARTDOCUMENT:
                            return false;
                    }
                } while (type != EventStream.ESII_STARTELEMENT && depth > 0);
                break;
            case EventStream.EVENT_ATTRIBUTE:
                do {
                    type = jumpPreviousRecord(m_workLong);
                } while (type != EventStream.ESII_STARTELEMENT);
                break;
            default:
                return false;
        }
        next();
        return true;
    }

    public boolean hasNativePeer() {
        return false;
    }

    public boolean hasNext() {
        // can be called on any state
        return (m_userEvent != EventStream.EVENT_END_DOCUMENT);
    }

    public XMLIterator.Marker mark() throws XMLIteratorException {
        checkRandomAccess();
        byte type = jumpCurrentRecordStart();
        final long currentPos = m_stream.getAbsolutePosition();
        while (true) {
            try {
                switch (type) {
                    case EventStream.ESII_NAMESPACE:
                    case EventStream.ESII_CONTINUE:
                    case EventStream.ESII_SYMBOL:
                    case EventStream.ESII_DG:
                    case EventStream.ESII_METALINK:
                        type = jumpPreviousRecord(m_length);
                        continue;
                    default:
                        // Namespace, symbol and continuation records cannot be marked themselves,
                        // so the marker is placed on the nearest earlier record of another type.
                        final MarkerImpl marker = new MarkerImpl(this, m_stream, m_stream.getAbsolutePosition());
                        if (LOG.isLoggable(Level.FINE)) {
                            final int pos = m_atom.position();
                            try {
                                final int len = (int) m_length.value() + (m_length.length() * 2);
                                LOG.fine("len=" + len);
                                m_atom.get(m_bytes, 0, len);
                                LOG.fine("marking the record (" + marker.getValue() + ")" + StringUtils.toHexString(m_bytes, len));
                            } finally {
                                m_atom.position(pos);
                            }
                        }
                        // The marker only records a position; the iterator returns to where it was
                        // and re-decodes the current event.
                        m_stream.seek(currentPos);
                        next();
                        return marker;
                }
            } catch (XMLIteratorException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new XMLIteratorException(ex.getMessage(), ex);
            }
        }
    }

    public XMLIterator.Marker mark(long value) throws IllegalArgumentException {
        checkRandomAccess();
        return new MarkerImpl(this, m_stream, value);
    }

    public int next() throws IllegalStateException, XMLIteratorException {
        try {
            if (m_userEvent == EventStream.EVENT_END_DOCUMENT) {
                throw new XMLIteratorException(Messages.getString("EventStreamIterator.next.eof"));
            }
            if (m_atom == null) {
                m_atom = m_stream.getCurrentAtom();
                if (m_atom == null) {
                    return EventStream.EVENT_UNDERFLOW;
                }
                // The signature occupies only the start of the first atom; later atoms begin
                // directly with records.
                if (m_isFirstAtom) { // skip the ESII signature
                    skip(EventStream.ESII_SIGNATURE.length);
                    m_isFirstAtom = false;
                } else if (m_isEventPending) { // we stopped handling the last event early, but asked next on underlying iterator
                    m_isEventPending = false; // so we have to handle this here.
                    return m_userEvent;
                }
            }
            // The previous event's text and scope state is dropped before decoding the next
            // record, so the getters never mix old and new values.
            leaveEvent();
            while (true) {
                // important: check for end of atom before EACH attempt to read the next record.
                // the loop is necessary when symbol records should be skipped.
                if (isEoA()) {
                    if (!advanceToNextAtom()) {
                        return EventStream.EVENT_UNDERFLOW;
                    }
                }
                byte type = readLengthAndType();
                switch (type) {
                    case EventStream.ESII_ATTRIBUTE: // attribute
                        handleAttribute();
                        // When the record ends the atom, the text still points into that atom, so
                        // it is copied before the atom is released; if no next atom is available
                        // the event is delivered later by the pending flag.
                        if (isEoA()) {
                            makeTextCopy();
                            if (!advanceToNextAtom()) {
                                m_isEventPending = true; // set we stopped after this event
                                return EventStream.EVENT_UNDERFLOW;
                            }
                        }
                        return m_userEvent;
                    case EventStream.ESII_TEXT: // characters
                    case EventStream.ESII_TEXT_ASCII:
                        m_userEvent = EventStream.EVENT_CHARACTERS;
                        handleCharacters();
                        if (isEoA()) {
                            makeTextCopy();
                            if (!advanceToNextAtom()) {
                                m_isEventPending = true; // set we stopped after this event
                                return EventStream.EVENT_UNDERFLOW;
                            }
                        }
                        return m_userEvent;
                    case EventStream.ESII_PI: // processing instruction
                        handleProcessingInstruction();
                        if (isEoA()) {
                            makeTextCopy();
                            if (!advanceToNextAtom()) {
                                m_isEventPending = true; // set we stopped after this event
                                return EventStream.EVENT_UNDERFLOW;
                            }
                        }
                        return m_userEvent;
                    case EventStream.ESII_COMMENT:
                        m_userEvent = EventStream.EVENT_COMMENT;
                        handleCharacters();
                        if (isEoA()) {
                            makeTextCopy();
                            if (!advanceToNextAtom()) {
                                m_isEventPending = true; // set we stopped after this event
                                return EventStream.EVENT_UNDERFLOW;
                            }
                        }
                        return m_userEvent;
                    case EventStream.ESII_STARTELEMENT: // start element
                        handleStartElement();
                        return m_userEvent;
                    case EventStream.ESII_ENDELEMENT: // end element
                        handleEndElement();
                        return m_userEvent;
                    case EventStream.ESII_STARTDOCUMENT:
                        m_userEvent = EventStream.EVENT_START_DOCUMENT;
                        // One byte following the start-document record is consumed here.
                        m_atom.get();
                        return m_userEvent;
                    case EventStream.ESII_ENDDOCUMENT:
                        m_userEvent = EventStream.EVENT_END_DOCUMENT;
                        return m_userEvent;
                    // The record text carries the error message, so it is read as text, decoded and
                    // thrown; the user event is then set to 3 so that no further next() calls are
                    // accepted.
                    case EventStream.ESII_ERROR:
                        m_userEvent = EventStream.EVENT_CHARACTERS;
                        // we land here only if the stream is corrupt, the record text is the error message
                        handleCharacters();
                        try {
                            throwESIIError();
                        } finally {
                            m_userEvent = EventStream.EVENT_END_DOCUMENT;
                        }
                        break;
                    case EventStream.ESII_SYMBOL: // symbol definitions; register them and continue.
                    case EventStream.ESII_SYMBOL_ASCII:
                        handleSymbol();
                        break;
                    default: // anything we do not know here is skipped.
                        // Unknown records are skipped whole: the remaining length is the trailing
                        // length field plus the value, minus the type byte already consumed.
                        skip((m_length.length() + m_length.value()) - 1);
                }
            }
        } catch (Exception ex) {
            throw new XMLIteratorException(ex.getMessage(), ex);
        }
    }

    /**
     * this method is not supported by this implementation
     * @throws java.lang.IllegalStateException
     * @throws com.intel.xml.dom.XMLIteratorException
     */
    public int nextWithoutDecode() throws IllegalStateException, XMLIteratorException {
        throw new RuntimeException("not supported");
    }

    /**
     * this method is not supported by this implementation
     * @throws java.lang.IllegalStateException
     * @throws com.intel.xml.dom.XMLIteratorException
     */
    public boolean decode() throws IllegalStateException, XMLIteratorException {
        throw new RuntimeException("not supported");
    }

    private void makeTextCopy() {
        // the current text still points into the atom that is about to be released,
        // so it is copied into a buffer of its own.
        final ByteBuffer copy= ByteBuffer.allocate(m_text.limit());
        copy.put(m_text);
        copy.rewind();
        m_text = copy.asReadOnlyBuffer();
    }

    private boolean isEoA() {
        final int pos = m_atom.position();
        // An atom is treated as exhausted when fewer than three bytes remain or when the next two
        // bytes are zero, because a record needs at least a length byte, a type byte and a
        // trailing length; two zero bytes mark padding at the end of an atom.
        return (m_atom.remaining() < 3) ||  ((m_atom.get(pos) == 0) && (m_atom.get(pos+1) == 0));
    }

    public boolean nextElement() {
        checkRandomAccess();
        switch (m_userEvent) {
            case EventStream.EVENT_END_DOCUMENT:
            case EventStream.EVENT_START_DOCUMENT:
                return false;
        }

        while (true) {
            switch (readLengthAndType()) {
                case EventStream.ESII_ENDDOCUMENT:
                    skip(m_length.value() - 1 + m_length.length());
                    return false;
                case EventStream.ESII_STARTELEMENT:
                    skip(-(m_length.length() + 1));
                    next();
                    return true;
            }
            skip(m_length.value() - 1 + m_length.length());
        }
    }

    public boolean nextSibling() {
        checkRandomAccess();
        byte type = 0;
        switch (m_userEvent) {
            case EventStream.EVENT_END_DOCUMENT:
            case EventStream.EVENT_START_DOCUMENT:
                return false;
            case EventStream.EVENT_START_ELEMENT:
                if (jumpEndElement()) {
                    readLengthAndType();
                    skip(((int) m_length.value()) - 1 + m_length.length());
                    break;
                } else {
                    throw new XMLIteratorException(Messages.getString("EventStreamIterator.nextSibling.noendelement"));
                }
            case EventStream.EVENT_END_ELEMENT:
                break;
            case EventStream.EVENT_ATTRIBUTE:
                do {
                    type = readLengthAndType();
                    // Each record is peeked and the position is restored, then skipped by its full
                    // size so the record start of the next one is reached.
                    skip(-(m_length.length() + 1));
                    switch (type) {
                        case EventStream.ESII_ENDDOCUMENT:
                        case EventStream.ESII_STARTELEMENT:
                        case EventStream.ESII_ENDELEMENT:
                        case EventStream.ESII_TEXT:
                            return false;
                        case EventStream.ESII_ATTRIBUTE:
                            break; // early loop skip
                        default:
                            skip(((int) m_length.value()) + (m_length.length() * 2));
                    }
                } while (type != EventStream.ESII_ATTRIBUTE);
                return next() == EventStream.EVENT_ATTRIBUTE;
            default:
                return false;
        }
        do {
           type = readLengthAndType();
           skip(-(m_length.length() + 1));
           switch (type) {
               case EventStream.ESII_ENDDOCUMENT:
               case EventStream.ESII_ENDELEMENT:
                   return false;
               case EventStream.ESII_STARTELEMENT:
                   break; // early loop skip
               default:
                   skip(((int) m_length.value()) + (m_length.length() * 2));
           }
        } while (type != EventStream.ESII_STARTELEMENT);
        // else we are interested in the start element of this encountered element!
        if (next() == EventStream.EVENT_START_ELEMENT) {
            return true;
        }
        return false;
    }

    private boolean advanceToNextAtom() throws XMLIteratorException {
        try {
            m_stream.releaseAtom(m_atom); // release the consumed atom
            m_atom = m_stream.nextAtom(false);
            return (m_atom != null);
        } catch (Exception ex) {
            throw new XMLIteratorException(ex.getMessage(), ex);
        }
    }

    private void checkRandomAccess() throws XMLIteratorException {
        if (!m_stream.isRandomAccess()) {
            throw new XMLIteratorException(Messages.getString("EventStreamIterator.randomaccess"));
        }
    }

    private ByteBuffer collectCharacters(final int textLength) throws XMLIteratorException {
        // returns a read-only view of the next textLength bytes of the current atom.
        if (textLength < 0 || textLength > m_atom.remaining()) {
            throw new BufferUnderflowException();
        }
        final ByteBuffer text = m_atom.slice().asReadOnlyBuffer();
        text.limit(textLength);
        return text;
    }


    private ByteBuffer collectContinuedChars() throws XMLIteratorException {
        // peek for a continued characters record following the current text
        if (m_atom.remaining() < 3) {
            return null;
        }
        if (EventStream.ESII_CONTINUE == peekLengthAndType(m_length)) {
            // The continuation header is the length and the type byte, followed by a two byte
            // metalink slot only when the record opens an atom; the text length subtracts the
            // type, that slot and the terminating zero. For example, a length value of 10 leaves
            // 8 text bytes, or 6 at the start of an atom.
            final int metalinkLength = m_atom.position() == 0 ? EventStream.StreamingVersion.METALINK_FIELD_LENGTH : 0;
            skip(m_length.length() + 1 + metalinkLength);
            final int textLength = ((int) m_length.value()) - 1 - metalinkLength - 1;
            final ByteBuffer text = collectCharacters(textLength);
            // The position is moved past the text and the trailing length, so a repeated request
            // finds the next record instead of the same text.
            skip(textLength + 1 + m_length.length()); // slide the position markers (do not reread again if this buffer is requested again)
            return text;
        }
        return null;
    }

    private void handleAttribute() throws XMLIteratorException {
        m_userEvent = EventStream.EVENT_ATTRIBUTE;
        m_isDecoded = true;
        // Record body layout: two 16-bit symbol ids for local name and URI, a varlong that is
        // skipped, a varlong prefix id, then the text; each part read is subtracted from the
        // remaining text length.
        int textLength = (int) m_length.value() - 2; // minus length, minus type field
        textLength -= readBytes(m_bytes, 0, 4);
        m_localName = read16(m_bytes, 0);
        m_uri = read16(m_bytes, 2);
        textLength -= m_workLong.read(m_atom).length();
        m_prefix = (int) m_workLong.read(m_atom).value();
        textLength -= m_workLong.length();
        m_text = collectCharacters(textLength);
        skip(textLength + 1 + m_length.length());
    }

    private void handleCharacters() throws XMLIteratorException {
        final int textLength = (int) m_length.value() - 2;
        m_isDecoded = true;
        m_text = collectCharacters(textLength);
        skip(m_length.value() + m_length.length() - 1); // skip to the end of the record
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("m_length.value() = " + m_length.value() + " m_atom.position()=" + m_atom.position());
        }
    }

    private void handleEndElement() throws XMLIteratorException {
        m_userEvent = EventStream.EVENT_END_ELEMENT;
        m_isDecoded = true;
        // read the rest of the record
        int pos = 0;
        // Everything after the type up to and including the trailing length is read into the
        // reusable buffer; checkRecordLength rejects records longer than the 1024-byte buffer or
        // the atom remainder.
        final int len = (int)m_length.value() - 1 + m_length.length();
        checkRecordLength(len);
        m_atom.get(m_bytes, pos, len);
        m_workLong.read(m_bytes, pos);
        // A distance of 0 means no distance was recorded; the jump methods then scan record by
        // record instead.
        m_elementDistance = (int) m_workLong.value();
    }

    private void handleProcessingInstruction() throws XMLIteratorException {
        m_userEvent = EventStream.EVENT_PI;
        m_isDecoded = true;
        m_localName = (int) m_workLong.read(m_atom).value();
        final int textLength = (int) m_length.value() - 1 - m_workLong.length() - 1;
        m_text = collectCharacters(textLength);
        skip(textLength + 1 + m_length.length());
    }

    private void handleNamespace() throws XMLIteratorException {
       final ByteOrder oldBOrder = m_atom.order();
       // The URI id is stored little-endian, like the ids read by read16(), whatever order the
       // atom uses.
       m_atom.order(ByteOrder.LITTLE_ENDIAN);
       final int uri = m_atom.getShort() & 0xFFFF;
       m_atom.order(oldBOrder);
       final int prefix = (int) m_workLong.read(m_atom).value();
       final Namespace ns = new Namespace(m_stream.getSymbol(uri), m_stream.getSymbol(prefix));
       m_stream.addNamespace(ns);
       m_namespaceScopeCurrent.add(ns);
       skip(m_length.length()); // skip the trailing length
    }

    private void handleStartElement() throws XMLIteratorException {
        m_userEvent = EventStream.EVENT_START_ELEMENT;
        m_isDecoded = true;
        int pos = 0;
        final int len = (int) m_length.value() - 1 + m_length.length();
        checkRecordLength(len);
        m_atom.get(m_bytes, pos, len);
        // absorb the length read
        pos += m_workLong.read(m_bytes, pos);
        // A one-byte leading varlong is followed by one padding byte, which keeps the two 16-bit
        // name ids at the expected offset.
        if(m_workLong.length() < 2){
            pos++;
        }

        // read the distance to the matching end element
        m_elementDistance = (int)m_workLong.value();

        if(LOG.isLoggable(Level.FINE)&& m_workLong.value()!=0){
           m_atom.mark();
           final byte[] bytes = new byte[m_bytes.length];
           int p = (int)(m_atom.position()-
                    m_length.value() - m_length.length() - m_length.length() + m_workLong.value());
            for (int i = 0; i < bytes.length&& p<m_atom.limit(); i++) {
                bytes[i] = m_atom.get(p++);

            }

            LOG.fine("what should be the end element: "+StringUtils.toHexString(bytes, 5));
            m_atom.reset();


        }

        // read the name reference
        m_localName = read16(m_bytes, pos);
        pos += 2;
        m_uri = read16(m_bytes, pos);
        pos += 2;
        // absorb two values, the second one is the prefix
        pos += m_workLong.read(m_bytes, pos);
        pos += m_workLong.read(m_bytes, pos);
        // read the prefix
        m_prefix = (int) m_workLong.value();
        // read namespace scope id.
        pos += m_workLong.read(m_bytes, pos);
        final int nsScopeId = (int) m_workLong.value();
        // read parent namespace scope id.
        pos += m_workLong.read(m_bytes, pos);
        final int parentNSScopeId = (int) m_workLong.value();
        // An id equal to the list size is accepted because it denotes the next new scope to be
        // created below.
        if (nsScopeId < 0 || nsScopeId > m_namespaceScopes.size()) {
            throw new XMLIteratorException("invalid namespace scope id: " + nsScopeId);
        }
        // inspect encountered namespace scopes.
        if (nsScopeId != parentNSScopeId) { // encountered new scope
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("encountered new namespace scope: " + nsScopeId + " parent=" + parentNSScopeId);
            }
            // A known scope id reuses its scope object; a new one is chained to the current scope
            // and stored at its id, which is valid because the id equals the list size at this
            // point.
            if (nsScopeId < m_namespaceScopes.size()) {
                m_namespaceScopeCurrent = (NamespaceScope) m_namespaceScopes.get(nsScopeId);
            } else {
                m_namespaceScopeCurrent = new NamespaceScope((NamespaceScope) m_namespaceScopes.get(parentNSScopeId), nsScopeId);
                m_namespaceScopes.add(nsScopeId, m_namespaceScopeCurrent);
            }
        } else if (nsScopeId < m_namespaceScopes.size()) { // no new scope encountered
            // Equal scope id and parent id mean the element declares no namespaces of its own and
            // stays in the scope of that id.
            m_namespaceScopeCurrent = (NamespaceScope) m_namespaceScopes.get(nsScopeId);
        } else {
            m_namespaceScopeCurrent = NS_SCOPE_ROOT;
        }
        // parse namespaces following this element
        while (peekLengthAndType(m_workLong) == EventStream.ESII_NAMESPACE) {
            skip(m_workLong.length() + 1); // skip length and type
            if (LOG.isLoggable(Level.FINE)) {
                try {
                    pos = m_atom.position();
                    int size = (int) m_workLong.value() + (2 * m_workLong.length());
                    byte bytes[] = new byte[size];
                    m_atom.position(pos - m_workLong.length() - 1); // unskip
                    m_atom.get(bytes);
                    LOG.fine(EventStream.getESIITypeString(EventStream.ESII_NAMESPACE) + "(" + m_stream.getAbsolutePosition() + "): " + StringUtils.toHexString(bytes, bytes.length));
                    m_atom.position(pos); // reskip
                } catch (IllegalStateException ex) {
                    throw ex;
                } catch (XMLIteratorException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new XMLIteratorException(ex.getMessage(), ex);
                }
            }
            handleNamespace();
        }
    }

    private void handleSymbol() {
        // skip the leading value
        m_workLong.read(m_atom);
        // A one-byte leading varlong is followed by a padding byte, as in start element records.
        if(m_workLong.length() < 2){
            skip(1);
        }
        // read the ID
        final int id = (int) m_workLong.read(m_atom).value();
        String symbol = m_stream.getSymbol(id);
        // Text size is the record length minus the type byte, two bytes of leading value and
        // padding, and the id varlong.
        int textSize = (int) m_length.value() - 1 - 2 - m_workLong.length();
        // An already known symbol id is skipped without decoding, so each symbol text is decoded
        // at most once per stream.
        if (symbol != null) {
            skip(textSize); // skip the symbol text
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("pre-existing symbol: \"" + symbol + '"');
            }
        } else {
            try {
                if (textSize <= m_bytes.length) {
                    readBytes(m_bytes, 0, textSize);
                    symbol = new String(m_bytes, 0, textSize, "UTF-8");
                } else {
                    // symbol text larger than the reusable buffer
                    final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(textSize, Math.max(m_atom.remaining(), 1)));
                    int chunkSize = 0;
                    while (textSize > 0) {
                        chunkSize = Math.min(textSize, m_bytes.length);
                        readBytes(m_bytes, 0, chunkSize);
                        out.write(m_bytes, 0, chunkSize);
                        textSize -= chunkSize;
                    }
                    symbol = out.toString("UTF-8");
                }
            } catch (UnsupportedEncodingException ex) {
                throw new Error(ex.getMessage(), ex);
            }
            m_stream.findOrRegisterSymbol(symbol);
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("created symbol: \"" + symbol + '"');
            }
        }
        skip(m_length.length()); // skip the trailing length
    }

    private void jumpAbsolutePosition(final long position) throws IllegalArgumentException, XMLIteratorException {
        // advance through the atoms until the target offset is reached, then seek.
        try {
            // Only the low 40 bits of a marker value hold the offset; higher bits are ignored
            // here.
            final long offset = position & 0x000000FFFFFFFFFFL;
            // Atoms before the target are read and marked consumed, because the stream can only
            // seek within atoms it has already loaded.
            while (offset > m_stream.getAbsolutePosition()) {
                ByteBuffer atom = m_stream.nextAtom(false);
                atom.position(atom.limit());
            }

            m_atom = m_stream.seek(offset);
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XMLIteratorException(ex.getMessage(), ex);
        }
    }

    /**
     * jumps to the end element belonging to the current event.
     */
    private boolean jumpEndElement() throws XMLIteratorException {
        switch (m_userEvent) {
            case EventStream.EVENT_END_DOCUMENT:
            case EventStream.EVENT_START_DOCUMENT:
                return false;
            case EventStream.EVENT_END_ELEMENT:
                return true;
        }
        if (m_elementDistance > 0) {
            // The element distance is measured from the start element's start, but the position is
            // already behind the record, so the record size (value plus two length fields) is
            // subtracted.
            skip(m_elementDistance - m_length.value() - (m_length.length() * 2)); // jump to the end element
            return true;
        }
        // scan forward for the matching end element
        int depth = 1;
        int position = 0;
        do {
            position = m_atom.position();
            switch (readLengthAndType()) {
                case EventStream.ESII_ENDDOCUMENT:
                    return false;
                case EventStream.ESII_STARTELEMENT:
                    depth++;
                    m_workLong.read(m_atom);
                    // A nested start element with a known distance is leaped over entirely, and
                    // its matching end element is not seen, so the depth counter is not balanced
                    // by it.
                    if (m_workLong.value() != 0) { // then element distance is defined and we can leap.
                        m_atom.position(position + (int) m_workLong.value());
                        continue;
                    }
                    break;
                case EventStream.ESII_ENDELEMENT:
                    depth--;
                    if (depth == 0) {
                        skip((-(m_length.length() + 1))); // jump back to the type
                        return true;
                    }
                    break;
                case EventStream.ESII_UNDERFLOW:
                    throw new XMLIteratorException(Messages.getString("EventStreamIterator.randomaccess.underflow"));
            }
            // Records are stepped over by their full size: value plus the leading and trailing
            // length fields.
            m_atom.position(position + (int) m_length.value() + (m_length.length() * 2));
        } while (true);
    }


      private byte jumpPreviousRecord(final VarLong length) {
        // The trailing length of the previous record sits directly before the position; at the
        // atom start the previous atom is loaded instead, and its zero padding is stepped over
        // backwards.
        final int toGet = Math.min(EventStream.MAX_RECORD_LENGTH_LENGTH, m_atom.position() );
        if (toGet <= 0) {
            try {
                m_atom = m_stream.seek(m_stream.getAbsolutePosition() - m_atom.position() - 1); // step to the previous atom
                // slide the pointer back over the 0x00 bytes, such that we align to read the correct type.
                int pos = m_atom.position();
                while (m_atom.get(pos--) == 0) {
                }
                m_atom.position(pos);
            } catch (Exception ex) {
                throw new XMLIteratorException(ex.getMessage(), ex);
            }

        } else {
            skip(-EventStream.MAX_RECORD_LENGTH_LENGTH); // back over the previous trailing length
        }
        m_atom.get(m_bytes, 0, EventStream.MAX_RECORD_LENGTH_LENGTH);
        // Record lengths are stored at both ends, so the trailing copy is decoded backwards to
        // find the record start.
        length.readBackwards(m_bytes, EventStream.MAX_RECORD_LENGTH_LENGTH);
        final int distanceToPrevRecord = (int) length.value() + (length.length() * 2);
        skip((-distanceToPrevRecord)); // set the position to the record start
        return peekLengthAndType(length); // return the type back.
    }

    /**
     * moves back to the start of the current record if it has been decoded
     * and returns the type of the record at the resulting position.
     */
    public byte jumpCurrentRecordStart() {
        // The current record is rewound only once per event; clearing the flag prevents a second
        // call from stepping back one record too many.
        if (m_isDecoded) {
            m_isDecoded = false; // method applies to the current event...!
            final int distance = (int) m_length.value() + (m_length.length() * 2);
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("distance to current record start=" + ( -distance));
                LOG.finest("m_length.value()=" + m_length.value());
                m_atom.mark();
                final byte[] bytes = new byte[m_bytes.length];

                int p = (int)(m_atom.position()-
                        m_length.value() - m_length.length() - m_length.length() + m_workLong.value());


                for (int i = 0; i < bytes.length&& p<m_atom.limit(); i++) {
                    bytes[i] = m_atom.get(p++);

                }

                LOG.fine("start of element"+StringUtils.toHexString(bytes, (int)m_length.value()+m_length.length()+m_length.length()));
                m_atom.reset();

            }
            skip(-distance);
        }
        return peekLengthAndType(m_length);
    }

    /**
     * jump backwards from the start of an end element to its matching start element
     */
    private boolean jumpStartElement() throws XMLIteratorException {
        if(m_elementDistance>0){
            skip(-m_elementDistance);
            return true;
        }
        int depth = 1;
        byte type = 0;
        do {
            type = jumpPreviousRecord(m_workLong);
            switch (type) {
                case EventStream.ESII_STARTELEMENT:
                    depth--;
                    break;
                case EventStream.ESII_ENDELEMENT:
                    depth++;
                    break;
                case EventStream.ESII_STARTDOCUMENT:
                    return false;
            }
        } while (depth != 0);


        return true;
    }

    private void leaveEvent() throws XMLIteratorException {
        if (!m_isDecoded) {
            return;
        }
        switch (m_userEvent) {
            case EventStream.EVENT_START_ELEMENT:
                // A null scope here is replaced when the next start element is decoded;
                // getNamespaceContext() returns null until then.
                m_namespaceScopeCurrent = null;
                m_elementDistance = 0;
                break;
            case EventStream.EVENT_END_ELEMENT:
                m_elementDistance = 0;
                break;
            case EventStream.EVENT_ATTRIBUTE:
            case EventStream.EVENT_CHARACTERS:
            case EventStream.EVENT_COMMENT:
            case EventStream.EVENT_PI:
                m_text = null;
                m_textString = null;
                break;
        }
        m_isDecoded = false;
    }

    private byte peekLengthAndType(final VarLong length)
            throws XMLIteratorException, BufferUnderflowException {
        final int pos = m_atom.position();
        try {
            // Fewer than five bytes left is treated as an atom boundary and reported as type -1,
            // so callers comparing against a real record type see no match and stop peeking.
            if (m_atom.remaining() < 5) { // means we hit an atom boundary.
                return -1;
            }
            length.read(m_atom);
            return m_atom.get();
        } catch (Exception ex) {
            throw new RuntimeException("PP: " + pos);
        } finally {
            m_atom.position(pos);
        }
    }

    private int readBytes(final byte[] buffer, final int offset, final int length) throws XMLIteratorException {
        // At most the buffer size is read; the return value is what callers subtract, so longer
        // requests must be split by the caller, as handleSymbol does.
        final int lengthToGet = Math.min(buffer.length, length);
        if (m_atom.remaining() >= lengthToGet) {
            m_atom.get(buffer, offset, lengthToGet);
            return lengthToGet;
        }
        final int remaining = m_atom.remaining();
        if (remaining == 0) {
            throw new BufferUnderflowException();
        }
        m_atom.get(buffer, offset, remaining);
        // The rest is read after the remaining atom bytes are taken; with the same atom, this
        // throws BufferUnderflowException on the empty atom.
        readBytes(buffer, offset + remaining, lengthToGet - remaining);
        return lengthToGet;
    }

    private void checkRecordLength(final int len) throws XMLIteratorException {
        if (len < 0 || len > m_bytes.length || len > m_atom.remaining()) {
            throw new XMLIteratorException("invalid record length: " + len);
        }
    }

    private byte readLengthAndType()
            throws XMLIteratorException, BufferUnderflowException {
        // Reads at most the longest length field plus the type byte, fewer near the atom end; the
        // position is then set just behind the type, not behind the bytes read.
        final int toRead = Math.min(EventStream.MAX_RECORD_LENGTH_LENGTH + 1, m_atom.remaining());
        final int beforePos = m_atom.position();
        m_atom.get(m_bytes, 0, toRead);
        try {
        int pos =  m_length.read(m_bytes, 0);
        final byte type = m_bytes[pos++];
        m_atom.position(beforePos+pos); // set the position behind the type
        return type;
        } catch (Exception e) {
             throw new RuntimeException("POS: " + m_atom.position());
        }
    }

    /**
     * The bytes still left in rest put before text, or text itself when rest holds none.
     */
    static ByteBuffer joinRest(final ByteBuffer rest, final ByteBuffer text) {
        if (rest == null || !rest.hasRemaining()) {
            return text;
        }
        final ByteBuffer joined = ByteBuffer.allocate(rest.remaining() + text.remaining());
        joined.put(rest).put(text).flip();
        return joined;
    }

    private static int read16(byte[] buffer, int offset){
        // Little-endian 16-bit value: byte offset+1 is the high byte, and the mask keeps the
        // result in 0..65535.
        return ((buffer[offset+1] << 8) | (buffer[offset] & 0xFF)) & 0xFFFF;
    }

    /**
     * moves the position in the current atom by the given amount of bytes.
     * @param distance the amount of bytes to skip
     * @throws com.intel.xml.dom.XMLIteratorException
     */
    private void skip(final long distance) throws XMLIteratorException {
        m_atom.position(m_atom.position() + (int) distance);
    }

    /**
     * collects the text of the current error record and throws it as an exception.
     */
   private void throwESIIError() throws XMLIteratorException {
        if (m_builder == null) {
            m_decoder = EventStream.CHARSET.newDecoder();
            m_builder = new GrowableCharSequence(1024, 1.5f);
            } else {
            m_decoder.reset();
            m_builder.setLength(0);
        }
        m_builder.setLength(0);
        CoderResult result = null;
        ByteBuffer text = null;
        while ((text = getNextTextBuffer()) != null) {
            do {
                final CharBuffer chars = m_builder.getWritableBuffer(text.remaining());
                result = m_decoder.decode(text, chars, (m_text == null));
                if (result.isError()) {
                    throw new XMLIteratorException(Messages.getString("EventStreamIterator.text.decoding"));
                }
                m_builder.setLength(chars.flip().remaining());
            } while (result.isOverflow());
        }
        do { // make sure the decoder has processed all bytes
            final CharBuffer chars = m_builder.getWritableBuffer(0x10);
            result = m_decoder.flush(chars);
            if (result.isError()) {
                throw new XMLIteratorException(Messages.getString("EventStreamIterator.text.decoding"));
                }
        } while (result.isOverflow());
        throw new XMLIteratorException(m_builder.toString());
    }

}
