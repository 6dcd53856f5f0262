/*
 * Runs XPath queries through the JAXP XPath API against the XML file named by m_document. Each
 * test gets an XPathFactory, parses the file into a DOM with a fresh DocumentBuilder, and
 * evaluates one or more expressions against it. testXPath and testDOM install this package's
 * variable, function and namespace resolvers before evaluating, and testJAXP installs none. Any
 * exception raised while parsing or evaluating is printed and swallowed, so callers never see a
 * failure.
 */
package com.intel.xml.xpath.impl.test;

import com.intel.xml.XMLToolkit;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NodeList;

public class TestXPath {

    /**
     * A relative path, so the file is looked up in the process working directory; all three tests
     * read the same file.
     */
    String m_document = "data1.xml";

    public static void main(String[] args) {
        TestXPath tester = new TestXPath();
       tester.testDOM();
    }

    /**
     * Compiles //BBB once and evaluates it from the document's first child; the result is
     * discarded and the method returns true even after a caught exception.
     */
    public boolean testXPath() {
        javax.xml.xpath.XPathFactory factory = null;
        try {
            factory = javax.xml.xpath.XPathFactory.newInstance();
        } catch (Exception e) {
        }
        javax.xml.xpath.XPath xpath = factory.newXPath();
        xpath.setXPathVariableResolver(new testVResolver());
        xpath.setXPathFunctionResolver(new testFuncResolver());
        xpath.setNamespaceContext(new testNamespaceContext());
        try {
            String expression = "//BBB";
           javax.xml.xpath.XPathExpression xpathExp = xpath.compile(expression);
           javax.xml.parsers.DocumentBuilderFactory docFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            File xmlFile = new File(m_document);
            javax.xml.parsers.DocumentBuilder builder = docFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = builder.parse(new FileInputStream(xmlFile));
             // A Document's first child can be a comment or processing instruction that precedes
             // the root element.
             org.w3c.dom.Node inNode = doc.getFirstChild();
            // The one-argument evaluate returns the string value of the first matching node in
            // document order.
            xpathExp.evaluate(inNode);
        } catch (Exception e) {
            System.out.println(e.getMessage()); 
            e.printStackTrace();
        }
        return true;
    }

    public void testDOM() {
        javax.xml.xpath.XPathFactory factory = null;
           // Only this test calls loadNativeLibrary, and it does so before the factory lookup.
           XMLToolkit.loadNativeLibrary();

        try {
            factory = javax.xml.xpath.XPathFactory.newInstance();
        } catch (Exception e) {
        }
        javax.xml.xpath.XPath xpath = factory.newXPath();
        try {
            xpath.setXPathVariableResolver(new testVResolver());
            xpath.setXPathFunctionResolver(new testFuncResolver());
            xpath.setNamespaceContext(new testNamespaceContext());
              // Runs once, with i=0; raising the bound repeats the parse and the evaluation with a
              // new parser on each pass, and the printed prefix is the pass index.
              for( int i=0; i<1; i++){
            javax.xml.parsers.DocumentBuilderFactory docFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            File xmlFile = new File(m_document);
            javax.xml.parsers.DocumentBuilder builder = docFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = builder.parse(xmlFile);
            String expr = "/Invoice/InvoiceNo";
            // NUMBER applies XPath number() to the first match's string value:
            // <InvoiceNo>42</InvoiceNo> gives 42.0, while non-numeric text or no match gives NaN.
            Double res = (Double) xpath.evaluate(expr, doc, XPathConstants.NUMBER);
            System.out.println(i + ":" + res);
        }
        }
        catch(Exception e ){
            System.out.println(e.getMessage()); 
            e.printStackTrace();

        }
    }

    public void testJAXP() {

        javax.xml.xpath.XPathFactory factory = null;
        try {
            factory = javax.xml.xpath.XPathFactory.newInstance();
        } catch (Exception e) {
        }
        javax.xml.xpath.XPath xpath = factory.newXPath();
        try {
            javax.xml.parsers.DocumentBuilderFactory docFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            File xmlFile = new File(m_document);
            javax.xml.parsers.DocumentBuilder builder = docFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = builder.parse(new FileInputStream(xmlFile));
           org.w3c.dom.Node n = doc.getFirstChild();
            NodeList inputNs = n.getChildNodes();
            for( int i=0; i<inputNs.getLength(); i++)
               System.out.println(inputNs.item(i).getNodeName());
            String expr = "//*";
            NodeList nl = (NodeList) xpath.evaluate(expr, n, XPathConstants.NODESET);
             // count(node()) counts the child nodes of whatever context item evaluate receives.
             expr = "count(node())";
            // the child node list itself is passed as the evaluation context
            Number resN = (Number)xpath.evaluate(expr, inputNs, XPathConstants.NUMBER);
           System.out.println(resN);
         

        } catch (Exception e) {
            System.out.println(e.getMessage()); 
            e.printStackTrace();
        }
    }
}
