package xmlcore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.intel.xml.sax.XMLReaderImpl;
import com.intel.xml.ses.SAXEventGenerator;
import com.intel.xml.ses.SESDefs;

/**
 * Stand-in for the absent native core: the parser behind XMLReaderImpl's natives. It gathers
 * the chunks it is handed (bytes, or chars when bit 32 is set), and on the last one parses them
 * all with the JDK's SAX parser into the ses records of one batch (SaxEncoder); the batches of
 * the chunks before are empty. A batch that does not fit the caller's buffer is held for
 * getNativeBufferSize and getNativeBuffer. A parse's handle is freed once its last batch is
 * handed over, or by the next startParsing of the same reader.
 */
public final class SaxParser {
    // parseAttr bits
    private static final int NO_GENERAL_ENTITIES = 1;
    private static final int NO_PARAMETER_ENTITIES = 2;
    private static final int SAX_VALIDATION = 4;
    private static final int LAST = 8;
    private static final int SCHEMA_VALIDATION = 16;
    private static final int CHARS = 32;
    private static final int DTD_VALIDATION = 64;

    private static final String XSD_LANGUAGE = "http://www.w3.org/2001/XMLSchema";

    private static final Field SAX_GENERATOR;
    private static final Field NATIVE_SCHEMA;
    static {
        try {
            SAX_GENERATOR = XMLReaderImpl.class.getDeclaredField("saxGenerator");
            SAX_GENERATOR.setAccessible(true);
            NATIVE_SCHEMA = XMLReaderImpl.class.getDeclaredField("nativeSchema");
            NATIVE_SCHEMA.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** One parse: its settings, the input so far, and a batch held for getNativeBuffer. */
    private static final class Parse {
        final int m_attr;
        final String m_sysId;
        final String m_baseUri;
        final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
        final CharArrayWriter m_chars = new CharArrayWriter();
        char[] m_held;

        Parse(int attr, String sysId, String baseUri) {
            m_attr = attr;
            m_sysId = sysId;
            m_baseUri = baseUri;
        }
    }

    private SaxParser() {
    }

    public static long startParsing(XMLReaderImpl reader, Object in, int inLen, char[] out, int outLen,
            int attr, long prev, String sysId, String baseUri) throws SAXException {
        Handles.remove(prev);
        Parse parse = new Parse(attr, sysId, baseUri);
        long handle = Handles.put(parse);
        take(reader, handle, parse, in, inLen, out, outLen, (attr & LAST) != 0);
        return handle;
    }

    public static void parse(XMLReaderImpl reader, long handle, Object in, int inLen, char[] out, int outLen,
            boolean isLast) throws SAXException {
        take(reader, handle, (Parse) Handles.get(handle), in, inLen, out, outLen, isLast);
    }

    public static int getNativeBufferSize(XMLReaderImpl reader, long handle) {
        return ((Parse) Handles.get(handle)).m_held.length;
    }

    public static int getNativeBuffer(XMLReaderImpl reader, long handle, char[] out, int outLen,
            boolean isLast) {
        char[] held = ((Parse) Handles.remove(handle)).m_held;
        System.arraycopy(held, 0, out, 0, held.length);
        return held.length;
    }

    /** Adds a chunk (the last call may bring none); on the last one, parses and writes the batch. */
    private static void take(XMLReaderImpl reader, long handle, Parse parse, Object in, int inLen,
            char[] out, int outLen, boolean isLast) throws SAXException {
        if (in instanceof char[]) {
            parse.m_chars.write((char[]) in, 0, inLen);
        } else if (in != null) {
            parse.m_bytes.write((byte[]) in, 0, inLen);
        }
        if (!isLast) {
            out[0] = 0;
            out[1] = (char) SESDefs.END;
            return;
        }
        char[] batch = run(reader, parse);
        if (batch.length + 1 <= outLen) {
            out[0] = 0;
            System.arraycopy(batch, 0, out, 1, batch.length);
            Handles.remove(handle);
        } else {
            out[0] = 1;
            parse.m_held = batch;
        }
    }

    /** Parses the whole input with the JDK and returns the records, END included. */
    private static char[] run(XMLReaderImpl reader, Parse parse) throws SAXException {
        SAXEventGenerator generator;
        Schema schema;
        try {
            generator = (SAXEventGenerator) SAX_GENERATOR.get(reader);
            schema = Grammars.schema((long[]) NATIVE_SCHEMA.get(reader));
        } catch (IllegalAccessException e) {
            throw new SAXException(e);
        }
        int attr = parse.m_attr;
        InputSource source;
        if ((attr & CHARS) != 0) {
            source = new InputSource(new CharArrayReader(parse.m_chars.toCharArray()));
        } else {
            source = new InputSource(new ByteArrayInputStream(parse.m_bytes.toByteArray()));
            source.setEncoding(generator.m_encoding);
        }
        if (parse.m_sysId != null) {
            source.setSystemId(new File(parse.m_baseUri, new File(parse.m_sysId).getName()).toURI().toString());
        }

        SaxEncoder encoder = new SaxEncoder(reader);
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            // Bit 16 is schema validation: against the grammar in the reader's nativeSchema, or,
            // with none and no DTD validation, against the instance's xsi hints. DTD validation is
            // bit 64, or the SAX validation feature alone.
            boolean hints = schema == null && (attr & (SCHEMA_VALIDATION | DTD_VALIDATION)) == SCHEMA_VALIDATION;
            factory.setSchema(schema);
            factory.setValidating(hints || (attr & DTD_VALIDATION) != 0
                    || (attr & (SAX_VALIDATION | SCHEMA_VALIDATION)) == SAX_VALIDATION);
            SAXParser parser = factory.newSAXParser();
            if (hints) {
                parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", XSD_LANGUAGE);
            }
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities",
                    (attr & NO_GENERAL_ENTITIES) == 0);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities",
                    (attr & NO_PARAMETER_ENTITIES) == 0);
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    (attr & NO_PARAMETER_ENTITIES) == 0);
            xmlReader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", generator.m_fResolveDTDURIs);
            // absolute system ids for resolveEntity(publicId, systemId)
            xmlReader.setFeature("http://xml.org/sax/features/use-entity-resolver2", false);
            xmlReader.setContentHandler(encoder);
            xmlReader.setErrorHandler(encoder);
            xmlReader.setDTDHandler(encoder);
            xmlReader.setEntityResolver(encoder);
            xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", encoder);
            xmlReader.setProperty("http://xml.org/sax/properties/declaration-handler", encoder);
            xmlReader.parse(source);
        } catch (SAXException e) {
            if (!encoder.isStopped()) {
                throw e;
            }
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return encoder.toBatch();
    }
}
