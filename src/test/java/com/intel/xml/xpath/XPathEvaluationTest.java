package com.intel.xml.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.intel.xml.dom.impl.ESDocument;
import com.intel.xml.dom.impl.ESNode;
import com.intel.xml.xpath.impl.XPathFactoryImpl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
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

/** XPath through XPathFactory.newInstance(), which finds this library. */
public class XPathEvaluationTest {

    static final String INVOICE = "<inv><item id='a'>3</item><item id='b'>4</item></inv>";

    /** The document parsed by this library, then the one parsed by the JDK. */
    static List<Document> docs(String xml) throws Exception {
        List<Document> docs = new ArrayList<Document>();
        for (DocumentBuilderFactory factory : new DocumentBuilderFactory[] { DocumentBuilderFactory.newInstance(),
                DocumentBuilderFactory.newDefaultInstance() }) {
            factory.setNamespaceAware(true);
            docs.add(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
        }
        assertInstanceOf(ESDocument.class, docs.get(0));
        return docs;
    }

    static Document jdkDoc(String xml) throws Exception {
        return docs(xml).get(1);
    }

    static XPath newXPath() {
        XPathFactory factory = XPathFactory.newInstance();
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
            assertEquals("3", xpath.evaluate("/inv/item[1]", doc, XPathConstants.STRING));
            assertEquals(7.0, xpath.compile("sum(//item)").evaluate(doc, XPathConstants.NUMBER));
            assertEquals(Boolean.TRUE, xpath.evaluate("//item[@id='b']", doc, XPathConstants.BOOLEAN));
            assertNode(second, xpath.compile("//item[@id='b']").evaluate(doc, XPathConstants.NODE));
            assertNull(xpath.evaluate("//none", doc, XPathConstants.NODE));
            assertNodes(List.of(first, first.getAttributeNode("id"), first.getFirstChild(), second),
                    xpath.evaluate("//item[1]/node() | //@id[.='a'] | //item", doc, XPathConstants.NODESET));
            assertNodes(List.of(), xpath.compile("//none").evaluate(doc, XPathConstants.NODESET));
        }
    }

    @Test
    void contextNodeOtherThanTheDocument() throws Exception {
        for (Document doc : docs(INVOICE)) {
            XPath xpath = newXPath();
            Node second = doc.getDocumentElement().getLastChild();
            assertEquals("b", xpath.evaluate("@id", second));
            assertNode(doc.getDocumentElement().getFirstChild(),
                    xpath.compile("preceding-sibling::item").evaluate(second, XPathConstants.NODE));
        }
    }

    @Test
    void prefixesResolvedThroughTheNamespaceContext() throws Exception {
        for (Document doc : docs("<inv xmlns='urn:inv'><item xmlns:n='urn:n' n:code='A'>3</item></inv>")) {
            XPath xpath = newXPath();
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
            xpath.setXPathVariableResolver(name -> "id".equals(name.getLocalPart()) ? "b"
                    : "doc".equals(name.getLocalPart()) ? doc : items);
            assertNode(items.item(1), xpath.evaluate("//item[@id=$id]", doc, XPathConstants.NODE));
            assertEquals(7.0, xpath.compile("sum($items)").evaluate(doc, XPathConstants.NUMBER));
            assertNode(doc, xpath.evaluate("$doc", doc.getDocumentElement(), XPathConstants.NODE));
        }
    }

    @Test
    void userFunctionWithANodeSetArgument() throws Exception {
        for (Document doc : docs(INVOICE)) {
            XPath xpath = newXPath();
            xpath.setNamespaceContext(namespaceContext(prefix -> "urn:f"));
            List<Object> seen = new ArrayList<Object>();
            xpath.setXPathFunctionResolver((name, arity) -> "urn:f".equals(name.getNamespaceURI()) ? args -> {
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
        XPathExpression expression = xpath.compile("/inv/[");
        assertThrows(XPathExpressionException.class, () -> expression.evaluate(doc, XPathConstants.STRING));
        assertThrows(XPathExpressionException.class, () -> xpath.evaluate("/inv/[", doc));
    }

    @Test
    void evaluatesFromAnInputSource() throws Exception {
        XPath xpath = newXPath();
        assertEquals(2.0, xpath.evaluate("count(//item)", new InputSource(new StringReader(INVOICE)), XPathConstants.NUMBER));
        assertEquals("b", xpath.compile("/inv/item[2]/@id").evaluate(new InputSource(new StringReader(INVOICE))));
    }

    @Test
    void unresolvedNamesAreXPathExpressionExceptions() throws Exception {
        Document doc = jdkDoc(INVOICE);
        XPath xpath = newXPath();
        assertThrows(XPathExpressionException.class, () -> xpath.evaluate("//p:item", doc));
        assertThrows(XPathExpressionException.class, () -> xpath.evaluate("$v", doc));
        xpath.setNamespaceContext(namespaceContext(prefix -> "urn:f"));
        assertThrows(XPathExpressionException.class, () -> xpath.evaluate("f:none()", doc));
        xpath.setXPathFunctionResolver((name, arity) -> null);
        assertThrows(XPathExpressionException.class, () -> xpath.compile("f:none()").evaluate(doc));
    }

    /** A text node and a CDATA section next to each other are one XPath text node: their first node. */
    @Test
    void adjacentTextNodesGiveTheFirst() throws Exception {
        Document doc = jdkDoc("<a>t<![CDATA[c]]>u</a>");
        assertNodes(List.of(doc.getDocumentElement().getFirstChild()),
                newXPath().evaluate("/a/text()", doc, XPathConstants.NODESET));
    }

    /** Nodes whose records begin a new 16 KiB atom of the event stream map back to the caller's nodes. */
    @Test
    void nodesAtAtomStarts() throws Exception {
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
        NodeList all = (NodeList) XPathFactory.newDefaultInstance().newXPath().evaluate("//node()", doc, XPathConstants.NODESET);
        List<Node> expected = new ArrayList<Node>();
        for (int i = 0; i < all.getLength(); i++) {
            expected.add(all.item(i));
        }
        assertNodes(expected, xpath.evaluate("//node()", doc, XPathConstants.NODESET));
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
        for (int i = 0; i < 1500; i++) {
            xml.append("<element_with_a_long_name_").append(i).append("/>");
        }
        Document doc = jdkDoc(xml.append("</r>").toString());
        assertEquals("element_with_a_long_name_1499", newXPath().evaluate("local-name(/r/*[last()])", doc));
    }
}
