package com.intel.xml.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.intel.xml.xes.SAXEventGenerator;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/** Transforms with SAX and DOM sources and results, the identity transformer and a TemplatesHandler. */
public class SaxDomTransformTest {

    private static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

    /** Writes the events it gets as text. */
    private static final class Recorder extends DefaultHandler2 {
        final StringBuilder events = new StringBuilder();

        public void startPrefixMapping(String prefix, String uri) {
            events.append("[" + prefix + "=" + uri + "]");
        }

        public void endPrefixMapping(String prefix) {
            events.append("[/" + prefix + "]");
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            events.append("<{" + uri + "}" + qName);
            for (int i = 0; i < atts.getLength(); i++) {
                events.append(" {" + atts.getURI(i) + "}" + atts.getQName(i) + "=" + atts.getValue(i));
            }
            events.append(">");
        }

        public void endElement(String uri, String localName, String qName) {
            events.append("</" + qName + ">");
        }

        public void characters(char[] ch, int start, int length) {
            events.append(ch, start, length);
        }

        public void comment(char[] ch, int start, int length) {
            events.append("<!--").append(ch, start, length).append("-->");
        }

        public void processingInstruction(String target, String data) {
            events.append("<?" + target + " " + data + "?>");
        }
    }

    private static Transformer identity() throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        return t;
    }

    private static String text(Transformer t, Source source) throws Exception {
        StringWriter out = new StringWriter();
        t.transform(source, new StreamResult(out));
        return out.toString();
    }

    private static StreamSource xml(String xml) {
        return new StreamSource(new StringReader(xml));
    }

    @Test
    public void saxResult() throws Exception {
        String xml = "<a xmlns='u:d' xmlns:p='u:p' p:x='1' xml:lang='en'><b xmlns=''>t<p:c xmlns:q='u:p' q:y='2'/>"
                + "</b><!--c--><?pi d?></a>";
        String content = "[=u:d][p=u:p]<{u:d}a {u:p}p:x=1 {http://www.w3.org/XML/1998/namespace}xml:lang=en>"
                + "[=]<{}b>t[q=u:p]<{u:p}p:c {u:p}q:y=2></p:c>[/q]</b>[/]%s<?pi d?></a>[/p][/]";

        Recorder plain = new Recorder();
        identity().transform(xml(xml), new SAXResult(plain));
        assertEquals(String.format(content, ""), plain.events.toString());

        Recorder lexical = new Recorder();
        SAXResult result = new SAXResult(lexical);
        result.setLexicalHandler(lexical);
        identity().transform(xml(xml), result);
        assertEquals(String.format(content, "<!--c-->"), lexical.events.toString());
    }

    @Test
    public void saxResultLargerThanOneBuffer() throws Exception {
        StringBuilder xml = new StringBuilder("<d>");
        StringBuilder expected = new StringBuilder("<{}d>");
        for (int i = 0; i < 2000; i++) {
            xml.append("<i k='" + i + "'>item " + i + "</i>");
            expected.append("<{}i {}k=" + i + ">item " + i + "</i>");
        }
        String text = "x".repeat(20000) + "\uD83D\uDE00" + "y".repeat(20000);
        xml.append("<t>" + text + "</t></d>");
        expected.append("<{}t>" + text + "</t></d>");

        Recorder recorder = new Recorder();
        identity().transform(xml(xml.toString()), new SAXResult(recorder));
        assertEquals(expected.toString(), recorder.events.toString());
    }

    @Test
    public void domResult() throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer(xml(XSL
                + "<xsl:template match='/'><r xmlns:p='u:p' p:k='v'><p:e>t</p:e><xsl:comment>c</xsl:comment></r>"
                + "</xsl:template></xsl:stylesheet>"));

        DOMResult result = new DOMResult();
        t.transform(xml("<in/>"), result);
        Element root = ((Document) result.getNode()).getDocumentElement();
        assertEquals("r", root.getTagName());
        assertEquals("v", root.getAttributeNS("u:p", "k"));
        Node e = root.getFirstChild();
        assertEquals("u:p", e.getNamespaceURI());
        assertEquals("p:e", e.getNodeName());
        assertEquals("t", e.getTextContent());
        assertEquals(Node.COMMENT_NODE, e.getNextSibling().getNodeType());

        Document target = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<x><first/><last/></x>")));
        Element x = target.getDocumentElement();
        t.transform(xml("<in/>"), new DOMResult(x, x.getLastChild()));
        assertEquals("first r last", x.getFirstChild().getNodeName() + " " + x.getFirstChild().getNextSibling()
                .getNodeName() + " " + x.getLastChild().getNodeName());
    }

    @Test
    public void domSources() throws Exception {
        String xml = "<a xmlns:p='u:p' p:x='1'>t<p:b>u</p:b><!--c--><?pi d?></a>";
        String expected = "<a xmlns:p=\"u:p\" p:x=\"1\">t<p:b>u</p:b><!--c--><?pi d?></a>";
        Transformer t = identity();

        DocumentBuilderFactory ours = DocumentBuilderFactory.newInstance();
        ours.setNamespaceAware(true);
        Document parsed = ours.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        assertEquals(expected, text(t, new DOMSource(parsed)));

        parsed.getDocumentElement().appendChild(parsed.createElement("n"));
        assertEquals(expected.replace("</a>", "<n/></a>"), text(t, new DOMSource(parsed)));

        DocumentBuilderFactory jdk = DocumentBuilderFactory.newDefaultInstance();
        jdk.setNamespaceAware(true);
        Document built = jdk.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        assertEquals(expected, text(t, new DOMSource(built)));
    }

    @Test
    public void domSourceWithEntityReference() throws Exception {
        DocumentBuilderFactory ours = DocumentBuilderFactory.newInstance();
        Document parsed = ours.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<!DOCTYPE r [<!ENTITY e 'ENT'>]><r>a</r>")));
        parsed.getDocumentElement().appendChild(parsed.createEntityReference("e"));
        assertEquals("<r>aENT</r>", text(identity(), new DOMSource(parsed)));
    }

    @Test
    public void saxSourceOverReader() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLFilterImpl upperCase = new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
            public void startElement(String uri, String localName, String qName, Attributes atts)
                    throws SAXException {
                super.startElement(uri, localName.toUpperCase(), qName.toUpperCase(), atts);
            }

            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName.toUpperCase(), qName.toUpperCase());
            }
        };
        assertEquals("<A><B>t</B></A>",
                text(identity(), new SAXSource(upperCase, new InputSource(new StringReader("<a><b>t</b></a>")))));

        XMLReader generator = new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
            public void parse(InputSource input) throws SAXException {
                ContentHandler h = getContentHandler();
                AttributesImpl atts = new AttributesImpl();
                atts.addAttribute("u:q", "k", "q:k", "CDATA", "v");
                h.startDocument();
                h.startPrefixMapping("q", "u:q");
                h.startElement("u:q", "g", "q:g", atts);
                h.characters("hi".toCharArray(), 0, 2);
                h.endElement("u:q", "g", "q:g");
                h.endPrefixMapping("q");
                h.endDocument();
            }
        };
        assertEquals("<q:g xmlns:q=\"u:q\" q:k=\"v\">hi</q:g>",
                text(identity(), new SAXSource(generator, new InputSource())));
    }

    @Test
    public void identityToStream() throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(xml("<a xmlns:p='u:p' p:x='1'><!--c--><b>\u00e9</b><?pi d?></a>"), new StreamResult(out));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a xmlns:p=\"u:p\" p:x=\"1\"><!--c--><b>\u00e9</b>"
                + "<?pi d?></a>", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void templatesHandler() throws Exception {
        SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
        TemplatesHandler handler = factory.newTemplatesHandler();
        SAXParserFactory parsers = SAXParserFactory.newInstance();
        parsers.setNamespaceAware(true);
        XMLReader reader = parsers.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(XSL + "<xsl:output omit-xml-declaration='yes'/>"
                + "<xsl:param name='p' select='0'/><xsl:template match='/'><r p='{$p}'><xsl:for-each select='//i'>"
                + "<xsl:sort select='.'/><xsl:value-of select='.'/></xsl:for-each></r></xsl:template>"
                + "</xsl:stylesheet>")));

        assertNotNull(handler.getTemplates());
        Transformer t = handler.getTemplates().newTransformer();
        t.setParameter("p", "given");
        assertEquals("<r p=\"given\">abc</r>", text(t, xml("<d><i>c</i><i>a</i><i>b</i></d>")));
    }

    /** A record that cannot fit the generator's buffer, and a handler's exception, end the transform. */
    @Test
    public void errorsEndTheTransform() throws Exception {
        Transformer t = identity();
        t.setErrorListener(new javax.xml.transform.ErrorListener() {
            public void warning(TransformerException e) {
            }

            public void error(TransformerException e) {
            }

            public void fatalError(TransformerException e) throws TransformerException {
                throw e;
            }
        });
        String longComment = "<a><!--" + "c".repeat(20000) + "--></a>";
        Recorder lexical = new Recorder();
        SAXResult result = new SAXResult(lexical);
        result.setLexicalHandler(lexical);
        TransformerException e = assertThrows(TransformerException.class, () -> t.transform(xml(longComment), result));
        assertTrue(e.getMessage().contains("exceeds the 16384-char buffer"), e.getMessage());
        t.transform(xml(longComment), new SAXResult(new DefaultHandler()));

        e = assertThrows(TransformerException.class, () -> t.transform(xml("<a><b/></a>"),
                new SAXResult(new DefaultHandler() {
                    public void startElement(String uri, String localName, String qName, Attributes atts)
                            throws SAXException {
                        throw new SAXException("stop at " + qName);
                    }
                })));
        assertEquals("stop at a", e.getMessage());
    }

    /** A DOM source that cannot be converted fails with the conversion's error. */
    @Test
    public void domSourceConversionErrorReported() throws Exception {
        Document d = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
        Element r = d.createElement("r");
        d.appendChild(r);
        r.appendChild(d.createComment(null));
        TransformerException e = assertThrows(TransformerException.class, () -> text(identity(), new DOMSource(d)));
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertInstanceOf(NullPointerException.class, cause);
    }

    /** A namespace declared at the generator's append position survives the growth of its table. */
    @Test
    public void namespaceTagsKeptWhenTheTableGrows() throws Exception {
        Recorder recorder = new Recorder();
        SAXEventGenerator generator = SAXEventGenerator.newInstance(new SAXResult(recorder));
        try {
            String events = "\u0001\u0002\u0001p\u0003u:p" + "\u0001\u0064\u0001q\u0003u:q" + "\u0005\u0001e"
                    + "\u0003\u0002\u0000" + "\u0004" + "\u0002\u0064" + "\u0002\u0002";
            events.getChars(0, events.length(), generator.getDataBuffer(), 0);
            generator.processData(events.length());
        } finally {
            generator.release();
        }
        assertEquals("[p=u:p][q=u:q]<{u:p}p:e></p:e>[/q][/p]", recorder.events.toString());
    }
}
