package com.intel.xml.esii.impl;

import com.intel.xml.util.impl.StringUtils;
import com.intel.xml.xpath.impl.DOMData;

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

/**
 * Builds the binary event stream in fixed-size atoms. Every record is a 2-byte little-endian
 * length, an event code, a payload, and then the record length again as a trailing VarLong. The
 * 2-byte prefix counts the payload plus that trailing VarLong. A record that does not fit in the
 * current atom is either moved to a fresh atom or cut, with the rest written as text-continuation
 * records.
 */
public final class InMemEventStreamBuilder {
    private final class Attribute {
        private CharBuffer m_chars = null;
        private String m_name = null;
        private String m_prefix = null;
        private String m_uri = null;

        public Node node = null;
        public DOMData data = null;

        private Attribute(String prefix, String uri, String name, String value) {
            reset(prefix, uri, name, value);
        }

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
         * Record layout: length, code ESII_ATTRIBUTE, name id (2 bytes), uri id (2 bytes), prefix id as a
         * VarLong, the UTF-8 value, a 0 terminator, then the trailing length. Symbols are
         * registered before the record is written.
         */
        private void write() throws Exception {
            m_currentEvent = EventStream.EVENT_ATTRIBUTE;

            LOG.fine("writing attribute");

            int length;
            int nameSymbolId;

            nameSymbolId = m_stream.findOrRegisterSymbol(m_name);
            writeSymbolIfNeeded(nameSymbolId, m_name);

            int uriId;

            uriId = m_stream.findOrRegisterSymbol(m_uri);
            writeSymbolIfNeeded(uriId, m_uri);

            int prefixId;

            prefixId = m_stream.findOrRegisterSymbol(m_prefix);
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

            // Record value = code(1) + name id(2) + uri id(2) + prefix VarLong + value bytes +
            // terminator(1).
            m_workLength.value(1 +
                                       2 + 2 + m_workLong.length() +
                                       m_workByteBuffer.remaining() +
                                       1);

            // Two bytes of the atom are always kept back. numBytesToWrite is the full record size: the 2-byte
            // prefix, the trailing length, and the value.
            int avail = m_atom.remaining() - 2;
            int numBytesToWrite = 2 + m_workLength.length() + (int) m_workLength.value();

            // When the record does not fit and fewer than 14 bytes are left, the leftover is too
            // small to hold a cut record, so the atom is padded and the record goes into a new
            // one.
            if ((avail < numBytesToWrite) && (avail < 14)) {
                advanceAtom();

                avail = m_atom.remaining() - 2;
            }

            // Cut the record so it ends exactly at avail. The value bytes not written here are
            // sent on by writeContinuation. Example: 50 bytes remaining gives avail 48. With a
            // 1-byte VarLong the record value is 45 and the written total is 2 + 45 + 1 = 48, so 2
            // bytes stay free.
            if (avail < numBytesToWrite) {
                length = VarLong.computeLength(avail);

                // event code, name id, uri id and string terminator take 6 bytes
                m_workByteBuffer.limit(m_workByteBuffer.position() +
                                               (avail - 2 - length - 6 - m_workLong.length()));

                m_workLength.value(avail - 2 - length - toCharBoundary(m_workByteBuffer));
            }

            m_atom.putShort((short) (m_workLength.value() + m_workLength.length()));
            m_atom.put(EventStream.ESII_ATTRIBUTE);
            m_atom.putShort((short) nameSymbolId);
            m_atom.putShort((short) uriId);
            m_workLong.write(m_atom);
            m_atom.put(m_workByteBuffer);
            m_atom.put((byte) 0);
            m_workLength.write(m_atom);
            // Restore the full limit so writeContinuation can see the bytes that were cut off.
            m_workByteBuffer.limit(limit);
            writeContinuation(m_workByteBuffer, m_chars, m_encoder);
            m_isLastText = false;
        }
    }

    /**
     * Collects one element's name, namespaces and attributes, then writes them all at once through
     * write(). Instances are reusable after reset().
     */
    public final class StartElement {
        private static final int NS_SCOPE_NONE = -1;
        
        /**
         * Attributes vector
         */
        private final List m_attributes = new ArrayList(10);

        /**
         * Last attribute index
         */
        private int m_attributeIndex = -1;


        /**
         * Local name
         */
        private String m_localName = null;

        /**
         * isNewNSScope used for creating the namespace scope
         */
        private boolean m_isNewNSScope = false;

        /**
         * Namespace URI
         */
        private String m_namespaceURI = null;

        /**
         * Prefix
         */
        private String m_prefix = null;

        /**
         * Attribute objects are reused by index once the list has grown. get() throws for a new
         * index, and the new Attribute is then appended at that index. Because reset() clears the
         * list, reuse only happens within the current list contents.
         */
        public void addAttribute(String uri, String prefix, String name, String value, Node nd, DOMData data) {
            try {
                Attribute tmp = (Attribute) m_attributes.get(++m_attributeIndex);
                tmp.reset(prefix, uri, name, value);
                tmp.node = nd;
                tmp.data = data;
            } catch (IndexOutOfBoundsException ioobe) {
                m_attributes.add(m_attributeIndex, new Attribute(prefix, uri, name, value));
                Attribute tmp = ((Attribute) m_attributes.get(m_attributeIndex));
                tmp.node = nd;
                tmp.data = data;
            }
        }

        /**
         * Adds namespace to the namespace scope and if required also creates the new namespace scope
         * @param uri
         * @param prefix
         */
        public void addNamespace(String uri, String prefix) {
            // The first namespace declared on an element opens a child scope. The root element
            // keeps adding to the scope that already exists, because that scope is its
            // document-level scope.
            if (!m_isNewNSScope) {
                m_isNewNSScope = true;
                if(!m_isRoot) {
                    m_nsScope = new NamespaceScope(m_nsScope, ++m_nsScopeIndex);
                }
            }
            // add the namespace to namespace scope
            m_nsScope.add(new Namespace(uri, prefix));
        }

        /**
         * Resets state of the object
         */
        public void reset() {
            m_localName = null;
            m_namespaceURI = null;
            m_prefix = null;

            m_attributeIndex = -1;
            
            m_isNewNSScope = false;

            m_attributes.clear();
        }

        /**
         * Sets the name of the event
         * @param uri
         * @param prefix
         * @param name
         */
        public void setName(String uri, String prefix, String name) {
            m_localName = name;
            m_namespaceURI = StringUtils.defaultString(uri, null);
            m_prefix = StringUtils.defaultString(prefix, null);
        }

        /**
         * Writes the start element, followed by its namespaces and attributes
         * @throws Exception
         */
        private void write() throws Exception {
            int prefixId;
            int uriId;
            int nameSymbolId;

            if (m_prefix != null) {
                prefixId = m_stream.findOrRegisterSymbol(m_prefix);
                writeSymbolIfNeeded(prefixId, m_prefix);
            } else {
                prefixId = 0;
            }

            if (m_namespaceURI != null) {
                uriId = m_stream.findOrRegisterSymbol(m_namespaceURI);
                writeSymbolIfNeeded(uriId, m_namespaceURI);
            } else {
                uriId = 0;
            }

            nameSymbolId = m_stream.findOrRegisterSymbol(m_localName);
            writeSymbolIfNeeded(nameSymbolId, m_localName);

            // Full namespace info should be stored only if new namespace scope 
            // is created for the current element. New namespace scope is created for the first namespace 
            // in the element. Otherwise, store only a reference to existing namespace scope.
            // The root element also stores full namespace info, including the xml namespace.

            int cnt = 0;
            int[] nsIdsUri;
            int[] nsIdsPrefix;

            // The root element always stores the full namespace list, including the implicit xml
            // binding, which always occupies slot 0.
            boolean isDefaultToo = m_isRoot;

            if (m_isNewNSScope || isDefaultToo) {
                
                // This element has a new namespace scope or is the root element. Store full namespace info.
                // Determine arrays size.

                int size = isDefaultToo ? m_nsScope.size() + 1 : m_nsScope.size();
                nsIdsUri = new int[size];
                nsIdsPrefix = new int[size];

                int counter = 0;	
                
                if (isDefaultToo) {
                    nsIdsPrefix[counter] = m_stream.findOrRegisterSymbol("xml");
                    nsIdsUri[counter++] = m_stream.findOrRegisterSymbol("http://www.w3.org/XML/1998/namespace");
                }
                
                Iterator it = m_nsScope.iterator();
                // cnt starts at the array size and goes down for every entry that is not stored.
                // Entries are compacted through counter, so exactly the first cnt slots are
                // filled.
                cnt = nsIdsUri.length;

                while (it.hasNext()) {
                    Namespace ns = (Namespace) it.next();

                    String uri = ns.getUri();
                    String prefix = ns.getPrefix();

                    if (prefix == "" && uri == "") {
                        cnt--;
                    } else if (isDefaultToo && prefix == "xml") {
                        // An explicit xml declaration on the root only replaces the URI in slot 0.
                        // The prefix id there stays the one registered for "xml".
                        nsIdsUri[0] = m_stream.findOrRegisterSymbol(uri);
                        writeSymbolIfNeeded(nsIdsUri[0], ns.getUri());
                        cnt--;
                    } else {	
                        nsIdsUri[counter] = m_stream.findOrRegisterSymbol(uri);
                        writeSymbolIfNeeded(nsIdsUri[counter], ns.getUri());

                        nsIdsPrefix[counter] = m_stream.findOrRegisterSymbol(prefix);
                        writeSymbolIfNeeded(nsIdsPrefix[counter], ns.getPrefix());
                        counter++;
                    }
                }
                
                // store the last namespace scope so we can reuse it in case of no new namespace
                m_nsScopeIds.push(m_nsScope.getId());

            } else {
                nsIdsUri = null;
                nsIdsPrefix = null;
                
                // will reuse the last namespace scope, so don't need a new one
                m_nsScopeIds.push(NS_SCOPE_NONE);
            }

            // Fixed header in m_workBuffer: code at 0, distance at 1..4, name id at 5..6, uri id
            // at 7..8, parent offset at 9..12, then VarLongs for the prefix id, the scope id and
            // the parent scope id.
            int pos = 0;

            // start element event code
            m_workBuffer[pos++] = EventStream.ESII_STARTELEMENT;

            // These bytes sit at atom offset ELEMENT_LINK_OFFSET (3 = 2-byte length prefix + 1
            // code byte) from the position pushed onto m_elementLag.
            for (int i = 3; i >= 0; i--) { // distance field, filled in when the end element is written
                m_workBuffer[pos++] = 0;
            }

            write16(nameSymbolId, m_workBuffer, pos);
            pos += 2;
            write16(uriId, m_workBuffer, pos);
            pos += 2;

            long currentEventOffset = 0;
            // Placeholder. The real parent offset is only known after ensureCapacity, because
            // moving to a new atom changes the absolute position.
            write32((int) currentEventOffset, m_workBuffer, pos);
            pos += 4;

            pos += m_workId.value(prefixId).write(m_workBuffer, pos);
            pos += m_workId.value(m_nsScope.getId()).write(m_workBuffer, pos);

            if (m_isNewNSScope) {
                if(m_isRoot) {
                    pos += m_workId.value(m_nsScope.getId()).write(m_workBuffer, pos);
                } else {
                    pos += m_workId.value(m_nsScope.getParent().getId()).write(m_workBuffer, pos);
                }
            } else {
                // With no new scope, the VarLong still holds the current scope id from the write
                // just above, so that id is written again as the parent field.
                pos += m_workId.write(m_workBuffer, pos);
            }

            m_workLength.value(pos);

            // Reserve the whole start record, and every namespace record at its maximum size, so
            // that none of them is split across atoms.
            int capacity = pos + m_workLength.length() + 2;

            if (nsIdsUri != null) {
                capacity += NAMESPACE_MAX_LENGTH * cnt;
            }

            ensureCapacity(capacity + 2);

            // Must be read after ensureCapacity, so the position reflects the atom the record
            // actually lands in.
            long vaddr = m_stream.getAbsolutePosition();

            if (0 != m_depth) {
                currentEventOffset = vaddr - ((Long) m_parentLag.get(m_depth - 1)).longValue();
            } else {
                currentEventOffset = vaddr - EventStream.ESII_SIGNATURE.length; // Absolute position of the first event should be 8 (offset of the first event)
            }

            // Offset 9 is the parent-offset slot of the header laid out above.
            write32((int) currentEventOffset, m_workBuffer, 9);
            // Position before the length prefix. The link to the end element is only patched while
            // this entry survives, because advanceAtom clears the stack.
            m_elementLag.push(m_atom.position());
            m_parentLag.add(m_depth, new Long(vaddr));
            
            m_atom.putShort((short) (pos + m_workLength.length()));
            m_atom.put(m_workBuffer, 0, pos);
            m_workLength.write(m_atom);

            // If nsIdsUri is null, don't write namespace information
            if (nsIdsUri != null) {		
                for (int i = 0; i < cnt; i++) { 
                    writeNamespace(nsIdsUri[i], nsIdsPrefix[i]);
                }
            }

            boolean xmlstrip = true;
            boolean hasSpaceAttr = false;

            // Offsets are marked before each attribute is written, so they point at the start of
            // that attribute's record.
            for (int i = 0; i <= m_attributeIndex; i++) {
                ESIIConvert.markOffset(((Attribute) m_attributes.get(i)).node, m_stream, 0, ((Attribute) m_attributes.get(i)).data);
                ((Attribute) m_attributes.get(i)).write();

                if (m_stripInfo != null && NamespaceScope.XML_NS_URI.equals(((Attribute) m_attributes.get(i)).m_uri)
                        && "space".equals(((Attribute) m_attributes.get(i)).m_name)) {
                    hasSpaceAttr = true;
                    // Created at the first xml:space, with an entry of 1 for each open ancestor,
                    // so that the ancestors' end elements pop entries of their own.
                    if (m_xmlStripInfoStack == null) {
                        m_xmlStripInfoStack = new IntStack();
                        for (int d = 0; d < m_depth; d++) {
                            m_xmlStripInfoStack.push(1);
                        }
                    }
                    // write() has consumed the value, so it is read again from its start.
                    String space = ((Attribute) m_attributes.get(i)).m_chars.rewind().toString();
                    if ("preserve".equals(space)) {
                        xmlstrip = false;
                    } else if ("default".equals(space)) {
                        xmlstrip = true;
                    }
                }
            }
            
            // Whitespace-strip state keeps one entry per open element. The xml:space stack
            // inherits its parent's value unless this element sets xml:space. A 0 there (preserve)
            // forces no stripping, whatever the strip rules say.
            if (m_stripInfo != null) {
                if (m_xmlStripInfoStack != null) {
                    if (hasSpaceAttr) {
                        m_xmlStripInfoStack.push(xmlstrip ? 1 : 0);
                    } else {
                        int top = m_xmlStripInfoStack.peek();
                        m_xmlStripInfoStack.push(top);
                    }
                    if (m_xmlStripInfoStack.peek() == 0) {
                        m_xslStripInfoStack.push(0);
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

    private static final int END_ELEMENT_MAX_RECORD_LENGTH = 8;
    
    /**
     * Upper bound in bytes for one namespace record, used only to reserve space in the start
     * element's capacity check.
     */
    private static final int NAMESPACE_MAX_LENGTH = 11;

    /**
     * Complete records: length 2, code, a 1-byte trailing length.
     */
    private static final byte[] START_DOCUMENT = new byte[] { 2, 0, EventStream.ESII_STARTDOCUMENT, 1 };

    private static final byte[] END_DOCUMENT = new byte[] { 2, 0, EventStream.ESII_ENDDOCUMENT, 1 };

    /**
     * Used for filling unfilled atom space with some benign content
     */
    private static final byte[] FILLER = new byte[1024];

    /**
     * Logger
     */
    private static final Logger LOG = Logger.getLogger(InMemEventStreamBuilder.class.getName());

    private static final int ELEMENT_LINK_OFFSET = 3;

    private static final int ELEMENT_LINK_LENGTH = 4;

    private static final int ELEMENT_LINK_MAX_DIST;

    static {
        // Largest start-to-end distance that fits in the 4-byte link field. Beyond that, the link
        // is left unpatched.
        ELEMENT_LINK_MAX_DIST = (int) VarLong.maxValue(ELEMENT_LINK_LENGTH);
    }

    /**
     * Data container for one event, i.e. the current buffer.
     */
    private ByteBuffer m_atom = null;

    /**
     * The last event/element recorded
     */
    private int m_currentEvent = -1;

    /**
     * Indicates the depth of the current element
     */
    private int m_depth = 0;

    /**
     * If the start elements are fully filled in the current atom, then store
     * the offset.
     */
    private final IntStack m_elementLag = new IntStack();

    /**
     * Charset encoder reused when characters are written
     */
    private final CharsetEncoder m_encoder = EventStream.CHARSET.newEncoder();

    /**
     * Indicates if character data was touched during last write operation
     */
    private boolean m_isLastText = false;

    /**
     * IsRoot indicates if current element is root element
     */
    private boolean m_isRoot = false;

    /**
     * Keeps last written symbol id
     */
    private int m_lastSymbolId = -1;

    /**
     * Current namespace
     */
    private NamespaceScope m_nsScope = new NamespaceScope();

    /**
     * Last namespace scope id used for current element.
     */
        private final IntStack m_nsScopeIds = new IntStack();

    /**
     * m_nsScopeId enables to count namespace scopes
     */
    private int m_nsScopeIndex = 1;

    /**
     * Store parent vector for building correct parent's relations
     */
    private final Vector m_parentLag = new Vector();

    /**
     * Byte buffer array for working with data.
     */
    private final byte[] m_workBuffer = new byte[1024];

    /**
     * Byte buffer from byte array
     */
    private final ByteBuffer m_workByteBuffer = ByteBuffer.wrap(m_workBuffer);

    /**
     * Working variable for computing id part of the multi-byte fields
     */
    private final VarLong m_workId = new VarLong();

    /**
     * Working variable for computing length part of the multi-byte fields
     */
    private final VarLong m_workLength = new VarLong();

    /**
     * Working variable for computing the actual data part of the multi-byte
     * fields
     */
    private final VarLong m_workLong = new VarLong();

    /**
     * Underlying event stream
     */
    private final EventStream m_stream;
    
    private IntStack m_xmlStripInfoStack;
    
    private final IntStack m_xslStripInfoStack;
    
    private final WSStripInfo m_stripInfo;
    
    private long m_textStartPos = -1;
    
    private boolean m_isWhiteSpace = false;
    
    /**
     * Creates a builder writing to the given stream
     *
     * @param stream
     * @throws Exception
     */
    public InMemEventStreamBuilder(EventStream stream) throws Exception {
        m_stream = stream;
        m_atom = m_stream.nextAtom(true);
        // Little-endian order so that putShort and putInt produce the same byte layout as write16
        // and write32.
        m_atom.order(ByteOrder.LITTLE_ENDIAN);
        m_atom.clear();

        m_atom.put(EventStream.ESII_SIGNATURE);

        m_xmlStripInfoStack = null;
        m_xslStripInfoStack = null;
        m_stripInfo = null;
    }
    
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
     * Get last parent lag (i.e. the last added parent) in the accumulated parent lag for the
     * current element.
     *
     * @return last parent lag
     */
    public long getLastParentLag() {

        // Returns the entry at depth - 1, the parent of the element most recently started at the
        // current depth. It returns 0 when no entry exists at the current depth.
        if (m_parentLag == null)
            return 0;

        if (m_parentLag.size() - 1 < m_depth)
            return 0;

        // Last element, i.e. current, is added.
        // Therefore take previous element.
        return ((Long) m_parentLag.get(m_depth - 1)).longValue();
    }
    
    public final StartElement newStartElement() {
        return new StartElement();
    }

    /**
     * Writes character data
     *
     * @param text
     * @param start
     * @param len
     * @throws Exception
     */
    public void writeCharacters(char[] text, int start, int len) throws Exception {
        // Empty input writes nothing and leaves m_isLastText unchanged, so the next text is still
        // treated as a continuation.
        if (len == 0) {
            return;
        }

        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("write length =" + len);
        }

        // Adjacent character calls are written as continuation records (ESII_CONTINUE) after the first
        // (ESII_TEXT), so together they form one text node.
        if (m_isLastText) {
            writeText(EventStream.ESII_CONTINUE, CharBuffer.wrap(text, start, len));
        } else {
            writeText(EventStream.ESII_TEXT, CharBuffer.wrap(text, start, len));
        }

        m_isLastText = true;
    }

    /**
     * Writes character data
     *
     * @param text
     * @throws Exception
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

    /**
     * Writes character data
     *
     * @param text
     * @throws Exception
     */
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
     * Writes comment to the stream
     *
     * @param data
     * @throws Exception
     */
    public void writeComment(String data) throws Exception {
    	// Comments, processing instructions and element boundaries end a text run, so a pending
    	// whitespace-only run is discarded first.
    	if (m_stripInfo != null) {
    		commitCharData();
    	} 
        writeText(EventStream.ESII_COMMENT, CharBuffer.wrap(data));

        m_isLastText = false;
    }

    /**
     * Writes event end document to the stream
     *
     * @throws Exception
     */
    public void writeEndDocument() throws Exception {

        // Event-state tracking lives only in asserts. The assignments below run only when
        // assertions are enabled.
        assert m_currentEvent == EventStream.EVENT_START_DOCUMENT
                || m_currentEvent == EventStream.EVENT_END_ELEMENT
                || m_currentEvent == EventStream.EVENT_CHARACTERS
                || m_currentEvent == EventStream.EVENT_COMMENT;

        assert (m_currentEvent = EventStream.EVENT_END_DOCUMENT) == EventStream.EVENT_END_DOCUMENT;

        ensureCapacity(END_DOCUMENT.length);
        m_atom.put(END_DOCUMENT);
        // Limit and flip leave the final atom readable up to the end-document record.
        m_atom.limit(m_atom.position());
        m_atom.flip();

        m_isLastText = false;
    }

    /**
     * Writes event end to the stream
     *
     * @throws Exception
     */
    public void writeEndElement() throws Exception {
    	if (m_stripInfo != null) {
    		commitCharData();  
    	} 

        assert m_currentEvent != -1 && m_currentEvent != EventStream.EVENT_END_DOCUMENT;

        assert (m_currentEvent = EventStream.EVENT_END_ELEMENT) == EventStream.EVENT_END_ELEMENT;

        // Reserve room for the whole end record so the pop-and-patch below happens in the atom
        // that receives it.
        ensureCapacity(10);

        m_depth --;

        int dist = 0;
        if (m_elementLag.size() > 0) {
            // Distance is measured from the start record's length prefix to this end record's
            // length prefix.
            int pos = m_elementLag.pop();
            dist = m_atom.position() - pos;
            if (dist <= ELEMENT_LINK_MAX_DIST) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("distance between start and end element =" + dist);
                }

                // link the start element to this end element
                int cur = m_atom.position();
                m_atom.position(pos + ELEMENT_LINK_OFFSET);
                m_atom.putInt(dist);
                m_atom.position(cur);
            } else {
                m_workLong.value(0);
            }
        } else {
            m_workLong.value(0);
        }

        m_workLength.value(1 + ELEMENT_LINK_LENGTH);

        // Length field
        m_atom.putShort((short) (1 + ELEMENT_LINK_LENGTH + m_workLength.length()));

        // end element event code
        m_atom.put(EventStream.ESII_ENDELEMENT);

        // The distance is also stored in the end record itself. It is 0 when there is no link.
        m_atom.putInt(dist);

        m_workLength.write(m_atom);

        // Restore the parent scope only if the matching start element opened one.
        if ((m_nsScopeIds.pop() >= 0) && (m_nsScope.getParent() != null)) {
           m_nsScope = m_nsScope.getParent();
        }

        m_isLastText = false;
        
        if (m_stripInfo != null) {
            m_xslStripInfoStack.pop();
            if (m_xmlStripInfoStack != null && m_xmlStripInfoStack.size() != 0)
            	m_xmlStripInfoStack.pop();
        }
    }

    /**
     * Writes processing instruction to the stream
     *
     * @param target
     * @param data
     * @throws Exception
     */
    public void writeProcessingInstruction(String target, String data) throws Exception {
    	if (m_stripInfo != null) {
    		commitCharData();  	
    	} 
        m_currentEvent = EventStream.EVENT_PI;

        // add the target to symbol table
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

        // Record value = code(1) + target id VarLong + data bytes + terminator(1).
        m_workId.value(targetId);
        m_workLength.value(1 // event code
                + m_workId.length() // id length
                + m_workByteBuffer.remaining() // value length
                + 1 // string terminator
                );

        int avail = m_atom.remaining() - 2;
        int numBytesToWrite = 2 + m_workLength.length() + (int) m_workLength.value();

        // Same move-or-cut rule as attributes, with a 16-byte threshold.
        if ((avail < numBytesToWrite) && (avail < 16)) {
            advanceAtom();

            avail = m_atom.remaining() - 2;
        }

        if (avail < numBytesToWrite) {
            int length = VarLong.computeLength(avail);

            m_workByteBuffer.limit(m_workByteBuffer.position()
                    + (avail - 2 - length - 1 // event code
                    - 1 // string terminator
                    - m_workId.length()));

            m_workLength.value(avail - 2 - length - toCharBoundary(m_workByteBuffer));
        }

        m_atom.putShort((short) (m_workLength.length() + m_workLength.value()));
        // processing instruction event code
        m_atom.put(EventStream.ESII_PI);
        m_workId.write(m_atom);
        m_atom.put(m_workByteBuffer);
        m_atom.put((byte) 0x00);

        m_workLength.write(m_atom);

        m_workByteBuffer.limit(limit);

        writeContinuation(m_workByteBuffer, chars, m_encoder);

        m_isLastText = false;
    }

    /**
     * Writes event start document to the stream
     *
     * @throws Exception
     */
    public void writeStartDocument() throws Exception {
        assert m_currentEvent == -1;

        assert (m_currentEvent = EventStream.EVENT_START_DOCUMENT) == EventStream.EVENT_START_DOCUMENT;

        m_atom.put(START_DOCUMENT);

        // xml and its namespace URI are registered up front, so the root's namespace slot 0 always
        // has ids.
        writeSymbolIfNeeded(m_stream.findOrRegisterSymbol("xml"), "xml");
        writeSymbolIfNeeded(m_stream.findOrRegisterSymbol("http://www.w3.org/XML/1998/namespace"),
                "http://www.w3.org/XML/1998/namespace");

        m_isLastText = false;
        m_isRoot = true;
        
        // The root namespace scope is recorded for the document level.
        m_nsScopeIndex = 1;
        // Document-level entry, which the root element's pushes sit above.
        m_nsScopeIds.push(m_nsScope.getId());
    }

    /**
     * Writes element start to the stream
     *
     * @param event
     * @throws Exception
     */
    public void writeStartElement(StartElement event) throws Exception {
    	if (m_stripInfo != null) {
    		commitCharData();        
    	}
        assert m_currentEvent != -1 && m_currentEvent != EventStream.EVENT_END_DOCUMENT;

        assert (m_currentEvent = EventStream.EVENT_START_ELEMENT) == EventStream.EVENT_START_ELEMENT;

        // Depth is raised only after write(), so the start record computes its parent offset at
        // the parent's depth.
        event.write();
        m_depth++;
        m_isLastText = false;
        m_isRoot = false;
    }

    /**
     * Ends currently active atom and starts a new one.
     *
     * @throws Exception
     */
    private void advanceAtom() throws Exception {
        // The atom is filled up to its limit with zeros before it is handed back.
        while (m_atom.hasRemaining()) {
            m_atom.put(FILLER, 0, Math.min(m_atom.remaining(), FILLER.length));
        }

        m_atom.flip();

        m_atom = m_stream.nextAtom(true);

        m_atom.clear();
        m_atom.order(ByteOrder.LITTLE_ENDIAN);

        // Start elements in the previous atom can no longer be patched, so their end elements
        // write a distance of 0.
        m_elementLag.clear();
    }

    /**
     * Ensures that at least given length of bytes can fit to atom after the current
     * position. If not, advances active atom.
     *
     * @param length
     * @throws Exception
     */
    private void ensureCapacity(int length) throws Exception {
        if (m_atom.remaining() < length) {
            advanceAtom();
        }
    }

    /**
     * Writes to the stream the content of the buffer as one or more continuation events.
     *
     * @param bytes
     * @throws Exception
     */
    private void writeContinuation(ByteBuffer bytes) throws Exception {
        
        // A whitespace-only run stays whitespace only while every continuation byte is space, tab,
        // CR or LF. Multi-byte UTF-8 bytes never equal these values.
        if (m_isWhiteSpace) {
            for (int j = 0; j < bytes.limit(); j++) {
                char ch = (char) bytes.get(j);
                if (ch != 0x20 && ch != 0x9 && ch != 0xD && ch != 0xA) {
                    m_isWhiteSpace = false;
                    break;
                } 
            } 
        }
        
        int limit = bytes.limit();

        // Writes one continuation record per pass. Each pass cuts at the space left in the current
        // atom or moves on to a new atom, until every byte is written.
        while (bytes.hasRemaining()) {
            m_workLength.value(1 + bytes.remaining() + 1);

            int numBytesToWrite = 2 + m_workLength.length() + (int) m_workLength.value();
            int avail = m_atom.remaining() - 2;

            if ((avail < numBytesToWrite) && (avail < 16)) {
                advanceAtom();

                avail = m_atom.remaining() - 2;
            }

            assert avail != 0;

            if (avail < numBytesToWrite) {
                int length = VarLong.computeLength(avail);

                bytes.limit(bytes.position() + (avail
                        - 2 - length - 1 // string terminator
                        - 1 // event code
                ));

                m_workLength.value(avail - 2 - length - toCharBoundary(bytes));
            }

            m_atom.putShort((short) (m_workLength.value() + m_workLength.length()));
            // text continuation event code
            m_atom.put(EventStream.ESII_CONTINUE);
            m_atom.put(bytes);
            m_atom.put((byte) 0x00);

            m_workLength.write(m_atom);

            bytes.limit(limit);
        }
    }

    /**
     * Flushes the encoder and, if required the encoder output buffer.
     *
     * @param bytes
     * @param encoder
     * @throws Exception
     */
    private void flushEncoder(ByteBuffer bytes, CharsetEncoder encoder) throws Exception {
        // flush may report OVERFLOW when the buffer is full, so the loop drains and writes until
        // it gets UNDERFLOW.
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
     * Writes to the stream the content of the given character buffer as one or more continuation
     * events.
     *
     * @param bytes
     * @param chars
     * @param encoder
     * @throws Exception
     */
    private void writeContinuation(ByteBuffer bytes, CharBuffer chars, CharsetEncoder encoder) throws Exception {
        // Order matters: the bytes already encoded, then the encoder's flushed state, then any
        // characters that did not fit in the 1024-byte work buffer, encoded in further chunks.
        if (bytes.hasRemaining()) {
            writeContinuation(bytes);
        }

        flushEncoder(bytes, encoder);

        if (chars.hasRemaining()) {
            while (chars.hasRemaining()) {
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
     * Write namespace info
     *
     * @param uriId
     * @param prefixId
     */
    private void writeNamespace(int uriId, int prefixId) throws Exception {
        m_currentEvent = EventStream.EVENT_NAMESPACE;

        m_workLong.value(prefixId);
        m_workLength.value(3 + m_workLong.length());

        int pos = 0;

        // Record: length, code ESII_NAMESPACE, uri id (2 bytes), prefix id VarLong, then the trailing length.
        // The value is 3 + the VarLong length.
        write16((int) (m_workLength.value() + m_workLength.length()), m_workBuffer, pos);
        pos += 2;

        // namespace event code
        m_workBuffer[pos++] = EventStream.ESII_NAMESPACE;
        write16(uriId, m_workBuffer, pos);
        pos += 2;
        pos += m_workLong.write(m_workBuffer, pos);
        pos += m_workLength.write(m_workBuffer, pos);

        m_atom.put(m_workBuffer, 0, pos);
    }

    /**
     * Records the highest symbol id seen so far
     *
     * @param id
     * @param symbol
     * @throws Exception
     */
    private void writeSymbolIfNeeded(int id, String symbol) throws Exception {
        // Symbol ids are only tracked here: the highest id seen is kept and nothing is written to
        // the atom.
        if (id <= m_lastSymbolId) {
            return;
        }

        m_lastSymbolId = id;
    }

    /**
     * Writes to the stream the content of the given byte buffer as event
     *
     * @param type
     * @param bytes
     * @throws Exception
     */
    private void writeText(byte type, ByteBuffer bytes) throws Exception {
        m_currentEvent = EventStream.getEventCode(type);

        int limit = bytes.limit();

        // Record value = code + payload + 0 terminator.
        m_workLength.value(1              // event code
                + bytes.remaining()       // value length
                + 1);                       // string terminator

        int numBytesToWrite = 2 + m_workLength.length() + (int) m_workLength.value();
        int avail = m_atom.remaining() - 2;

        if ((avail < numBytesToWrite) && (avail < 16)) {
            advanceAtom();

            avail = m_atom.remaining() - 2;
        }

        if (avail < numBytesToWrite) {
            int length = VarLong.computeLength(avail);

            bytes.limit(bytes.position() + (avail
                    - 2 - length - 1 // string terminator
                    - 1 // event code
            ));

            m_workLength.value(avail - 2 - length - toCharBoundary(bytes));
        }
        
        // Only a first text record (ESII_TEXT) inside an element whose strip state is non-zero starts a
        // candidate run. Its start position is kept so commitCharData can rewind past it. The
        // continuation records (ESII_CONTINUE) of a whitespace-only run are checked as well.
        if (m_stripInfo != null) {
            if ((type == EventStream.ESII_TEXT || m_isWhiteSpace) && m_xslStripInfoStack.peek() != 0) {
                if (type == EventStream.ESII_TEXT)
                    m_textStartPos = m_stream.getAbsolutePosition();  
                int i = 0;
                for (i = 0; i < bytes.limit(); i++) {
                    char ch = (char)bytes.get(i);
                    if (ch != 0x20 && ch != 0x9 && ch != 0xD && ch != 0xA) {
                        m_isWhiteSpace = false;                   
                        break;
                    }
                 }
                 if (i == bytes.limit()) {
                     m_isWhiteSpace = true; 
                 }
            }
        }
        
        m_atom.putShort((short) (m_workLength.value() + m_workLength.length()));
        m_atom.put(type);
        m_atom.put(bytes);
        m_atom.put((byte) 0x00);

        m_workLength.write(m_atom);

        bytes.limit(limit);
    }

    /**
     * Writes the content of the given character buffer as one or more events
     *
     * @param type
     * @param chars
     * @throws Exception
     */
    private void writeText(byte type, CharBuffer chars) throws Exception {
        m_encoder.reset();
        m_workByteBuffer.clear();

        CoderResult result = m_encoder.encode(chars, m_workByteBuffer, true);

        if (result.isError()) {
            throw new Exception("Failed to encode data into UTF-8: " + result.toString());
        }

        m_workByteBuffer.flip();

        // Writes the first chunk. Whatever did not fit in the atom, or was not yet encoded,
        // follows as continuation records.
        writeText(type, m_workByteBuffer);
        writeContinuation(m_workByteBuffer, chars, m_encoder);
    }
    
    /**
     * Ends a text run. If the whole run was whitespace, the stream is moved back to where the run
     * started, so the next record overwrites it. State is then cleared in either case.
     */
    private void commitCharData() {
    		if(m_isWhiteSpace) {
			  if(m_textStartPos != -1) {
		    			try {
						m_stream.seek(m_textStartPos);
					} catch (Exception e) {
					}
			  }
    		}
    		m_isWhiteSpace = false;
    		m_textStartPos = -1;
    }
    
    /**
     * Moves a cut limit back to the start of the UTF-8 sequence it falls in, so that every record
     * holds whole characters; returns the number of bytes moved back.
     */
    private static int toCharBoundary(ByteBuffer bytes) {
        ByteBuffer whole = bytes.duplicate();
        whole.clear();
        int cut = bytes.limit();
        while ((whole.get(bytes.limit()) & 0xC0) == 0x80) {
            bytes.limit(bytes.limit() - 1);
        }
        return cut - bytes.limit();
    }

    /**
     * Writes a 16-bit little-endian value into the buffer
     *
     * @param value
     * @param buffer
     * @param offset
     */
    private static void write16(int value, final byte[] buffer, int offset) {
        byte b0 = 0;
        byte b1 = 0;

        if (value != 0) {
            b0 = (byte) (value);
            b1 = (byte) (value >> 8);
        }

        buffer[offset] = b0;
        buffer[offset + 1] = b1;
    }

    private static void write32(int value, final byte[] buffer, int offset) {
        byte b0 = 0;
        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;

        if (value != 0) {
            b0 = (byte) (value);
            b1 = (byte) (value >> 8);
            b2 = (byte) (value >> 16);
            b3 = (byte) (value >> 24);
        }

        buffer[offset] = b0;
        buffer[offset + 1] = b1;
        buffer[offset + 2] = b2;
        buffer[offset + 3] = b3;
    }
}
