/*
 * Turns XML, either a SAX-parsed source or a DOM tree, into a compact stream of char-coded events
 * that is handed in 16K-char blocks to a native document through dispatchData, and returns that
 * document's handle. Each parse call resets the per-document state, creates the native document
 * with newXmlDocument, then drives the SAX callbacks (or the domToSax walk, which calls the same
 * methods) that append records to m_dataBuffer and flush it whenever an event does not fit.
 * Element and attribute names are numbered in a symbol table, and a XES_NAME record is written the
 * first time a name appears, ahead of any record that uses its id. Namespace URIs get numeric tags
 * through startPrefixMapping, which must run before any element or attribute in that namespace.
 * Instances are reused through a static pool via newInstance and release.
 */
package com.intel.xml.transform;

import com.intel.xml.XMLToolkit;
import com.intel.xml.util.impl.XMLConverter;

import java.io.IOException;
import java.nio.CharBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.NamespaceSupport;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Internal class that builds a XES xml document.
 */
final class XESDocumentBuilder extends DefaultHandler2 {
    /**
     * 1 << 14 is 16384 chars, the fixed size of the event buffer; no single record may be longer
     * than this.
     */
    private static final int _16K = 1 << 14;
    /**
     * release keeps at most 16 idle builders; the static block below starts the pool with 8.
     */
    private static final int POOL_LIMIT = 16;
    private static final int INITIAL_SYM_TABLE_SIZE = 64;
    /**
     * The text loops ask for this much free space before opening a new text record, so each new
     * record has room for its 2-char header plus at least 62 chars.
     */
    private static final int MIN_BUFFER_REMAINING = 64;
    private static final int BUFFER_CAPACITY = _16K;
    /**
     * reset maps this URI to tag 1 up front, so xml-prefixed names resolve without a
     * startPrefixMapping call.
     */
    private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";

    /**
     * Used by reportStartElement to recognise namespace-declaration attributes, both bare xmlns
     * and the xmlns:prefix form.
     */
    private static final String XMLNSDecl = "xmlns";

    // tag reserved for the XML namespace
    private static final int XML_NAMESPACE_TAG = 1;

    // event codes written to the XES data buffer
    private static final char XES_INTACT = 0;
    /**
     * Every record in the buffer begins with one of these codes, followed by its fields as single
     * chars and any string payload; a START_ELEMENT record, for example, is code, namespace tag,
     * name id.
     */
    private static final char XES_START_PREFIX_MAPPING = 1;
    private static final char XES_START_ELEMENT = 3;
    private static final char XES_END_ELEMENT = 4;
    private static final char XES_NAME = 5;
    private static final char XES_ATTRIBUTE = 6;
    private static final char XES_CHARACTERS = 7;
    private static final char XES_INSTRUCTION = 8;
    private static final char XES_COMMENT = 11;
    private static final char XES_STANDING_ALONE_COMMENT = 11;
    private static final char XES_NON_STANDING_ALONE_COMMENT = 12;
    private static final char XES_COMMENT_END = 13;

    static {
        // The native library is loaded and initialised once, when the class is first used, inside
        // doPrivileged so the load runs with this class's permissions rather than the caller's;
        // the native methods below depend on it.
        AccessController.doPrivileged(
            new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    XMLToolkit.loadNativeLibrary();
                    XMLToolkit.initNapaLibrary();
                    return null;
                }
            }
        );
    }

    /**
     * Reused across parses: reset and every dispatch clear it, and its backing array is passed
     * straight to native code.
     */
    private CharBuffer m_dataBuffer = CharBuffer.allocate(BUFFER_CAPACITY);
    /**
     * Zero means no native document; otherwise the handle that parse returns.
     */
    private long m_xmlDocumentHandle;
    /**
     * Maps a namespace URI to its tag; 0 is written for "no namespace", 1 is the XML namespace,
     * and declared tags count up from 2.
     */
    private HashMap<String, Integer> m_namespaceTags;
    private int m_namespaceTag;
    /**
     * Maps a name to its id; ids start at 0 (reset sets the index to -1) and are shared by
     * elements and attributes, in order of first use.
     */
    private HashMap<String, Integer> m_symbolTable;
    private int m_symbolIndex;
    /**
     * Set by endDocument; while false, cleanup treats the native document as unfinished and
     * deletes it.
     */
    private boolean m_completeBuilding;
    /**
     * Lets the text writers append to the previous XES_CHARACTERS record instead of opening a new
     * one.
     */
    private int m_previousEvent;
    /**
     * Buffer index of the length char of the last open text record, or -1 when there is none to
     * extend.
     */
    private int m_previousTextLengthFieldPosition;
    /**
     * Character.MAX_VALUE means nothing is pending; otherwise a high surrogate that ended one
     * characters call and is held back so it is written together with its low surrogate from the
     * next call.
     */
    private char m_pendingHighSurrogate;


    /**
     * Shared by all threads; every access locks on the list itself.
     */
    private static ArrayList<XESDocumentBuilder> m_pool;

    static {
        m_pool = new ArrayList<>(POOL_LIMIT);

        // pre-populate the pool with half of its capacity
        for (int i = 0; i < POOL_LIMIT / 2; i++) {
            m_pool.add(new XESDocumentBuilder());
        }
    }

    /**
     * Instances come only from newInstance or the static pool fill.
     */
    private XESDocumentBuilder() {
    }

    /**
     * Called at the start of each parse so nothing from an earlier document (names, tags, buffered
     * data, pending surrogate) leaks into the next one.
     */
    private void reset() {
        m_pendingHighSurrogate = Character.MAX_VALUE;
        m_completeBuilding = false;
        m_xmlDocumentHandle = 0;
        m_namespaceTags = new HashMap<>();
        m_namespaceTags.put(XML_URI, XML_NAMESPACE_TAG);
        m_namespaceTag = XML_NAMESPACE_TAG + 1;
        m_symbolTable = new HashMap<>(INITIAL_SYM_TABLE_SIZE);
        m_symbolIndex = -1;
        m_dataBuffer.clear();
        m_previousEvent = XES_INTACT;
        m_previousTextLengthFieldPosition = -1;
    }

    /**
     * Runs in the finally of each parse: if building did not reach endDocument, the native
     * document is deleted and the handle zeroed; the maps are dropped so a pooled builder holds no
     * per-document data.
     */
    private void cleanup() {
        if (!m_completeBuilding && 0 != m_xmlDocumentHandle) {
            deleteXmlDocument(m_xmlDocumentHandle);
            m_xmlDocumentHandle = 0;
        }
        m_namespaceTags = null;
        m_symbolTable = null;
    }

    /**
     * Returns a new document builder. The actual instance may be obtained from an
     * internal pool.
     * @return a new XESDocumentBuilder object
     */
    public static XESDocumentBuilder newInstance() {
        // Takes the most recently released builder under the pool lock; when the pool is empty a
        // new one is created outside the lock.
        XESDocumentBuilder instance = null;
        synchronized (m_pool) {
            int size = m_pool.size();
            if (size > 0) {
                instance = m_pool.remove(size - 1);
            }
        }

        if (null == instance) {
            instance = new XESDocumentBuilder();
        }

        return instance;
    }

    /**
     * When the pool already holds 16 builders the instance is simply not kept.
     */
    private static void release(XESDocumentBuilder instance) {
        synchronized (m_pool) {
            if (m_pool.size() < POOL_LIMIT) {
                m_pool.add(instance);
            }
        }
    }

    /**
     * Returns this XESDocumentBuilder to an internal pool for later reuse.
     */
    public void release() {
        release(this);
    }

    /**
     * Same rule as cleanup: only an unfinished native document is deleted here, since a finished
     * handle has already been returned by parse.
     */
    protected void finalize() throws Throwable {
        cleanup();
    }

    private static native long newXmlDocument(String docURI, long styleSheetHandle);

    private static native void deleteXmlDocument(long xmlDocumentHandle);

    /**
     * Receives the buffer's backing array and the number of chars used from its start.
     */
    private native void dispatchData(long xmlDoc, char[] charArray, int charNumber);

    /**
     * Flushes the buffer if fewer than capacity chars are free and returns the free space after
     * that; a request larger than an empty buffer, such as an attribute record of 4 + 20000 chars,
     * throws.
     */
    private int ensureCapacity(int capacity)
    {
        int rem = m_dataBuffer.remaining();
        if (rem < capacity) {
            dispatchData();
            rem = m_dataBuffer.remaining();
            if (rem < capacity) {
                throw new RuntimeException("The size of data to be written exceeds the maximum allowed size: "
                    + m_dataBuffer.remaining());
            }
        }
        return rem;
    }

    /**
     * Text becomes records of XES_CHARACTERS, a length char and the chars; consecutive calls
     * extend the open record's length, records are cut where the buffer fills, and no record ends
     * on a high surrogate.
     */
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // A surrogate held from the previous call can only be completed by text that directly
        // follows it.
        if ((m_pendingHighSurrogate != Character.MAX_VALUE) && (m_previousEvent != XES_CHARACTERS)) {
            throw new SAXException("Invalid character sequence: missed low surrogate.");
        }

        char pendingHighSurrogate = Character.MAX_VALUE;
        // A trailing high surrogate is removed from this call's text and carried to the next one.
        if (Character.isHighSurrogate(ch[start + length - 1])) {
            pendingHighSurrogate = ch[start + length - 1];
            --length;
        }

        // The call held only a high surrogate; if text was not already being written, no open
        // record exists to extend.
        if (0 == length) {
            m_pendingHighSurrogate = pendingHighSurrogate;
            if (m_previousEvent != XES_CHARACTERS) {
                m_previousTextLengthFieldPosition = -1;
            }
            m_previousEvent = XES_CHARACTERS;
            return;
        }

        // Writing the held pair needs 4 free chars for a new record (code, length, two chars) or 2
        // to extend the open one; otherwise the buffer is flushed and a new record is opened.
        if (m_pendingHighSurrogate != Character.MAX_VALUE) {
            int rem = m_dataBuffer.remaining();

            if (((-1 == m_previousTextLengthFieldPosition) && (rem < 4)) ||
                ((-1 != m_previousTextLengthFieldPosition) && (rem < 2))) {
                dispatchData();
                m_previousTextLengthFieldPosition = -1;
            }

            if (-1 != m_previousTextLengthFieldPosition) {
                // The pair adds 2 to the open record's length.
                int total = m_dataBuffer.get(m_previousTextLengthFieldPosition) + 2;
                m_dataBuffer.put(m_previousTextLengthFieldPosition, (char) total);
            } else {
                m_dataBuffer.put(XES_CHARACTERS);
                m_previousTextLengthFieldPosition = m_dataBuffer.position();
                m_dataBuffer.put((char) 2);
            }

            m_dataBuffer.put(m_pendingHighSurrogate);
            // The first char of this call is taken as the low surrogate for the held one.
            m_dataBuffer.put(ch[start++]);
            --length;
            m_previousEvent = XES_CHARACTERS;
            if (length == 0) {
                m_pendingHighSurrogate = pendingHighSurrogate;
                return;
            }
        }

        // After this flush the open record has left the buffer, so the rest must start a new
        // record.
        if (m_dataBuffer.remaining() < 2) {
            dispatchData();
            m_previousEvent = XES_INTACT;
            m_previousTextLengthFieldPosition = -1;
        }

        // Fills the remaining space of the open record first; with 5 chars free and 10 to write, 5
        // are appended, or 4 if the fifth is a high surrogate, and a one-char chunk that is a high
        // surrogate throws.
        if (m_previousEvent == XES_CHARACTERS) {
            int rem = m_dataBuffer.remaining();
            assert(rem >= 2);
            int n = (length > rem) ? rem : length;
            assert((n != 1) || (n == 1) && (length == 1));
            if (Character.isHighSurrogate(ch[start + n - 1]) && (0 == --n)) {
                throw new SAXException("Invalid character sequence: missed low surrogate. ");
            }
            m_dataBuffer.put(ch, start, n);
            assert(m_previousTextLengthFieldPosition != -1);
            // A record never crosses a flush, so its length stays under the 16384-char buffer size
            // and fits in one char.
            int total = m_dataBuffer.get(m_previousTextLengthFieldPosition) + n;
            m_dataBuffer.put(m_previousTextLengthFieldPosition, (char) total);
            start += n;
            length -= n;
        }

        // Remaining text goes into fresh records sized to the free space minus the 2 header chars;
        // 20000 chars into an empty buffer give a 16382-char record, a flush, then a 3618-char
        // record.
        int textLengthFieldPos = m_previousTextLengthFieldPosition;
        while (length > 0) {
            int rem = ensureCapacity(MIN_BUFFER_REMAINING) - 2;
            int n = (length > rem) ? rem : length;
            assert((n != 1) || (n == 1) && (length == 1));
            if (Character.isHighSurrogate(ch[start + n - 1]) && (0 == --n)) {
                throw new SAXException("Invalid character sequence: missed low surrogate.");
            }
            m_dataBuffer.put(XES_CHARACTERS);
            textLengthFieldPos = m_dataBuffer.position();
            m_dataBuffer.put((char) n);
            m_dataBuffer.put(ch, start, n);

            start += n;
            length -= n;
        }
        // The last record written stays open so the next text call can extend it.
        m_previousEvent = XES_CHARACTERS;
        m_previousTextLengthFieldPosition = textLengthFieldPos;
        m_pendingHighSurrogate = pendingHighSurrogate;
    }

    /**
     * Writes the characters that are either a part of text or an attribute value to a XES document character buffer.
     * Calls to the dispatchData method are made if and when the character buffer is full.
     * @param data the string of characters
     * @exception SAXException if a chunk would consist of a lone high surrogate
     */
    public void characters(String data) throws SAXException {
        // Same record format as the char[] version, used for DOM text; here a chunk that would end
        // on a high surrogate is only shortened, with no surrogate carried into the next call.
        int length = data.length();
        int start = 0;
        if (length == 0) {
            return;
        }

        if (m_dataBuffer.remaining() < 2) {
            dispatchData();
            m_previousEvent = XES_INTACT;
            m_previousTextLengthFieldPosition = -1;
        }

        if (m_previousEvent == XES_CHARACTERS) {
            int rem = m_dataBuffer.remaining();
            int n = (length > rem) ? rem : length;
            if (Character.isHighSurrogate(data.charAt(start + n - 1)) && ((n -= 1) == 0)) {
                throw new SAXException("Invalid character sequence: missed low surrogate. ");
            }
            putString(data, start, n);
            int total = m_dataBuffer.get(m_previousTextLengthFieldPosition) + n;
            m_dataBuffer.put(m_previousTextLengthFieldPosition, (char) total);
            start += n;
            length -= n;
        }

        // textLengthFieldPos keeps the old position when nothing is left to write, so the open
        // record stays extendable.
        int textLengthFieldPos = m_previousTextLengthFieldPosition;
        while (length > 0) {
            int rem = ensureCapacity(MIN_BUFFER_REMAINING) - 2;
            // The code is written first; the length char is written after the chunk size is
            // checked for a trailing high surrogate.
            m_dataBuffer.put(XES_CHARACTERS);
            int n = (length > rem) ? rem : length;
            if (Character.isHighSurrogate(data.charAt(start + n - 1)) && ((n -= 1) == 0)) {
                throw new SAXException("Invalid character sequence: missed low surrogate. ");
            }
            textLengthFieldPos = m_dataBuffer.position();
            m_dataBuffer.put((char) n);
            putString(data, start, n);

            start += n;
            length -= n;
        }
        m_previousEvent = XES_CHARACTERS;
        m_previousTextLengthFieldPosition = textLengthFieldPos;
    }

    /**
     * Sends the used part of the buffer to the native document and empties it; positions recorded
     * before the flush no longer point into live data.
     */
    private void dispatchData() {
        assert m_xmlDocumentHandle != 0;
        dispatchData(m_xmlDocumentHandle, m_dataBuffer.array(), m_dataBuffer.position());
        m_dataBuffer.clear();
    }

    /**
     * Sends whatever is still buffered and marks the document finished, so cleanup keeps the
     * native document.
     */
    @Override
    public void endDocument() throws SAXException {
        if (m_dataBuffer.position() > 0) {
            dispatchData();
        }
        m_completeBuilding = true;
    }

    /**
     * Gives the URI the next tag, replacing any earlier tag for the same URI, and writes code,
     * tag, prefix length, prefix, URI length, URI; the first mapping in a document gets tag 2, and
     * an empty prefix is written as a zero length with no chars.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (null == prefix) {
            throw new SAXException("[start prefix mapping event]: prefix is null.");
        }
        if (null == uri) {
            throw new SAXException("[start prefix mapping event]: uri is null.");
        }
        if (0 == uri.length()) {
            throw new SAXException("[start prefix mapping event]: uri is an empty string.");
        }

        m_namespaceTags.put(uri, m_namespaceTag);
        int prefixLen = prefix.length();
        int uriLen = uri.length();
        ensureCapacity(4 + prefixLen + uriLen);
        m_dataBuffer.put(XES_START_PREFIX_MAPPING);
        m_dataBuffer.put((char) m_namespaceTag++);
        m_dataBuffer.put((char) prefixLen);
        if (prefixLen > 0) {
            putString(prefix);
        }
        m_dataBuffer.put((char) uriLen);
        putString(uri);
        m_previousEvent = XES_START_PREFIX_MAPPING;
    }

    /**
     * Callers must have reserved room with ensureCapacity first; the overload below writes past
     * the position directly.
     */
    private void putString(String str)
    {
        assert(m_dataBuffer.remaining() >= str.length());
        putString(str, 0, str.length());
    }

    /**
     * Copies straight into the backing array at the current position and then advances it; this
     * works because an allocated CharBuffer's array index matches its position.
     */
    private void putString(String str, int start, int count)
    {
        assert(m_dataBuffer.remaining() >= count);
        int pos = m_dataBuffer.position();
        str.getChars(start, start + count, m_dataBuffer.array(), pos);
        m_dataBuffer.position(pos + count);
    }

    /**
     * The attribute records are written first, so they come just before the XES_START_ELEMENT
     * record they go with.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {

        int n = attributes.getLength();
        for (int i = 0; i < n; i++) {
            putAttributeEvent(attributes, i);
        }

        String name = localName;
        int namespaceTag = 0;
        // SAX gives an empty URI for names without a namespace; those use the qualified name and
        // tag 0, while namespaced names use the local name and the URI's tag.
        if (0 == uri.length()) { // no namespace
            name = qName;
        } else {
            namespaceTag = getNamespaceTag(uri);
        }

        // A name's first use gets the next id and a XES_NAME record, written before the record
        // that refers to that id; ids are written as one char each.
        Integer nameId = m_symbolTable.get(name);
        if (null == nameId) {
            nameId = ++m_symbolIndex;
            m_symbolTable.put(name, nameId);
            putNameEvent(name);
        }

        // Code, namespace tag and name id take 3 chars.
        ensureCapacity(3);
        m_dataBuffer.put(XES_START_ELEMENT);
        m_dataBuffer.put((char) namespaceTag);
        m_dataBuffer.put((char) nameId.intValue());
        m_previousEvent = XES_START_ELEMENT;
    }

    /**
     * DOM form of startElement, called by reportStartElement; here a null URI, as DOM reports it,
     * means no namespace.
     */
    public void startElement(String uri, String localName, String qName, ArrayList<Node> attributes)
        throws SAXException {

        int i, n = attributes.size();
        for (i = 0; i < n; i++) {
            putAttributeEvent(attributes.get(i));
        }

        String name = localName;
        int namespaceTag = 0;
        if (null == uri) { // no namespace
            name = qName;
        } else {
            namespaceTag = getNamespaceTag(uri);
        }

        Integer nameId = m_symbolTable.get(name);
        if (null == nameId) {
            nameId = ++m_symbolIndex;
            m_symbolTable.put(name, nameId);
            putNameEvent(name);
        }

        ensureCapacity(3);
        m_dataBuffer.put(XES_START_ELEMENT);
        m_dataBuffer.put((char) namespaceTag);
        m_dataBuffer.put((char) nameId.intValue());
        m_previousEvent = XES_START_ELEMENT;
    }

    /**
     * The URI must have been mapped by startPrefixMapping or be the XML namespace, otherwise
     * parsing fails.
     */
    private int getNamespaceTag(String uri) throws SAXException {
        Integer tag = m_namespaceTags.get(uri);
        if (null == tag) {
            throw new SAXException("Namespace '" + uri + "' was not declared.");
        }
        return tag;
    }

    /**
     * Record layout is code, tag, name id, value length, value; a first attribute id="a1" with no
     * namespace writes the name record 5, 2, 'i', 'd' and then 6, 0, 0, 2, 'a', '1'.
     */
    private void putAttributeEvent(Attributes attributes, int i) throws SAXException {
        String name = attributes.getLocalName(i);
        String uri = attributes.getURI(i);
        int namespaceTag = 0;
        if (0 == uri.length()) { // no namespace
            name = attributes.getQName(i);
        } else {
            namespaceTag = getNamespaceTag(uri);
        }
        assert name != null;
        assert name.length() != 0;

        Integer nameId = m_symbolTable.get(name);
        if (null == nameId) {
            nameId = ++m_symbolIndex;
            m_symbolTable.put(name, nameId);
            putNameEvent(name);
        }

        String attrValue = attributes.getValue(i);
        int attrValueLen = attrValue.length();
        // The whole value must fit in one buffer, so a value over 16380 chars throws.
        ensureCapacity(4 + attrValueLen);
        m_dataBuffer.put(XES_ATTRIBUTE);
        m_dataBuffer.put((char) namespaceTag);
        m_dataBuffer.put((char) nameId.intValue());
        m_dataBuffer.put((char) attrValueLen);
        if (attrValueLen > 0) {
            putString(attrValue);
        }
    }

    /**
     * DOM form of the attribute writer; a null namespace URI means the node name is used with tag
     * 0.
     */
    private void putAttributeEvent(Node attr) throws SAXException {
        String name = attr.getLocalName();
        String uri = attr.getNamespaceURI();
        int namespaceTag = 0;
        if (null == uri) { // no namespace
            name = attr.getNodeName();
        } else {
            namespaceTag = getNamespaceTag(uri);
        }
        assert name != null;
        assert name.length() != 0;

        Integer nameId = m_symbolTable.get(name);
        if (null == nameId) {
            nameId = ++m_symbolIndex;
            m_symbolTable.put(name, nameId);
            putNameEvent(name);
        }

        String attrValue = attr.getNodeValue();
        int attrValueLen = attrValue.length();
        ensureCapacity(4 + attrValueLen);
        m_dataBuffer.put(XES_ATTRIBUTE);
        m_dataBuffer.put((char) namespaceTag);
        m_dataBuffer.put((char) nameId.intValue());
        m_dataBuffer.put((char) attrValueLen);
        if (attrValueLen > 0) {
            putString(attrValue);
        }
    }

    /**
     * Layout is code, name length, name.
     */
    private void putNameEvent(String name) {
        int nameLen = name.length();
        ensureCapacity(2 + nameLen);
        m_dataBuffer.put(XES_NAME);
        m_dataBuffer.put((char) nameLen);
        putString(name);
    }

    /**
     * The arguments are ignored, which is why domToSax can pass nulls; the record is just the
     * code.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {

        ensureCapacity(1);
        m_dataBuffer.put(XES_END_ELEMENT);
        m_previousEvent = XES_END_ELEMENT;
    }

    /**
     * Executes cycle of building this XML document defined by the given SAXSource.
     * After complete execution of this method this XES xml document is ready
     * for processing.
     * @param saxSource source of the XML
     * @return XES xml document handle
     * @throws SAXException if an unrecoverable error occurs during the course
     *         of parsing
     * @throws IOException if any IO errors occur
     */
    public long parse(SAXSource saxSource, long stylesheetHandle) throws SAXException, IOException {
        // Must run before anything is written, because the pooled builder may still hold another
        // document's state.
        reset();
        try {
            // A source with only a system id gets an InputSource built from it so the reader can
            // open it.
            InputSource inputSource = saxSource.getInputSource();
            if (null == inputSource) {
                inputSource = new InputSource();
                inputSource.setSystemId(saxSource.getSystemId());
            }

            XMLReader xmlReader = getXMLReader(saxSource);

            // With namespaces on and prefixes off, xmlns attributes arrive through
            // startPrefixMapping, not in the attribute list.
            xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
            xmlReader.setContentHandler(this);
            try {
                // Comments are only reported when the reader accepts a lexical handler; readers
                // that don't simply produce no comment records.
                xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
            } catch (SAXException e) {
                // ignore
            }

            // Falls back to the source's system id, then to an empty string, since the native
            // document is created with one.
            String systemId = inputSource.getSystemId();
            if (null == systemId) {
                systemId = saxSource.getSystemId();
                if (null == systemId) {
                    systemId = "";
                }
            }
            // The native document must exist before parsing, because the callbacks flush into it.
            m_xmlDocumentHandle = newXmlDocument(systemId, stylesheetHandle);

            xmlReader.parse(inputSource);
            // Makes sure the last buffered records are sent even if the reader never called
            // endDocument.
            if (!m_completeBuilding) {
                endDocument();
            }
        } finally {
            // Runs on success and failure alike, so an aborted build deletes its native document.
            cleanup();
        }

        return m_xmlDocumentHandle;
    }

    /**
     * DOM counterpart of parse; domToSax calls endDocument itself when the walk ends.
     */
    public long parse(DOMSource source, long stylesheetHandle) throws SAXException, IOException {
        reset();
        try {
            String systemId = source.getSystemId();
            if (null == systemId) {
                systemId = source.getSystemId();
                if (null == systemId) {
                    systemId = "";
                }
            }
            m_xmlDocumentHandle = newXmlDocument(systemId, stylesheetHandle);
            domToSax(source.getNode());
        } finally {
            cleanup();
        }
        return m_xmlDocumentHandle;
    }

    /**
     * A reader supplied with the source is used as is; otherwise the default SAX reader is tried,
     * then a JAXP parser, and only a reader created here gets external entities and external DTD
     * loading turned off.
     */
    private static XMLReader getXMLReader(SAXSource saxSource) throws SAXException {
        assert (null != saxSource);

        XMLReader xmlReader = saxSource.getXMLReader();
        if (null == xmlReader) {
            try {
                xmlReader = XMLReaderFactory.createXMLReader();
            } catch (SAXException e) {
                try {
                    xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                } catch (ParserConfigurationException e1) {
                    throw new SAXException(e1);
                }
            }
            setFeatureIfSupported(xmlReader, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(xmlReader, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(xmlReader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        return xmlReader;
    }

    /**
     * Readers that reject a feature keep their default for it.
     */
    private static void setFeatureIfSupported(XMLReader xmlReader, String name, boolean value) {
        try {
            xmlReader.setFeature(name, value);
        } catch (SAXException e) {
            // feature not supported by this reader
        }
    }

    /**
     * Writes XES processing instruction to a XES document character buffer.
     * @param target name of the instruction target.
     * @param data instruction parameter.
     */
    @Override
    public void processingInstruction(String target, String data)
        throws SAXException {

        // Layout is code, target length, target, data length, data; null data becomes an empty
        // string.
        if (null == data) {
            data = "";
        }
        int targetLen = target.length();
        int dataLen = data.length();
        ensureCapacity(3 + targetLen + dataLen);
        m_dataBuffer.put(XES_INSTRUCTION);
        m_dataBuffer.put((char) targetLen);
        putString(target);
        m_dataBuffer.put((char) dataLen);
        if (dataLen > 0) {
            putString(data);
        }
        m_previousEvent = XES_INSTRUCTION;
    }

    /**
     * Writes XES comment to a XES document character buffer.
     * @param chars the characters.
     * @param offset first character in the array.
     * @param count number of characters to use.
     */
    @Override
    public void comment(char[] chars, int offset, int count)
        throws SAXException {

        // Empty comments produce no record.
        if (0 == count) {
            return;
        }

        // A comment that fits in one chunk gets the standalone code; otherwise every chunk gets
        // the non-standalone code and an XES_COMMENT_END follows the last one. A 20000-char
        // comment into an empty buffer becomes a 16382-char chunk, a flush, a 3618-char chunk,
        // then the end marker.
        int type = XES_STANDING_ALONE_COMMENT;

        // Asking for 192 free chars makes each chunk at least 190 chars long.
        int rem = ensureCapacity(3 * 64) - 2;
        int n = (count > rem) ? rem : count;
        if (n != count) {
            type = XES_NON_STANDING_ALONE_COMMENT;
        }
        m_dataBuffer.put((char) type);
        m_dataBuffer.put((char) n);
        m_dataBuffer.put(chars, offset, n);
        offset += n;
        count -= n;

        while (count > 0) {
            rem = ensureCapacity(3 * 64) - 2;
            n = (count > rem) ? rem : count;
            m_dataBuffer.put((char) type);
            m_dataBuffer.put((char) n);
            m_dataBuffer.put(chars, offset, n);

            offset += n;
            count -= n;
        }
        if (XES_NON_STANDING_ALONE_COMMENT == type) {
            ensureCapacity(1);
            m_dataBuffer.put(XES_COMMENT_END);
        }
        // Text that follows a comment starts a new record instead of extending an older one.
        m_previousEvent = XES_COMMENT;
    }

    /**
     * Writes XES comment to a XES document character buffer.
     * @param data the string of characters.
     */
    public void comment(String data) {
        // String version used by domToSax, with the same chunk format as the char[] version.
        int length = data.length();
        int start = 0;
        if (0 == length) {
            return;
        }

        int type = XES_STANDING_ALONE_COMMENT;

        int rem = ensureCapacity(3 * 64) - 2;
        int n = (length > rem) ? rem : length;
        if (n != length) {
            type = XES_NON_STANDING_ALONE_COMMENT;
        }
        m_dataBuffer.put((char) type);
        m_dataBuffer.put((char) n);
        putString(data, start, n);
        start += n;
        length -= n;

        while (length > 0) {
            rem = ensureCapacity(3 * 64) - 2;
            n = (length > rem) ? rem : length;
            m_dataBuffer.put((char) type);
            m_dataBuffer.put((char) n);
            putString(data, start, n);
            start += n;
            length -= n;
        }
        if (XES_NON_STANDING_ALONE_COMMENT == type) {
            ensureCapacity(1);
            m_dataBuffer.put(XES_COMMENT_END);
        }
        m_previousEvent = XES_COMMENT;
    }

    /**
     * Walks the DOM subtree without recursion, keeping open ancestors on a stack, and reports it
     * through the same event methods as SAX; a document or fragment node is replaced by its first
     * child, and each element gets its own namespace context.
     */
    public void domToSax(Node node) throws SAXException {
        try {
            ArrayList<Node> nodeStackForSourceDoc = new ArrayList<Node>();
            NamespaceSupport namespaceDecls = new NamespaceSupport();
            Node sourceNode = node;
            if (sourceNode.getNodeType() == Node.DOCUMENT_NODE ||
                sourceNode.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                sourceNode = sourceNode.getFirstChild();
            }

            while (null != sourceNode) {
                switch (sourceNode.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        // The context is pushed before reporting, so declarations made on this
                        // element only apply inside it.
                        namespaceDecls.pushContext();
                        reportStartElement(sourceNode, namespaceDecls); // handles namespaces first

                        // Elements with children are pushed and their end event is written when
                        // the walk climbs back; childless elements end at once.
                        if (sourceNode.getFirstChild() != null) {
                            nodeStackForSourceDoc.add(sourceNode);
                            sourceNode = sourceNode.getFirstChild();
                            continue;
                        } else {
                            namespaceDecls.popContext();
                            endElement(null, null, null);
                        }

                        break;

                    case Node.CDATA_SECTION_NODE:
                    case Node.TEXT_NODE:
                        // CDATA sections are written as ordinary text.
                        characters(sourceNode.getNodeValue());
                        break;

                    // The reference itself produces no record; its children are walked in place.
                    case Node.ENTITY_REFERENCE_NODE: {
                        if (sourceNode.getFirstChild() != null) {
                            nodeStackForSourceDoc.add(sourceNode);
                            sourceNode = sourceNode.getFirstChild();
                            continue;
                        }
                    }
                    break;

                    case Node.PROCESSING_INSTRUCTION_NODE: {
                        String target = sourceNode.getNodeName();
                        String data = sourceNode.getNodeValue();
                        processingInstruction(target, (data != null) ? data : "");
                    }
                    break;

                    case Node.COMMENT_NODE:
                        comment(sourceNode.getNodeValue());
                        break;

                    case Node.DOCUMENT_TYPE_NODE:
                        // document type nodes are not reported
                        break;

                    default:
                        // Any other node type trips the assertion when assertions are enabled and
                        // is otherwise skipped.
                        assert(false);
                        // unknown node
                        break;
                }
                // The walk stops at the starting node, so its following siblings are not written.
                if (sourceNode != node && sourceNode.getNextSibling() != null) {
                    sourceNode = sourceNode.getNextSibling();
                    continue;
                } else {
                    sourceNode = null;
                    // The walk climbs back up until some ancestor below the starting node has a
                    // next sibling. Only element parents get an end event and a context pop.
                    while (sourceNode == null && !nodeStackForSourceDoc.isEmpty()) {
                        // The nearest open ancestor is closed; entity references are just popped.
                        Node parentNode = nodeStackForSourceDoc.remove(nodeStackForSourceDoc.size() - 1);
                        if (parentNode.getNodeType() == Node.ELEMENT_NODE) {
                            namespaceDecls.popContext();
                            endElement(null, null, null);
                        }
                        // Climbing stops at the starting node, so nothing outside its subtree is
                        // visited.
                        sourceNode = (parentNode == node) ? null : parentNode.getNextSibling();
                    }
                }
            }

            // Flushes the remaining records and marks the document finished.
            endDocument();
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    /**
     * All prefix mappings are emitted before startElement, because startElement and the attribute
     * writers fail on any URI that has no tag yet.
     */
    private void reportStartElement(Node sourceNode, NamespaceSupport namespaceDecls) throws SAXException {
        //For the source tree elements:
        // a) Declare namespaces
        // b) report other attributes
        // c) Report the current element
        NamedNodeMap attributes = sourceNode.getAttributes();
        ArrayList<Node> filteredAttributeList = new ArrayList<Node>();

        int n = attributes.getLength();

        for (int i = 0; i < n; i++){
            Node attr = attributes.item(i);
            String attrQName = attr.getNodeName();
            String attrValue = attr.getNodeValue();

            String attrPrefix = attr.getPrefix();
            // A bare xmlns attribute declares the default namespace, mapped with an empty prefix.
            if ((XMLNSDecl.equals(attrQName))) {
                if (XMLConverter.declareNamespaceIfNeeded("", attrValue, namespaceDecls)) {
                    startPrefixMapping("", attrValue);
                } // namespace declared

            } else if (XMLNSDecl.equals(attrPrefix)) {   // It's a namespace declaration of the form xmlns:prefix="namespace"
                // For xmlns:p the local name is the declared prefix p.
                String declaredPrefix = attr.getLocalName();
                if (XMLConverter.declareNamespaceIfNeeded(declaredPrefix, attrValue, namespaceDecls)) {
                    startPrefixMapping(declaredPrefix, attrValue);
                } // namespace declared
            } else {
                // A namespaced attribute's URI may not be declared by any xmlns attribute, so a
                // mapping may be written for it here.
                String attrNsURI = attr.getNamespaceURI();
                if (null != attrNsURI) {
                    if (XMLConverter.declareNamespaceIfNeeded(attrPrefix, attrNsURI, namespaceDecls)) {
                        startPrefixMapping(attrPrefix, attrNsURI);
                    } // namespace declared
                }

                // Only attributes that are not namespace declarations reach startElement.
                filteredAttributeList.add(attr);
            }
        }

        // If the node's *name* is in a namespace, take care of that next.
        String nsURI = sourceNode.getNamespaceURI();
        String qName = sourceNode.getNodeName();
        String localName = sourceNode.getLocalName();
        if (null != nsURI) {
            String prefix = sourceNode.getPrefix();
            if (XMLConverter.declareNamespaceIfNeeded(prefix, nsURI, namespaceDecls)) {
                // A null DOM prefix becomes an empty one, because startPrefixMapping rejects null.
                startPrefixMapping(prefix == null ? "" : prefix, nsURI);
            } // namespace declared
        }

        // Passes the DOM names on; a null namespace URI makes startElement use the qualified name.
        startElement(nsURI, localName, qName, filteredAttributeList);
    }

}
