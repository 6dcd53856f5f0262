/*
 * Compiles a text-output stylesheet through the factory that TransformerFactory.newInstance()
 * returns and runs it on a one-element document. It checks three Java extension calls: a static
 * method named by its full class name in the java namespace, the same method reached through a
 * namespace whose URI ends in the class name, and a JDK static method. The separators in the
 * expected string show each call's result in turn.
 */
package com.intel.xml.extentions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

/** Java extension functions called from a stylesheet run through TransformerFactory.newInstance(). */
public class StylesheetExtentionsTest {

    /**
     * Called from the stylesheet two ways, once with the attribute value and once with the element
     * text, so both results show doubling.
     */
    public static String twice(String s) {
        return s + s;
    }

    @Test
    void staticMethodsThroughTheJavaAndClassNamespaces() throws Exception {
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:java='http://xml.apache.org/xalan/java'"
                + " xmlns:t='http://example.org/com.intel.xml.extentions.StylesheetExtentionsTest'>"
                + "<xsl:output method='text'/><xsl:template match='/'>"
                + "<xsl:value-of select='java:com.intel.xml.extentions.StylesheetExtentionsTest.twice(string(r/@v))'/>|"
                + "<xsl:value-of select='t:twice(string(r))'/>|<xsl:value-of select='java:java.lang.Math.max(2, 7)'/>"
                + "</xsl:template></xsl:stylesheet>";
        TransformerFactory factory = TransformerFactory.newInstance();
        // Confirms that newInstance found this library's factory, so the extension calls below run
        // through its engine.
        assertEquals("com.intel.xml.transform.TransformerFactoryImpl", factory.getClass().getName());
        Transformer t = factory.newTransformer(new StreamSource(new StringReader(xsl)));
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<r v='ab'>cd</r>")), new StreamResult(out));
        // abab comes from attribute v, cdcd from the text of r and 7 from Math.max(2, 7); the text
        // output method adds no markup around them.
        assertEquals("abab|cdcd|7", out.toString());
    }
}
