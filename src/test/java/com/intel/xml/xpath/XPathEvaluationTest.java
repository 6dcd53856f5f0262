/*
 * Drives XPath through XPathFactory.newInstance(), which must find this library, against documents
 * built by this library and by the JDK, so each expression is checked on both node models. JDK
 * nodes are compared by identity, and the library's nodes by equality, since equal library nodes
 * need not be one object. Other tests reach inside the XPath package. They check its conversion of
 * DOM and SAX sources into a gathering event stream, read back through the esii iterator, and its
 * SAX handler, namespace scope and symbol tables. One checks the permit count that an interrupted
 * evaluation must leave as it was.
 */
package com.intel.xml.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.impl.ESDocument;
import com.intel.xml.dom.impl.ESNode;
import com.intel.xml.esii.impl.ByteBufferArrayEventStream;
import com.intel.xml.esii.impl.InMemEventStreamIterator;
import com.intel.xml.esii.impl.Namespace;
import com.intel.xml.esii.impl.WSStripInfo;
import com.intel.xml.util.nio.ByteBufferPool;
import com.intel.xml.xpath.impl.ESIIConvert;
import com.intel.xml.xpath.impl.GatheringEventStream;
import com.intel.xml.xpath.impl.InMemSAXHandler;
import com.intel.xml.xpath.impl.NamespaceScope;
import com.intel.xml.xpath.impl.XPathFactoryImpl;
import com.intel.xml.xpath.impl.XPathImpl;

import java.io.StringReader;
import java.nio.CharBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** XPath through XPathFactory.newInstance(), which finds this library. */
public class XPathEvaluationTest {

    /**
     * Two items whose texts add up to 7 and whose ids are a and b. There is no whitespace between
     * elements, so the first and last child of inv are the two items.
     */
    static final String INVOICE = "<inv><item id='a'>3</item><item id='b'>4</item></inv>";

    /** The document parsed by this library, then the one parsed by the JDK. */
    static List<Document> docs(String xml) throws Exception {
        List<Document> docs = new ArrayList<Document>();
        // newInstance must find this library's factory and newDefaultInstance gives the JDK's.
        // Both are namespace aware, so prefixed XPath names can match.
        for (DocumentBuilderFactory factory : new DocumentBuilderFactory[] { DocumentBuilderFactory.newInstance(),
                DocumentBuilderFactory.newDefaultInstance() }) {
            factory.setNamespaceAware(true);
            docs.add(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
        }
        // The first document must be the library's ESDocument, so both node models are covered.
        assertInstanceOf(ESDocument.class, docs.get(0));
        return docs;
    }

    static Document jdkDoc(String xml) throws Exception {
        return docs(xml).get(1);
    }

    static XPath newXPath() {
        XPathFactory factory = XPathFactory.newInstance();
        // Fails at once if the service look-up picked another XPath implementation.
        assertInstanceOf(XPathFactoryImpl.class, factory);
        return factory.newXPath();
    }

    /** A namespace context whose prefixes the function binds; it gives no prefix for a URI. */
    static NamespaceContext namespaceContext(UnaryOperator<String> uris) {
        return new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return uris.apply(prefix);
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return Collections.emptyIterator();
            }
        };
    }

    /** The library's nodes are equal when they stand for the same node; others must be the same object. */
    static void assertNode(Node expected, Object actual) {
        if (expected instanceof ESNode) {
            assertEquals(expected, actual);
        } else {
            assertSame(expected, actual);
        }
    }

    /**
     * Compares the size and then each position in turn, so the order of the result is part of the
     * check.
     */
    static void assertNodes(List<Node> expected, Object actual) {
        NodeList list = (NodeList) actual;
        assertEquals(expected.size(), list.getLength());
        for (int i = 0; i < expected.size(); i++) {
            assertNode(expected.get(i), list.item(i));
        }
    }

    @Test
    void everyResultTypeOnBothDoms() throws Exception {
        for (Document doc : docs(INVOICE)) {
            XPath xpath = newXPath();
            Element first = (Element) doc.getDocumentElement().getFirstChild();
            Element second = (Element) doc.getDocumentElement().getLastChild();
            // item[1] gives '3' as a string, sum(//item) adds 3 and 4 to 7.0, and a non-empty
            // node-set is TRUE as a boolean. A NODE result with no match is null.
            assertEquals("3", xpath.evaluate("/inv/item[1]", doc, XPathConstants.STRING));
            assertEquals(7.0, xpath.compile("sum(//item)").evaluate(doc, XPathConstants.NUMBER));
            assertEquals(Boolean.TRUE, xpath.evaluate("//item[@id='b']", doc, XPathConstants.BOOLEAN));
            assertNode(second, xpath.compile("//item[@id='b']").evaluate(doc, XPathConstants.NODE));
            assertNull(xpath.evaluate("//none", doc, XPathConstants.NODE));
            // The union comes back in document order, not in the order written: the first item,
            // its id attribute, its text '3', then the second item.
            assertNodes(List.of(first, first.getAttributeNode("id"), first.getFirstChild(), second),
                    xpath.evaluate("//item[1]/node() | //@id[.='a'] | //item", doc, XPathConstants.NODESET));
            // An empty node-set is an empty NodeList, not null.
            assertNodes(List.of(), xpath.compile("//none").evaluate(doc, XPathConstants.NODESET));
        }
    }

    @Test
    void contextNodeOtherThanTheDocument() throws Exception {
        for (Document doc : docs(INVOICE)) {
            XPath xpath = newXPath();
            Node second = doc.getDocumentElement().getLastChild();
            // Relative paths start from the second item: @id gives 'b', and
            // preceding-sibling::item reaches the first item.
            assertEquals("b", xpath.evaluate("@id", second));
            assertNode(doc.getDocumentElement().getFirstChild(),
                    xpath.compile("preceding-sibling::item").evaluate(second, XPathConstants.NODE));
        }
    }

    @Test
    void prefixesResolvedThroughTheNamespaceContext() throws Exception {
        for (Document doc : docs("<inv xmlns='urn:inv'><item xmlns:n='urn:n' n:code='A'>3</item></inv>")) {
            XPath xpath = newXPath();
            // The default namespace on inv has no prefix in XPath, so both elements are reached
            // through the context's i prefix. The attribute's urn:n is reached through m, although
            // the document calls it n.
            xpath.setNamespaceContext(namespaceContext(prefix -> "i".equals(prefix) ? "urn:inv" : "m".equals(prefix) ? "urn:n" : null));
            assertEquals("A", xpath.evaluate("/i:inv/i:item/@m:code", doc));
            assertEquals(3.0, xpath.compile("number(//i:item[@m:code='A'])").evaluate(doc, XPathConstants.NUMBER));
        }
    }

    @Test
    void variablesFromTheResolver() throws Exception {
        for (Document doc : docs(INVOICE)) {
            XPath xpath = newXPath();
            NodeList items = doc.getElementsByTagName("item");
            // Answers by local name: $id is the string 'b', $doc is the document, and any other
            // name, here $items, is the NodeList from getElementsByTagName.
            xpath.setXPathVariableResolver(name -> "id".equals(name.getLocalPart()) ? "b"
                    : "doc".equals(name.getLocalPart()) ? doc : items);
            assertNode(items.item(1), xpath.evaluate("//item[@id=$id]", doc, XPathConstants.NODE));
            // A NodeList variable is used as a node-set: sum($items) gives 3 + 4 = 7.0.
            assertEquals(7.0, xpath.compile("sum($items)").evaluate(doc, XPathConstants.NUMBER));
            // A node variable gives that node back even when the context node is a different one,
            // the root element.
            assertNode(doc, xpath.evaluate("$doc", doc.getDocumentElement(), XPathConstants.NODE));
        }
    }

    @Test
    void userFunctionWithANodeSetArgument() throws Exception {
        for (Document doc : docs(INVOICE)) {
            XPath xpath = newXPath();
            // Every prefix maps to urn:f, so f:parent resolves to the lambda below for any arity.
            // Functions in other namespaces get null.
            xpath.setNamespaceContext(namespaceContext(prefix -> "urn:f"));
            List<Object> seen = new ArrayList<Object>();
            xpath.setXPathFunctionResolver((name, arity) -> "urn:f".equals(name.getNamespaceURI()) ? args -> {
                // The node-set arrives as a NodeList in document order. item(1) is the second
                // item, kept for the check below, and the parent of item(0) is inv, returned as
                // the node result.
                NodeList nodes = (NodeList) args.get(0);
                seen.add(nodes.item(1));
                return nodes.item(0).getParentNode();
            } : null);
            assertNode(doc.getDocumentElement(), xpath.evaluate("f:parent(//item)", doc, XPathConstants.NODE));
            assertNode(doc.getDocumentElement().getLastChild(), seen.get(0));
        }
    }

    @Test
    void syntaxErrorIsAnXPathExpressionException() throws Exception {
        Document doc = jdkDoc(INVOICE);
        XPath xpath = newXPath();
        // Compiling the bad expression must not throw. The XPathExpressionException comes from
        // evaluating, both for the compiled form and for the one-step evaluate.
        XPathExpression expression = xpath.compile("/inv/[");
        assertThrows(XPathExpressionException.class, () -> expression.evaluate(doc, XPathConstants.STRING));
        assertThrows(XPathExpressionException.class, () -> xpath.evaluate("/inv/[", doc));
    }

    @Test
    void evaluatesFromAnInputSource() throws Exception {
        XPath xpath = newXPath();
        // The library parses the InputSource itself: count gives 2.0, and the second item's id
        // gives 'b'.
        assertEquals(2.0, xpath.evaluate("count(//item)", new InputSource(new StringReader(INVOICE)), XPathConstants.NUMBER));
        assertEquals("b", xpath.compile("/inv/item[2]/@id").evaluate(new InputSource(new StringReader(INVOICE))));
    }

    @Test
    void unresolvedNamesAreXPathExpressionExceptions() throws Exception {
        Document doc = jdkDoc(INVOICE);
        XPath xpath = newXPath();
        // An unbound prefix and an unset variable both fail as XPathExpressionException.
        assertThrows(XPathExpressionException.class, () -> xpath.evaluate("//p:item", doc));
        assertThrows(XPathExpressionException.class, () -> xpath.evaluate("$v", doc));
        xpath.setNamespaceContext(namespaceContext(prefix -> "urn:f"));
        // With a prefix bound but no function resolver, and again with a resolver that returns
        // null, the unknown function fails the same way, also when a compiled expression is
        // evaluated.
        assertThrows(XPathExpressionException.class, () -> xpath.evaluate("f:none()", doc));
        xpath.setXPathFunctionResolver((name, arity) -> null);
        assertThrows(XPathExpressionException.class, () -> xpath.compile("f:none()").evaluate(doc));
    }

    /** A text node and a CDATA section next to each other are one XPath text node: their first node. */
    @Test
    void adjacentTextNodesGiveTheFirst() throws Exception {
        // t, the CDATA c and u are three DOM nodes making one XPath text node, so the result holds
        // one entry: the node t.
        Document doc = jdkDoc("<a>t<![CDATA[c]]>u</a>");
        assertNodes(List.of(doc.getDocumentElement().getFirstChild()),
                newXPath().evaluate("/a/text()", doc, XPathConstants.NODESET));
    }

    /** Nodes whose records begin a new 16 KiB atom of the event stream map back to the caller's nodes. */
    @Test
    void nodesAtAtomStarts() throws Exception {
        // The pads are sized so that the ten comment elements after the first pad, and the ten PI
        // elements after the second, sit around the first and second 16 KiB boundaries.
        StringBuilder xml = new StringBuilder("<r><pad>").append("x".repeat(15900)).append("</pad>");
        for (int i = 0; i < 10; i++) {
            xml.append("<e id='c").append(i).append("'><!--comment ").append(i).append("--></e>");
        }
        xml.append("<pad>").append("y".repeat(15930)).append("</pad>");
        for (int i = 0; i < 10; i++) {
            xml.append("<e id='p").append(i).append("'><?pi data ").append(i).append("?></e>");
        }
        Document doc = jdkDoc(xml.append("</r>").toString());
        XPath xpath = newXPath();
        // The JDK's own XPath gives the expected list of every node in document order, which the
        // library's result must match position by position.
        NodeList all = (NodeList) XPathFactory.newDefaultInstance().newXPath().evaluate("//node()", doc, XPathConstants.NODESET);
        List<Node> expected = new ArrayList<Node>();
        for (int i = 0; i < all.getLength(); i++) {
            expected.add(all.item(i));
        }
        assertNodes(expected, xpath.evaluate("//node()", doc, XPathConstants.NODESET));
        // string(@id), evaluated with each e as the context node, checks that every such element
        // maps back to its own node, wherever its record lies.
        XPathExpression id = xpath.compile("string(@id)");
        NodeList elements = doc.getElementsByTagName("e");
        for (int i = 0; i < elements.getLength(); i++) {
            assertEquals(((Element) elements.item(i)).getAttribute("id"), id.evaluate(elements.item(i)));
        }
    }

    /** A symbol table over several atoms, from many distinct names. */
    @Test
    void manyDistinctNames() throws Exception {
        StringBuilder xml = new StringBuilder("<r>");
        // 1500 names like element_with_a_long_name_1499, 25 characters plus up to four digits
        // each, come to over 40,000 characters of symbols, more than two 16384-byte buffers.
        for (int i = 0; i < 1500; i++) {
            xml.append("<element_with_a_long_name_").append(i).append("/>");
        }
        Document doc = jdkDoc(xml.append("</r>").toString());
        // last() picks the final child, so the symbol registered last must still be found.
        assertEquals("element_with_a_long_name_1499", newXPath().evaluate("local-name(/r/*[last()])", doc));
    }

    /** A PI whose target symbol id takes more bytes than the id written just before it. */
    @Test
    void processingInstructionAfterManyNames() throws Exception {
        StringBuilder xml = new StringBuilder("<r>");
        // Registers 200 element names, e0 to e199, before the PI's target, so the target gets a
        // higher symbol id than any earlier name. The z after the PI checks that reading goes on
        // correctly past it.
        for (int i = 0; i < 200; i++) {
            xml.append("<e").append(i).append("/>");
        }
        Document doc = jdkDoc(xml.append("<?target data?><z>ok</z></r>").toString());
        XPath xpath = newXPath();
        assertEquals("data", xpath.evaluate("string(//processing-instruction('target'))", doc));
        assertEquals("ok", xpath.evaluate("string(//z)", doc));
    }

    /** An evaluation interrupted while it waits for its permit gives back no permit. */
    @Test
    void interruptedEvaluationKeepsThePermits() throws Exception {
        Document doc = jdkDoc(INVOICE);
        XPath xpath = newXPath();
        // The count before the two interrupted calls, which must come out unchanged.
        int permits = XPathImpl.PERMIT_TO_XPATH.availablePermits();
        // The flag is set before each call so that the wait for a permit is interrupted.
        // Thread.interrupted clears it afterwards so it does not reach later tests.
        Thread.currentThread().interrupt();
        assertThrows(XPathExpressionException.class, () -> xpath.evaluate("count(//item)", doc));
        Thread.currentThread().interrupt();
        assertThrows(XPathExpressionException.class, () -> xpath.compile("count(//item)").evaluate(doc));
        Thread.interrupted();
        assertEquals(permits, XPathImpl.PERMIT_TO_XPATH.availablePermits());
    }

    static GatheringEventStream newStream() {
        // Each stream gathers into 16384-byte heap buffers from the shared pool.
        return new GatheringEventStream(ByteBufferPool.getPool(16384, false));
    }

    /** Elements, texts and PIs of a stream written by the XPath package, read back by the esii reader. */
    static String events(GatheringEventStream written) throws Exception {
        // The reader also needs the symbol table, which the writer keeps apart. It is serialised
        // into a second stream, and that stream's atoms are handed over.
        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(written.duplicateAtoms());
        stream.setSymbolTable(symbolTable(written).duplicateAtoms());
        stream.seek(0);
        InMemEventStreamIterator it = new InMemEventStreamIterator(stream);
        StringBuilder events = new StringBuilder();
        while (it.hasNext()) {
            int event = it.next();
            if (event == XMLIterator.START_ELEMENT) {
                // Prints prefix, colon and local name even without a prefix, for example <:r>;
                // attributes, comments and other events are left out.
                events.append('<').append(it.getPrefix()).append(':').append(it.getLocalName()).append('>');
            } else if (event == XMLIterator.END_ELEMENT) {
                events.append("</>");
            } else if (event == XMLIterator.TEXT) {
                events.append('[').append(it.getText()).append(']');
            } else if (event == XMLIterator.PROCESSING_INSTRUCTION) {
                events.append("<?").append(it.getLocalName()).append(' ').append(it.getText()).append("?>");
            }
        }
        return events.toString();
    }

    static GatheringEventStream symbolTable(GatheringEventStream written) {
        GatheringEventStream symbols = newStream();
        written.serializeSymbolTable(symbols);
        return symbols;
    }

    /** Whitespace-only text is stripped, but not text that goes on after it, nor under xml:space='preserve'. */
    @Test
    void whitespaceStripping() throws Exception {
        WSStripInfo stripAll = new WSStripInfo();
        // These arrays make every element strip whitespace-only text, as the expected outputs
        // below show.
        stripAll.load(new String[] { "", "*" }, new long[] { 1, 0 });
        String spaces = " ".repeat(1100);
        GatheringEventStream stream = newStream();
        // The 1100 spaces and the CDATA x are one text run that goes on past the spaces, so they
        // are kept as a single text event, while the lone space between a and b is dropped.
        ESIIConvert.convert(new DOMSource(jdkDoc("<r><a>" + spaces + "<![CDATA[x]]></a> <b/></r>")), stream, stripAll);
        assertEquals("<:r><:a>[" + spaces + "x]</><:b></></>", events(stream));
        stream = newStream();
        ESIIConvert.convert(new SAXSource(new InputSource(new StringReader("<r> <a xml:space='preserve'> <b/></a></r>"))),
                stream, stripAll);
        // The space under a, which has xml:space='preserve', is kept, while the one directly in r
        // is dropped.
        assertEquals("<:r><:a>[ ]<:b></></></>", events(stream));
        stream = newStream();
        ESIIConvert.convert(new SAXSource(new InputSource(new StringReader("<r><a><b xml:space='preserve'> </b></a><c> </c></r>"))),
                stream, stripAll);
        // preserve on b keeps its space but does not carry to the sibling c, whose space is
        // stripped.
        assertEquals("<:r><:a><:b>[ ]</></><:c></></>", events(stream));
    }

    /** The DOM walk without offsets turns CDATA into text and PIs into PIs, and skips the doctype. */
    @Test
    void domWithoutOffsetsKeepsCDataAndPIs() throws Exception {
        GatheringEventStream stream = newStream();
        // The doctype gives no event, the CDATA c becomes a text event, and the PI keeps its
        // target and its data.
        ESIIConvert.convert(new DOMSource(jdkDoc("<!DOCTYPE a><a><![CDATA[c]]><?pi d?></a>")), stream);
        assertEquals("<:a>[c]<?pi d?></>", events(stream));
    }

    /** An element without a qName takes a prefix bound to its URI; a failed write is a SAXException. */
    @Test
    void saxHandler() throws Exception {
        GatheringEventStream stream = newStream();
        InMemSAXHandler handler = new InMemSAXHandler(stream, true);
        handler.startDocument();
        handler.startPrefixMapping("p", "urn:p");
        // The empty qName makes the handler find a prefix for urn:p, which is p from the mapping
        // started just before.
        handler.startElement("urn:p", "a", "", new AttributesImpl());
        handler.endElement("urn:p", "a", "");
        handler.endDocument();
        assertEquals("<p:a></>", events(stream));
        InMemSAXHandler failing = new InMemSAXHandler(newStream(), true);
        failing.startDocument();
        failing.startElement("", "a", "a", new AttributesImpl());
        // A lone high surrogate cannot be encoded. characters accepts it, and the failure arrives
        // as a SAXException from endElement.
        failing.characters(new char[] { '\uD800' }, 0, 1);
        assertThrows(SAXException.class, () -> failing.endElement("", "a", "a"));
    }

    @Test
    void unboundPrefixIsNoLongerFoundForItsUri() {
        NamespaceScope scope = new NamespaceScope();
        scope.add(new Namespace("urn:a", "p"));
        assertEquals("p", scope.getPrefix("urn:a"));
        // Binding p to the empty URI unbinds it, so a look-up by urn:a no longer finds p.
        scope.add(new Namespace("", "p"));
        assertNull(scope.getPrefix("urn:a"));
    }

    /** A symbol table written and read back by the XPath package's EventStream. */
    static GatheringEventStream roundTrip(String symbol) throws Exception {
        GatheringEventStream written = newStream();
        // The one symbol registered; callers read it back with getSymbol(1).
        written.findOrRegisterSymbol(symbol);
        GatheringEventStream read = newStream();
        read.setSymbolTable(symbolTable(written).duplicateAtoms());
        return read;
    }

    @Test
    void symbolTables() throws Exception {
        String longName = "n".repeat(2000);
        // A 2000-character name must come back whole after serialising and reading back.
        assertEquals(longName, roundTrip(longName).getSymbol(1));
        GatheringEventStream read = newStream();
        // A symbol table handed over as two UTF-16 char buffers instead of serialised bytes. The
        // expected results are id 0 for the empty string in both directions, and ids 1 and 2 for a
        // and b.
        read.setSymbolTableU16(new CharBuffer[] { CharBuffer.wrap("LBTS\1\0\1\1a\0".toCharArray()),
                CharBuffer.wrap("\1\1b\uffff".toCharArray()) });
        assertEquals("", read.getSymbol(0));
        assertEquals(0, read.getSymbolId(""));
        assertEquals("a", read.getSymbol(1));
        assertEquals("b", read.getSymbol(2));
        GatheringEventStream unencodable = newStream();
        // Registering a lone surrogate is accepted, but serialising the table then throws a
        // RuntimeException.
        unencodable.findOrRegisterSymbol("\uD800");
        assertThrows(RuntimeException.class, () -> symbolTable(unencodable));
    }

    /** Symbols are read back as UTF-8 under any platform charset: here in a JVM whose default is ISO-8859-1. */
    @Test
    void symbolsReadBackAsUtf8() throws Exception {
        // Starts a child JVM with the same java binary and class path, but with file.encoding set
        // to ISO-8859-1, running Utf8Symbols. The test passes only when the child exits with 0,
        // and inheritIO shows the child's output in this run.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"), Utf8Symbols.class.getName())
                .inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    public static class Utf8Symbols {
        public static void main(String[] args) throws Exception {
            // Exits with 0 only when 'café €' comes back whole. The euro sign has no ISO-8859-1
            // form, so decoding by the platform charset would lose it.
            System.exit("caf\u00e9 \u20ac".equals(roundTrip("caf\u00e9 \u20ac").getSymbol(1)) ? 0 : 1);
        }
    }
}
