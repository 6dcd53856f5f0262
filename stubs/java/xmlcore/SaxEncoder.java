package xmlcore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

import com.intel.xml.sax.XMLReaderImpl;
import com.intel.xml.ses.SESDefs;

/**
 * Stand-in for the absent native core: writes the events of a JDK SAX parse as the ses records
 * that com.intel.xml.ses.SAXEventGenerator decodes. Names get symbol ids 1, 2, ... in the order
 * their NAME records are written; each distinct (prefix, uri) declaration gets one namespace tag
 * from 2 up (0 is no namespace, 1 the xml prefix). A fatal error ends the parse with an ERROR
 * record. The records have none for a recoverable error (a validity error): it goes to the
 * reader's ErrorHandler at once, so before the records are replayed, and the parse goes on.
 * External entities are read through the reader's resolveExternalEntity.
 */
final class SaxEncoder extends DefaultHandler2 {
    private static final int MAX_SIZE = 65535;
    private static final List<String> ATTR_TYPES = Arrays.asList(SESDefs.ATTR_TYPE);
    private static final int[] NO_TAGS = new int[0];

    private final XMLReaderImpl m_reader;
    private char[] m_buffer = new char[1 << 12];
    private int m_size;
    private final HashMap<String, Integer> m_names = new HashMap<String, Integer>();
    private final HashMap<String, Integer> m_tags = new HashMap<String, Integer>();
    private final ArrayList<Integer> m_declared = new ArrayList<Integer>();
    private final ArrayDeque<int[]> m_elementTags = new ArrayDeque<int[]>();
    private Locator m_locator;
    private boolean m_stopped;

    SaxEncoder(XMLReaderImpl reader) {
        m_reader = reader;
    }

    /** Whether the parse was stopped here, by an error or a failed entity. */
    boolean isStopped() {
        return m_stopped;
    }

    /** The records written, then END. */
    char[] toBatch() {
        put(SESDefs.END);
        return Arrays.copyOf(m_buffer, m_size);
    }

    private void put(int c) {
        if (m_size == m_buffer.length) {
            m_buffer = Arrays.copyOf(m_buffer, m_size * 2);
        }
        m_buffer[m_size++] = (char) c;
    }

    private void put(char[] ch, int start, int length) {
        if (m_size + length > m_buffer.length) {
            m_buffer = Arrays.copyOf(m_buffer, Math.max(m_size + length, m_size * 2));
        }
        System.arraycopy(ch, start, m_buffer, m_size, length);
        m_size += length;
    }

    /** A length, then the chars. */
    private void putString(String s) {
        put(s.length());
        put(s.toCharArray(), 0, s.length());
    }

    /** As putString, with null as length 0. */
    private void putOptional(String s) {
        putString(s == null ? "" : s);
    }

    /** Text in pieces: a length of 65535 is followed by 65534 chars and another length. */
    private void putChunked(char[] ch, int start, int length) {
        while (length >= MAX_SIZE) {
            put(MAX_SIZE);
            put(ch, start, MAX_SIZE - 1);
            start += MAX_SIZE - 1;
            length -= MAX_SIZE - 1;
        }
        put(length);
        put(ch, start, length);
    }

    private static int clamp(int n) {
        return n < 0 ? 0 : Math.min(n, MAX_SIZE);
    }

    /** A record's code and line. */
    private void putEvent(int code) {
        put(code);
        put(clamp(m_locator == null ? 0 : m_locator.getLineNumber()));
    }

    /** The symbol id of a name, written as a NAME record on first use. */
    private int name(String name) {
        Integer id = m_names.get(name);
        if (id == null) {
            id = m_names.size() + 1;
            m_names.put(name, id);
            put(SESDefs.NAME);
            putString(name);
        }
        return id;
    }

    /** The tag of a prefixed or default-namespace name in uri. */
    private int tag(String qName, String uri) {
        if (uri.length() == 0) {
            return 0;
        }
        int colon = qName.indexOf(':');
        String prefix = colon < 0 ? "" : qName.substring(0, colon);
        if (prefix.equals("xml")) {
            return 1;
        }
        return m_tags.get(prefix + ':' + uri);
    }

    public void setDocumentLocator(Locator locator) {
        m_locator = locator;
    }

    public void startPrefixMapping(String prefix, String uri) {
        String key = prefix + ':' + uri;
        Integer tag = m_tags.get(key);
        if (tag == null) {
            tag = m_tags.size() + 2;
            m_tags.put(key, tag);
        }
        m_declared.add(tag);
        put(SESDefs.START_NAMESPACE);
        put(tag);
        putString(prefix);
        putString(uri);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) {
        for (int i = 0; i < atts.getLength(); i++) {
            int nameId = name(atts.getLocalName(i));
            put(SESDefs.ATTRIBUTE);
            put(ATTR_TYPES.indexOf(atts.getType(i)) << 2);
            put(atts.getQName(i).indexOf(':') < 0 ? 0 : tag(atts.getQName(i), atts.getURI(i)));
            put(nameId);
            putString(atts.getValue(i));
        }
        int nameId = name(localName);
        putEvent(SESDefs.START_ELEMENT);
        put(tag(qName, uri));
        put(nameId);

        int[] tags = NO_TAGS;
        if (!m_declared.isEmpty()) {
            tags = new int[m_declared.size()];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = m_declared.get(i);
            }
            m_declared.clear();
        }
        m_elementTags.push(tags);
    }

    public void endElement(String uri, String localName, String qName) {
        putEvent(SESDefs.END_ELEMENT);
        for (int tag : m_elementTags.pop()) {
            put(SESDefs.END_NAMESPACE);
            put(tag);
        }
    }

    public void characters(char[] ch, int start, int length) {
        putEvent(SESDefs.TEXT);
        putChunked(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data) {
        putEvent(SESDefs.PI);
        putString(target);
        char[] chars = data == null ? new char[0] : data.toCharArray();
        putChunked(chars, 0, chars.length);
    }

    public void skippedEntity(String name) {
        put(SESDefs.SKIP_ENTITY);
        putString(name);
    }

    public void comment(char[] ch, int start, int length) {
        do {
            int piece = Math.min(length, MAX_SIZE);
            putEvent(SESDefs.COMMENT);
            put(piece);
            put(ch, start, piece);
            start += piece;
            length -= piece;
        } while (length > 0);
    }

    public void startCDATA() {
        putEvent(SESDefs.START_CDTAT);
    }

    public void endCDATA() {
        putEvent(SESDefs.END_CDATA);
    }

    public void startDTD(String name, String publicId, String systemId) {
        putEvent(SESDefs.START_DTD);
        putString(name);
        putOptional(systemId);
        putOptional(publicId);
    }

    public void endDTD() {
        putEvent(SESDefs.END_DTD);
    }

    public void startEntity(String name) {
        int nameId = name(name);
        putEvent(SESDefs.START_ENTITY);
        put(nameId);
    }

    public void endEntity(String name) {
        int nameId = name(name);
        putEvent(SESDefs.END_ENTITY);
        put(nameId);
    }

    public void elementDecl(String name, String model) {
        putEvent(SESDefs.ELEM_DECL);
        putString(name);
        putString(model);
    }

    public void attributeDecl(String eName, String aName, String type, String mode, String value) {
        putEvent(SESDefs.ATTRI_DECL);
        putString(eName);
        putString(aName);
        putString(type);
        putOptional(mode);
        putOptional(value);
    }

    public void internalEntityDecl(String name, String value) {
        putEvent(SESDefs.INTERNAL_ENTITY);
        putString(name);
        putString(value);
    }

    public void externalEntityDecl(String name, String publicId, String systemId) {
        putEvent(SESDefs.EXTERNAL_ENTITY);
        putString(name);
        putString(systemId);
        putOptional(publicId);
    }

    public void notationDecl(String name, String publicId, String systemId) {
        putEvent(SESDefs.NOTATION_DECL);
        putString(name);
        putOptional(systemId);
        putOptional(publicId);
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
        putEvent(SESDefs.UNPARSED_NOTATION_DECL);
        putString(name);
        putString(systemId);
        putOptional(publicId);
        putString(notationName);
    }

    /** Reads an external entity through the reader; a failure stops the parse. */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        String path = systemId.startsWith("file:") ? new File(URI.create(systemId)).getPath() : systemId;
        byte[] bytes = m_reader.resolveExternalEntity(publicId, path);
        if (bytes == null) {
            m_stopped = true;
            throw new SAXException("[ERROR]:can't open external entity!");
        }
        if (bytes.length == 1 && bytes[0] == 0) {
            bytes = new byte[0];
        }
        InputSource source = new InputSource(new ByteArrayInputStream(bytes));
        source.setEncoding("UTF-8");
        source.setSystemId(systemId);
        return source;
    }

    public void error(SAXParseException e) throws SAXException {
        ErrorHandler handler = m_reader.getErrorHandler();
        if (handler != null) {
            handler.error(e);
        }
    }

    public void fatalError(SAXParseException e) throws SAXException {
        put(SESDefs.ERROR);
        put(clamp(e.getLineNumber()));
        put(clamp(e.getColumnNumber()));
        putString(e.getMessage());
        m_stopped = true;
        throw e;
    }
}
