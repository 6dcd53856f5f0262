/*
 * Calls ExtentionsProxy.invokeUDF directly with a namespace URI, a method name and the argument
 * array the transform engine would pass, then checks which Java method it chose and what that
 * method saw. Node-set arguments come either from a native document's node handles through the
 * package-private Utils.createNodeIterator, or from plain JDK DOM iterators and node lists. Shelf
 * and Walker are the extension classes: Shelf reads element, attribute and parent details, and
 * Walker walks node-sets forward and back and has overloads that test method choice. The last test
 * moves a DocumentIterator from a text node up to the document. Every native document created here
 * is deleted in a finally block.
 */
package com.intel.xml.extentions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

import com.intel.xml.transform.DocumentIterator;

import xmlcore.Handles;
import xmlcore.XsltDocument;
import xmlcore.XsltIterator;

/**
 * ExtentionsProxy.invokeUDF called as the transform engine calls it, with node-sets from
 * Utils.createNodeIterator over a document of the stand-in core.
 */
public class ExtentionsProxyTest {

    /**
     * Under this URI the class and method are given together in the name, as in SHELF + ".titles".
     */
    private static final String JAVA = "http://xml.apache.org/xalan/java";

    private static final String SHELF = "com.intel.xml.extentions.impl.ExtentionsProxyTest$Shelf";

    /** An extension class whose methods read the nodes they are given. */
    public static class Shelf {
        private final String m_name;

        public Shelf(String name) {
            m_name = name;
        }

        /**
         * Appends one entry per node, each ended by separator: an element gives tag#id, its x:lang
         * value, parent name, first child's text and child count, and any other node gives its
         * value with parent and grandparent names. For b1 that is book#b1en in shelf: Dune, 2
         * children, the two being the text Dune and note.
         */
        public static String titles(NodeList nodes, String separator) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n instanceof Element) {
                    Element e = (Element) n;
                    s.append(e.getTagName()).append('#').append(e.getAttribute("id"))
                            .append(e.getAttributeNS("urn:x", "lang")).append(" in ")
                            .append(e.getParentNode().getNodeName()).append(": ")
                            .append(e.getFirstChild().getNodeValue()).append(", ")
                            .append(e.getChildNodes().getLength()).append(" children");
                } else {
                    s.append(n.getNodeValue()).append(" in ").append(n.getParentNode().getNodeName())
                            .append(" in ").append(n.getParentNode().getParentNode().getNodeName());
                }
                s.append(separator);
            }
            return s.toString();
        }

        /**
         * Instance method: the test passes the Shelf object first, then a one-node set that must
         * arrive as the Node book, then a double and a Boolean. For book1 the attributes are id
         * and x:lang, the last child is note, and 3.0 is cast to 3.
         */
        public String describe(Node book, double copies, boolean lent) {
            return m_name + ": " + book.getAttributes().getLength() + " attributes, last child "
                    + book.getLastChild().getNodeName() + ", " + (int) copies + (lent ? " lent" : "");
        }
    }

    private static Object invoke(String uri, String name, Object... params) throws Exception {
        // Arguments go through exactly as given, as the engine would give them.
        return ExtentionsProxy.invokeUDF(uri, name, params);
    }

    /** A node-set as the engine passes it: the native code calls the package-private Utils. */
    private static NodeIterator nodeSet(long root, long... nodes) throws Exception {
        // Reflection reaches Utils from outside its package; setAccessible lifts the access check
        // for the invoke call below.
        Method m = Class.forName("com.intel.xml.transform.Utils").getDeclaredMethod("createNodeIterator",
                long.class, long[].class, boolean.class);
        m.setAccessible(true);
        // The receiver is null because the method is static; root is the document handle and nodes
        // are the node handles, in the order they should be returned.
        return (NodeIterator) m.invoke(null, root, nodes, false);
    }

    @Test
    void staticConstructorAndInstanceCallsReadNodeSets() throws Exception {
        byte[] xml = ("<shelf xmlns:x='urn:x'><book id='b1' x:lang='en'>Dune<note>classic</note></book>"
                + "<book id='b2'>Emma</book></shelf>").getBytes(StandardCharsets.UTF_8);
        // Returns a long handle to a native document built from the bytes; the finally block frees
        // it.
        long doc = XsltDocument.createDocumentFromByteBuffer(null, 0, "", xml, xml.length, false, true);
        try {
            Document dom = Handles.<XsltDocument>get(doc).dom;
            // The XML has no whitespace between tags, so the shelf's first child is book b1 and
            // its next sibling is book b2.
            Node b1 = dom.getDocumentElement().getFirstChild();
            long book1 = XsltIterator.nodeHandle(doc, b1);
            long book2 = XsltIterator.nodeHandle(doc, b1.getNextSibling());
            // b1's last child is note, whose first child is the text node classic.
            long classic = XsltIterator.nodeHandle(doc, b1.getLastChild().getFirstChild());

            // Three nodes in order, each followed by |: two elements, then the text node reported
            // with note as its parent and book as its grandparent.
            assertEquals("book#b1en in shelf: Dune, 2 children|book#b2 in shelf: Emma, 1 children|"
                    + "classic in note in book|",
                    invoke(JAVA, SHELF + ".titles", nodeSet(doc, book1, book2, classic), "|"));

            // The name new under a namespace ending in the class name calls the Shelf(String)
            // constructor and returns the object itself.
            Object shelf = invoke("http://example.org/" + SHELF, "new", "Attic");
            assertInstanceOf(Shelf.class, shelf);
            // The object returned by new goes first, as the receiver for describe.
            assertEquals("Attic: 2 attributes, last child note, 3 lent",
                    invoke("http://example.org/" + SHELF, "describe", shelf, nodeSet(doc, book1), 3.0, Boolean.TRUE));
        } finally {
            XsltDocument.deleteNativeDocument(null, doc);
        }
    }

    @Test
    void unknownMethodIsAnError() {
        // Shelf has no method burn, so the call must fail with a TransformerException whose
        // message names the class and method.
        TransformerException e = assertThrows(TransformerException.class,
                () -> invoke(JAVA, SHELF + ".burn", "Dune"));
        assertTrue(e.getMessage().contains(SHELF + ".burn"), e.getMessage());
    }

    private static final String WALKER = "com.intel.xml.extentions.impl.ExtentionsProxyTest$Walker";

    /** Extension methods that walk node-sets, and an instance method that does not fit. */
    public static class Walker {
        /**
         * Reads the nodes by index, so the argument must arrive in a form that can be used as a
         * NodeList.
         */
        public static String names(NodeList nodes) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < nodes.getLength(); i++) {
                s.append(nodes.item(i).getNodeName()).append(' ');
            }
            return s.toString();
        }

        public static String iterated(NodeIterator nodes) {
            StringBuilder s = new StringBuilder();
            // Walks with nextNode until it returns null.
            for (Node n = nodes.nextNode(); n != null; n = nodes.nextNode()) {
                s.append(n.getNodeName()).append(' ');
            }
            return s.toString();
        }

        public static String any(Object nodes) {
            // The cast back to NodeIterator fails unless the argument reaches an Object parameter
            // still as an iterator.
            return iterated((NodeIterator) nodes);
        }

        /** Forward one and back, forward past the end and back. */
        public static String steps(NodeIterator nodes) {
            StringBuilder s = new StringBuilder();
            s.append(name(nodes.nextNode())).append(name(nodes.previousNode())).append('|');
            // On a fresh set l a b, nextNode gives l and previousNode gives l back; the next four
            // nextNode calls then give l, a, b and null.
            for (int i = 0; i < 4; i++) {
                s.append(name(nodes.nextNode()));
            }
            // From past the end, previousNode returns b first and then a, matching b a in the
            // expected string.
            s.append('|').append(name(nodes.previousNode())).append(name(nodes.previousNode()));
            return s.toString();
        }

        private static String name(Node n) {
            // A null node prints as -, so running off the end shows up in the result.
            return n == null ? "- " : n.getNodeName() + " ";
        }

        /**
         * Instance overload whose Date parameter cannot take the String t, so choosing it would
         * return dated instead of <b>t.
         */
        public String wrap(String name, java.util.Date when) {
            return "dated";
        }

        /**
         * Takes the Walker as an ordinary first argument, so a call with a Walker followed by two
         * strings fits this overload.
         */
        public static String wrap(Walker walker, String name, String text) {
            return "<" + name + ">" + text;
        }
    }

    /** A node iterator argument keeps its first node, whatever the parameter type. */
    @Test
    void nodeIteratorArgumentsKeepTheirFirstNode() throws Exception {
        Document dom = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<l><a/><b/></l>")));
        DocumentTraversal traversal = (DocumentTraversal) dom;
        for (String method : new String[] {"names", "iterated", "any"}) {
            // A new iterator for each method, because each walk uses it up; with SHOW_ELEMENT from
            // the document node it yields l, a and b.
            NodeIterator nodes = traversal.createNodeIterator(dom, NodeFilter.SHOW_ELEMENT, null, true);
            // The method name is the failure message, so a failing case shows which parameter type
            // lost the first node.
            assertEquals("l a b ", invoke(JAVA, WALKER + "." + method, nodes), method);
        }
    }

    /** A node-set walked as a NodeIterator goes back over the nodes it has returned. */
    @Test
    void nodeSetIteratorGoesBack() throws Exception {
        Document dom = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<l><a/><b/></l>")));
        // getElementsByTagName("*") gives a NodeList of l, a and b, which steps receives as a
        // NodeIterator.
        assertEquals("l l |l a b - |b a ",
                invoke(JAVA, WALKER + ".steps", dom.getElementsByTagName("*")));
    }

    /** An instance method whose later parameter does not fit gives way to the static one. */
    @Test
    void methodWithAnUnfitLaterParameterIsNotChosen() throws Exception {
        // Both wrap overloads take three arguments once the receiver counts, and only the static
        // one accepts String, String after the Walker.
        assertEquals("<b>t", invoke("http://example.org/" + WALKER, "wrap", new Walker(), "b", "t"));
    }

    /** After gotoParent the iterator reports the parent's event and name. */
    @Test
    void iteratorOnTheParentAfterGotoParent() throws Exception {
        byte[] xml = "<shelf><book>Dune</book></shelf>".getBytes(StandardCharsets.UTF_8);
        long doc = XsltDocument.createDocumentFromByteBuffer(null, 0, "", xml, xml.length, false, true);
        try {
            Document dom = Handles.<XsltDocument>get(doc).dom;
            Node text = dom.getDocumentElement().getFirstChild().getFirstChild();
            // The iterator works on the native document handle; mark and gotoMarker move it to the
            // text node's handle.
            DocumentIterator iterator = new DocumentIterator(doc);
            iterator.gotoMarker(iterator.mark(XsltIterator.nodeHandle(doc, text)));
            assertEquals("Dune", iterator.getText());
            assertTrue(iterator.gotoParent());
            // current() is 1 on the book element and 0 after the third gotoParent, once it is
            // above shelf.
            assertEquals(1, iterator.current());
            assertEquals("book", iterator.getLocalName());
            assertTrue(iterator.gotoParent());
            assertEquals("shelf", iterator.getLocalName());
            assertTrue(iterator.gotoParent());
            assertEquals(0, iterator.current());
            // Destroyed before the document it walks is deleted in finally.
            iterator.destroy();
        } finally {
            XsltDocument.deleteNativeDocument(null, doc);
        }
    }
}
