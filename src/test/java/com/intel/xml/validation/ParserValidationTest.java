/*
 * Runs schema and DTD validation through the JAXP SAXParserFactory and DocumentBuilderFactory
 * look-ups and compares, line number and message exactly, what reaches the ErrorHandler. The
 * shared fixtures are a schema, a valid order, an invalid order and the three errors the invalid
 * one must raise. The sax and dom helpers parse with a Recorder and check that the parse reached
 * its end, which shows that validity errors are reported without stopping it. Further tests reuse
 * one parser, builder or reader across parses, switch between schema and DTD validation on one
 * reader, stop a parse from the ErrorHandler, and load grammars that fail.
 */
package com.intel.xml.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.intel.xml.sax.XMLReaderImpl;

/** Schema and DTD validation in the SAX and DOM parsers, through the JAXP look-ups. */
public class ParserValidationTest {
    /**
     * The JAXP property names for the schema language and the schema source. The source is an
     * InputSource over a StringReader, which can be read only once, so the tests set a fresh one
     * before each further parse with the same parser or factory.
     */
    static final String LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    static final String SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

    /**
     * An order holds one or more items, each a name string followed by a positiveInteger quantity.
     * No target namespace is declared, so instances need no namespace declarations.
     */
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
            + "<xs:element name='name' type='xs:string'/><xs:element name='quantity' type='xs:positiveInteger'/>"
            + "</xs:sequence></xs:complexType></xs:element>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>";
    /**
     * Four elements for the SAX count (order, item, name, quantity) and one item for the DOM
     * count.
     */
    static final String VALID = "<order>\n<item><name>pen</name><quantity>2</quantity></item>\n</order>";
    // a wrong value type on line 2, a wrong element on line 3
    static final String INVALID = "<order>\n<item><name>pen</name><quantity>two</quantity></item>\n"
            + "<item><title>paper</title><quantity>5</quantity></item>\n</order>";
    static final List<String> INVALID_ERRORS = List.of(
            "error 2 cvc-datatype-valid.1.2.1: 'two' is not a valid value for 'integer'.",
            "error 2 cvc-type.3.1.3: The value 'two' of element 'quantity' is not valid.",
            "error 3 cvc-complex-type.2.4.a: Invalid content was found starting with element 'title'."
                    + " One of '{name}' is expected.");

    /** Records what reaches the ErrorHandler; a fatal error stops the parse, an error does not. */
    static class Recorder extends DefaultHandler {
        /**
         * Each report in the order received, as kind, line number and message.
         */
        final List<String> errors = new ArrayList<String>();
        int elements;
        /**
         * Set by endDocument; shows that the parse ran to the end despite the errors.
         */
        boolean ended;

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            elements++;
        }

        public void endDocument() {
            ended = true;
        }

        public void warning(SAXParseException e) {
            errors.add("warning " + e.getLineNumber() + " " + e.getMessage());
        }

        public void error(SAXParseException e) {
            errors.add("error " + e.getLineNumber() + " " + e.getMessage());
        }

        /**
         * Rethrowing ends the parse and passes the exception to the caller, so an unexpected fatal
         * error fails the test rather than only being recorded.
         */
        public void fatalError(SAXParseException e) throws SAXException {
            errors.add("fatalError " + e.getLineNumber() + " " + e.getMessage());
            throw e;
        }
    }

    /**
     * Makes a new InputSource on each call, since its StringReader can be read only once.
     */
    static InputSource source(String text) {
        return new InputSource(new StringReader(text));
    }

    /** Parses to the end and returns what the ErrorHandler got, after checking the element count. */
    static List<String> sax(SAXParser parser, String doc, int elements) throws Exception {
        Recorder recorder = new Recorder();
        // Passing the Recorder as the DefaultHandler makes it get both the content events and the
        // error events.
        parser.parse(source(doc), recorder);
        // endDocument must have been reached, because validity errors go to error(), which records
        // them and lets the parse go on.
        assertEquals(true, recorder.ended);
        assertEquals(elements, recorder.elements);
        return recorder.errors;
    }

    /** Builds the document and returns what the ErrorHandler got, after checking the items. */
    static List<String> dom(DocumentBuilder builder, String doc, int items) throws Exception {
        Recorder recorder = new Recorder();
        // Only error events reach the Recorder here, so its element count stays unused and the
        // items are counted in the built document instead.
        builder.setErrorHandler(recorder);
        Document document = builder.parse(source(doc));
        assertEquals("order", document.getDocumentElement().getNodeName());
        assertEquals(items, document.getElementsByTagName("item").getLength());
        return recorder.errors;
    }

    @Test
    public void saxParserValidatesAgainstTheSchemaProperties() throws Exception {
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        parser.setProperty(LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
        parser.setProperty(SOURCE, source(XSD));
        assertEquals(List.of(), sax(parser, VALID, 4));
        // The first parse used up the StringReader behind the schema source, so a fresh source is
        // set. The count of 7 shows the invalid document was read to its end.
        parser.setProperty(SOURCE, source(XSD));
        assertEquals(INVALID_ERRORS, sax(parser, INVALID, 7));
    }

    @Test
    public void saxParserValidatesAgainstTheFactorysSchema() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(XSD))));
        // the Schema's grammar outlives the first parse
        SAXParser parser = factory.newSAXParser();
        // No source is set again between the two parses, because the one parser reuses the
        // compiled Schema taken from its factory.
        assertEquals(List.of(), sax(parser, VALID, 4));
        assertEquals(INVALID_ERRORS, sax(parser, INVALID, 7));
    }

    @Test
    public void domBuilderValidatesAgainstTheSchemaAttributes() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The schema properties are factory attributes here, and each builder is made after the
        // source it should use has been set. The valid order has one item and the invalid order
        // two.
        factory.setAttribute(LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setAttribute(SOURCE, source(XSD));
        assertEquals(List.of(), dom(factory.newDocumentBuilder(), VALID, 1));
        factory.setAttribute(SOURCE, source(XSD));
        assertEquals(INVALID_ERRORS, dom(factory.newDocumentBuilder(), INVALID, 2));
    }

    @Test
    public void domBuilderValidatesAgainstTheFactorysSchema() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(XSD))));
        DocumentBuilder builder = factory.newDocumentBuilder();
        // One builder serves both parses against the compiled Schema, and the invalid document is
        // still built in full with both items.
        assertEquals(List.of(), dom(builder, VALID, 1));
        assertEquals(INVALID_ERRORS, dom(builder, INVALID, 2));
    }

    @Test
    public void validatingSaxParserChecksTheDocumentsDtd() throws Exception {
        String dtd = "<!DOCTYPE note [<!ELEMENT note (to, body)><!ELEMENT to (#PCDATA)><!ELEMENT body (#PCDATA)>"
                + "<!ATTLIST note id ID #REQUIRED>]>\n";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        SAXParser parser = factory.newSAXParser();
        // 3 elements for both documents: note, to and body in the valid one; note, body and the
        // undeclared cc in the invalid one.
        assertEquals(List.of(), sax(parser, dtd + "<note id='n1'><to>Ann</to><body>hi</body></note>", 3));
        // The missing required id, the undeclared cc and the content that breaks (to,body) come
        // through error(), not fatalError(), so the parse still reaches endDocument.
        assertEquals(List.of(
                "error 2 Attribute \"id\" is required and must be specified for element type \"note\".",
                "error 2 Element type \"cc\" must be declared.",
                "error 2 The content of element type \"note\" must match \"(to,body)\"."),
                sax(parser, dtd + "<note><body>hi</body><cc/></note>", 3));
    }

    @Test
    public void validatingSaxParserWithOnlyTheLanguageFollowsTheInstancesHint(@TempDir Path dir) throws Exception {
        // Written to a temp file so the instance can point at it by file URI.
        Path xsd = Files.writeString(dir.resolve("order.xsd"), XSD);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        SAXParser parser = factory.newSAXParser();
        // Only the language is set, with no schema source, so the schema has to come from the
        // xsi:noNamespaceSchemaLocation hint that replaces the plain order tag. The errors must be
        // the same as with an explicit source.
        parser.setProperty(LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
        String hint = "<order xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='"
                + xsd.toUri() + "'>";
        assertEquals(INVALID_ERRORS, sax(parser, INVALID.replace("<order>", hint), 7));
    }

    @Test
    public void aReaderKeepsNoGrammarOfAnEarlierParse() throws Exception {
        Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(XSD)));
        // The cast needs the JAXP look-up to return this library's reader, so setSchema and
        // setValidating can be called on it directly between parses.
        XMLReaderImpl reader = (XMLReaderImpl) SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        Recorder recorder = new Recorder();
        reader.setContentHandler(recorder);
        reader.setErrorHandler(recorder);
        reader.setSchema(schema);
        // The Recorder's error list carries across all three parses, so each later assert checks
        // every error so far, and this first, valid parse must add none.
        reader.parse(source(VALID));

        // then DTD validation alone
        reader.setSchema(null);
        reader.setValidating(true);
        // The DTD alone declares note. If the schema from the first parse were still applied, note
        // would raise an error, since the schema declares only order.
        reader.parse(source("<!DOCTYPE note [<!ELEMENT note (#PCDATA)>]>\n<note>hi</note>"));
        assertEquals(List.of(), recorder.errors);

        // the Schema's grammar is still there
        reader.setSchema(schema);
        reader.setValidating(false);
        // Only the three schema errors may appear, so DTD validation from the second parse must
        // not carry into this one either.
        reader.parse(source(INVALID));
        assertEquals(INVALID_ERRORS, recorder.errors);
    }

    @Test
    public void anErrorHandlerThatThrowsStopsTheParse() throws Exception {
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        parser.setProperty(LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
        parser.setProperty(SOURCE, source(XSD));
        // A one-element array lets the anonymous handler hand the exception it got back to the
        // test.
        SAXParseException[] first = new SAXParseException[1];
        SAXParseException thrown = assertThrows(SAXParseException.class, () -> parser.parse(source(INVALID),
                new DefaultHandler() {
                    public void error(SAXParseException e) throws SAXException {
                        first[0] = e;
                        throw e;
                    }
                }));
        // The caller gets the very exception that error() threw, not a wrapper, and the parse ends
        // at that first error.
        assertSame(first[0], thrown);

        // the parser is free again
        parser.setProperty(SOURCE, source(XSD));
        // No errors and 4 elements show that nothing from the aborted parse of the invalid
        // document shows up in this one.
        assertEquals(List.of(), sax(parser, VALID, 4));
    }

    @Test
    public void grammarsThatCannotBeHadAreThrown() throws Exception {
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        parser.setProperty(LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // The schema's element has no name attribute, which the schema for schemas requires. The
        // failure comes at parse time, as a SAXException that wraps the schema error.
        parser.setProperty(SOURCE, source("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element/></xs:schema>"));
        SAXException e = assertThrows(SAXException.class, () -> parser.parse(source(VALID), new Recorder()));
        assertEquals("s4s-att-must-appear: Attribute 'name' must appear in element 'element'.",
                e.getException().getMessage());

        // A RELAX NG language is refused the same way, with the reason in the wrapped exception.
        parser.setProperty(LANGUAGE, XMLConstants.RELAXNG_NS_URI);
        e = assertThrows(SAXException.class, () -> parser.parse(source(VALID), new Recorder()));
        assertEquals("ERROR:Do not support the schema language " + XMLConstants.RELAXNG_NS_URI,
                e.getException().getMessage());

        // the DOM builder has no DTD validation
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Unlike the two schema cases, the message is on the SAXException itself, not on a wrapped
        // exception.
        factory.setValidating(true);
        e = assertThrows(SAXException.class, () -> factory.newDocumentBuilder().parse(source(VALID)));
        assertEquals("ERROR:Do not support DTD validation", e.getMessage());
    }
}
