/*
 * Runs the XSLT implementation from TransformerFactory.newInstance() on streams. Stylesheets come
 * from strings or temp files, and their output goes to byte streams, writers or files. The xsl
 * helper wraps a top-level part and a root-template body into a stylesheet, transformer compiles
 * it with a new factory, and bytes or text runs it on a string input. The tests cover parameters,
 * output properties from the stylesheet and from setOutputProperty, Templates reuse, and
 * resolution of include and document(). They also cover error-listener reports, multibyte decoding
 * at the 16 KiB boundary, recovery after malformed input and reset. Where a test reuses a
 * transformer across runs, it checks that later runs see no leftovers from earlier ones.
 */
package com.intel.xml.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stylesheets compiled and run on streams through TransformerFactory.newInstance(). */
public class StreamTransformTest {

    /**
     * This is the declaration written for default xml output in UTF-8. Tests prepend it to
     * expected text or strip its length from actual output.
     */
    private static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * JUnit makes a fresh directory for each test. write() puts files there, so include and
     * document() resolve against real file locations.
     */
    @TempDir
    Path dir;

    /**
     * top goes before the single root template, so it holds xsl:output, xsl:param or xsl:include,
     * and body is that template's content. For example, xsl("", "<o/>") gives a stylesheet that
     * writes <o/> for any input.
     */
    private static String xsl(String top, String body) {
        return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" + top
                + "<xsl:template match='/'>" + body + "</xsl:template></xsl:stylesheet>";
    }

    private static Transformer transformer(String top, String body) throws Exception {
        // A new factory per call keeps a resolver or error listener set in one test out of
        // another.
        return TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl(top, body))));
    }

    /**
     * The encoded bytes are returned so each test can decode with the charset it expects and
     * inspect byte-order marks. text below returns characters written to a Writer instead.
     */
    private static byte[] bytes(Transformer t, String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        return out.toByteArray();
    }

    private static String text(Transformer t, String xml) throws Exception {
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        return out.toString();
    }

    private Path write(String name, String content) throws Exception {
        // Files.writeString writes UTF-8 by default, which matches the UTF-8 that
        // sourcesAndResults expects from the file.
        return Files.writeString(dir.resolve(name), content);
    }

    @Test
    public void sourcesAndResults() throws Exception {
        assertTrue(TransformerFactory.newInstance() instanceof TransformerFactoryImpl);
        Transformer t = transformer("", "<n><xsl:value-of select='/d'/></n>");
        File in = write("in.xml", "<d>\u00e9</d>").toFile();
        String expected = DECL + "<n>\u00e9</n>";

        // close throws, so the test fails if transform closes a stream the caller handed in
        // through StreamResult.
        ByteArrayOutputStream stream = new ByteArrayOutputStream() {
            public void close() {
                throw new IllegalStateException("the caller's stream was closed");
            }
        };
        t.transform(new StreamSource(in), new StreamResult(stream));
        assertEquals(expected, stream.toString(StandardCharsets.UTF_8));

        StringWriter writer = new StringWriter();
        // The input stream opened here reaches the transformer as a StreamSource.
        t.transform(new StreamSource(Files.newInputStream(in.toPath())), new StreamResult(writer));
        assertEquals(expected, writer.toString());

        assertEquals(expected, text(t, "<d>\u00e9</d>"));

        File out = dir.resolve("out.xml").toFile();
        // Input comes from a file URI string and output goes to a File, which the transformer must
        // create and fill with UTF-8 bytes.
        t.transform(new StreamSource(in.toURI().toString()), new StreamResult(out));
        assertEquals(expected, Files.readString(out.toPath()));
    }

    @Test
    public void outputLargerThanOneBuffer() throws Exception {
        // Each <x>N€</x> is 9 to 12 characters, so 4000 of them give more than 36,000 characters.
        // The euro sign is three bytes in UTF-8, so the byte result also crosses buffer ends
        // partway through characters.
        Transformer t = transformer("<xsl:output omit-xml-declaration='yes'/>",
                "<r><xsl:for-each select='//i'><x><xsl:value-of select='.'/></x></xsl:for-each></r>");
        StringBuilder in = new StringBuilder("<l>");
        StringBuilder expected = new StringBuilder("<r>");
        for (int i = 0; i < 4000; i++) {
            in.append("<i>").append(i).append("\u20ac</i>");
            expected.append("<x>").append(i).append("\u20ac</x>");
        }
        in.append("</l>");
        expected.append("</r>");
        assertEquals(expected.toString(), new String(bytes(t, in.toString()), StandardCharsets.UTF_8));
        assertEquals(expected.toString(), text(t, in.toString()));
    }

    @Test
    public void parameters() throws Exception {
        // $a defaults to 0 through select, and $b has no select, so it is the empty string and
        // concat gives "0/".
        Transformer t = transformer("<xsl:output method='text'/><xsl:param name='a' select='0'/><xsl:param name='b'/>",
                "<xsl:value-of select='concat($a, \"/\", $b)'/>");
        assertEquals("0/", text(t, "<x/>"));
        t.setParameter("a", "one");
        // A non-string value is accepted; concat converts the Integer to "2".
        t.setParameter("b", Integer.valueOf(2));
        assertEquals("one/2", text(t, "<x/>"));
        // Clearing removes both values, so the stylesheet defaults apply again.
        t.clearParameters();
        assertEquals("0/", text(t, "<x/>"));
    }

    @Test
    public void outputPropertiesOfTheStylesheet() throws Exception {
        String body = "<o><xsl:value-of select='.'/></o>";
        String in = "<d>\u00e9\u20ac\u0109</d>";
        // The html method writes br without a closing tag. trim drops whitespace the serializer
        // may add around the document.
        assertEquals("<html><p>a<br></p></html>", text(transformer("<xsl:output method='html' indent='no'/>",
                "<html><p>a<br/></p></html>"), "<x/>").trim());
        // The text method writes only text nodes, unescaped, so &amp; comes out as a bare & and
        // the b tags vanish.
        assertEquals("a & b", text(transformer("<xsl:output method='text'/>", "<o>a &amp; <b>b</b></o>"), "<x/>"));
        // Indenting is four spaces per level. Removing \r lets the check pass whatever line
        // separator is used.
        assertEquals("<o>\n    <p/>\n</o>", text(transformer("<xsl:output omit-xml-declaration='yes' indent='yes'/>",
                "<o><p/></o>"), "<x/>").trim().replace("\r", ""));
        assertEquals(DECL + "<o>\u00e9\u20ac\u0109</o>", new String(bytes(transformer(
                "<xsl:output encoding='UTF-8'/>", body), in), StandardCharsets.UTF_8));
        byte[] utf16 = bytes(transformer("<xsl:output encoding='UTF-16'/>", body), in);
        // The UTF-16 output starts with a byte-order mark whose first byte is 0xFE, a big-endian
        // FE FF mark. The UTF_16 decoder consumes it.
        assertEquals(0xFE, utf16[0] & 0xFF);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-16\"?><o>\u00e9\u20ac\u0109</o>",
                new String(utf16, StandardCharsets.UTF_16));
        // Latin-1 holds é but not € (U+20AC, 8364) or ĉ (U+0109, 265), so those two become decimal
        // character references.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><o>\u00e9&#8364;&#265;</o>",
                new String(bytes(transformer("<xsl:output encoding='ISO-8859-1'/>", body), in), StandardCharsets.ISO_8859_1));
        // Latin-2 also has é and lacks the other two, so the escaping follows the charset named,
        // not a fixed table.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?><o>\u00e9&#8364;&#265;</o>",
                new String(bytes(transformer("<xsl:output encoding='ISO-8859-2'/>", body), in), "ISO-8859-2"));
    }

    @Test
    public void outputPropertiesSetOnTheTransformer() throws Exception {
        Transformer t = transformer("", "<o><xsl:value-of select='.'/><p/></o>");
        String in = "<d>\u00e9\u20ac\u0109</d>";
        // windows-1252 has €, so only ĉ is escaped here, unlike under ISO-8859-1 below.
        t.setOutputProperty(OutputKeys.ENCODING, "windows-1252");
        assertEquals("<?xml version=\"1.0\" encoding=\"windows-1252\"?><o>\u00e9\u20ac&#265;<p/></o>",
                new String(bytes(t, in), "windows-1252"));
        t.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        assertEquals("<o>\u00e9&#8364;&#265;<p/></o>", new String(bytes(t, in), StandardCharsets.ISO_8859_1));
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
        // UTF-16 can hold every character, so none is escaped. The declaration stays omitted
        // because OMIT_XML_DECLARATION is still yes.
        assertEquals("<o>\u00e9\u20ac\u0109<p/></o>", new String(bytes(t, in), StandardCharsets.UTF_16));
        t.setOutputProperty(OutputKeys.METHOD, "html");
        // Under html the empty p element is written as <p></p>.
        assertEquals("<o>x<p></p></o>", text(t, "<d>x</d>").trim());
        t.setOutputProperty(OutputKeys.METHOD, "text");
        assertEquals("\u00e9\u20ac\u0109", text(t, in));
        // Four properties are set back, so the final output proves later values replace earlier
        // ones.
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        assertEquals(DECL + "<o>\n    <p/>\n</o>", text(t, "<d/>").trim().replace("\r", ""));
        // getOutputProperties reflects values set on the transformer, not just those from the
        // stylesheet.
        assertEquals("yes", t.getOutputProperties().getProperty(OutputKeys.INDENT));
    }

    @Test
    public void templatesReused() throws Exception {
        Templates templates = TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(
                xsl("<xsl:output method='text' encoding='ISO-8859-1'/><xsl:param name='p'/>", "<xsl:value-of select='$p'/>"))));
        assertEquals("text", templates.getOutputProperties().getProperty(OutputKeys.METHOD));
        assertEquals("ISO-8859-1", templates.getOutputProperties().getProperty(OutputKeys.ENCODING));
        // Both transformers share one compiled Templates but keep their own parameters and output
        // properties. second's METHOD change must not reach first or a transformer made later.
        Transformer first = templates.newTransformer();
        Transformer second = templates.newTransformer();
        first.setParameter("p", "1");
        second.setParameter("p", "2");
        second.setOutputProperty(OutputKeys.METHOD, "xml");
        assertEquals("1", text(first, "<x/>"));
        // Switching second to xml keeps the ISO-8859-1 encoding from the stylesheet, so its
        // declaration names that encoding.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>2", text(second, "<x/>"));
        assertEquals("1", text(first, "<x/>"));
        assertEquals("text", templates.newTransformer().getOutputProperty(OutputKeys.METHOD));
    }

    @Test
    public void includeAndDocumentResolved() throws Exception {
        // With the stylesheet in a subdirectory, relative hrefs resolve only against main.xsl's
        // location, not the working directory.
        Files.createDirectory(dir.resolve("sub"));
        File main = write("sub/main.xsl", xsl("<xsl:include href='inc.xsl'/><xsl:output omit-xml-declaration='yes'/>",
                "<r><xsl:call-template name='inc'/><xsl:value-of select=\"document('data.xml')\"/></r>")).toFile();
        write("sub/inc.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template name='inc'><i/></xsl:template></xsl:stylesheet>");
        write("sub/data.xml", "<d>file</d>");
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer t = factory.newTransformer(new StreamSource(main));
        assertEquals("<r><i/>file</r>", text(t, "<x/>"));

        List<String> asked = new ArrayList<String>();
        // The resolver is set after t was built. It serves data.xml as a document and any other
        // href as a stylesheet defining template inc.
        factory.setURIResolver((href, base) -> {
            asked.add(href + " " + base);
            return new StreamSource(new StringReader(href.equals("data.xml") ? "<d>user</d>"
                    : xsl("<xsl:template name='inc'><u/></xsl:template>", "")));
        });
        assertEquals("<r><u/>user</r>", text(factory.newTransformer(new StreamSource(main)), "<x/>"));
        // The include is asked for first, at compile time, and document() afterwards, at run time.
        // Both get main.xsl's URI as base.
        assertEquals(List.of("inc.xsl " + main.toURI(), "data.xml " + main.toURI()), asked);

        // t was compiled with the real inc.xsl, so <i/> stays. Its own resolver affects only
        // document() at run time.
        t.setURIResolver((href, base) -> new StreamSource(new StringReader("<d>later</d>")));
        assertEquals("<r><i/>later</r>", text(t, "<x/>"));
    }

    @Test
    public void stylesheetErrorReported() throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        List<String> reported = new ArrayList<String>();
        factory.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
                reported.add("warning");
            }

            public void error(TransformerException e) {
                reported.add("error");
            }

            public void fatalError(TransformerException e) throws TransformerException {
                reported.add("fatal");
                throw e;
            }
        });
        // "1 +" is an XPath syntax error. It is reported as error and then fatal, and the
        // exception thrown from fatalError surfaces as a TransformerConfigurationException.
        assertThrows(TransformerConfigurationException.class, () -> factory.newTemplates(
                new StreamSource(new StringReader(xsl("", "<xsl:value-of select='1 +'/>")))));
        assertEquals(List.of("error", "fatal"), reported);
        reported.clear();
        // Truncated markup is not well-formed XML, so only fatal is reported.
        assertThrows(TransformerConfigurationException.class, () -> factory.newTemplates(
                new StreamSource(new StringReader("<xsl:stylesheet"))));
        assertEquals(List.of("fatal"), reported);
    }

    /** A declared encoding that Java decodes, with a two-byte character across the first 16 KiB. */
    @Test
    public void javaDecodedInputAcrossTheFirstBuffer() throws Exception {
        StringBuilder in = new StringBuilder("<?xml version=\"1.0\" encoding=\"EUC-JP\"?><d>");
        // The loop stops at exactly 16383 ASCII characters, each one byte in EUC-JP. The first 日
        // takes two bytes, so its bytes fall at offsets 16383 and 16384, one on each side of the
        // 16 KiB boundary.
        while (in.length() < 16383) {
            in.append('a');
        }
        in.append("\u65e5\u65e5</d>");
        // XPath substring is 1-based, so starting at length minus 2 returns the last three
        // characters: "a" and both 日.
        Transformer t = transformer("<xsl:output method='text'/>",
                "<xsl:value-of select='substring(d, string-length(d) - 2)'/>");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new ByteArrayInputStream(in.toString().getBytes("EUC-JP"))), new StreamResult(out));
        assertEquals("a\u65e5\u65e5", out.toString());
    }

    @Test
    public void malformedInputThrown() throws Exception {
        Transformer t = transformer("", "<o/>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The listener ignores every report, yet the mismatched end tag must still end the
        // transform with an exception.
        t.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }

            public void error(TransformerException e) {
            }

            public void fatalError(TransformerException e) {
            }
        });
        assertThrows(TransformerException.class,
                () -> t.transform(new StreamSource(new StringReader("<a><b></a>")), new StreamResult(out)));
        // The same transformer must then produce normal output. Stripping DECL's length leaves
        // just the result element.
        assertEquals("<o/>", text(t, "<a/>").substring(DECL.length()));
    }

    /** A Writer result keeps the declaration the caller asked for after a transcoded stream. */
    @Test
    public void writerDeclarationAfterTranscodedStream() throws Exception {
        Transformer t = transformer("", "<o/>");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "windows-1252");
        // This run encodes to windows-1252 with no declaration. The two Writer runs after it must
        // still write the UTF-8 declaration, the second confirming it holds on repeat.
        assertEquals("<o/>", new String(bytes(t, "<x/>"), "windows-1252"));
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        assertEquals(DECL + "<o/>", text(t, "<x/>"));
        assertEquals(DECL + "<o/>", text(t, "<x/>"));
    }

    /** After reset, document() goes through the factory's URIResolver, not the one set before. */
    @Test
    public void resetRestoresTheFactoryResolver() throws Exception {
        TransformerFactory f = TransformerFactory.newInstance();
        f.setURIResolver((href, base) -> new StreamSource(new StringReader("<d>factory</d>")));
        Transformer t = f.newTransformer(new StreamSource(new StringReader(xsl("<xsl:output method='text'/>",
                "<xsl:value-of select=\"document('doc.xml')\"/>"))));
        // The transformer's own resolver overrides the factory's until reset, which must restore
        // the factory's resolver for document().
        t.setURIResolver((href, base) -> new StreamSource(new StringReader("<d>own</d>")));
        assertEquals("own", text(t, "<x/>"));
        t.reset();
        assertEquals("factory", text(t, "<x/>"));
    }
}
