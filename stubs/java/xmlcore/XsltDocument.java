package xmlcore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the absent native core: a document the transform reads, parsed
 * by the JDK from the byte or char chunks of com.intel.xml.transform.DocumentBuilder,
 * and that class's natives. The chunks are kept until the last one, then parsed.
 */
public final class XsltDocument {
    /** The system id of the document, "" if none. */
    public final String systemId;

    private final boolean m_ignoreDeclaredEncoding;

    private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

    private final CharArrayWriter m_chars = new CharArrayWriter();

    /** The parsed document, once the last chunk has come. */
    public Document dom;

    private XsltDocument(String systemId, boolean ignoreDeclaredEncoding) {
        this.systemId = systemId;
        m_ignoreDeclaredEncoding = ignoreDeclaredEncoding;
    }

    /** A document whose DOM is already built. */
    XsltDocument(String systemId, Document dom) {
        this(systemId, false);
        this.dom = dom;
    }

    public static long createDocumentFromByteBuffer(Object builder, long stylesheetHandle, String systemId,
            byte[] buf, int size, boolean ignoreDeclaredEncoding, boolean last) throws SAXException, IOException {
        long handle = Handles.put(new XsltDocument(systemId, ignoreDeclaredEncoding));
        return parseByteBuffer(builder, handle, buf, size, last);
    }

    public static long createDocumentFromCharBuffer(Object builder, long stylesheetHandle, String systemId,
            char[] buf, int size, boolean ignoreDeclaredEncoding, boolean last) throws SAXException, IOException {
        long handle = Handles.put(new XsltDocument(systemId, ignoreDeclaredEncoding));
        return parseCharBuffer(builder, handle, buf, size, last);
    }

    public static long parseByteBuffer(Object builder, long handle, byte[] buf, int size, boolean last)
            throws SAXException, IOException {
        XsltDocument document = Handles.get(handle);
        if (buf != null) {
            document.m_bytes.write(buf, 0, size);
        }
        if (last) {
            document.parse();
        }
        return handle;
    }

    public static long parseCharBuffer(Object builder, long handle, char[] buf, int size, boolean last)
            throws SAXException, IOException {
        XsltDocument document = Handles.get(handle);
        document.m_chars.write(buf, 0, size);
        if (last) {
            document.parse();
        }
        return handle;
    }

    public static void deleteNativeDocument(Object builder, long handle) {
        Handles.remove(handle);
    }

    /**
     * Parses the chunks: chars as they are; bytes as UTF-8 when the declared encoding is to be
     * ignored, as UTF-16 when they start with a bare '&lt;' in UTF-16, else as the parser detects.
     */
    private void parse() throws SAXException, IOException {
        InputSource input;
        if (m_chars.size() > 0) {
            input = new InputSource(new CharArrayReader(m_chars.toCharArray()));
        } else {
            byte[] bytes = m_bytes.toByteArray();
            if (m_ignoreDeclaredEncoding) {
                input = new InputSource(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
            } else {
                input = new InputSource(new ByteArrayInputStream(bytes));
                if (bytes.length > 1 && bytes[0] == 0 && bytes[1] == '<') {
                    input.setEncoding("UTF-16BE");
                } else if (bytes.length > 1 && bytes[0] == '<' && bytes[1] == 0) {
                    input.setEncoding("UTF-16LE");
                }
            }
        }
        input.setSystemId(systemId.length() == 0 ? null : systemId);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            dom = builder.parse(input);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
