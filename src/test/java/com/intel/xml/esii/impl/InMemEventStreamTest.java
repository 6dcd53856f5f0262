/*
 * Covers the binary event stream layer. The JDK's SAX parser feeds InMemSAXHandler or SAXHandler,
 * which write records into 16 KiB atoms of a GatheringEventStream. The records are read back
 * through InMemEventStreamIterator, EventStreamIterator or SAXConsumer and compared with the
 * expected events, names and texts. The in-memory dialect needs its symbol table serialized apart
 * and attached to the reading stream (readable). The streaming dialect carries symbols in its own
 * records, so its iterator learns names as it reads. Other tests cover absolute positions and
 * seeks, mapped files, whitespace stripping, DOM-to-stream conversion, hand-built error records,
 * and symbol tables from char buffers and byte buffers, one of them checked in a child JVM.
 */
package com.intel.xml.esii.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.XMLIteratorException;
import com.intel.xml.util.nio.ByteBufferPool;
import com.intel.xml.util.nio.CharBufferPool;

/** An XML text through the JDK's SAX parser into InMemSAXHandler, read back through InMemEventStreamIterator. */
public class InMemEventStreamTest {

    /** The written atoms with their serialized symbol table, at the start. */
    private static ByteBufferArrayEventStream readable(GatheringEventStream written) throws Exception {
        // The symbol table is written into a separate gathering stream of the same atom size.
        // setSymbolTable then reads it from that stream's atoms.
        GatheringEventStream symbols = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        written.serializeSymbolTable(symbols);
        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(written.duplicateAtoms());
        stream.setSymbolTable(symbols.duplicateAtoms());
        // Places the reader at the first atom before an iterator is opened on it.
        stream.seek(0);
        return stream;
    }

    /** An XML text through the JDK's namespace-aware SAX parser into a handler of content and lexical events. */
    private static void parse(String xml, ContentHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        // The SAX lexical-handler property sends comments, CDATA and DTD events to the same
        // handler. Without it, comments would never reach the stream.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    private static List<String> roundTrip(String xml) throws Exception {
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        // iterator() passes false here and is described as parsing without coalescing; this helper
        // passes true.
        parse(xml, new InMemSAXHandler(written, true));
        ByteBufferArrayEventStream stream = readable(written);
        List<String> events = new ArrayList<String>();
        InMemEventStreamIterator it = new InMemEventStreamIterator(stream);
        while (it.hasNext()) {
            int event = it.next();
            switch (event) {
            // Start elements and attributes are shown as "type:prefix:local@uri", and attributes
            // add "=value". Namespaces are "type:prefix=uri", and any other event is its number
            // alone.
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
        // The written stream is cleaned up only after all its atoms have been read.
        written.cleanup();
        return events;
    }

    @Test
    public void namesNamespacesAttributesTextCommentsAndPIs() throws Exception {
        List<String> events = roundTrip("<p:root xmlns:p='urn:p' a='1'><!--note--><?go fast?>"
                + "<child p:b='two'>text &amp; more</child></p:root>");
        // The event numbers seen are 1 start, 2 end, 3 end of document, 4 attribute, 5 text, 6
        // comment, 7 namespace, 8 PI. The built-in xml namespace comes before p. Unprefixed a has
        // no namespace, while p:b keeps urn:p.
        assertEquals("[1:p:root@urn:p, 7:xml=http://www.w3.org/XML/1998/namespace, 7:p=urn:p, 4::a@=1,"
                + " 6:note, 8:go fast, 1::child@, 4:p:b@urn:p=two, 5:text & more, 2, 2, 3]", events.toString());
    }

    @Test
    public void textSpreadOverSeveralAtoms() throws Exception {
        StringBuilder text = new StringBuilder();
        // Appends "wordN " until the text has at least 40000 chars, which in ASCII is more than
        // two 16384-byte atoms.
        for (int i = 0; text.length() < 40000; i++) {
            text.append("word").append(i).append(' ');
        }
        List<String> events = roundTrip("<r>" + text + "</r>");
        // The five events are root start, xml namespace, text, end element and end document. The
        // text is a single event even though it spans atoms.
        assertEquals(5, events.size());
        assertEquals(XMLIterator.TEXT + ":" + text, events.get(2));
    }

    /** Reads a written in-memory stream back as event numbers with names and texts. */
    private static String readBack(GatheringEventStream written) throws Exception {
        ByteBufferArrayEventStream stream = readable(written);
        StringBuilder events = new StringBuilder();
        InMemEventStreamIterator it = new InMemEventStreamIterator(stream);
        while (it.hasNext()) {
            int event = it.next();
            events.append(' ').append(event);
            // Only element and PI names, and text and PI data, are added. Every other event shows
            // as its number.
            if (event == XMLIterator.START_ELEMENT || event == XMLIterator.PROCESSING_INSTRUCTION) {
                events.append(':').append(it.getLocalName());
            }
            if (event == XMLIterator.TEXT || event == XMLIterator.PROCESSING_INSTRUCTION) {
                events.append(':').append(it.getText());
            }
        }
        written.cleanup();
        return events.toString().trim();
    }

    @Test
    public void domConvertKeepsCDataPIsDoctypeAndEntityText() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        // With coalescing off, the JDK builder keeps the CDATA section as a node separate from the
        // text "a".
        factory.setCoalescing(false);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<!DOCTYPE r><r>a<![CDATA[<b>]]><?go fast?></r>".getBytes("UTF-8")));
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        ESIIConvert.convert(new DOMSource(doc), written);
        // The doctype gives no event, 7 is the xml namespace, the text and CDATA merge into one
        // text event "a<b>", and the PI shows as target:data.
        assertEquals("1:r 7 5:a<b> 8:go:fast 2 3", readBack(written));

        Document ours = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<!DOCTYPE r [<!ENTITY e 'ENT'>]><r>a</r>".getBytes("UTF-8")));
        // An entity reference added after parsing must contribute its replacement text when
        // converted.
        ours.getDocumentElement().appendChild(ours.createEntityReference("e"));
        written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        ESIIConvert.convert(new DOMSource(ours), written);
        // "a" and the expansion "ENT" come out as one text event.
        assertEquals("1:r 7 5:aENT 2 3", readBack(written));
    }

    @Test
    public void saxConsumerReportsTheDocumentStartOnce() throws Exception {
        // a two-byte character cut in two at the end of the first atom
        String accents = "\u00e9".repeat(300);
        // After the split character, 2000 e elements carry the stream over several atoms.
        StringBuilder xml = new StringBuilder("<r>" + ("<f>" + "x".repeat(800) + "</f>").repeat(19) + "<f/><t>" + accents + "</t>");
        for (int i = 0; i < 2000; i++) {
            xml.append("<e k='").append(i).append("'>t").append(i).append("</e>");
        }
        GatheringEventStream written = streamed(xml.append("</r>").toString());
        ByteBuffer[] atoms = written.duplicateAtoms();
        assertTrue(atoms.length > 1);

        final StringBuilder events = new StringBuilder(), text = new StringBuilder();
        // The handler records start and end of the document and each element name, and gathers all
        // character data.
        SAXConsumer consumer = new SAXConsumer(ByteBufferPool.getPool(16384, false), new CharBufferPool(),
                new SAXResult(new DefaultHandler() {
                    public void startDocument() {
                        events.append("[start]");
                    }
                    public void startElement(String uri, String localName, String qName, Attributes atts) {
                        events.append('<').append(qName).append('>');
                    }
                    public void characters(char[] ch, int start, int length) {
                        text.append(ch, start, length);
                    }
                    public void endDocument() {
                        events.append("[end]");
                    }
                }));
        // Each atom is copied into a buffer from the consumer. consume returns the buffer to fill
        // next, and its flag is true only for the last atom.
        ByteBuffer buffer = consumer.allocateByteBuffer();
        for (int i = 0; i < atoms.length; i++) {
            buffer.clear();
            buffer.put(atoms[i]).flip();
            buffer = consumer.consume(buffer, i == atoms.length - 1);
        }
        consumer.cleanup();
        written.cleanup();
        // startDocument must be first and must come only once, although consume is called once per
        // atom.
        assertEquals(0, events.indexOf("[start]"));
        assertEquals(-1, events.indexOf("[start]", 1));
        assertTrue(events.toString().endsWith("<e>[end]"));
        // The accented text must arrive whole and be followed directly by the "t0" of the first e,
        // so the split character was put back together.
        assertTrue(text.toString().contains(accents + "t0"));
    }

    @Test
    public void absolutePositionsAgreeWithSeek() throws Exception {
        // With two 8192-byte buffers, position 10000 lies in the second at offset 1808; the
        // absolute position counts from the start of the first.
        ByteBufferArrayEventStreamFast fast = new ByteBufferArrayEventStreamFast(
                new ByteBuffer[] { ByteBuffer.allocate(8192), ByteBuffer.allocate(8192) });
        fast.seek(10000);
        assertEquals(10000, fast.getAbsolutePosition());

        IncrementalEventStream incremental = new IncrementalEventStream(ByteBufferPool.getPool(16384, false));
        for (int atom = 0; atom < 2; atom++) {
            // Each nextAtom gives a new 16384-byte atom. After its position is set to 10, the
            // absolute position is 10 for the first atom and 16394 for the second.
            ByteBuffer filled = incremental.nextAtom(true);
            filled.position(filled.limit()).flip();
            incremental.getCurrentAtom().position(10);
            assertEquals(atom * 16384 + 10, incremental.getAbsolutePosition());
        }
        incremental.cleanup();

        GatheringEventStream fresh = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        // A fresh gathering stream has no atoms, so even 0 is rejected. With one atom, 16384, just
        // past its end, is rejected too.
        assertThrows(IllegalArgumentException.class, () -> fresh.seek(0));
        fresh.nextAtom(true);
        assertThrows(IllegalArgumentException.class, () -> fresh.seek(16384));
        fresh.cleanup();
    }

    @Test
    public void mappedFileStreamReadsEachAtomInTurn(@TempDir Path dir) throws Exception {
        byte[] bytes = new byte[3 * 16384];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte holds its 1-based atom number: bytes 0 to 16383 are 1, the next 16384 are
            // 2, the last are 3.
            bytes[i] = (byte) (i / 16384 + 1);
        }
        Path file = Files.write(dir.resolve("stream.bin"), bytes);
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            // The file is mapped read-only in atoms of 16384 bytes.
            MappedFileEventStream stream = new MappedFileEventStream(raf.getChannel(), FileChannel.MapMode.READ_ONLY, 16384);
            for (int atom = 0; atom < 3; atom++) {
                ByteBuffer read = stream.nextAtom(false);
                read.position(5);
                assertEquals(atom + 1, read.get(5));
                // Position 5 in atom n gives absolute n*16384+5, so each nextAtom moves on to the
                // next mapped region.
                assertEquals(atom * 16384 + 5, stream.getAbsolutePosition());
            }
        }
    }

    @Test
    public void stripInfoWithAGlobalWildcard() {
        WSStripInfo info = new WSStripInfo();
        assertEquals(false, info.hasWildCard());
        // Loading a rule whose name is "*" turns hasWildCard on.
        info.load(new String[] { "", "*" }, new long[] { 1, 0 });
        assertTrue(info.hasWildCard());
    }

    /** Parses without coalescing, with the given strip rules (or none), and opens an iterator at the start. */
    private static InMemEventStreamIterator iterator(String xml, WSStripInfo stripInfo) throws Exception {
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        parse(xml, new InMemSAXHandler(written, false, stripInfo));
        return new InMemEventStreamIterator(readable(written));
    }

    private static InMemEventStreamIterator after(int steps) throws Exception {
        // The fixed document's events are listed in parentsAndPreviousSiblings; after(k) stands on
        // event k.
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
            // Eight undecoded steps reach event 8, the start of b, whose parent is a.
            for (int i = 0; i < 8; i++) {
                it.nextWithoutDecode();
            }
            assertTrue(it.gotoParent());
            assertEquals("1:a", at(it));
            // From t (9) the parent is b, from u (11) it is a, and from a's end (12) it is r. An
            // end event's parent is the parent of the element it closes.
            for (int[] stepsAndParent : new int[][] { { 9, 'b' }, { 11, 'a' }, { 12, 'r' } }) {
                it = after(stepsAndParent[0]);
                assertTrue(it.gotoParent());
                assertEquals("1:" + (char) stepsAndParent[1], at(it));
            }
            it = after(7);
            // From the attribute @p, event 7, the parent is its owner element a.
            assertTrue(it.gotoParent());
            assertEquals(XMLIterator.START_ELEMENT, it.current());
            assertEquals("1:a", at(it));
            it = after(12);
            // From a's end event, the previous sibling is x.
            assertTrue(it.gotoPreviousSibling());
            assertEquals("1:x", at(it));
            // t is b's first child, so it has no previous sibling.
            assertFalse(after(9).gotoPreviousSibling());
        });
    }

    private static List<String> texts(InMemEventStreamIterator it) {
        List<String> texts = new ArrayList<String>();
        while (it.hasNext()) {
            // Only text events are gathered, in document order.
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
        // Under strip-all, c's text of only a space is dropped. b's " &x" holds non-space
        // characters, so it stays, leading space included.
        assertEquals(List.of(" &x"), texts(iterator("<r><b> &amp;x</b><c> </c></r>", stripAll)));
        // xml:space='preserve' keeps b's " " under a parent that does not preserve, and keeps e's
        // "  ". d's xml:space='default' lets its space be stripped.
        assertEquals(List.of(" ", "  "), texts(iterator("<r><a><b xml:space='preserve'> </b></a><c>"
                + "<d xml:space='default'> </d><e xml:space='preserve'>  </e></c></r>", stripAll)));
    }

    @Test
    public void builderFailuresReachTheCallerAsSAXException() throws Exception {
        InMemSAXHandler inMem = new InMemSAXHandler(new GatheringEventStream(ByteBufferPool.getPool(16384, false)), true);
        // Each handler is given startDocument before the failing comment arrives.
        inMem.startDocument();
        // A lone high surrogate cannot be encoded as UTF-8. The encoding failure must reach the
        // caller as a SAXException whose cause names UTF-8.
        SAXException e = assertThrows(SAXException.class, () -> inMem.comment(new char[] { '\uD800' }, 0, 1));
        assertTrue(e.getCause().getMessage().contains("UTF-8"));
        SAXHandler streaming = new SAXHandler(new GatheringEventStream(ByteBufferPool.getPool(16384, false)), true);
        streaming.startDocument();
        e = assertThrows(SAXException.class, () -> streaming.comment(new char[] { '\uD800' }, 0, 1));
        assertTrue(e.getCause().getMessage().contains("UTF-8"));
    }

    @Test
    public void saxHandlerKeepsAChildsNamespaceOnTheChild() throws Exception {
        GatheringEventStream written = streamed("<r><q:c xmlns:q='urn:q'/></r>");
        written.seek(0);
        EventStreamIterator it = new EventStreamIterator(written);
        it.next();
        // The first next() is the document start; the second is r, where q is unbound and answers
        // "".
        assertEquals(XMLIterator.START_ELEMENT, it.next());
        assertEquals("", it.getNamespaceScope().getNamespaceURI("q"));
        assertEquals(XMLIterator.START_ELEMENT, it.next());
        // The declaration stays on c, where q maps to urn:q, and is not moved up to r.
        assertEquals("urn:q", it.getNamespaceScope().getNamespaceURI("q"));
    }

    @Test
    public void fastIteratorThrowsOnAnErrorRecord() {
        ByteBuffer atom = ByteBuffer.allocate(16384);
        // After the signature come hand-built records that the test name says end in an error
        // record.
        atom.put(EventStream.ESII_SIGNATURE).put(new byte[] { 2, 0, -32, 1, 7, 0, -11, 'o', 'o', 'p', 's', 0, 6 });
        ByteBufferArrayEventStreamFast stream = new ByteBufferArrayEventStreamFast(new ByteBuffer[] { atom });
        RecordData record = new RecordData();
        record.setPosition(InMemEventStreamIteratorFast.getStart());
        InMemEventStreamIteratorFast.gotoPosition(stream, record);
        // The hand-built records are read from getStart onward, and stepping onto the error must
        // throw XMLIteratorException.
        assertThrows(XMLIteratorException.class, () -> InMemEventStreamIteratorFast.nextWithoutDecode(stream, record));
    }


    /** An XML text through the JDK's SAX parser into SAXHandler, which writes the streaming dialect. */
    private static GatheringEventStream streamed(String xml) throws Exception {
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        // SAXHandler writes symbols as records inside the stream, so no separate table is
        // serialized.
        parse(xml, new SAXHandler(written, true));
        return written;
    }

    /** An EventStreamIterator over the written atoms; it learns the symbols from the stream's own records. */
    private static EventStreamIterator streamingIterator(String xml) throws Exception {
        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(streamed(xml).duplicateAtoms());
        stream.seek(0);
        return new EventStreamIterator(stream);
    }

    /** The texts of a streamed document, read with getText. */
    private static List<String> streamedTexts(String xml) throws Exception {
        EventStreamIterator it = streamingIterator(xml);
        List<String> texts = new ArrayList<String>();
        // The loop runs until END_DOCUMENT instead of calling hasNext.
        for (int event; (event = it.next()) != XMLIterator.END_DOCUMENT;) {
            if (event == XMLIterator.TEXT) {
                texts.add(it.getText());
            }
        }
        return texts;
    }

    @Test
    public void streamingNamesWithSymbolIdsPast127() throws Exception {
        StringBuilder xml = new StringBuilder("<r>");
        List<String> expected = new ArrayList<String>(Arrays.asList("r"));
        // r plus n0 to n199 make 201 distinct names, so symbol ids go well past 127.
        for (int i = 0; i < 200; i++) {
            xml.append("<n").append(i).append("/>");
            expected.add("n" + i);
        }
        EventStreamIterator it = streamingIterator(xml + "</r>");
        List<String> names = new ArrayList<String>();
        for (int event; (event = it.next()) != XMLIterator.END_DOCUMENT;) {
            if (event == XMLIterator.START_ELEMENT) {
                names.add(it.getLocalName());
            }
        }
        assertEquals(expected, names);
    }

    @Test
    public void streamingNestedNamespaceScopes() throws Exception {
        // the spaces commit each parent before its child's declarations arrive
        EventStreamIterator it = streamingIterator("<r> <a:x xmlns:a='urn:a'> <b:c xmlns:b='urn:b'><d/></b:c></a:x><e/></r>");
        List<String> elements = new ArrayList<String>();
        for (int event; (event = it.next()) != XMLIterator.END_DOCUMENT;) {
            if (event == XMLIterator.START_ELEMENT) {
                elements.add(it.getLocalName() + "@" + it.getNamespaceURI() + " a=" + it.getNamespaceContext().getNamespaceURI("a")
                        + " b=" + it.getNamespaceContext().getNamespaceURI("b"));
            }
        }
        // Bindings end with their element: e, after x closes, sees neither a nor b, and d inherits
        // both.
        assertEquals("[r@ a= b=, x@urn:a a=urn:a b=, c@urn:b a=urn:a b=urn:b, d@ a=urn:a b=urn:b, e@ a= b=]", elements.toString());
    }

    /** The element that gotoParent reaches from the event that the n-th call of next() gives. */
    private static String parentFrom(String xml, int n) throws Exception {
        // Attribute events count as steps, so from @y the parent is e.
        EventStreamIterator it = streamingIterator(xml);
        for (int i = 0; i < n; i++) {
            it.next();
        }
        assertTrue(it.gotoParent());
        return it.current() + ":" + it.getLocalName();
    }

    @Test
    public void streamingGotoParent() throws Exception {
        // events: document, <r, <e, @x, @y, <s, <t, </t, </s, <c, </c, </e
        String xml = "<r><e x='1' y='2'><s><t/></s><c/></e></r>";
        assertEquals("1:e", parentFrom(xml, 5)); // from @y
        assertEquals("1:e", parentFrom(xml, 10)); // from <c
        assertEquals("1:r", parentFrom(xml, 12)); // from </e
    }

    @Test
    public void streamingTextSplitOverRecords() throws Exception {
        // over 1024 bytes: the text goes on in continuation records
        StringBuilder letters = new StringBuilder();
        while (letters.length() < 3000) {
            // Cycles a to z up to 3000 ASCII chars, about three times the 1024-byte limit named in
            // the comment above.
            letters.append((char) ('a' + letters.length() % 26));
        }
        assertEquals(Arrays.asList(letters.toString()), streamedTexts("<r>" + letters + "</r>"));
        // a two-byte character cut in two at the end of the first atom
        StringBuilder xml = new StringBuilder("<r>");
        for (int i = 0; i < 19; i++) {
            xml.append("<f>").append("x".repeat(800)).append("</f>");
        }
        String accents = "\u00e9".repeat(300);
        List<String> texts = streamedTexts(xml + "<f/><t>" + accents + "</t></r>");
        // The 300 é's, 600 UTF-8 bytes, must come back as one text although one character is split
        // between atoms.
        assertEquals(accents, texts.get(texts.size() - 1));
    }

    @Test
    public void streamingErrorRecordReportsItsMessage() throws Exception {
        byte[] message = "no end tag".getBytes("UTF-8");
        ByteBuffer atom = ByteBuffer.allocate(16384);
        atom.put(EventStream.ESII_SIGNATURE).put(new byte[] { 1, (byte) 0xe0, 1 });
        atom.put((byte) (message.length + 2)).put((byte) 0xf5).put(message).put((byte) 0).put((byte) (message.length + 2));
        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(new ByteBuffer[] { atom });
        stream.seek(0);
        EventStreamIterator it = new EventStreamIterator(stream);
        // The first hand-built record gives the document start.
        assertEquals(XMLIterator.START_DOCUMENT, it.next());
        // The next record is the error record, and next() throws with its message text.
        assertEquals("no end tag", assertThrows(XMLIteratorException.class, it::next).getMessage());
    }

    @Test
    public void streamingSymbolRecordAtTheEndOfAnAtom() throws Exception {
        // the text before the last element leaves just the symbol record's body free in the atom
        StringBuilder xml = new StringBuilder("<r>");
        for (int i = 0; i < 19; i++) {
            xml.append("<f>").append("x".repeat(800)).append("</f>");
        }
        EventStreamIterator it = streamingIterator(xml + "<f>" + "x".repeat(566) + "</f><name-of-some-length/></r>");
        String last = null;
        for (int event; (event = it.next()) != XMLIterator.END_DOCUMENT;) {
            if (event == XMLIterator.START_ELEMENT) {
                last = it.getLocalName();
            }
        }
        // Only the last name is checked, because it is the one whose symbol record ends the atom.
        assertEquals("name-of-some-length", last);
    }

    /** The data guide records of a streamed document, as "id<parent id:type:name". */
    private static List<String> dataGuide(String xml) throws Exception {
        GatheringEventStream written = streamed(xml);
        List<String> guide = new ArrayList<String>();
        VarLong value = new VarLong();
        ByteBuffer[] atoms = written.duplicateAtoms();
        for (int i = 0; i < atoms.length; i++) {
            ByteBuffer atom = atoms[i];
            // The first atom begins with the signature, which is skipped. Later atoms start at 0.
            atom.position(i == 0 ? EventStream.ESII_SIGNATURE.length : 0);
            // Reading stops at a zero byte or when two bytes or fewer remain.
            while (atom.remaining() > 2 && atom.get(atom.position()) != 0) {
                int length = (int) value.read(atom).value();
                int end = atom.position() + length + value.length();
                if (atom.get() == (byte) 0xf8) {
                    // After the skipped fields come the id, the parent id, the type byte, a
                    // skipped URI, and the name's symbol id.
                    atom.position(atom.position() + 2); // metalink
                    long id = value.read(atom).value();
                    long parent = value.read(atom).value();
                    byte type = atom.get();
                    value.read(atom); // URI
                    guide.add(id + "<" + parent + ":" + type + ":" + written.getSymbol((int) value.read(atom).value()));
                }
                atom.position(end);
            }
        }
        written.cleanup();
        return guide;
    }

    @Test
    public void streamingDataGuideOfAttributesAndSiblings() throws Exception {
        // Attribute a of r is entry 2 with type 2, and element a is entry 3 with type 1. The same
        // name as attribute and as element gives two entries.
        assertEquals("[1<0:1:r, 2<1:2:a, 3<1:1:a]", dataGuide("<r a='1'><a/></r>").toString());
        // The second b adds no entry, so both b's share id 3, and attribute x is entry 4 under
        // parent 3.
        assertEquals("[1<0:1:r, 2<1:1:a, 3<1:1:b, 4<3:2:x]", dataGuide("<r><a/><b x='1'/><b x='2'/></r>").toString());
    }

    @Test
    public void charSymbolTableOverTwoBuffers() throws Exception {
        CharBuffer first = CharBuffer.allocate(16);
        first.put("LBTS").put((char) 1).put((char) 0).put((char) 1).put((char) 3).put("abc").put((char) 0);
        CharBuffer second = CharBuffer.allocate(16);
        second.put((char) 1).put((char) 3).put("def").put((char) 0xff);
        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(new ByteBuffer[] { ByteBuffer.allocate(16384) });
        stream.setSymbolTableU16(new CharBuffer[] { first, second });
        // Symbol 0 comes back null. abc comes from the first buffer and def from the second, so a
        // table may span buffers.
        assertEquals("[null, abc, def]", Arrays.asList(stream.getSymbol(0), stream.getSymbol(1), stream.getSymbol(2)).toString());
    }

    /** Writes and reads back a byte symbol table with non-ASCII names; exits with 1 if a name comes back changed. */
    public static class ByteSymbolTable {
        /**
         * Runs in its own JVM and reports the outcome only through its exit code.
         */
        public static void main(String[] args) throws Exception {
            GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
            // Both names are non-ASCII, so their UTF-8 bytes differ from what a Latin-1 default
            // charset would produce.
            written.findOrRegisterSymbol("caf\u00e9");
            written.findOrRegisterSymbol("\u65e5\u672c");
            GatheringEventStream table = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
            written.serializeSymbolTable(table);
            ByteBuffer[] atoms = table.duplicateAtoms();
            ByteBufferArrayEventStream read = new ByteBufferArrayEventStream(atoms);
            read.setSymbolTable(atoms);
            System.exit("caf\u00e9".equals(read.getSymbol(1)) && "\u65e5\u672c".equals(read.getSymbol(2)) ? 0 : 1);
        }
    }

    @Test
    public void byteSymbolTableUnderAnotherDefaultCharset() throws Exception {
        // Starts the running JVM's java binary with the same class path but ISO-8859-1 as the
        // default charset. inheritIO passes the child's output through.
        Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"), ByteSymbolTable.class.getName())
                .inheritIO().start();
        // Exit code 0 means both names came back unchanged, so the byte symbol table does not
        // depend on the default charset.
        assertEquals(0, java.waitFor());
    }

}
