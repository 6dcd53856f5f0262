/*
 * Serializes XML events (document, elements with namespace declarations and attributes, text,
 * comments, processing instructions) into little-endian byte records packed into atoms that it
 * takes from an EventStream. Each record is a 2-byte length, an event code, a payload and a
 * VarLong copy of the length. Text that does not fit is split into ESII_CONTINUE chunks, which may
 * run into later atoms. A start element leaves a 4-byte link that its end element patches with the
 * distance between them, and it records its absolute position so children can store a parent
 * distance. Callers start with writeStartDocument, nest start and end elements, and finish with
 * writeEndDocument; with strip info, whitespace-only text can be erased by seeking back before the
 * next markup.
 */
package com.intel.xml.xpath.impl;

import com.intel.xml.esii.impl.Namespace;
import com.intel.xml.esii.impl.VarLong;
import com.intel.xml.esii.impl.WSStripInfo;
import com.intel.xml.util.impl.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;

public final class InMemEventStreamBuilder {
    /**
     * Bytes reserved right after the start-element code for the link to its end element;
     * writeEndElement fills them with putInt.
     */
    private static final int ELEMENT_LINK_LENGTH = 4;
    /**
     * Largest start-to-end distance that writeEndElement patches back into a start element's link
     * field.
     */
    private static final int ELEMENT_LINK_MAX_DIST = (int) VarLong.maxValue(ELEMENT_LINK_LENGTH);
    /**
     * Offset of the link field from the start of a record: 2 length bytes, then 1 event code byte.
     */
    private static final int ELEMENT_LINK_OFFSET = 3;
    private static final byte[] END_DOCUMENT = {2, 0, EventStream.ESII_ENDDOCUMENT, 1};
    /**
     * End-element records need at most this many bytes after their 2-byte length, so
     * writeEndElement asks for 2 more.
     */
    private static final int END_ELEMENT_MAX_RECORD_LENGTH = 8;
    /**
     * Zero bytes used to pad the unused tail of an atom before moving to the next one.
     */
    private static final byte[] FILLER = new byte[1024];
    private static final Logger LOG = Logger.getLogger(InMemEventStreamBuilder.class.getName());
    /**
     * Bytes reserved for each namespace record when a start element works out how much room it
     * needs.
     */
    private static final int NAMESPACE_MAX_LENGTH = 11;
    private static final byte[] START_DOCUMENT = {2, 0, EventStream.ESII_STARTDOCUMENT, 1};
    /**
     * Atom being filled; advanceAtom replaces it, and writeEndDocument flips it for reading.
     */
    private ByteBuffer m_atom = null;
    private int m_currentEvent = -1;
    /**
     * Number of open elements. writeStartElement increments it after the record is written, so
     * StartElement.write still sees the parent's depth.
     */
    private int m_depth = 0;
    /**
     * Atom positions of open start-element records, popped by writeEndElement to patch the link.
     * Cleared when the atom changes, because the positions are only valid inside one atom.
     */
    private final IntStack m_elementLag = new IntStack();
    private final CharsetEncoder m_encoder = EventStream.CHARSET.newEncoder();
    /**
     * Set after a character write, so the next consecutive character call emits ESII_CONTINUE and
     * joins the same text node; every other event clears it.
     */
    private boolean m_isLastText = false;
    /**
     * True from writeStartDocument until the first start element is written. The root adds
     * namespaces to the initial scope and also emits the xml prefix binding.
     */
    private boolean m_isRoot = false;
    /**
     * Highest symbol id passed to writeSymbolIfNeeded so far.
     */
    private int m_lastSymbolId = -1;
    /**
     * Innermost namespace scope. addNamespace opens a child scope and writeEndElement returns to
     * the parent.
     */
    private NamespaceScope m_nsScope = new NamespaceScope();
    /**
     * One entry per open element, plus one for the document: a scope id when the element listed a
     * scope, or -1 when it did not. writeEndElement uses it to decide whether to pop m_nsScope.
     */
    private final IntStack m_nsScopeIds = new IntStack();
    /**
     * Index of the last scope created; each new child scope takes the next value.
     */
    private int m_nsScopeIndex = 1;
    /**
     * Entry i holds the absolute stream position of the open element at depth i; used to work out
     * parent distances.
     */
    private final Vector m_parentLag = new Vector();
    private final EventStream m_stream;
    /**
     * Scratch area for encoded text and for assembling record heads. Its 1024 bytes cap what one
     * encode call produces, and the rest goes through writeContinuation.
     */
    private final byte[] m_workBuffer = new byte[1024];
    private final ByteBuffer m_workByteBuffer = ByteBuffer.wrap(m_workBuffer);
    /**
     * Holds the VarLong for a PI target id, a prefix id or a scope id while a record is being
     * assembled.
     */
    private final VarLong m_workId = new VarLong();
    /**
     * Length of the record being built; it is also written as the record's VarLong trailer.
     */
    private final VarLong m_workLength = new VarLong();
    private final VarLong m_workLong = new VarLong();

    /**
     * Created on the first xml:space attribute, with one entry per open element after that: 1
     * means strip, 0 means preserve.
     */
    private IntStack m_xmlStripInfoStack;
    /**
     * Non-null only when stripping is enabled. Holds one entry per open element, nonzero where
     * whitespace-only text may be dropped.
     */
    private final IntStack m_xslStripInfoStack;
    private final WSStripInfo m_stripInfo;
    /**
     * Absolute position of the current text node's first record while that node may still be
     * dropped, or -1 when there is none.
     */
    private long m_textStartPos = -1;
    /**
     * Whether the pending text node has so far held only spaces, tabs, CRs and LFs.
     */
    private boolean m_isWhiteSpace = false;
    /**
     * While set, the first text record written for a node that has no entry in the handler's
     * DOMData offset map gets its offset marked.
     */
    public Node m_CurrentCoalesceNode = null;
    public InMemSAXHandler m_SaxHandle = null;

    /**
     * Takes the first atom, sets little-endian order and writes the stream signature; whitespace
     * stripping stays off.
     */
    public InMemEventStreamBuilder(EventStream stream) throws Exception {
        m_stream = stream;
        m_atom = m_stream.nextAtom(true);
        m_atom.order(ByteOrder.LITTLE_ENDIAN);
        m_atom.clear();
        m_atom.put(EventStream.ESII_SIGNATURE);
        m_xmlStripInfoStack = null;
        m_xslStripInfoStack = null;
        m_stripInfo = null;
    }

    /**
     * Stripping is enabled only for non-null, non-empty strip info; otherwise this acts like the
     * single-argument constructor.
     */
    public InMemEventStreamBuilder(EventStream stream, WSStripInfo stripInfo) throws Exception {
        m_stream = stream;
        m_atom = m_stream.nextAtom(true);
        m_atom.order(ByteOrder.LITTLE_ENDIAN);
        m_atom.clear();
        m_atom.put(EventStream.ESII_SIGNATURE);
        if (stripInfo == null || stripInfo.empty()) {
            m_xmlStripInfoStack = null;
            m_xslStripInfoStack = null;
            m_stripInfo = null;
        } else {
            m_stripInfo = stripInfo;
            m_xslStripInfoStack = new IntStack();
            m_xmlStripInfoStack = null;
        }
    }

    /**
     * Returns entry m_depth - 1 of m_parentLag, the absolute position of the innermost open
     * element's start record. It returns 0 when nothing is recorded or the vector is shorter than
     * the depth. Example: root at P and an open child at Q give depth 2, and the method returns Q.
     */
    public long getLastParentLag() {
        if (m_parentLag == null || m_parentLag.size() == 0) {
            return 0;
        }
        if (m_parentLag.size() < m_depth)
            return 0;
        return ((Long) m_parentLag.get(m_depth - 1)).longValue();
    }

    public final StartElement newStartElement() {
        return new StartElement();
    }

    /**
     * Empty runs return before m_isLastText changes, so a text node interrupted by an empty call
     * still continues.
     */
    public void writeCharacters(char[] text, int start, int len) throws Exception {
        if (len == 0) {
            return;
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("write length =" + len);
        }
        if (m_isLastText) {
            writeText(EventStream.ESII_CONTINUE, CharBuffer.wrap(text, start, len));
        } else {
            writeText(EventStream.ESII_TEXT, CharBuffer.wrap(text, start, len));
        }
        m_isLastText = true;
    }

    /**
     * Consumes the buffer's remaining characters; the first write of a node uses ESII_TEXT and
     * later consecutive ones use ESII_CONTINUE.
     */
    public void writeCharacters(CharBuffer text) throws Exception {
        if (!text.hasRemaining()) {
            return;
        }
        if (m_isLastText) {
            writeText(EventStream.ESII_CONTINUE, text);
        } else {
            writeText(EventStream.ESII_TEXT, text);
        }
        m_isLastText = true;
    }

    public void writeCharacters(String text) throws Exception {
        if (text.length() == 0) {
            return;
        }
        if (m_isLastText) {
            writeText(EventStream.ESII_CONTINUE, CharBuffer.wrap(text));
        } else {
            writeText(EventStream.ESII_TEXT, CharBuffer.wrap(text));
        }
        m_isLastText = true;
    }

    /**
     * With stripping on, pending whitespace text is resolved first, so the comment lands after any
     * erased region. A comment never continues a text node.
     */
    public void writeComment(String data) throws Exception {
        if (m_stripInfo != null) {
            commitCharData();
        }
        writeText(EventStream.ESII_COMMENT, CharBuffer.wrap(data));
        m_isLastText = false;
    }

    /**
     * Setting limit to position and then flipping leaves the final atom readable from 0 to the
     * last byte written.
     */
    public void writeEndDocument() throws Exception {
        ensureCapacity(END_DOCUMENT.length);
        m_atom.put(END_DOCUMENT);
        m_atom.limit(m_atom.position());
        m_atom.flip();
        m_isLastText = false;
    }

    public void writeEndElement() throws Exception {
        if (m_stripInfo != null) {
            commitCharData();
        }
        // The capacity check runs before the pop. If it advances the atom, the lag stack is
        // cleared and dist stays 0, because a link cannot span atoms.
        ensureCapacity(END_ELEMENT_MAX_RECORD_LENGTH + 2);
        m_depth--;
        int dist = 0;
        if (m_elementLag.size() > 0) {
            int elementLag = m_elementLag.pop();
            // Example: a start record at atom position 40 and this end record at 140 give dist
            // 100. That value goes into the link at 43 and into this record.
            dist = m_atom.position() - elementLag;
            if (dist <= ELEMENT_LINK_MAX_DIST) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("distance between start and end element =" + dist);
                }
                int pos = m_atom.position();
                // Jumps to the start record's link field, patches it and restores the write
                // position.
                m_atom.position(elementLag + ELEMENT_LINK_OFFSET);
                m_atom.putInt(dist);
                m_atom.position(pos);
            } else {
                m_workLong.value(0);
            }
        } else {
            m_workLong.value(0);
        }
        m_workLength.value(5);
        // Record length is 5 (code plus the 4-byte dist) plus the trailer's own length.
        m_atom.putShort((short) (m_workLength.length() + m_workLength.value()));
        m_atom.put(EventStream.ESII_ENDELEMENT);
        m_atom.putInt(dist);
        m_workLength.write(m_atom);
        // Only elements that pushed a scope id restore the parent scope. A -1 entry leaves the
        // scope unchanged, and the outermost scope, which has no parent, is kept.
        if (m_nsScopeIds.pop() >= 0 && m_nsScope.getParent() != null) {
            m_nsScope = m_nsScope.getParent();
        }
        m_isLastText = false;
        // Pops the strip entries pushed by the matching start element. The xml:space stack may be
        // absent or already empty, so its pop is guarded.
        if (m_stripInfo != null) {
            m_xslStripInfoStack.pop();
            if (m_xmlStripInfoStack != null && m_xmlStripInfoStack.size() != 0) {
                m_xmlStripInfoStack.pop();
            }
        }
    }

    /**
     * PI record layout: code, VarLong target id, UTF-8 data, 0 terminator, trailer. Data that does
     * not fit continues as ESII_CONTINUE chunks.
     */
    public void writeProcessingInstruction(String target, String data) throws Exception {
        if (m_stripInfo != null) {
            commitCharData();
        }

        m_currentEvent = EventStream.EVENT_PI;
        int targetId = m_stream.findOrRegisterSymbol(target);
        writeSymbolIfNeeded(targetId, target);
        m_encoder.reset();
        m_workByteBuffer.clear();
        CharBuffer chars = CharBuffer.wrap(data);
        CoderResult result = m_encoder.encode(chars, m_workByteBuffer, true);
        if (result.isError()) {
            throw new Exception("Failed to encode data into UTF-8: " + result.toString());
        }
        m_workByteBuffer.flip();
        int limit = m_workByteBuffer.limit();
        // 1 - PI event code
        // m_workId.length - target id
        // number of remaining bytes in UTF-8 chars
        // 1 - string terminator
        m_workLength.value(1 + m_workId.value(targetId).length() + m_workByteBuffer.remaining() + 1);

        // 2 - chunk's length bytes
        int available = m_atom.remaining() - 2;
        // Full size of the record: length short, payload and trailer.
        int numBytesToWrite = 2 + m_workLength.length() + (int) m_workLength.value();
        // The atom is advanced only when the record does not fit and fewer than 16 usable bytes
        // remain. Otherwise the record is cut to fit and the rest continues.
        if (available < numBytesToWrite && available < 16) {
            // The remaining capacity of the atom is too small and can be increased if we advance the atom.
            advanceAtom();
            available = m_atom.remaining() - 2;
        }
        if (available < numBytesToWrite) {
            int n = VarLong.computeLength(available);
            // n is the trailer size estimated from available. The data keeps available - 2 - n - 2
            // - idLength bytes, leaving room for the code, target id and terminator, and the
            // declared length becomes available - 2 - n.
            m_workByteBuffer.limit(m_workByteBuffer.position() + (available - 2 - n - 2 - m_workId.length()));
            m_workLength.value(available - 2 - n);
        }
        m_atom.putShort((short) (m_workLength.length() + m_workLength.value()));
        m_atom.put(EventStream.ESII_PI);
        m_workId.write(m_atom);
        m_atom.put(m_workByteBuffer);
        m_atom.put((byte) 0); // string terminator
        m_workLength.write(m_atom);
        // Restores the full limit so writeContinuation sees the bytes the truncated chunk left
        // behind; position is already past the bytes written.
        m_workByteBuffer.limit(limit);
        writeContinuation(m_workByteBuffer, chars, m_encoder);
        m_isLastText = false;
    }

    /**
     * Writes the fixed start record right after the signature without a capacity check, then
     * registers the xml prefix and XML namespace symbols. Pushing the initial scope id puts the
     * document's scope at the bottom of m_nsScopeIds.
     */
    public void writeStartDocument() throws Exception {
        m_atom.put(START_DOCUMENT);
        writeSymbolIfNeeded(m_stream.findOrRegisterSymbol("xml"), "xml");
        writeSymbolIfNeeded(m_stream.findOrRegisterSymbol("http://www.w3.org/XML/1998/namespace"),
                "http://www.w3.org/XML/1998/namespace");
        m_isLastText = false;
        m_isRoot = true;
        m_nsScopeIndex = 1;
        m_nsScopeIds.push(m_nsScope.getId());
    }

    /**
     * With stripping on, pending whitespace text is dropped before the element record is written.
     * Depth rises only after write(), which relies on the parent's depth.
     */
    public void writeStartElement(StartElement event) throws Exception {
        if (m_stripInfo != null) {
            commitCharData();
        }
        event.write();
        m_depth++;
        m_isLastText = false;
        m_isRoot = false;
    }

    /**
     * Pads the rest of the atom with zeros, flips it, fetches the next atom and clears the element
     * lag, because the old positions mean nothing in a new atom.
     */
    private void advanceAtom() throws Exception {
        while (m_atom.hasRemaining()) {
            m_atom.put(FILLER, 0, Math.min(m_atom.remaining(), FILLER.length));
        }
        m_atom.flip();
        m_atom = m_stream.nextAtom(true);
        m_atom.clear();
        m_atom.order(ByteOrder.LITTLE_ENDIAN);
        m_elementLag.clear();
    }

    private void ensureCapacity(int length) throws Exception {
        if (m_atom.remaining() < length) {
            advanceAtom();
        }
    }

    /**
     * Emits the bytes as ESII_CONTINUE records, splitting across atoms as needed, and carries on
     * the whitespace check for a pending node.
     */
    private void writeContinuation(ByteBuffer bytes) throws Exception {
        if (m_isWhiteSpace) {
            // Scans absolute indexes 0 to limit. Each byte is cast to a char, so the bytes of any
            // non-ASCII UTF-8 character count as non-whitespace.
            for (int i = 0; i < bytes.limit(); i++) {
                char ch = (char) bytes.get(i);
                if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                    m_isWhiteSpace = false;
                    break;
                }
            }
        }

        int limit = bytes.limit();
        while (bytes.hasRemaining()) {
            m_workLength.value(1 + bytes.remaining() + 1);
            int numBytesToWrite = 2 + m_workLength.length() + (int) m_workLength.value();
            int available = m_atom.remaining() - 2;
            if (available < numBytesToWrite && available < 16) {
                // The remaining capacity of the atom is too small and can be increased if we advance the atom.
                advanceAtom();
                available = m_atom.remaining() - 2;
            }
            if (available < numBytesToWrite) {
                int n = VarLong.computeLength(available);
                // Same truncation as writeText: put advances position past the bytes written, and
                // the limit is restored so the loop sends the rest.
                bytes.limit(bytes.position() + (available - 2 - n - 2));
                m_workLength.value(available - 2 - n);
            }
            m_atom.putShort((short) (m_workLength.value() + m_workLength.length()));
            m_atom.put(EventStream.ESII_CONTINUE);
            m_atom.put(bytes);
            m_atom.put((byte) 0);
            m_workLength.write(m_atom);
            bytes.limit(limit);
        }
    }

    /**
     * Flushing can overflow the work buffer, so the loop repeats, writing each batch as a
     * continuation, until the result is no longer OVERFLOW.
     */
    private void flushEncoder(ByteBuffer bytes, CharsetEncoder encoder) throws Exception {
        CoderResult result = CoderResult.OVERFLOW;
        while (result == CoderResult.OVERFLOW) {
            bytes.clear();
            result = encoder.flush(bytes);
            bytes.flip();
            if (bytes.hasRemaining()) {
                writeContinuation(bytes);
            }
        }
    }

    /**
     * Order matters: first the bytes left from the first chunk, then the encoder's flush, then any
     * characters the first encode left because the 1024-byte buffer filled.
     */
    private void writeContinuation(ByteBuffer bytes, CharBuffer chars, CharsetEncoder encoder) throws Exception {
        if (bytes.hasRemaining()) {
            // Write the encoded bytes that did not fit into the first chunk.
            writeContinuation(bytes);
        }
        // Flush the encoder to write any output it still holds.
        flushEncoder(bytes, encoder);
        if (chars.hasRemaining()) {
            while (chars.hasRemaining()) {
                // Each pass resets the encoder and encodes up to a buffer's worth. OVERFLOW leaves
                // characters remaining, so the loop runs again.
                encoder.reset();
                bytes.clear();
                CoderResult result = encoder.encode(chars, bytes, true);
                if (result.isError()) {
                    throw new Exception("Failed to encode data into UTF-8: " + result.toString());
                }
                bytes.flip();
                if (bytes.hasRemaining()) {
                    writeContinuation(bytes);
                }
            }
            flushEncoder(bytes, encoder);
        }
    }

    /**
     * Namespace record layout: code, 2-byte URI id, VarLong prefix id, trailer. It is put with no
     * capacity check and relies on the NAMESPACE_MAX_LENGTH bytes the start element reserved.
     */
    private void writeNamespace(int uriId, int prefixId) throws Exception {
        m_currentEvent = EventStream.EVENT_NAMESPACE;
        m_workLong.value(prefixId);
        m_workLength.value(1 + 2 + m_workLong.length());
        int pos = 0;
        // Declared length is the payload plus the trailer's own length.
        write16((int) (m_workLength.value() + m_workLength.length()), m_workBuffer, pos);
        pos += 2;
        m_workBuffer[pos++] = EventStream.ESII_NAMESPACE;
        write16(uriId, m_workBuffer, pos);
        pos += 2;

        pos += m_workLong.write(m_workBuffer, pos);
        pos += m_workLength.write(m_workBuffer, pos);
        m_atom.put(m_workBuffer, 0, pos);
    }

    /**
     * Only tracks the highest id seen: ids at or below it return at once, and nothing is written
     * to the atom.
     */
    private void writeSymbolIfNeeded(int id, String symbol) throws Exception {
        if (id <= m_lastSymbolId) {
            return;
        }
        m_lastSymbolId = id;
    }

    /**
     * Writes one record of the given type, cut to the room in the atom; the caller sends the
     * remaining bytes as continuations.
     */
    private void writeText(byte type, ByteBuffer bytes) throws Exception {
        m_currentEvent = EventStream.getEventCode(type);
        int limit = bytes.limit();
        // 1 - text event code
        // number of remaining bytes in UTF-8 chars
        // 1 - string terminator
        m_workLength.value(1 + bytes.remaining() + 1);

        // 2 - chunk's length bytes
        int numBytesToWrite = 2 + m_workLength.length() + (int) m_workLength.value();
        int available = m_atom.remaining() - 2;
        if (available < numBytesToWrite && available < 16) {
            // The remaining capacity of the atom is too small and can be increased if we advance the atom.
            advanceAtom();
            available = m_atom.remaining() - 2;
        }
        if (available < numBytesToWrite) {
            int n = VarLong.computeLength(available);
            // Example: 100 bytes left gives available 98; with n the trailer size for 98, the
            // chunk carries 94 - n text bytes and declares length 96 - n.
            bytes.limit(bytes.position() + (available - 2 - n - 2));
            m_workLength.value(available - 2 - n);
        }
        // Only the first chunk of a new text node (type -26), inside an element where stripping
        // applies, records where the node starts and whether it is all whitespace. A later chunk
        // (-12) of a node that is so far all whitespace is checked as well, so real text clears
        // the flag.
        if (m_stripInfo != null && (type == EventStream.ESII_TEXT || m_isWhiteSpace) && m_xslStripInfoStack.peek() != 0) {
            if (type == EventStream.ESII_TEXT) {
                // Captured after any advanceAtom, so commitCharData's seek lands on this record's
                // start.
                m_textStartPos = m_stream.getAbsolutePosition();
            }
            int i = 0;
            for (i = 0; i < bytes.limit(); i++) {
                char ch = (char) bytes.get(i);
                if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                    m_isWhiteSpace = false;
                    break;
                }
            }
            // The loop ran to the end without a break, so every byte was whitespace.
            if (i == bytes.limit()) {
                m_isWhiteSpace = true;
            }
        }
        // Marks the coalesce node's offset once, before this record's bytes are put.
        if (m_CurrentCoalesceNode != null && m_SaxHandle != null && m_SaxHandle.m_currentDOMData != null && !m_SaxHandle.m_currentDOMData.NodeToOffset.containsKey(m_CurrentCoalesceNode)) {
            ESIIConvert.markOffset(m_CurrentCoalesceNode, m_stream, 0, m_SaxHandle.m_currentDOMData);
        }
        m_atom.putShort((short) (m_workLength.value() + m_workLength.length()));
        m_atom.put(type);
        m_atom.put(bytes);
        m_atom.put((byte) 0); // string terminator
        m_workLength.write(m_atom);
        // Restores the limit so the caller's writeContinuation sends the bytes this chunk left
        // out.
        bytes.limit(limit);
    }

    /**
     * Encodes into the work buffer, writes the first chunk with the given type, then sends
     * leftover bytes and any unencoded characters as continuations.
     */
    private void writeText(byte type, CharBuffer chars) throws Exception {
        m_encoder.reset();
        m_workByteBuffer.clear();
        CoderResult result = m_encoder.encode(chars, m_workByteBuffer, true);
        if (result.isError()) {
            throw new Exception("Failed to encode data into UTF-8: " + result.toString());
        }
        m_workByteBuffer.flip();
        writeText(type, m_workByteBuffer);
        writeContinuation(m_workByteBuffer, chars, m_encoder);
    }

    // Drops a pending whitespace-only text node by seeking back to where it started.
    private void commitCharData() {
        // Seeking to the text's start discards the whitespace node and everything after it. A
        // failed seek is ignored and the text stays; the flags reset either way.
        if (m_isWhiteSpace && m_textStartPos != -1) {
            try {
                m_stream.seek(m_textStartPos);
            } catch (Exception e) {
            }
        }
        m_isWhiteSpace = false;
        m_textStartPos = -1;
    }

    /**
     * Collects one element's name, namespace declarations and attributes. writeStartElement calls
     * write(), and reset() readies the object for the next element.
     */
    public final class StartElement {
        private static final int NS_SCOPE_NONE = -1;
        /**
         * Index of the last attribute in use; -1 when there are none.
         */
        private int m_attributeIndex = -1;
        private final List m_attributes = new ArrayList(10);
        private boolean m_isNewNSScope = false;
        private String m_localName = null;
        private String m_namespaceURI = null;
        private String m_prefix = null;

        /**
         * Reuses an Attribute object when the list still holds one at the next index, otherwise
         * appends a new one. reset() empties the list, so after a reset every call appends.
         */
        public void addAttribute(String uri, String prefix, String name, String value, Node nd, DOMData data) {
            try {
                Attribute attr = (Attribute) m_attributes.get(++m_attributeIndex);
                attr.reset(prefix, uri, name, value);
                attr.node = nd;
                attr.data = data;
            } catch (IndexOutOfBoundsException e) {
                m_attributes.add(m_attributeIndex, new Attribute(prefix, uri, name, value));
                Attribute attr = (Attribute) m_attributes.get(m_attributeIndex);
                attr.node = nd;
                attr.data = data;
            }
        }

        public void addNamespace(String uri, String prefix) {
            // The first declaration on a non-root element opens a child scope with the next index,
            // and later ones on that element join it. The root adds to the current scope.
            if (!m_isNewNSScope) {
                m_isNewNSScope = true;
                if (!m_isRoot) {
                    m_nsScope = new NamespaceScope(m_nsScope, ++m_nsScopeIndex);
                }
            }
            m_nsScope.add(new Namespace(uri, prefix));
        }

        public void reset() {
            m_localName = null;
            m_namespaceURI = null;
            m_prefix = null;
            m_attributeIndex = -1;
            m_isNewNSScope = false;
            m_attributes.clear();
        }

        /**
         * A null uri or prefix stays null, which write() turns into symbol id 0.
         */
        public void setName(String uri, String prefix, String name) {
            m_localName = name;
            m_namespaceURI = StringUtils.defaultString(uri, null);
            m_prefix = StringUtils.defaultString(prefix, null);
        }

        private void write() throws Exception {
            // A null prefix or namespace URI is stored as symbol id 0.
            int prefixId;
            if (m_prefix != null) {
                prefixId = m_stream.findOrRegisterSymbol(m_prefix);
                writeSymbolIfNeeded(prefixId, m_prefix);
            } else {
                prefixId = 0;
            }
            int uriId;
            if (m_namespaceURI != null) {
                uriId = m_stream.findOrRegisterSymbol(m_namespaceURI);
                writeSymbolIfNeeded(uriId, m_namespaceURI);
            } else {
                uriId = 0;
            }
            int nameSymbolId = m_stream.findOrRegisterSymbol(m_localName);
            writeSymbolIfNeeded(nameSymbolId, m_localName);
            int[] nsUriIds;
            int[] nsPrefixIds;
            int uriSize = 0;
            // The root also lists the xml binding in slot 0, so its arrays get one extra slot.
            boolean isDefaultToo = m_isRoot;
            if (m_isNewNSScope || isDefaultToo == true) {
                nsUriIds = new int[isDefaultToo ? m_nsScope.size() + 1 : m_nsScope.size()];
                nsPrefixIds = new int[isDefaultToo ? m_nsScope.size() + 1 : m_nsScope.size()];
                int i = 0;
                if (isDefaultToo) {
                    nsPrefixIds[i] = m_stream.findOrRegisterSymbol("xml");
                    nsUriIds[i++] = m_stream.findOrRegisterSymbol("http://www.w3.org/XML/1998/namespace");
                }
                Iterator namespaces = m_nsScope.iterator();
                // uriSize starts at the array length and drops by one for each declaration that
                // takes no slot.
                uriSize = nsUriIds.length;
                while (namespaces.hasNext()) {
                    Namespace ns = (Namespace) namespaces.next();
                    String uri = ns.getUri();
                    String prefix = ns.getPrefix();

                    // Compared with ==, so a declaration is skipped only when both strings are the
                    // same instance as the "" literal.
                    if (prefix == "" && uri == "") {
                        uriSize--;
                    } else {
                        // An xml prefix declared on the root overwrites the URI in slot 0 instead
                        // of taking a new slot.
                        if (isDefaultToo && prefix == "xml") {
                            nsUriIds[0] = m_stream.findOrRegisterSymbol(uri);
                            writeSymbolIfNeeded(nsUriIds[0], ns.getUri());
                            uriSize--;
                        } else {
                            nsUriIds[i] = m_stream.findOrRegisterSymbol(uri);
                            writeSymbolIfNeeded(nsUriIds[i], ns.getUri());
                            nsPrefixIds[i] = m_stream.findOrRegisterSymbol(prefix);
                            writeSymbolIfNeeded(nsPrefixIds[i], ns.getPrefix());
                            i++;
                        }
                    }
                }
                m_nsScopeIds.push(m_nsScope.getId());
            } else {
                nsUriIds = null;
                nsPrefixIds = null;
                // -1 tells writeEndElement there is no scope to leave.
                m_nsScopeIds.push(NS_SCOPE_NONE);
            }
            int pos = 0;
            // Head layout: code at 0, link at 1-4 (zero until the end element patches it), name id
            // at 5-6, URI id at 7-8, parent distance at 9-12, then VarLong prefix id, scope id and
            // parent scope id.
            m_workBuffer[pos++] = EventStream.ESII_STARTELEMENT;
            for (int i = ELEMENT_LINK_LENGTH - 1; i >= 0; i--) {
                m_workBuffer[pos++] = 0;
            }
            write16(nameSymbolId, m_workBuffer, pos);
            pos += 2;
            write16(uriId, m_workBuffer, pos);
            pos += 2;
            long parentDis = 0;
            // Placeholder; the real parent distance is written at offset 9 once the stream
            // position is known.
            write32((int) parentDis, m_workBuffer, pos);
            pos += 4;
            pos += m_workId.value(prefixId).write(m_workBuffer, pos);
            pos += m_workId.value(m_nsScope.getId()).write(m_workBuffer, pos);
            if (m_isNewNSScope) {
                if (m_isRoot) {
                    pos += m_workId.value(m_nsScope.getId()).write(m_workBuffer, pos);
                } else {
                    pos += m_workId.value(m_nsScope.getParent().getId()).write(m_workBuffer, pos);
                }
            } else {
                // m_workId still holds the current scope id, so that id is written again as the
                // parent scope id.
                pos += m_workId.write(m_workBuffer, pos);
            }
            m_workLength.value(pos);
            // Head, trailer and length short, plus NAMESPACE_MAX_LENGTH for each namespace record
            // that will follow.
            int capacity = pos + m_workLength.length() + 2;
            if (nsUriIds != null) {
                capacity = capacity + (NAMESPACE_MAX_LENGTH * uriSize);
            }
            // The capacity check runs before the position is read, so vaddr is the position in the
            // atom that receives the record.
            ensureCapacity(capacity + 2);
            long vaddr = m_stream.getAbsolutePosition();
            if (0 != m_depth) {
                // Example: a parent at absolute position 500 and this record at 620 give 120. The
                // root measures from position 8.
                parentDis = vaddr - Long.parseLong(m_parentLag.get(m_depth - 1).toString());
            } else {
                parentDis = vaddr - 8;
            }
            write32((int) parentDis, m_workBuffer, 9);
            // The pushed position is the record's start (its length short), which
            // ELEMENT_LINK_OFFSET counts from.
            m_elementLag.push(m_atom.position());
            // Inserting at m_depth leaves entries 0 to m_depth - 1 as the open ancestors.
            m_parentLag.add(m_depth, new Long(vaddr));
            m_atom.putShort((short) (pos + m_workLength.length()));
            m_atom.put(m_workBuffer, 0, pos);
            m_workLength.write(m_atom);
            if (nsUriIds != null) {
                for (int i = 0; i < uriSize; i++) {
                    writeNamespace(nsUriIds[i], nsPrefixIds[i]);
                }
            }

            // xml:space attribute handling
            boolean xmlstrip = true;
            boolean hasSpaceAttr = false;
            // Attributes follow the namespace records; each one first marks the offset of its DOM
            // node.
            for (int i = 0; i <= m_attributeIndex; i++) {
                ESIIConvert
                        .markOffset(((Attribute) m_attributes.get(i)).node, m_stream, 0, ((Attribute) m_attributes.get(i)).data);
                ((Attribute) m_attributes.get(i)).write();
                if (m_stripInfo != null && NamespaceScope.XML_NS_URI.equals(((Attribute) m_attributes.get(i)).m_uri)
                        && "space".equals(((Attribute) m_attributes.get(i)).m_name)) {
                    hasSpaceAttr = true;
                    // On the first xml:space seen, the stack is seeded with 1 (strip), the
                    // inherited default, for each open ancestor, so that the ancestors' end
                    // elements pop entries of their own.
                    if (m_xmlStripInfoStack == null) {
                        m_xmlStripInfoStack = new IntStack();
                        for (int d = 0; d < m_depth; d++) {
                            m_xmlStripInfoStack.push(1);
                        }
                    }
                    // write() has drained m_chars, so it is rewound to read the whole value.
                    String space = ((Attribute) m_attributes.get(i)).m_chars.rewind().toString();
                    if ("preserve".equals(space)) {
                        xmlstrip = false;
                    } else if ("default".equals(space)) {
                        xmlstrip = true;
                    }
                }
            }
            // Pushes one entry per element onto the strip stacks, matching the pops in
            // writeEndElement.
            if (m_stripInfo != null) {
                if (m_xmlStripInfoStack != null) {
                    if (hasSpaceAttr) {
                        m_xmlStripInfoStack.push(xmlstrip ? 1 : 0);
                    } else {
                        // Without xml:space, the element inherits its parent's setting.
                        int top = m_xmlStripInfoStack.peek();
                        m_xmlStripInfoStack.push(top);
                    }
                    // xml:space="preserve" in effect overrides the strip info.
                    if (m_xmlStripInfoStack.peek() == 0) {
                        m_xslStripInfoStack.push(0);// preserve
                    } else {
                        boolean strip = m_stripInfo.matchElement(m_namespaceURI, m_localName);
                        m_xslStripInfoStack.push(strip ? 1 : 0);
                    }
                } else {
                    boolean strip = m_stripInfo.matchElement(m_namespaceURI, m_localName);
                    m_xslStripInfoStack.push(strip ? 1 : 0);
                }
            }
        }
    }

    /**
     * One attribute; its value sits in a CharBuffer that write() consumes.
     */
    private final class Attribute {
        private CharBuffer m_chars = null;
        private String m_name = null;
        private String m_prefix = null;
        private String m_uri = null;
        public org.w3c.dom.Node node = null;
        public DOMData data = null;

        private Attribute(String prefix, String uri, String name, String value) {
            reset(prefix, uri, name, value);
        }

        /**
         * A missing uri or prefix becomes "", and an empty name is rejected with
         * IllegalArgumentException.
         */
        private void reset(String prefix, String uri, String name, String value) {
            m_uri = StringUtils.defaultString(uri, "");
            m_prefix = StringUtils.defaultString(prefix, "");
            if (StringUtils.isEmpty(name)) {
                throw new IllegalArgumentException(Messages.getString("Attribute.name.empty"));
            }
            m_name = name;
            m_chars = CharBuffer.wrap(value);
        }

        /**
         * Attribute record layout: code, 2-byte name id, 2-byte URI id, VarLong prefix id, UTF-8
         * value, 0 terminator, trailer.
         */
        private void write() throws Exception {
            m_currentEvent = EventStream.EVENT_ATTRIBUTE;
            LOG.fine("writing attribute");
            int nameSymbolId = m_stream.findOrRegisterSymbol(m_name);
            writeSymbolIfNeeded(nameSymbolId, m_name);
            int uriId = m_stream.findOrRegisterSymbol(m_uri);
            writeSymbolIfNeeded(uriId, m_uri);
            int prefixId = m_stream.findOrRegisterSymbol(m_prefix);
            writeSymbolIfNeeded(prefixId, m_prefix);
            m_workLong.value(prefixId);
            m_encoder.reset();
            m_workByteBuffer.clear();
            CoderResult result = m_encoder.encode(m_chars, m_workByteBuffer, true);
            if (result.isError()) {
                throw new Exception("Failed to encode data into UTF-8: " + result.toString());
            }
            m_workByteBuffer.flip();
            int limit = m_workByteBuffer.limit();
            // 5 counts the code and the two 2-byte ids; the final 1 counts the terminator.
            m_workLength.value(5 + m_workLong.length() + m_workByteBuffer.remaining() + 1);

            // 2 - chunk's length bytes
            int available = m_atom.remaining() - 2;
            int numBytesToWrite = 2 + m_workLength.length() + (int) m_workLength.value();
            // Same rule as for text, but the atom is advanced only when fewer than 14 usable bytes
            // remain.
            if (available < numBytesToWrite && available < 14) {
                // The remaining capacity of the atom is too small and can be increased if we advance the atom.
                advanceAtom();
                available = m_atom.remaining() - 2;
            }
            if (available < numBytesToWrite) {
                int n = VarLong.computeLength(available);
                // The 6 covers the code, both 2-byte ids and the terminator, so the value keeps
                // what is left after those and the prefix id.
                m_workByteBuffer.limit(m_workByteBuffer.position() + (available - 2 - n - 6 - m_workLong.length()));
                m_workLength.value(available - 2 - n);
            }
            m_atom.putShort((short) (m_workLength.value() + m_workLength.length()));
            m_atom.put(EventStream.ESII_ATTRIBUTE);
            m_atom.putShort((short) nameSymbolId);
            m_atom.putShort((short) uriId);
            m_workLong.write(m_atom);
            m_atom.put(m_workByteBuffer);
            m_atom.put((byte) 0); // string terminator
            m_workLength.write(m_atom);
            m_workByteBuffer.limit(limit);
            writeContinuation(m_workByteBuffer, m_chars, m_encoder);
            m_isLastText = false;
        }
    }

    /**
     * Little-endian, low byte first: 0x1234 is stored as 0x34 then 0x12, and 0 stores two zero
     * bytes.
     */
    private static void write16(int value, byte[] buffer, int offset) {
        byte b0 = 0;
        byte b1 = 0;
        if (value != 0) {
            b0 = ((byte) value);
            b1 = ((byte) (value >> 8));
        }
        buffer[offset] = b0;
        buffer[offset + 1] = b1;
    }

    /**
     * Little-endian over four bytes: 0x01020304 is stored as 04 03 02 01.
     */
    private static void write32(int value, byte[] buffer, int offset) {
        byte b0 = 0;
        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;
        if (value != 0) {
            b0 = ((byte) value);
            b1 = ((byte) (value >> 8));
            b2 = ((byte) (value >> 16));
            b3 = ((byte) (value >> 24));
        }
        buffer[offset] = b0;
        buffer[offset + 1] = b1;
        buffer[offset + 2] = b2;
        buffer[offset + 3] = b3;
    }
}
