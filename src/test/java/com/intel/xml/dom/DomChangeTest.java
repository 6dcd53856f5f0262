/*
 * Changes DOM documents, both new ones and ones from DomParseTest's builder and parse helpers, and
 * checks the results through standard DOM reads. Most tests compare the text from the private
 * write helper with an expected string, so tree shape, node values and attribute order are checked
 * at once. Several tests first read parts of a tree through getFirstChild, sibling links or
 * readLists, then change it, and check that nodes fetched before and after the change agree; the
 * order of these reads and changes is what each such test depends on.
 */
package com.intel.xml.dom;

import static com.intel.xml.dom.DomParseTest.builder;
import static com.intel.xml.dom.DomParseTest.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/** Creating and changing ESDocuments from DocumentBuilderFactory.newInstance(). */
public class DomChangeTest {

    /** The element's children and attributes as text, read through the DOM. */
    private static String write(Node node) {
        // Only elements are expanded; any other node gives its node value as is, so a comment or
        // processing instruction shows up as bare text (comment c becomes "c") and a CDATA section
        // as its raw content.
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return node.getNodeValue();
        }
        StringBuilder text = new StringBuilder("<").append(node.getNodeName());
        // Attributes are written as name=value with no quotes, in the order the attribute map
        // returns them, so each expected string also fixes that order.
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            text.append(' ').append(attributes.item(i).getNodeName()).append('=').append(attributes.item(i).getNodeValue());
        }
        text.append('>');
        // Children are walked through first-child and next-sibling links, unlike readLists, which
        // goes through getChildNodes().item.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            text.append(write(child));
        }
        return text.append("</").append(node.getNodeName()).append('>').toString();
    }

    @Test
    public void createsNewDocument() throws Exception {
        Document document = builder().newDocument();
        Element root = document.createElementNS("urn:x", "x:r");
        document.appendChild(root);
        root.setAttribute("a", "1");
        root.appendChild(document.createTextNode("t"));
        root.appendChild(document.createComment("c"));
        root.appendChild(document.createProcessingInstruction("pi", "d"));
        root.appendChild(document.createCDATASection("<cd>"));
        DocumentFragment fragment = document.createDocumentFragment();
        // A new fragment starts empty; inserted with a null reference child, its children are
        // appended to root.
        assertEquals(0, fragment.getChildNodes().getLength());
        fragment.appendChild(document.createElement("e"));
        root.insertBefore(fragment, null);
        ((Element) root.getLastChild()).setAttributeNS("urn:y", "y:b", "2");

        // Trace: text "t", comment "c", PI data "d" and CDATA "<cd>" give "tcd<cd>", then the
        // fragment's one child e, moved in at the end, with its y:b attribute.
        assertEquals("<x:r a=1>tcd<cd><e y:b=2></e></x:r>", write(root));
        assertEquals(root, document.getDocumentElement());
        assertEquals("r", root.getLocalName());
        assertEquals("x", root.getPrefix());
        assertEquals("urn:x", root.getNamespaceURI());
        assertEquals(Node.CDATA_SECTION_NODE, root.getChildNodes().item(3).getNodeType());
        assertEquals("2", ((Element) root.getLastChild()).getAttributeNS("urn:y", "b"));
    }

    @Test
    public void changesChildrenOfParsedDocument() throws Exception {
        Document document = parse(builder(), "<!--c--><r><a k='v'><x/>1</a><b>2</b><c>3</c></r>");
        Element r = document.getDocumentElement();

        // Nodes changed before anything reads them; a removed node keeps its content.
        Node c = r.removeChild(r.getLastChild());
        // Once c is gone, a is r's first child and is removed too; b is then r's only child, and
        // its text 2 becomes "two".
        Node a = r.removeChild(r.getFirstChild());
        r.getFirstChild().getFirstChild().setNodeValue("two");
        assertEquals("<r><b>two</b></r>", write(r));
        assertEquals("<a k=v><x></x>1</a>", write(a));
        // A removed node has no parent but keeps its own children and attributes, as the expected
        // text of a shows.
        assertNull(a.getParentNode());

        r.appendChild(a);
        a.appendChild(document.createElement("z"));
        // a now holds x, text 1 and z, so z is at index 2.
        assertEquals("z", a.getChildNodes().item(2).getNodeName());
        r.insertBefore(document.createElement("first"), r.getFirstChild());
        r.insertBefore(c, a);
        Element n = document.createElement("n");
        n.appendChild(document.createTextNode("t"));
        r.appendChild(n);
        // Trace: first goes before b, c goes back in before a, n is appended last, giving five
        // children with n at index 4.
        assertEquals("<r><first></first><b>two</b><c>3</c><a k=v><x></x>1<z></z></a><n>t</n></r>", write(r));
        assertEquals(n, r.getChildNodes().item(4));
        assertEquals(r, a.getParentNode());

        // b is found by name after all the earlier changes; replacing it, then dropping first and
        // n, leaves rep, c and a, three children.
        r.replaceChild(document.createElement("rep"), r.getElementsByTagName("b").item(0));
        r.removeChild(r.getFirstChild());
        r.removeChild(n);
        assertEquals("<r><rep></rep><c>3</c><a k=v><x></x>1<z></z></a></r>", write(r));
        assertEquals("<n>t</n>", write(n));
        assertEquals(3, r.getChildNodes().getLength());

        Element only = (Element) r.getElementsByTagName("c").item(0);
        // Removing c's only child, text 3, must leave both hasChildNodes and the list length at
        // empty.
        only.removeChild(only.getFirstChild());
        assertFalse(only.hasChildNodes());
        assertEquals(0, only.getChildNodes().getLength());

        document.appendChild(document.createComment("end"));
        // The document's children are comment c, r and the new comment, so "end" is at index 2;
        // removing the first comment then makes r first.
        assertEquals("end", document.getChildNodes().item(2).getNodeValue());
        document.removeChild(document.getFirstChild());
        assertEquals(r, document.getFirstChild());
    }

    @Test
    public void changesAttributesOfParsedDocument() throws Exception {
        Document document = parse(builder(), "<r x='1' xmlns:p='urn:p' p:y='2' z='3'><e/></r>");
        Element r = document.getDocumentElement();

        // x and p:y are changed, w and q:v added and z dropped: from four attributes (x, xmlns:p,
        // p:y, z) the map goes to five, since the namespace declaration counts too.
        r.setAttribute("x", "9");
        r.setAttribute("w", "4");
        r.setAttributeNS("urn:p", "p:y", "8");
        r.setAttributeNS("urn:q", "q:v", "7");
        r.removeAttribute("z");
        assertEquals("9", r.getAttribute("x"));
        assertEquals("4", r.getAttribute("w"));
        assertEquals("8", r.getAttributeNS("urn:p", "y"));
        assertEquals("7", r.getAttributeNS("urn:q", "v"));
        assertFalse(r.hasAttribute("z"));
        assertEquals(5, r.getAttributes().getLength());

        r.removeAttributeNS("urn:p", "y");
        assertFalse(r.hasAttributeNS("urn:p", "y"));
        ((Element) r.getFirstChild()).setAttribute("k", "v");
        // Four attributes remain after p:y is removed; the expected string puts xmlns:p first,
        // then x, w and q:v.
        assertEquals("<r xmlns:p=urn:p x=9 w=4 q:v=7><e k=v></e></r>", write(r));
    }

    @Test
    public void importsAndClonesNodes() throws Exception {
        DocumentBuilder builder = builder();
        Document source = parse(builder, "<r xmlns:p='urn:p' a='1' p:b='2'><p:x>t<!--c--><?pi d?></p:x></r>");
        Element r = source.getDocumentElement();

        // A deep clone has no parent and copies every kind of child; the last child of p:x is the
        // PI, whose name is its target and whose value is its data.
        Element deep = (Element) r.cloneNode(true);
        assertNull(deep.getParentNode());
        assertEquals("pi", deep.getFirstChild().getLastChild().getNodeName());
        assertEquals("d", deep.getFirstChild().getLastChild().getNodeValue());
        assertEquals("<r xmlns:p=urn:p a=1 p:b=2><p:x>tcd</p:x></r>", write(deep));
        // A shallow clone keeps every attribute but no children.
        assertEquals("<r xmlns:p=urn:p a=1 p:b=2></r>", write(r.cloneNode(false)));

        Document target = parse(builder, "<!DOCTYPE r [<!ATTLIST r a CDATA 'dflt' m CDATA 'm'><!ATTLIST r q CDATA #REQUIRED>]><r/>");
        // Trace: a keeps its source value 1 rather than dflt, m gets its default m, and q, which
        // has no default, stays absent.
        Element imported = (Element) target.importNode(r, true);
        target.getDocumentElement().appendChild(imported);
        // Specified attributes stay, missing defaults are added, required ones are not invented.
        assertEquals("<r xmlns:p=urn:p a=1 p:b=2 m=m><p:x>tcd</p:x></r>", write(imported));
        assertEquals("a", imported.getAttributeNode("a").getLocalName());
        assertFalse(imported.hasAttribute("q"));
        // The imported child keeps its namespace URI, not just its prefix.
        assertEquals("urn:p", imported.getFirstChild().getNamespaceURI());

        Element created = source.createElement("n");
        created.setAttribute("k", "v");
        assertEquals("<n k=v></n>", write(created.cloneNode(true)));
        // A deep clone of the whole document gives the same element text as the source.
        assertEquals(write(r), write(((Document) source.cloneNode(true)).getDocumentElement()));
    }

    @Test
    public void clonesEntitiesAndEntityReferences() throws Exception {
        Document document = parse(builder(), "<!DOCTYPE d [<!ENTITY e '<x>t</x>u'><!ENTITY f 'v'>]><d/>");
        // Entity e's replacement text is element x holding t, then text u, so its text content is
        // "tu" and it has two children.
        Node e = document.getDoctype().getEntities().getNamedItem("e");

        // Cloned before and after the entity's children were first read.
        assertEquals("tu", e.cloneNode(true).getTextContent());
        // The timeout fails the test if this second clone, made after the first one read e's
        // children, does not return within ten seconds.
        Node clone = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> e.cloneNode(true));
        assertEquals("tu", clone.getTextContent());
        assertEquals(2, e.getChildNodes().getLength());
        // A shallow clone of an entity has no children.
        assertFalse(e.cloneNode(false).hasChildNodes());

        EntityReference reference = document.createEntityReference("f");
        // The reference to f is created, not parsed; its deep clone reads "v", and the original
        // still has exactly one child.
        Node copy = reference.cloneNode(true);
        assertEquals("v", copy.getTextContent());
        assertEquals(1, reference.getChildNodes().getLength());
    }

    @Test
    public void createsDocumentThroughDOMImplementation() throws Exception {
        DOMImplementation implementation = builder().getDOMImplementation();
        // The document type is created unattached and handed to createDocument; the checks below
        // show it becomes the new document's doctype, with no entities or notations.
        Document document = implementation.createDocument("urn:r", "p:r",
                implementation.createDocumentType("p:r", "pub", "sys"));

        assertEquals("p:r", document.getDocumentElement().getNodeName());
        assertEquals("urn:r", document.getDocumentElement().getNamespaceURI());
        assertEquals("sys", document.getDoctype().getSystemId());
        assertEquals(0, document.getDoctype().getEntities().getLength());
        assertEquals(0, document.getDoctype().getNotations().getLength());
        // A null version matches any version of the feature; Foo is not a known feature.
        assertTrue(implementation.hasFeature("Core", "2.0"));
        assertTrue(implementation.hasFeature("XML", null));
        assertFalse(implementation.hasFeature("Foo", "1.0"));
    }

    @Test
    public void replacesLastChild() throws Exception {
        Document document = parse(builder(), "<r><a/>mid<b/><c/></r>");
        Element r = document.getDocumentElement();
        // The result is dropped; the call only reads r's first child before the last child is
        // replaced, so the change meets a child list that is partly read.
        r.getFirstChild();
        r.replaceChild(document.createElement("n"), r.getLastChild());

        assertEquals("<r><a></a>mid<b></b><n></n></r>", write(r));
        // Children are a, mid, b and n: still four, with b before n.
        assertEquals(4, r.getChildNodes().getLength());
        assertEquals("b", r.getLastChild().getPreviousSibling().getNodeName());
    }

    @Test
    public void splitsTextOfPartlyReadChildList() throws Exception {
        // splitText(1) on "one" keeps "o" and adds a new sibling "ne" right after it.
        Element a = (Element) parse(builder(), "<r><a>one<b>two</b>three</a></r>").getDocumentElement().getFirstChild();
        ((Text) a.getFirstChild()).splitText(1);
        assertEquals("ne", a.getFirstChild().getNextSibling().getNodeValue());
        assertEquals("b", a.getChildNodes().item(2).getNodeName());
        // Children become o, ne, b and three: four, with b pushed to index 2.
        assertEquals(4, a.getChildNodes().getLength());

        Element only = (Element) parse(builder(), "<r><a>one</a></r>").getDocumentElement().getFirstChild();
        ((Text) only.getFirstChild()).splitText(1);
        assertEquals("ne", only.getLastChild().getNodeValue());
        // With one text child the split gives o and ne, and ne is now the last child.
        assertEquals(2, only.getChildNodes().getLength());
    }

    @Test
    public void insertsFragment() throws Exception {
        Document document = parse(builder(), "<r><a/>mid<b/><c/></r>");
        Element r = document.getDocumentElement();
        // As in replacesLastChild, only reads the first child, so the insert meets a partly read
        // list.
        r.getFirstChild();
        DocumentFragment fragment = document.createDocumentFragment();
        fragment.appendChild(document.createElement("f1"));
        fragment.appendChild(document.createElement("f2"));
        // The fragment's f1 and f2 go in before c, in order, giving six children, and the fragment
        // is left empty.
        r.insertBefore(fragment, r.getLastChild());
        assertEquals("<r><a></a>mid<b></b><f1></f1><f2></f2><c></c></r>", write(r));
        assertEquals(6, r.getChildNodes().getLength());
        assertEquals(0, fragment.getChildNodes().getLength());

        fragment.appendChild(document.createComment("c1"));
        fragment.appendChild(document.createComment("c2"));
        // The emptied fragment is reused for the document: c1 and c2 go in before r, so the
        // document holds c1, c2 and r.
        document.insertBefore(fragment, r);
        assertEquals("c2", document.getChildNodes().item(1).getNodeValue());
        assertEquals(3, document.getChildNodes().getLength());
    }

    @Test
    public void importsSetAndClonedAttributes() throws Exception {
        Document source = parse(builder(), "<r><a x='y'/></r>");
        Element a = (Element) source.getDocumentElement().getFirstChild();
        Element clone = (Element) a.cloneNode(true);
        a.setAttribute("p", "1");
        a.setAttributeNS("urn:z", "z:q", "w");
        Document target = builder().newDocument();

        assertEquals("<a x=y p=1 z:q=w></a>", write(target.importNode(a, true)));
        assertEquals("<a x=y></a>", write(target.importNode(clone, true)));
    }

    @Test
    public void keepsEveryCopyOfAChangedParentInStep() throws Exception {
        Document document = parse(builder(), "<r><a>one<b/>three</a><c/><!--k--><d/></r>");
        Element r = document.getDocumentElement();
        // r's children are a, c, comment k and d; removing index 2 drops the comment.
        r.removeChild(r.getChildNodes().item(2));
        // copy is r fetched again from the document and must see both the removal and the insert:
        // three children, then four (a, c, n, d).
        Node copy = document.getFirstChild();
        assertEquals(3, copy.getChildNodes().getLength());
        r.insertBefore(document.createComment("n"), r.getChildNodes().item(2));
        assertEquals(4, copy.getChildNodes().getLength());

        // Removing c changes a's links and makes a new copy of a; the old one has read its children.
        assertEquals(3, r.getFirstChild().getChildNodes().getLength());
        // Removes c, leaving a, n, d; a then loses b (leaving one, three), is taken out and put
        // back first, and the reread first child must show two children.
        r.removeChild(r.getChildNodes().item(1));
        Node a = r.getFirstChild();
        a.removeChild(a.getChildNodes().item(1));
        r.removeChild(a);
        r.insertBefore(a, r.getFirstChild());
        assertEquals(2, r.getFirstChild().getChildNodes().getLength());
    }

    /** Reads the children of every node through getChildNodes().item. */
    private static void readLists(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            readLists(children.item(i));
        }
    }

    /**
     * Each test below parses this afresh, so changes made in one case do not carry into the next.
     */
    private static final String COPIES = "<r><a>one</a><c x='y'>six</c><d>four</d></r>";

    @Test
    public void keepsEveryCopyOfAChangedElementInStep() throws Exception {
        Document document = parse(builder(), COPIES);
        Element r = document.getDocumentElement();
        r.removeChild(r.getFirstChild());
        ((Element) r.getFirstChild()).setAttributeNS("urn:z", "z:q", "w");
        // With a removed, c is first and gains z:q beside x, so the node fetched through the list
        // has two attributes.
        assertEquals(2, r.getChildNodes().item(0).getAttributes().getLength());

        document = parse(builder(), COPIES);
        r = document.getDocumentElement();
        r.removeChild(r.getFirstChild());
        Element c = (Element) r.getFirstChild();
        // Reads the first child through the list before c, fetched through links, is changed, so
        // the list's node must still name c afterwards.
        r.getChildNodes().item(0).getNodeName();
        c.setAttributeNS("urn:z", "z:q", "w");
        assertEquals("c", r.getChildNodes().item(0).getNodeName());

        document = parse(builder(), COPIES);
        r = document.getDocumentElement();
        // listed is c, reached from the end; readLists reads its children before a is removed and
        // c is fetched again from the front.
        Node listed = r.getLastChild().getPreviousSibling();
        readLists(listed);
        r.removeChild(r.getFirstChild());
        c = (Element) r.getFirstChild();
        c.setAttributeNS("urn:z", "z:q", "w");
        assertEquals("six", r.getChildNodes().item(0).getChildNodes().item(0).getNodeValue());

        // Children removed through one copy stay removed when the other, which read them before,
        // is changed next.
        c.removeChild(c.getFirstChild());
        ((Element) listed).setAttribute("n", "1");
        // Trace: c lost its text six through one node and listed gained n through the other; c
        // must show no children and three attributes, x, z:q and n.
        assertEquals(0, c.getChildNodes().getLength());
        assertEquals(3, c.getAttributes().getLength());
    }

    @Test
    public void importsCopyOfAChangedElement() throws Exception {
        Document document = parse(builder(), COPIES);
        Element r = document.getDocumentElement();
        // Children become a, c and text t; readLists then reads all of them before c gains n.
        r.replaceChild(document.createTextNode("t"), r.getLastChild());
        readLists(r);
        ((Element) r.getFirstChild().getNextSibling()).setAttribute("n", "1");
        assertEquals("c", r.getChildNodes().item(1).getNodeName());
        assertEquals(2, r.getChildNodes().item(1).getAttributes().getLength());

        // The import into a new, unrelated document must carry every change: c with x and n, and
        // text t in place of d.
        Document other = document.getImplementation().createDocument(null, "o", null);
        assertEquals("<r><a>one</a><c x=y n=1>six</c>t</r>", write(other.importNode(r, true)));
    }

    @Test
    public void keepsEveryCopyOfAChangedTextInStep() throws Exception {
        // d holds four, e, five and f; replacing f with t leaves five as t's previous sibling, so
        // walked is five, which is also index 2.
        Document document = parse(builder(), "<r><d>four<e/>five<f>six</f></d></r>");
        readLists(document);
        Element d = (Element) document.getDocumentElement().getFirstChild();
        d.replaceChild(document.createTextNode("t"), d.getLastChild());
        Text walked = (Text) d.getLastChild().getPreviousSibling();
        walked.appendData("+");
        assertEquals("five+", d.getChildNodes().item(2).getNodeValue());

        // A change through the copy that is behind is seen by the one changed before it.
        walked.appendData("!");
        ((Text) d.getChildNodes().item(2)).setData("z");
        // walked reads five+! before z is set through the list's node, and must then read z.
        assertEquals("z", walked.getData());

        document = parse(builder(), "<r><a/><?p d?><b/></r>");
        readLists(document);
        Element r = document.getDocumentElement();
        // Once a is removed the processing instruction is first; its new data must be seen through
        // the list at index 0.
        r.removeChild(r.getFirstChild());
        ((ProcessingInstruction) r.getFirstChild()).setData("e");
        assertEquals("e", ((ProcessingInstruction) r.getChildNodes().item(0)).getData());
    }

    /** More elements than the document's node cache has slots, so that reading them drops the first. */
    private static final String CROWDED = "<r><a x='1'/><b/>" + "<e/>".repeat(40) + "</r>";

    @Test
    public void keepsEveryCopyOfAChangedAttributeInStep() throws Exception {
        // Forty-two children: a with x, b and forty e elements.
        Element r = parse(builder(), CROWDED).getDocumentElement();
        Attr listed = ((Element) r.getFirstChild()).getAttributeNode("x");
        // The result is dropped; the call only reads the attribute's children before readLists
        // walks the tree, after which the same attribute is fetched again as walked.
        listed.getChildNodes();
        readLists(r);
        Attr walked = ((Element) r.getFirstChild()).getAttributeNode("x");
        walked.setValue("2");
        assertEquals("2", listed.getValue());
        // The change made through walked must be read through listed, in value and child count
        // alike.
        assertEquals(walked.getChildNodes().getLength(), listed.getChildNodes().getLength());
    }

    @Test
    public void normalizesChildrenNoLongerCached() throws Exception {
        Document document = parse(builder(), CROWDED);
        Element r = document.getDocumentElement();
        // b gets two adjacent texts, 1 and 2, before readLists reads the whole tree.
        Node b = r.getFirstChild().getNextSibling();
        b.appendChild(document.createTextNode("1"));
        b.appendChild(document.createTextNode("2"));
        readLists(r);
        r.normalize();
        // normalize must reach b and merge its two texts into one node, "12".
        assertEquals(1, b.getChildNodes().getLength());
        assertEquals("12", b.getFirstChild().getNodeValue());
    }

    @Test
    public void movesAnEarlierChildBeforeALaterOne() throws Exception {
        Document document = parse(builder(), "<!--1--><!--2--><!--3--><r/>");
        // Trace: comments 1, 2, 3 then r; moving 1 before 3 gives 2, 1, 3, r, then moving 2 before
        // r gives 1, 3, 2, r, still four children.
        document.insertBefore(document.getFirstChild(), document.getChildNodes().item(2));
        document.insertBefore(document.getFirstChild(), document.getDocumentElement());
        assertEquals("1", document.getFirstChild().getNodeValue());
        assertEquals("3", document.getChildNodes().item(1).getNodeValue());
        assertEquals("2", document.getChildNodes().item(2).getNodeValue());
        assertEquals(4, document.getChildNodes().getLength());

        DocumentFragment fragment = document.createDocumentFragment();
        Node a = fragment.appendChild(document.createElement("a"));
        fragment.appendChild(document.createElement("b"));
        fragment.appendChild(document.createElement("c"));
        // Moving a before c gives b, a, c: a move forward within the same parent.
        fragment.insertBefore(a, fragment.getLastChild());
        assertEquals("b", fragment.getFirstChild().getNodeName());
        assertEquals("a", fragment.getFirstChild().getNextSibling().getNodeName());

        Attr attr = document.createAttribute("k");
        Node x = attr.appendChild(document.createTextNode("x"));
        attr.appendChild(document.createTextNode("y"));
        attr.appendChild(document.createTextNode("z"));
        // The same move inside an attribute: x, y, z becomes y, x, z.
        attr.insertBefore(x, attr.getLastChild());
        assertEquals("yxz", attr.getTextContent());
    }

    @Test
    public void movesNodesFromAnotherParent() throws Exception {
        Document document = parse(builder(), "<r><a>1<x/>2</a><b>3<y/></b><c/></r>");
        Element r = document.getDocumentElement();
        Node a = r.getFirstChild(), b = a.getNextSibling(), c = b.getNextSibling();
        // x moves from a to the front of b, then y from b to c, then y replaces a's text 1,
        // leaving c empty again.
        b.insertBefore(a.getChildNodes().item(1), b.getFirstChild());
        c.appendChild(b.getLastChild());
        a.replaceChild(c.getFirstChild(), a.getFirstChild());
        assertEquals("<r><a><y></y>2</a><b><x></x>3</b><c></c></r>", write(r));
        // Appending a to c takes it out of r, so r keeps two children.
        c.appendChild(a);
        assertEquals("<r><b><x></x>3</b><c><a><y></y>2</a></c></r>", write(r));
        assertEquals(2, r.getChildNodes().getLength());
        assertEquals("c", a.getParentNode().getNodeName());
    }

    @Test
    public void appendsFragmentsAndOwnChildren() throws Exception {
        Document document = parse(builder(), "<r><a/></r>");
        Element r = document.getDocumentElement();
        DocumentFragment fragment = document.createDocumentFragment();
        fragment.appendChild(document.createElement("x"));
        fragment.appendChild(document.createElement("y"));
        r.appendChild(fragment);
        assertEquals("<r><a></a><x></x><y></y></r>", write(r));
        assertEquals(0, fragment.getChildNodes().getLength());
        // Appending a child r already holds moves it to the end.
        r.appendChild(r.getFirstChild());
        assertEquals("<r><x></x><y></y><a></a></r>", write(r));

        Document created = builder().newDocument();
        fragment = created.createDocumentFragment();
        fragment.appendChild(created.createComment("1"));
        fragment.appendChild(created.createElement("e"));
        created.appendChild(fragment);
        // Appending an empty fragment adds nothing, so the document holds only comment 1 and e.
        created.appendChild(created.createDocumentFragment());
        assertEquals(0, fragment.getChildNodes().getLength());
        assertEquals(2, created.getChildNodes().getLength());
        assertEquals("e", created.getDocumentElement().getNodeName());
        // Moving the comment to the end leaves e first and the comment after it.
        created.appendChild(created.getFirstChild());
        assertEquals("e", created.getFirstChild().getNodeName());
        assertEquals("1", created.getFirstChild().getNextSibling().getNodeValue());
        assertNull(created.createElement("n").getParentNode());
        assertNull(created.createElement("n").getPreviousSibling());

        Attr attr = created.createAttribute("k");
        attr.appendChild(created.createTextNode("x"));
        attr.appendChild(created.createTextNode("y"));
        // Attribute children x and y; appending x again moves it after y, giving the text yx.
        attr.appendChild(attr.getFirstChild());
        assertEquals("yx", attr.getTextContent());
    }

    @Test
    public void replacesChildrenOfDocumentFragmentAndAttribute() throws Exception {
        Document document = parse(builder(), "<!--a--><!--b--><!--c--><r/>");
        // Replacing comment b in place keeps the order: a, n, c, r.
        document.replaceChild(document.createComment("n"), document.getChildNodes().item(1));
        assertEquals("a", document.getFirstChild().getNodeValue());
        assertEquals("n", document.getFirstChild().getNextSibling().getNodeValue());
        assertEquals(4, document.getChildNodes().getLength());

        DocumentFragment fragment = document.createDocumentFragment();
        fragment.appendChild(document.createElement("a"));
        fragment.appendChild(document.createElement("b"));
        fragment.replaceChild(document.createElement("n"), fragment.getLastChild());
        assertEquals("a", fragment.getFirstChild().getNodeName());
        assertEquals("n", fragment.getLastChild().getNodeName());

        Attr attr = document.createAttribute("k");
        attr.appendChild(document.createTextNode("x"));
        attr.replaceChild(document.createTextNode("y"), attr.getFirstChild());
        assertEquals("y", attr.getTextContent());
    }

    @Test
    public void keepsDocumentElementAndDoctypeInStep() throws Exception {
        Document created = builder().newDocument();
        created.appendChild(created.createComment("c"));
        Element r = created.createElement("r");
        created.insertBefore(r, created.getFirstChild());
        assertSame(r, created.getDocumentElement());
        // A document may hold only one element child, so adding s fails with a DOMException.
        assertThrows(DOMException.class, () -> created.insertBefore(created.createElement("s"), null));

        Document document = parse(builder(), "<r/>");
        Element n = document.createElement("n");
        // Replacing, removing and appending the document element must each update
        // getDocumentElement: n, then null, then m.
        document.replaceChild(n, document.getDocumentElement());
        assertSame(n, document.getDocumentElement());
        assertEquals(n, document.getFirstChild());
        document.removeChild(n);
        assertNull(document.getDocumentElement());
        document.appendChild(document.createElement("m"));
        assertEquals("m", document.getDocumentElement().getNodeName());

        document = builder().newDocument();
        document.appendChild(document.createElement("r"));
        document.replaceChild(document.createElement("n"), document.getDocumentElement());
        assertEquals("n", document.getDocumentElement().getNodeName());

        DOMImplementation implementation = builder().getDOMImplementation();
        Document typed = implementation.createDocument(null, "r", implementation.createDocumentType("r", "p", "s"));
        // A shallow clone of the doctype, swapped in for the original, becomes the document's
        // doctype.
        Node doctype = typed.getDoctype().cloneNode(false);
        typed.replaceChild(doctype, typed.getDoctype());
        assertSame(doctype, typed.getDoctype());
    }

    @Test
    public void clonesDocumentWithItsOwnNodes() throws Exception {
        Document document = parse(builder(), "<!DOCTYPE r [<!ENTITY e 'v'>]><r><a>t</a></r>");
        // The deep clone's nodes, down to a, belong to the clone, not to the parsed document.
        Document copy = (Document) document.cloneNode(true);
        assertSame(copy, copy.getDocumentElement().getOwnerDocument());
        assertSame(copy, copy.getDocumentElement().getFirstChild().getOwnerDocument());
        assertEquals("<r><a>t</a></r>", write(copy.getDocumentElement()));
        assertEquals("r", copy.getDoctype().getName());

        DOMImplementation implementation = builder().getDOMImplementation();
        Document typed = implementation.createDocument(null, "r", implementation.createDocumentType("r", "p", "s"));
        Document typedCopy = (Document) typed.cloneNode(true);
        assertEquals("s", typedCopy.getDoctype().getSystemId());
        assertSame(typedCopy, typedCopy.getDocumentElement().getOwnerDocument());
        // importNode gives typed a copy of the clone's a, its text t included.
        assertEquals("t", typed.importNode(copy.getDocumentElement().getFirstChild(), true).getTextContent());
    }

    @Test
    public void importsWithoutTakingTheSourceNodes() throws Exception {
        Document source = parse(builder(), "<r><a>x</a><b/></r>");
        Element r = source.getDocumentElement();
        DocumentFragment fragment = source.createDocumentFragment();
        // The removed a goes into a fragment and k gets a text child; both are then imported into
        // target.
        fragment.appendChild(r.removeChild(r.getFirstChild()));
        Attr attr = source.createAttribute("k");
        attr.appendChild(source.createTextNode("v"));

        Document target = parse(builder(), "<q><z/><y/><w/></q>");
        Node imported = target.importNode(fragment, true);
        target.importNode(attr, true);
        assertEquals("<a>x</a>", write(imported.getFirstChild()));
        // Import only copies: source's nodes keep source as their owner document, and the unused
        // import of attr leaves attr's text in source.
        assertSame(source, fragment.getFirstChild().getOwnerDocument());
        assertSame(source, attr.getFirstChild().getOwnerDocument());
    }

    @Test
    public void setsPrefixBeforeNamesAreRead() throws Exception {
        Element r = parse(builder(), "<p:r xmlns:p='urn:p'/>").getDocumentElement();
        // setPrefix changes the qualified name only; the namespace URI stays urn:p.
        r.setPrefix("q");
        assertEquals("q:r", r.getNodeName());
        assertEquals("urn:p", r.getNamespaceURI());

        Document document = parse(builder(), "<r xmlns:p='urn:p' p:b='2'/>");
        // The attribute is selected by local name, with no prefix in the expression.
        Attr b = (Attr) XPathFactory.newInstance().newXPath().evaluate("/r/@*[local-name()='b']", document, XPathConstants.NODE);
        b.setPrefix("q");
        assertEquals("q:b", b.getName());
        assertEquals("urn:p", b.getNamespaceURI());
        Attr x = document.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:x");
        // Setting the prefix xmlns on a namespace declaration attribute is allowed, and the name
        // stays xmlns:x.
        x.setPrefix("xmlns");
        assertEquals("xmlns:x", x.getName());
    }

    @Test
    public void answersAttributesAndHashesThroughEveryCopy() throws Exception {
        Document document = parse(builder(), "<r><c/><x/><d k='v'/></r>");
        Element r = document.getDocumentElement();
        Element c = (Element) r.getFirstChild();
        Element d = (Element) r.getLastChild();
        // Removing x changes the sibling links of c and d; both are then changed through nodes
        // fetched again and read through the earlier references.
        r.removeChild(c.getNextSibling());
        // Nodes whose links changed are read as new copies from now on.
        ((Element) r.getFirstChild()).setAttribute("k", "v");
        ((Element) r.getLastChild()).removeAttribute("k");
        assertTrue(c.hasAttributes());
        assertFalse(d.hasAttributes());

        Set<Node> nodes = new HashSet<>();
        // HashSet looks nodes up by hashCode and equals, so the node fetched again must hash and
        // compare like c.
        nodes.add(c);
        assertTrue(nodes.contains(r.getFirstChild()));
    }
}
