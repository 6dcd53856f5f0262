package com.intel.xml.esii.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.util.nio.ByteBufferPool;
import com.intel.xml.util.nio.CharBufferPool;
import java.time.Duration;
import org.xml.sax.SAXException;
import com.intel.xml.dom.XMLIteratorException;

/** An XML text through the JDK's SAX parser into InMemSAXHandler, read back through InMemEventStreamIterator. */
public class InMemEventStreamTest {

    private static List<String> roundTrip(String xml) throws Exception {
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        InMemSAXHandler handler = new InMemSAXHandler(written, true);
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        reader.parse(new InputSource(new StringReader(xml)));
        GatheringEventStream symbols = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        written.serializeSymbolTable(symbols);

        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(written.duplicateAtoms());
        stream.setSymbolTable(symbols.duplicateAtoms());
        stream.seek(0);
        List<String> events = new ArrayList<String>();
        InMemEventStreamIterator it = new InMemEventStreamIterator(stream);
        while (it.hasNext()) {
            int event = it.next();
            switch (event) {
            case XMLIterator.START_ELEMENT:
            case XMLIterator.ATTRIBUTE:
                events.add(event + ":" + it.getPrefix() + ":" + it.getLocalName() + "@" + it.getNamespaceURI()
                        + (event == XMLIterator.ATTRIBUTE ? "=" + it.getText() : ""));
                break;
            case XMLIterator.NAMESPACE:
                events.add(event + ":" + it.getPrefix() + "=" + it.getNamespaceURI());
                break;
            case XMLIterator.TEXT:
            case XMLIterator.COMMENT:
                events.add(event + ":" + it.getText());
                break;
            case XMLIterator.PROCESSING_INSTRUCTION:
                events.add(event + ":" + it.getLocalName() + " " + it.getText());
                break;
            default:
                events.add(String.valueOf(event));
            }
        }
        written.cleanup();
        symbols.cleanup();
        return events;
    }

    @Test
    public void namesNamespacesAttributesTextCommentsAndPIs() throws Exception {
        List<String> events = roundTrip("<p:root xmlns:p='urn:p' a='1'><!--note--><?go fast?>"
                + "<child p:b='two'>text &amp; more</child></p:root>");
        assertEquals("[1:p:root@urn:p, 7:xml=http://www.w3.org/XML/1998/namespace, 7:p=urn:p, 4::a@=1,"
                + " 6:note, 8:go fast, 1::child@, 4:p:b@urn:p=two, 5:text & more, 2, 2, 3]", events.toString());
    }

    @Test
    public void textSpreadOverSeveralAtoms() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 40000; i++) {
            text.append("word").append(i).append(' ');
        }
        List<String> events = roundTrip("<r>" + text + "</r>");
        assertEquals(5, events.size());
        assertEquals(XMLIterator.TEXT + ":" + text, events.get(2));
    }

    /** Reads a written in-memory stream back as event numbers with names and texts. */
    private static String readBack(GatheringEventStream written) throws Exception {
        GatheringEventStream symbols = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        written.serializeSymbolTable(symbols);
        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(written.duplicateAtoms());
        stream.setSymbolTable(symbols.duplicateAtoms());
        stream.seek(0);
        StringBuilder events = new StringBuilder();
        InMemEventStreamIterator it = new InMemEventStreamIterator(stream);
        while (it.hasNext()) {
            int event = it.next();
            events.append(' ').append(event);
            if (event == XMLIterator.START_ELEMENT || event == XMLIterator.PROCESSING_INSTRUCTION) {
                events.append(':').append(it.getLocalName());
            }
            if (event == XMLIterator.TEXT || event == XMLIterator.PROCESSING_INSTRUCTION) {
                events.append(':').append(it.getText());
            }
        }
        written.cleanup();
        symbols.cleanup();
        return events.toString().trim();
    }

    @Test
    public void domConvertKeepsCDataPIsDoctypeAndEntityText() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setCoalescing(false);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<!DOCTYPE r><r>a<![CDATA[<b>]]><?go fast?></r>".getBytes("UTF-8")));
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        ESIIConvert.convert(new DOMSource(doc), written);
        assertEquals("1:r 7 5:a<b> 8:go:fast 2 3", readBack(written));

        Document ours = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<!DOCTYPE r [<!ENTITY e 'ENT'>]><r>a</r>".getBytes("UTF-8")));
        ours.getDocumentElement().appendChild(ours.createEntityReference("e"));
        written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        ESIIConvert.convert(new DOMSource(ours), written);
        assertEquals("1:r 7 5:aENT 2 3", readBack(written));
    }

    @Test
    public void saxConsumerReportsTheDocumentStartOnce() throws Exception {
        StringBuilder xml = new StringBuilder("<r>");
        for (int i = 0; i < 2000; i++) {
            xml.append("<e k='").append(i).append("'>t").append(i).append("</e>");
        }
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        SAXHandler handler = new SAXHandler(written, true);
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml.append("</r>").toString())));
        ByteBuffer[] atoms = written.duplicateAtoms();
        assertTrue(atoms.length > 1);

        final StringBuilder events = new StringBuilder();
        SAXConsumer consumer = new SAXConsumer(ByteBufferPool.getPool(16384, false), new CharBufferPool(),
                new SAXResult(new DefaultHandler() {
                    public void startDocument() {
                        events.append("[start]");
                    }
                    public void startElement(String uri, String localName, String qName, Attributes atts) {
                        events.append('<').append(qName).append('>');
                    }
                    public void endDocument() {
                        events.append("[end]");
                    }
                }));
        ByteBuffer buffer = consumer.allocateByteBuffer();
        for (int i = 0; i < atoms.length; i++) {
            buffer.clear();
            buffer.put(atoms[i]).flip();
            buffer = consumer.consume(buffer, i == atoms.length - 1);
        }
        consumer.cleanup();
        written.cleanup();
        assertEquals(0, events.indexOf("[start]"));
        assertEquals(-1, events.indexOf("[start]", 1));
        assertTrue(events.toString().endsWith("<e>[end]"));
    }

    @Test
    public void absolutePositionsAgreeWithSeek() throws Exception {
        ByteBufferArrayEventStreamFast fast = new ByteBufferArrayEventStreamFast(
                new ByteBuffer[] { ByteBuffer.allocate(8192), ByteBuffer.allocate(8192) });
        fast.seek(10000);
        assertEquals(10000, fast.getAbsolutePosition());

        IncrementalEventStream incremental = new IncrementalEventStream(ByteBufferPool.getPool(16384, false));
        for (int atom = 0; atom < 2; atom++) {
            ByteBuffer filled = incremental.nextAtom(true);
            filled.position(filled.limit()).flip();
            incremental.getCurrentAtom().position(10);
            assertEquals(atom * 16384 + 10, incremental.getAbsolutePosition());
        }
        incremental.cleanup();

        GatheringEventStream fresh = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        assertThrows(IllegalArgumentException.class, () -> fresh.seek(0));
        fresh.nextAtom(true);
        assertThrows(IllegalArgumentException.class, () -> fresh.seek(16384));
        fresh.cleanup();
    }

    @Test
    public void mappedFileStreamReadsEachAtomInTurn(@TempDir Path dir) throws Exception {
        byte[] bytes = new byte[3 * 16384];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i / 16384 + 1);
        }
        Path file = Files.write(dir.resolve("stream.bin"), bytes);
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            MappedFileEventStream stream = new MappedFileEventStream(raf.getChannel(), FileChannel.MapMode.READ_ONLY, 16384);
            for (int atom = 0; atom < 3; atom++) {
                ByteBuffer read = stream.nextAtom(false);
                read.position(5);
                assertEquals(atom + 1, read.get(5));
                assertEquals(atom * 16384 + 5, stream.getAbsolutePosition());
            }
        }
    }

    @Test
    public void stripInfoWithAGlobalWildcard() {
        WSStripInfo info = new WSStripInfo();
        assertEquals(false, info.hasWildCard());
        info.load(new String[] { "", "*" }, new long[] { 1, 0 });
        assertTrue(info.hasWildCard());
    }

    /** Parses without coalescing, with the given strip rules (or none), and opens an iterator at the start. */
    private static InMemEventStreamIterator iterator(String xml, WSStripInfo stripInfo) throws Exception {
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        InMemSAXHandler handler = new InMemSAXHandler(written, false, stripInfo);
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        GatheringEventStream symbols = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        written.serializeSymbolTable(symbols);
        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(written.duplicateAtoms());
        stream.setSymbolTable(symbols.duplicateAtoms());
        stream.seek(0);
        return new InMemEventStreamIterator(stream);
    }

    private static InMemEventStreamIterator after(int steps) throws Exception {
        InMemEventStreamIterator it = iterator("<r><x/><a xmlns:n='urn:n' p='1'><b>t</b>u</a></r>", null);
        for (int i = 0; i < steps; i++) {
            it.next();
        }
        return it;
    }

    /** The current event, decoded, with the name of an element or the text of a text node. */
    private static String at(InMemEventStreamIterator it) {
        it.decode();
        int event = it.current();
        return event + (event == XMLIterator.START_ELEMENT ? ":" + it.getLocalName()
                : event == XMLIterator.TEXT ? ":" + it.getText() : "");
    }

    @Test
    public void parentsAndPreviousSiblings() {
        // events: 1 r, 2 xml ns, 3 x, 4 end x, 5 a, 6 n ns, 7 @p, 8 b, 9 t, 10 end b, 11 u, 12 end a
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            InMemEventStreamIterator it = after(0);
            for (int i = 0; i < 8; i++) {
                it.nextWithoutDecode();
            }
            assertTrue(it.gotoParent());
            assertEquals("1:a", at(it));
            for (int[] stepsAndParent : new int[][] { { 9, 'b' }, { 11, 'a' }, { 12, 'r' } }) {
                it = after(stepsAndParent[0]);
                assertTrue(it.gotoParent());
                assertEquals("1:" + (char) stepsAndParent[1], at(it));
            }
            it = after(7);
            assertTrue(it.gotoParent());
            assertEquals(XMLIterator.START_ELEMENT, it.current());
            assertEquals("1:a", at(it));
            it = after(12);
            assertTrue(it.gotoPreviousSibling());
            assertEquals("1:x", at(it));
            assertFalse(after(9).gotoPreviousSibling());
        });
    }

    private static List<String> texts(InMemEventStreamIterator it) {
        List<String> texts = new ArrayList<String>();
        while (it.hasNext()) {
            if (it.next() == XMLIterator.TEXT) {
                texts.add(it.getText());
            }
        }
        return texts;
    }

    @Test
    public void strippingKeepsTextAndHonoursXmlSpace() throws Exception {
        WSStripInfo stripAll = new WSStripInfo();
        stripAll.load(new String[] { "", "*" }, new long[] { 1, 0 });
        assertEquals(List.of(" &x"), texts(iterator("<r><b> &amp;x</b><c> </c></r>", stripAll)));
        assertEquals(List.of(" ", "  "), texts(iterator("<r><a><b xml:space='preserve'> </b></a><c>"
                + "<d xml:space='default'> </d><e xml:space='preserve'>  </e></c></r>", stripAll)));
    }

    @Test
    public void builderFailuresReachTheCallerAsSAXException() throws Exception {
        InMemSAXHandler inMem = new InMemSAXHandler(new GatheringEventStream(ByteBufferPool.getPool(16384, false)), true);
        inMem.startDocument();
        SAXException e = assertThrows(SAXException.class, () -> inMem.comment(new char[] { '\uD800' }, 0, 1));
        assertTrue(e.getCause().getMessage().contains("UTF-8"));
        SAXHandler streaming = new SAXHandler(new GatheringEventStream(ByteBufferPool.getPool(16384, false)), true);
        streaming.startDocument();
        e = assertThrows(SAXException.class, () -> streaming.comment(new char[] { '\uD800' }, 0, 1));
        assertTrue(e.getCause().getMessage().contains("UTF-8"));
    }

    @Test
    public void saxHandlerKeepsAChildsNamespaceOnTheChild() throws Exception {
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new SAXHandler(written, true));
        reader.parse(new InputSource(new StringReader("<r><q:c xmlns:q='urn:q'/></r>")));
        written.seek(0);
        EventStreamIterator it = new EventStreamIterator(written);
        it.next();
        assertEquals(XMLIterator.START_ELEMENT, it.next());
        assertEquals("", it.getNamespaceScope().getNamespaceURI("q"));
        assertEquals(XMLIterator.START_ELEMENT, it.next());
        assertEquals("urn:q", it.getNamespaceScope().getNamespaceURI("q"));
    }

    @Test
    public void fastIteratorThrowsOnAnErrorRecord() {
        ByteBuffer atom = ByteBuffer.allocate(16384);
        atom.put(EventStream.ESII_SIGNATURE).put(new byte[] { 2, 0, -32, 1, 7, 0, -11, 'o', 'o', 'p', 's', 0, 6 });
        ByteBufferArrayEventStreamFast stream = new ByteBufferArrayEventStreamFast(new ByteBuffer[] { atom });
        RecordData record = new RecordData();
        record.setPosition(InMemEventStreamIteratorFast.getStart());
        InMemEventStreamIteratorFast.gotoPosition(stream, record);
        assertThrows(XMLIteratorException.class, () -> InMemEventStreamIteratorFast.nextWithoutDecode(stream, record));
    }

}
