package xmlcore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

import com.intel.xml.xes.SAXEventGenerator;
import com.intel.xml.xes.XESDefs;

/**
 * Stand-in for the absent native core: writes the SAX events of a transform's result as the xes
 * records that com.intel.xml.xes.SAXEventGenerator decodes, into the generator's buffer from 0.
 * When the next whole record does not fit, the generator's processData takes the buffer and
 * writing restarts at 0; what is left at the end is for the caller.
 *
 * Names get symbol ids 0, 1, ... in the order their NAME records are written: a name in no
 * namespace is its qName, otherwise its local name. Each prefix declaration gets a new namespace
 * tag from 2 up (0 is no namespace, 1 the xml prefix); a name's tag is that of the innermost
 * declaration of its qName's prefix. Start and end of the document are the caller's; the xml
 * prefix and the xmlns attributes are not written; comments and CDATA only if lexical events are
 * asked for.
 */
final class XsltEventWriter extends DefaultHandler2 {
    private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";

    private final SAXEventGenerator m_generator;
    private final char[] m_buffer;
    private final int m_size;
    private final boolean m_lexical;
    private int m_count;
    private final HashMap<String, Integer> m_names = new HashMap<String, Integer>();
    private int m_nextTag = 2;

    /** The declarations in scope, innermost last: their prefixes and tags. */
    private final ArrayList<String> m_prefixes = new ArrayList<String>();
    private final ArrayList<Integer> m_tags = new ArrayList<Integer>();

    /** Declarations made since the last element start, which belong to the next element. */
    private int m_pending;

    /** The number of declarations of each open element. */
    private final ArrayDeque<Integer> m_declared = new ArrayDeque<Integer>();

    XsltEventWriter(SAXEventGenerator generator, char[] buffer, int bufferSize, boolean lexical) {
        m_generator = generator;
        m_buffer = buffer;
        m_size = bufferSize;
        m_lexical = lexical;
    }

    /** The count of chars written and not yet handed over. */
    int getCount() {
        return m_count;
    }

    /** Makes room for a record of n chars, handing the buffer over if it lacks it. */
    private void reserve(int n) throws SAXException {
        if (n > m_size) {
            throw new SAXException("A result record of " + n + " chars exceeds the " + m_size + "-char buffer.");
        }
        if (m_count + n > m_size) {
            m_generator.processData(m_count);
            m_count = 0;
        }
    }

    private void put(int c) {
        m_buffer[m_count++] = (char) c;
    }

    /** A length, then the chars. */
    private void putString(String s) {
        put(s.length());
        s.getChars(0, s.length(), m_buffer, m_count);
        m_count += s.length();
    }

    /** The symbol id of a name, written as a NAME record on first use. */
    private int name(String name) throws SAXException {
        Integer id = m_names.get(name);
        if (id == null) {
            id = m_names.size();
            m_names.put(name, id);
            reserve(2 + name.length());
            put(XESDefs.NAME);
            putString(name);
        }
        return id;
    }

    /** The tag of a name in uri, by its qName's prefix. */
    private int tag(String qName, String uri) throws SAXException {
        if (uri.length() == 0) {
            return 0;
        }
        if (XML_URI.equals(uri)) {
            return 1;
        }
        int colon = qName.indexOf(':');
        String prefix = colon < 0 ? "" : qName.substring(0, colon);
        int i = m_prefixes.lastIndexOf(prefix);
        if (i < 0) {
            throw new SAXException("Namespace prefix '" + prefix + "' was not declared.");
        }
        return m_tags.get(i);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (prefix.equals("xml")) {
            return;
        }
        int tag = m_nextTag++;
        m_prefixes.add(prefix);
        m_tags.add(tag);
        m_pending++;
        reserve(4 + prefix.length() + uri.length());
        put(XESDefs.START_NAMESPACE);
        put(tag);
        putString(prefix);
        putString(uri);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        for (int i = 0; i < atts.getLength(); i++) {
            String attQName = atts.getQName(i);
            if (attQName.equals("xmlns") || attQName.startsWith("xmlns:")) {
                continue;
            }
            int tag = tag(attQName, atts.getURI(i));
            int nameId = name(tag == 0 ? attQName : atts.getLocalName(i));
            String value = atts.getValue(i);
            reserve(4 + value.length());
            put(XESDefs.ATTRIBUTE);
            put(tag);
            put(nameId);
            putString(value);
        }
        int tag = tag(qName, uri);
        int nameId = name(tag == 0 ? qName : localName);
        reserve(3);
        put(XESDefs.START_ELEMENT);
        put(tag);
        put(nameId);
        m_declared.push(m_pending);
        m_pending = 0;
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        reserve(1);
        put(XESDefs.END_ELEMENT);
        for (int n = m_declared.pop(); n > 0; n--) {
            int last = m_tags.size() - 1;
            reserve(2);
            put(XESDefs.END_NAMESPACE);
            put(m_tags.remove(last));
            m_prefixes.remove(last);
        }
    }

    /** Text in records as long as the buffer allows, never ending a record inside a surrogate pair. */
    public void characters(char[] ch, int start, int length) throws SAXException {
        while (length > 0) {
            reserve(3);
            int n = Math.min(length, m_size - m_count - 2);
            if (n < length && n > 1 && Character.isHighSurrogate(ch[start + n - 1])) {
                n--;
            }
            put(XESDefs.TEXT);
            put(n);
            System.arraycopy(ch, start, m_buffer, m_count, n);
            m_count += n;
            start += n;
            length -= n;
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        String d = data == null ? "" : data;
        reserve(3 + target.length() + d.length());
        put(XESDefs.PI);
        putString(target);
        putString(d);
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
        if (m_lexical) {
            reserve(2 + length);
            put(XESDefs.COMMENT);
            put(length);
            System.arraycopy(ch, start, m_buffer, m_count, length);
            m_count += length;
        }
    }

    public void startCDATA() throws SAXException {
        if (m_lexical) {
            reserve(1);
            put(XESDefs.START_CDATA);
        }
    }

    public void endCDATA() throws SAXException {
        if (m_lexical) {
            reserve(1);
            put(XESDefs.END_CDATA);
        }
    }
}
