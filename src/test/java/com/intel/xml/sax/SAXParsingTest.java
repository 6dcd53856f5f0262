/*
 * Parses documents with the SAXParser from SAXParserFactory.newInstance(), logs each callback as
 * one string through Recorder, and compares the logs with exact expected lists. The tests cover
 * one file read four ways, lexical and DTD declaration events, text longer than the parser's
 * reading chunks, Shift_JIS, windows-1252, ISO-8859-1 and UTF-16 input, and the position of a
 * malformed document's fatal error. Recorder is registered as lexical and declaration handler by
 * newParser and as content handler by each parse call, so a single log holds every event kind in
 * the order it arrived.
 */
package com.intel.xml.sax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/** SAX parsing through SAXParserFactory.newInstance(), which finds this library. */
public class SAXParsingTest {

    /** Logs the events it gets, one string each; adjacent characters are joined. */
    static class Recorder extends DefaultHandler2 {
        /**
         * Compared whole with an expected list after each parse.
         */
        final List<String> log = new ArrayList<String>();
        /**
         * Character data not yet logged; it becomes one text entry just before the next event, so
         * the points where the parser splits text never show in the log.
         */
        private final StringBuilder text = new StringBuilder();
        Locator locator;

        /**
         * Every event goes through here, so buffered text is logged just before the event that
         * ends it, as in text text followed by startEntity amp.
         */
        void add(String event) {
            if (text.length() > 0) {
                log.add("text " + text);
                text.setLength(0);
            }
            log.add(event);
        }

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void startPrefixMapping(String prefix, String uri) {
            add("prefix " + prefix + "=" + uri);
        }

        public void endPrefixMapping(String prefix) {
            add("end prefix " + prefix);
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Each attribute is written as {uri}local qName=value; an attribute in no namespace
            // shows {}, as in {}id id=1.
            StringBuilder sb = new StringBuilder("start {" + uri + "}" + localName + " " + qName);
            for (int i = 0; i < atts.getLength(); i++) {
                sb.append(" {").append(atts.getURI(i)).append('}').append(atts.getLocalName(i)).append(' ')
                        .append(atts.getQName(i)).append('=').append(atts.getValue(i));
            }
            add(sb.toString());
        }

        public void endElement(String uri, String localName, String qName) {
            add("end " + qName);
        }

        public void characters(char[] ch, int start, int length) {
            // No log entry here: text may arrive over several calls and is joined until add runs.
            text.append(ch, start, length);
        }

        public void processingInstruction(String target, String data) {
            add("pi " + target + " [" + data + "]");
        }

        public void comment(char[] ch, int start, int length) {
            // Comment text is logged at once, after any pending text.
            add("comment " + new String(ch, start, length));
        }

        public void startCDATA() {
            add("startCDATA");
        }

        public void endCDATA() {
            add("endCDATA");
        }

        public void startDTD(String name, String publicId, String systemId) {
            add("startDTD " + name + " " + publicId + " " + systemId);
        }

        public void endDTD() {
            add("endDTD");
        }

        public void startEntity(String name) {
            add("startEntity " + name);
        }

        public void endEntity(String name) {
            add("endEntity " + name);
        }

        public void elementDecl(String name, String model) {
            add("elementDecl " + name + " " + model);
        }

        public void attributeDecl(String eName, String aName, String type, String mode, String value) {
            add("attributeDecl " + eName + " " + aName + " " + type + " " + mode + " " + value);
        }

        public void internalEntityDecl(String name, String value) {
            add("internalEntityDecl " + name + " " + value);
        }

        public void externalEntityDecl(String name, String publicId, String systemId) {
            add("externalEntityDecl " + name + " " + publicId + " " + systemId);
        }

        public void notationDecl(String name, String publicId, String systemId) {
            add("notationDecl " + name + " " + publicId + " " + systemId);
        }

        public void unparsedEntityDecl(String name, String publicId, String systemId, String notation) {
            add("unparsedEntityDecl " + name + " " + publicId + " " + systemId + " " + notation);
        }

        public void fatalError(SAXParseException e) throws SAXParseException {
            // Logs the position and message, then rethrows so that parse stops and the test
            // catches this same exception.
            add("fatalError " + e.getLineNumber() + ":" + e.getColumnNumber() + " " + e.getMessage());
            throw e;
        }

        public void endDocument() {
            add("endDocument");
        }
    }

    static SAXParser newParser(Recorder recorder) throws Exception {
        // Fails at once unless the factory found is this library's, so no test silently runs on
        // another parser.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        assertInstanceOf(SAXParserFactoryImpl.class, factory);
        SAXParser parser = factory.newSAXParser();
        // Standard SAX property names; content events come from passing the recorder to parse as
        // well.
        parser.setProperty("http://xml.org/sax/properties/lexical-handler", recorder);
        parser.setProperty("http://xml.org/sax/properties/declaration-handler", recorder);
        return parser;
    }

    @Test
    public void contentFromFileStreamReaderAndSystemId() throws Exception {
        // A relative path, resolved against the working directory.
        String path = "src/test/resources/sax/doc.xml";
        // Namespace mappings start before the element that declares them and end after its end;
        // prefix = maps the default prefix to the empty URI for e alone, and the amp entity's & is
        // logged between startEntity and endEntity.
        List<String> expected = Arrays.asList(
                "pi top [some data]",
                "prefix =urn:d",
                "prefix p=urn:p",
                "start {urn:d}r r {}id id=1 {urn:p}at p:at=v",
                "start {urn:p}c p:c",
                "text text ",
                "startEntity amp",
                "text &",
                "endEntity amp",
                "text  more",
                "end p:c",
                "prefix =",
                "start {}e e {}b b=2",
                "end e",
                "end prefix ",
                "pi pi []",
                "end r",
                "end prefix ",
                "end prefix p",
                "endDocument");

        // Each source form gets a new Recorder and parser, so logs from different reads cannot
        // mix.
        Recorder fromFile = new Recorder();
        newParser(fromFile).parse(new File(path), fromFile);
        assertEquals(expected, fromFile.log);

        Recorder fromStream = new Recorder();
        newParser(fromStream).parse(new FileInputStream(path), fromStream);
        assertEquals(expected, fromStream.log);

        Recorder fromReader = new Recorder();
        // Decoded to a String here, so the parser gets characters through a Reader instead of
        // bytes.
        String content = new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
        newParser(fromReader).parse(new InputSource(new StringReader(content)), fromReader);
        assertEquals(expected, fromReader.log);

        Recorder fromSystemId = new Recorder();
        // A String argument is a system ID, here the relative path.
        newParser(fromSystemId).parse(path, fromSystemId);
        assertEquals(expected, fromSystemId.log);
    }

    @Test
    public void lexicalEvents() throws Exception {
        String doc = "<!DOCTYPE r [<!ENTITY e 'ent'>]>\n<!-- before -->\n<r>&e;<![CDATA[<c>]]><!--in--></r>";
        Recorder recorder = new Recorder();
        newParser(recorder).parse(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)), recorder);
        // The DTD has no public or system ID, hence null null; the expected list puts text ent
        // after endEntity e, so the entity's characters must reach characters() only after
        // endEntity.
        assertEquals(Arrays.asList(
                "startDTD r null null",
                "internalEntityDecl e ent",
                "endDTD",
                "comment  before ",
                "start {}r r",
                "startEntity e",
                "endEntity e",
                "text ent",
                "startCDATA",
                "text <c>",
                "endCDATA",
                "comment in",
                "end r",
                "endDocument"), recorder.log);
    }

    @Test
    public void declarations() throws Exception {
        String doc = "<!DOCTYPE r [\n"
                + "<!ELEMENT r (#PCDATA)>\n"
                + "<!ATTLIST r id ID #IMPLIED kind (a|b) 'a' v CDATA #FIXED 'f'>\n"
                + "<!ENTITY ext PUBLIC '-//ext' 'ext.xml'>\n"
                + "<!NOTATION gif SYSTEM 'image/gif'>\n"
                + "<!ENTITY pic SYSTEM 'pic.gif' NDATA gif>\n"
                + "]><r/>";
        Recorder recorder = new Recorder();
        newParser(recorder).parse(new InputSource(new StringReader(doc)), recorder);
        // A mode of null means no keyword and a value of null means no default; r gets no id
        // attribute, while kind and v take their defaults a and f.
        assertEquals(Arrays.asList(
                "startDTD r null null",
                "elementDecl r (#PCDATA)",
                "attributeDecl r id ID #IMPLIED null",
                "attributeDecl r kind (a|b) null a",
                "attributeDecl r v CDATA #FIXED f",
                "externalEntityDecl ext -//ext ext.xml",
                "notationDecl gif null image/gif",
                "unparsedEntityDecl pic null pic.gif gif",
                "endDTD",
                "start {}r r {}kind kind=a {}v v=f",
                "end r",
                "endDocument"), recorder.log);
    }

    @Test
    public void textLongerThanOneBuffer() throws Exception {
        StringBuilder text = new StringBuilder();
        // Every tenth character is é, two bytes in UTF-8, so byte and char counts differ; the loop
        // stops at exactly 200000 chars.
        for (int i = 0; text.length() < 200000; i++) {
            text.append(i % 10 == 0 ? "é" : "x");
        }
        String doc = "<r><t>" + text + "</t><after/></r>";
        Recorder recorder = new Recorder();
        newParser(recorder).parse(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)), recorder);
        // The whole 200000-char text must come out as one entry, which Recorder's joining allows
        // however the parser splits it.
        assertEquals(Arrays.asList("start {}r r", "start {}t t", "text " + text, "end t",
                "start {}after after", "end after", "end r", "endDocument"), recorder.log);

        // a Reader that ends exactly on the 60000-char chunk boundary
        String exact = text.substring(0, 120000 - "<r></r>".length());
        recorder = new Recorder();
        // <r> plus 119993 chars plus </r> is 120000 chars, exactly two full chunks, leaving
        // nothing for a third read.
        newParser(recorder).parse(new InputSource(new StringReader("<r>" + exact + "</r>")), recorder);
        assertEquals(Arrays.asList("start {}r r", "text " + exact, "end r", "endDocument"), recorder.log);
    }

    @Test
    public void nonUtf8Encodings(@TempDir Path dir) throws Exception {
        // Shift_JIS, named in the declaration: a two-byte character straddles the 60000-byte chunk.
        String head = "<?xml version=\"1.0\" encoding=\"Shift_JIS\"?><r>";
        // An a is added when the ASCII head is even, so the Japanese text starts at an odd byte
        // offset; every two-byte character then starts at an odd byte, so the one at 59999 spans
        // the 60000-byte boundary.
        StringBuilder text = new StringBuilder(head.length() % 2 == 0 ? "a" : "");
        // About 40000 chars, roughly 80000 Shift_JIS bytes, so the text crosses the first chunk
        // boundary.
        while (text.length() < 40000) {
            text.append("日本語");
        }
        File file = dir.resolve("sjis.xml").toFile();
        // Written as Shift_JIS bytes, so the parser can read it right only by following the
        // encoding in the declaration.
        Files.write(file.toPath(), (head + text + "</r>").getBytes(Charset.forName("Shift_JIS")));
        Recorder recorder = new Recorder();
        newParser(recorder).parse(file, recorder);
        assertEquals(Arrays.asList("start {}r r", "text " + text, "end r", "endDocument"), recorder.log);

        // windows-1252, named by the InputSource
        InputSource source = new InputSource(new ByteArrayInputStream(
                "<r a='€'>€ café</r>".getBytes(Charset.forName("windows-1252"))));
        // Nothing in the bytes names the encoding, and € is a single byte in windows-1252 that is
        // not valid UTF-8 on its own.
        source.setEncoding("windows-1252");
        recorder = new Recorder();
        newParser(recorder).parse(source, recorder);
        assertEquals(Arrays.asList("start {}r r {}a a=€", "text € café", "end r", "endDocument"), recorder.log);
    }

    @Test
    public void encodingNamedByTheInputSourceHoldsForEveryChunk() throws Exception {
        // the DOM builder reads the bytes through InputSourceReader.readToByteBuffer, 60000 at a time
        StringBuilder text = new StringBuilder();
        while (text.length() < 100000) {
            // 100000 chars with é at every tenth; it is one byte in ISO-8859-1, and every char is
            // two bytes in UTF-16, so 60000-byte reads end at different character positions for
            // each encoding.
            text.append(text.length() % 10 == 0 ? "é" : "x");
        }
        for (String encoding : new String[] {"ISO-8859-1", "UTF-16"}) {
            InputSource source = new InputSource(new ByteArrayInputStream(
                    ("<r>" + text + "</r>").getBytes(Charset.forName(encoding))));
            source.setEncoding(encoding);
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
            // assertTrue with equals, so a failure prints only the encoding name and not two
            // 100000-char strings.
            assertTrue(text.toString().equals(document.getDocumentElement().getTextContent()), encoding);
        }
    }

    @Test
    public void malformedDocumentGoesToFatalError() throws Exception {
        String doc = "<a>\n  <b>text</b>\n  <c></d>\n</a>";
        Recorder recorder = new Recorder();
        SAXParser parser = newParser(recorder);
        SAXParseException e = assertThrows(SAXParseException.class,
                () -> parser.parse(new InputSource(new StringReader(doc)), recorder));
        assertEquals(3, e.getLineNumber());
        assertEquals(8, e.getColumnNumber());
        // Whitespace between elements is logged as text, and after start c only the fatal error
        // follows, with no end events or endDocument.
        assertEquals(Arrays.asList("start {}a a", "text \n  ", "start {}b b", "text text", "end b", "text \n  ",
                "start {}c c", "fatalError 3:8 " + e.getMessage()), recorder.log);
    }
}
