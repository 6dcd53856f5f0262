package com.intel.xml.example;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The library at work through the ordinary JAXP look-ups: counts the elements of an XML file
 * with a SAX parse, parses it to a DOM and prints its root element's name, evaluates an XPath
 * expression on it, and transforms it with a stylesheet to standard output.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // With too few arguments it prints the usage and returns normally.
        if (args.length < 3) {
            System.out.println("Example xml-file stylesheet xpath-expression");
            return;
        }
        File xml = new File(args[0]);

        // A one-element array, because the anonymous handler can only capture effectively final
        // locals and must still change the count.
        final int[] count = new int[1];
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        saxFactory.setNamespaceAware(true);
        saxFactory.newSAXParser().parse(xml, new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Called for every element, the root included.
                count[0]++;
            }
        });
        System.out.println("elements: " + count[0]);

        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        // The file is parsed again, because the SAX pass keeps no tree.
        Document document = domFactory.newDocumentBuilder().parse(xml);
        System.out.println("root: " + document.getDocumentElement().getNodeName());

        System.out.println("xpath: " + XPathFactory.newInstance().newXPath().evaluate(args[2], document));

        // args[1] is the stylesheet. The XML file is read a third time, as the transform's source.
        TransformerFactory.newInstance().newTransformer(new StreamSource(new File(args[1])))
                .transform(new StreamSource(xml), new StreamResult(System.out));
        // Ends the line, since the transform output need not end with a newline.
        System.out.println();
    }
}
