/*
 * Tests the SAX reader that XMLReaderFactory returns and the SAXParser from SAXParserFactory. The
 * checks cover where external entities resolve, file URIs with a localhost host, reuse of a parser
 * after a failed open, and whether factory features reach the parser. Each test parses into a
 * recorder handler or an inline handler, then compares what it collected with the expected names
 * or events.
 */
package com.intel.xml.sax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/** The reader's rules and error paths that the SAX jobs rest on. */
public class XMLReaderImplTest {

    @Test
    public void externalEntitiesGoThroughTheReader() throws Exception {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // The later checks only mean something if the JAXP lookup picks this implementation and
        // not the platform's parser.
        assertInstanceOf(XMLReaderImpl.class, reader);
        SAXParsingTest.Recorder recorder = new SAXParsingTest.Recorder();
        reader.setContentHandler(recorder);

        // the DTD relative to the document, its entity relative to the DTD
        reader.parse("src/test/resources/sax/ext.xml");
        assertEquals(Arrays.asList("start {}r r", "text external text", "end r", "endDocument"), recorder.log);

        // an EntityResolver gets the DTD's path
        recorder.log.clear();
        // Returning null for any other system id makes the reader open that entity itself, by the
        // SAX EntityResolver contract. The replacement DTD redefines ext, so the text changes to
        // "resolved". That proves the id passed in is the DTD path resolved against the document.
        reader.setEntityResolver((publicId, systemId) -> systemId.endsWith("r.dtd")
                ? new InputSource(new StringReader("<!ENTITY ext 'resolved'>")) : null);
        reader.parse("src/test/resources/sax/ext.xml");
        assertEquals(Arrays.asList("start {}r r", "text resolved", "end r", "endDocument"), recorder.log);

        // The source is a StringReader with no system id, and the resolver returns null for
        // absent.dtd, so the reader must open the DTD itself and fail. The failure surfaces as a
        // SAXException with this exact message.
        SAXException e = assertThrows(SAXException.class, () -> reader.parse(
                new InputSource(new StringReader("<!DOCTYPE r SYSTEM 'absent.dtd'><r/>"))));
        assertEquals("[ERROR]:can't open external entity!", e.getMessage());
    }

    @Test
    public void fileUriWithLocalhostNamesTheLocalFile() throws Exception {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        SAXParsingTest.Recorder recorder = new SAXParsingTest.Recorder();
        reader.setContentHandler(recorder);
        // the document and, beside it, its DTD
        reader.parse("file://localhost" + new File("src/test/resources/sax/ext.xml").getAbsoluteFile().toURI().getRawPath());
        assertEquals(Arrays.asList("start {}r r", "text external text", "end r", "endDocument"), recorder.log);
    }

    @Test
    public void parserWorksAfterAFailedOpen() throws Exception {
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        // A missing file fails with FileNotFoundException, not SAXException. The same parser must
        // then parse a new source with no state left from the failed open.
        assertThrows(FileNotFoundException.class, () -> parser.parse(new File("absent.xml"), new DefaultHandler()));
        SAXParsingTest.Recorder recorder = new SAXParsingTest.Recorder();
        parser.parse(new InputSource(new StringReader("<r/>")), recorder);
        assertEquals(Arrays.asList("start {}r r", "end r", "endDocument"), recorder.log);
    }

    @Test
    public void factoryFeaturesReachTheParser() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/string-interning", true);
        // An array is used because the anonymous handler can only capture effectively final
        // locals, and it must still pass both names back.
        String[] names = new String[2];
        factory.newSAXParser().parse(new InputSource(new StringReader("<p:r xmlns:p='urn:p'/>")), new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                names[0] = localName;
                names[1] = qName;
            }
        });
        // assertSame compares identity, and string literals are interned by the language. So these
        // checks pass only if string-interning reached the parser and it interned the local name
        // and the qName.
        assertSame("r", names[0]);
        assertSame("p:r", names[1]);
    }
}
