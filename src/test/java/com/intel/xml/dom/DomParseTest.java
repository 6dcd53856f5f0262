/*
 * Checks that DocumentBuilderFactory.newInstance() yields ESDocumentBuilderFactory, and that the
 * documents it parses read back correctly through the W3C DOM interfaces. Sources are files,
 * system ids and byte streams. Most tests get a builder from builder(), parse XML text with
 * parse(), and walk the tree checking names, namespaces, values, sibling links and doctype
 * contents. Several inputs are sized to go past internal limits, such as the first 64K-char DTD
 * buffer and 16 KiB atoms, so that data split across buffers is checked. The last test fills
 * ESDocument's node tables by hand and builds the skeleton without parsing.
 */
package com.intel.xml.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

import com.intel.xml.dom.impl.ESDocument;
import com.intel.xml.dom.impl.ESDocumentBuilderFactory;
import com.intel.xml.esii.impl.ByteBufferArrayEventStreamFast;

/** Parsing into ESDocument through DocumentBuilderFactory.newInstance(), and reading it. */
public class DomParseTest {

    /**
     * Fails unless the factory found by the JAXP lookup is ESDocumentBuilderFactory, so every test
     * that goes through this helper exercises that implementation.
     */
    static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        assertInstanceOf(ESDocumentBuilderFactory.class, factory);
        return factory.newDocumentBuilder();
    }

    /**
     * The text becomes UTF-8 bytes, so the builder reads a byte stream and has to work out the
     * encoding itself.
     */
    static Document parse(DocumentBuilder builder, String xml) throws Exception {
        return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsesFileStreamAndSystemId() throws Exception {
        DocumentBuilder builder = builder();
        // The first document is passed as a File and the second as a URL string, so both the File
        // and the system-id overloads of parse are covered.
        File one = new File(getClass().getResource("/dom/one/doc.xml").toURI());
        String two = getClass().getResource("/dom/two/doc.xml").toString();

        // Each document's DTD is found next to it, also when one builder parses both.
        Document first = builder.parse(one);
        assertEquals("one", first.getDocumentElement().getTextContent());
        // The doctype reports the system id as it is declared, the relative "doc.dtd", not as a
        // resolved location.
        assertEquals("doc.dtd", first.getDoctype().getSystemId());
        assertEquals("two", builder.parse(two).getDocumentElement().getTextContent());

        // In Latin-1, é is the single byte 0xE9. The declared encoding must be honoured, because
        // that byte on its own is not valid UTF-8.
        byte[] latin1 = "<?xml version='1.0' encoding='ISO-8859-1'?><a>caf\u00e9</a>"
                .getBytes(StandardCharsets.ISO_8859_1);
        Document document = builder.parse(new ByteArrayInputStream(latin1));
        assertEquals("caf\u00e9", document.getDocumentElement().getFirstChild().getNodeValue());
    }

    @Test
    public void readsNamesValuesTextCommentsAndPIs() throws Exception {
        // Before the root come a comment and a PI. r has a default namespace and prefix p, y
        // declares q, there is an escaped ampersand, and the last text is a supplementary
        // character written as a surrogate pair.
        Document document = parse(builder(), "<!--top--><?start here?><r xmlns='urn:d' xmlns:p='urn:p' a='1' p:b='2'>"
                + "<p:x><y xmlns:q='urn:q' q:c='3'/> t&amp;x <!--c1--><?pi1 data1?></p:x>\ud83d\ude00</r>");

        Node comment = document.getFirstChild();
        assertEquals(Node.COMMENT_NODE, comment.getNodeType());
        assertEquals("top", comment.getNodeValue());
        ProcessingInstruction start = (ProcessingInstruction) comment.getNextSibling();
        assertEquals("start", start.getTarget());
        assertEquals("here", start.getData());

        Element r = document.getDocumentElement();
        assertEquals("r", r.getNodeName());
        assertEquals("urn:d", r.getNamespaceURI());
        // An element in the default namespace has no prefix: getPrefix returns null, not an empty
        // string.
        assertNull(r.getPrefix());
        assertEquals("1", r.getAttribute("a"));
        Attr b = r.getAttributeNodeNS("urn:p", "b");
        assertEquals("p:b", b.getName());
        assertEquals("p", b.getPrefix());
        assertEquals("2", b.getValue());
        // Namespace declarations appear as attributes in the xmlns namespace, with the declared
        // prefix as the local name.
        Attr xmlns = r.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "p");
        assertEquals("urn:p", xmlns.getValue());
        // The four attributes are xmlns, xmlns:p, a and p:b, so declarations count alongside
        // ordinary attributes.
        assertEquals(4, r.getAttributes().getLength());

        Element x = (Element) r.getFirstChild();
        assertEquals("p:x", x.getTagName());
        assertEquals("x", x.getLocalName());
        assertEquals("urn:p", x.getNamespaceURI());
        assertEquals(r, x.getParentNode());
        // x declares nothing and has no attributes, so its map is empty even though it inherits
        // r's bindings.
        assertEquals(0, x.getAttributes().getLength());

        // A first child's own declaration stays on it.
        Element y = (Element) x.getFirstChild();
        NamedNodeMap yAttributes = y.getAttributes();
        // The two entries are y's xmlns:q declaration and q:c.
        assertEquals(2, yAttributes.getLength());
        assertEquals("3", y.getAttributeNS("urn:q", "c"));
        // y has no prefix, so it takes the default namespace inherited from r, not p or q.
        assertEquals("urn:d", y.getNamespaceURI());
        assertNull(y.getPreviousSibling());
        Node text = y.getNextSibling();
        // The &amp; reference is expanded inside the text node, and the surrounding spaces are
        // kept: " t&x ".
        assertEquals(" t&x ", text.getNodeValue());
        assertEquals(0, text.getChildNodes().getLength());
        // Text content joins only text: y is empty, and the comment and the PI add nothing, so the
        // result equals the single text node.
        assertEquals(" t&x ", x.getTextContent());
        assertEquals("c1", text.getNextSibling().getNodeValue());
        assertEquals("pi1", x.getLastChild().getNodeName());
        assertEquals("data1", x.getLastChild().getNodeValue());
        // Sibling links run both ways: the PI's previous sibling is the comment that follows the
        // text.
        assertEquals(text.getNextSibling(), x.getLastChild().getPreviousSibling());
        // The emoji is one code point but two Java chars, and the node value must keep the pair
        // together.
        assertEquals("\ud83d\ude00", r.getLastChild().getNodeValue());
    }

    @Test
    public void findsElementsByTagName() throws Exception {
        // r holds a, p:a and b; b holds a second a and p:b.
        Document document = parse(builder(), "<r xmlns:p='urn:p'><a/><p:a/><b><a/><p:b/></b></r>");

        // A plain name matches qualified names, so the two unprefixed a elements count and p:a
        // does not.
        assertEquals(2, document.getElementsByTagName("a").getLength());
        // "*" counts every element including the root: r, a, p:a, b, a, p:b gives 6.
        assertEquals(6, document.getElementsByTagName("*").getLength());
        assertEquals(1, document.getElementsByTagNameNS("urn:p", "a").getLength());
        // A namespace wildcard with local name a matches a, p:a and the inner a, giving 3.
        assertEquals(3, document.getElementsByTagNameNS("*", "a").getLength());
        Element b = (Element) document.getElementsByTagName("b").item(0);
        // The search covers only b's descendants, so p:b is the one urn:p element found.
        assertEquals("p:b", b.getElementsByTagNameNS("urn:p", "*").item(0).getNodeName());
        assertEquals(1, b.getElementsByTagName("a").getLength());
    }

    @Test
    public void readsDoctypeEntitiesAndNotations() throws Exception {
        // More declarations than the 64K chars of the first DTD buffer.
        StringBuilder many = new StringBuilder();
        // Each declaration is "<!ENTITY eN '" plus 90 v's plus "'>", 104 to 107 chars. 700 of them
        // come to about 74000 chars, past 65536.
        for (int i = 0; i < 700; i++) {
            many.append("<!ENTITY e").append(i).append(" '").append("v".repeat(90)).append("'>");
        }
        Document document = parse(builder(), "<!DOCTYPE doc ["
                + "<!ELEMENT doc ANY><!ATTLIST doc att CDATA 'dflt'>"
                + "<!ENTITY ie 'inner'><!NOTATION gif PUBLIC '-//gif' 'gif.exe'>"
                + "<!ENTITY pic SYSTEM 'pic.gif' NDATA gif><!--in dtd-->" + many + "]><doc>&ie;&e699;</doc>");

        DocumentType doctype = document.getDoctype();
        assertEquals("doc", doctype.getName());
        // The 700 generated entities plus ie and pic give 702; the notation is kept in its own
        // map.
        assertEquals(702, doctype.getEntities().getLength());
        // An internal entity's replacement text appears as a text child of its Entity node.
        assertEquals("inner", doctype.getEntities().getNamedItem("ie").getFirstChild().getNodeValue());
        Entity pic = (Entity) doctype.getEntities().getNamedItem("pic");
        assertEquals("pic.gif", pic.getSystemId());
        assertEquals("gif", pic.getNotationName());
        Notation gif = (Notation) doctype.getNotations().getNamedItem("gif");
        assertEquals("-//gif", gif.getPublicId());
        assertEquals("gif.exe", gif.getSystemId());

        Element doc = document.getDocumentElement();
        // att is not in the start tag, so its value comes from the ATTLIST default.
        assertEquals("dflt", doc.getAttribute("att"));
        // The text joins the expansion of &ie; with that of &e699;, the last declaration, which
        // lies beyond the first DTD buffer.
        assertEquals("inner" + "v".repeat(90), doc.getTextContent());
    }

    @Test
    public void readsMarkupAndReferencesInEntityValues() throws Exception {
        // In refs, &#38; becomes "&" in the replacement text. So "&#38;#60;" turns into "&#60;"
        // and then "<", "&#38;#x41;" turns into "A", and &amp; stays a reference that gives "&".
        Document document = parse(builder(), "<!DOCTYPE d [<!ENTITY o 'O'>"
                + "<!ENTITY refs 'a&amp;b&#38;#60;c&#38;#x41;&o;'><!ENTITY none ''><!ENTITY pis '<?p?><?q a?b?>'>"
                + "<!ENTITY tags \"<x/><y a='1' b=&#34;2&#34; c='&amp;'><z/>t</y><w />end\">]><d/>");
        NamedNodeMap entities = document.getDoctype().getEntities();

        // References are read into the text; one to another entity becomes a node.
        Node refs = entities.getNamedItem("refs");
        // The worked result is "a&b<cA". The timeout makes the test fail, rather than hang, if
        // reading the value does not end within ten seconds.
        assertEquals("a&b<cA", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> refs.getFirstChild().getNodeValue()));
        assertEquals(Node.ENTITY_REFERENCE_NODE, refs.getLastChild().getNodeType());
        assertEquals("o", refs.getLastChild().getNodeName());
        // An empty entity value yields an entity with no child nodes.
        assertEquals(0, entities.getNamedItem("none").getChildNodes().getLength());
        Node pis = entities.getNamedItem("pis");
        assertEquals("p", pis.getFirstChild().getNodeName());
        // PI data runs to the first "?>", so "a?b" keeps its inner question mark.
        assertEquals("a?b", pis.getLastChild().getNodeValue());

        NodeList tags = entities.getNamedItem("tags").getChildNodes();
        // The top level holds x, y, w and the text "end"; z and t are inside y.
        assertEquals(4, tags.getLength());
        assertEquals("x", tags.item(0).getNodeName());
        assertFalse(tags.item(0).hasChildNodes());
        Element y = (Element) tags.item(1);
        assertEquals("1", y.getAttribute("a"));
        // In the double-quoted literal, &#34; becomes a quote character in the replacement text,
        // so b="2" is read as an ordinary quoted attribute.
        assertEquals("2", y.getAttribute("b"));
        // &amp; stays a reference in the replacement text and is expanded when the attribute is
        // read.
        assertEquals("&", y.getAttribute("c"));
        assertEquals("z", y.getFirstChild().getNodeName());
        assertEquals("t", y.getLastChild().getNodeValue());
        // "<w />", with a space before the slash, is still an empty element.
        assertEquals("w", tags.item(2).getNodeName());
        assertEquals("end", tags.item(3).getNodeValue());
    }

    @Test
    public void parsesSystemIdOfFileUnderRoot() throws Exception {
        // The stream supplies the content, and the system id gives a base URI for a file directly
        // under the filesystem root.
        Document document = builder().parse(new ByteArrayInputStream("<r>t</r>".getBytes(StandardCharsets.UTF_8)), "file:/doc.xml");
        assertEquals("t", document.getDocumentElement().getTextContent());
    }

    @Test
    public void readsTextSpanningSeveralAtoms() throws Exception {
        // Over 60000 input bytes (several chunks), 64K symbol chars, a PI whose target id is over
        // 127, and multi-byte characters cut where 16 KiB atoms end.
        StringBuilder xml = new StringBuilder("<r>");
        // 1100 distinct names of 66 to 69 chars each ("name" + i + "_" + 60 n's) add about 74000
        // chars of symbols.
        for (int i = 0; i < 1100; i++) {
            xml.append("<name").append(i).append('_').append("n".repeat(60)).append(" v='\u00e9").append(i).append("'/>");
        }
        // One repeat is 5 chars and 8 UTF-8 bytes (1+1+2+4), so the text is 45000 chars and 72000
        // bytes.
        String text = "ab\u00e9\ud83d\ude00".repeat(9000);
        xml.append("<?target after?><t>").append(text).append("</t>");
        // Runs of 300 to 306 é's, 600 to 612 bytes, shift the two-byte sequences against atom ends
        // from one element to the next.
        for (int i = 0; i < 100; i++) {
            xml.append("<w v='").append("\u00e9".repeat(300 + i % 7)).append("'/>");
        }
        for (int i = 0; i < 100; i++) {
            xml.append("<?long ").append("\u00e9".repeat(300 + i % 7)).append("?>");
        }
        xml.append("</r>");
        Document document = parse(builder(), xml.toString());

        Element r = document.getDocumentElement();
        // 1100 named elements + 1 PI + t + 100 w + 100 long PIs = 1302 children.
        assertEquals(1302, r.getChildNodes().getLength());
        Element last = (Element) r.getChildNodes().item(1099);
        assertEquals("name1099_" + "n".repeat(60), last.getNodeName());
        assertEquals("\u00e91099", last.getAttribute("v"));
        // Index 1100 is the PI right after the last named element.
        assertEquals("target", r.getChildNodes().item(1100).getNodeName());
        assertEquals("after", r.getChildNodes().item(1100).getNodeValue());
        assertEquals(text, r.getChildNodes().item(1101).getFirstChild().getNodeValue());
        for (int i = 0; i < 100; i++) {
            String value = "\u00e9".repeat(300 + i % 7);
            // The w elements sit at indexes 1102 to 1201, and the long PIs at 1202 to 1301.
            assertEquals(value, ((Element) r.getChildNodes().item(1102 + i)).getAttribute("v"));
            assertEquals(value, r.getChildNodes().item(1202 + i).getNodeValue());
        }
    }

    @Test
    public void reportsMalformedDocument() throws Exception {
        DocumentBuilder builder = builder();

        // The end tag </r> arrives while a is still open.
        assertThrows(SAXException.class, () -> parse(builder, "<r><a></r>"));
        // The builder parses again after a failure.
        assertEquals("ok", parse(builder, "<ok/>").getDocumentElement().getNodeName());
    }

    @Test
    public void findsDocumentElementWithTheLastId() throws Exception {
        // The tables of a document (id 1) whose only other node is an empty root (id 2).
        ESDocument document = new ESDocument(new ByteBufferArrayEventStreamFast(), 2, 0);
        // Node 2 gets event type 1 and the document, id 1, as its owner.
        document.staticnode2eventtype[2] = 1;
        document.staticnode2ownernode[2] = 1;
        document.staticnode2prevsibling[2] = 2;
        // The document's first child is node 2, so the skeleton build has to reach the root
        // through that link.
        document.staticnode2firstchild[1] = 2;
        document.buildDocumentStaticSkeleton();
        // Node 2 is also the highest id in the tables, and it must still be found as the document
        // element.
        assertNotNull(document.getDocumentElement());
    }
}
