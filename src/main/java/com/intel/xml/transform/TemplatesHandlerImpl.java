package com.intel.xml.transform;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.TemplatesHandler;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class which implements TemplatesHandler interface
 */
final class TemplatesHandlerImpl extends DefaultHandler 
                                        implements TemplatesHandler {
    /** A field rto build DOMResult */
    private DOMResultBuilder m_domResultBuilder = null;

    /** A field to keep DOMResult built by DOMResultBuilder */
    private DOMResult m_domResult = null;

    /** A field for system ID */
    private String m_systemId = null;

    /** Handle of Template for which created TemplatesHandler */
    private Templates m_templates = null;

    /** TransformerFactory which Templates need to be created */
    private TransformerFactory m_parentFactory;

    public TemplatesHandlerImpl(TransformerFactory factory) {
        m_parentFactory = factory;
    }
    
    public void characters(char[] ch, int start, int length)
                throws SAXException {
        // Every event is forwarded to m_domResultBuilder. That builder exists only between
        // startDocument and endDocument, so an event outside that window throws
        // NullPointerException.
        m_domResultBuilder.characters(ch, start, length);
    }

    public void endDocument() throws SAXException {
        // The builder is finished before the node is read, so the DOM is complete when it is
        // compiled.
        m_domResultBuilder.endDocument();
        
        Node node = m_domResult.getNode();
        // The system id is the base for resolving relative URIs in the stylesheet, so setSystemId
        // must be called before endDocument.
        DOMSource domSource = new DOMSource(node, m_systemId);
        
        try {
            m_templates = m_parentFactory.newTemplates(domSource);
        } catch (TransformerConfigurationException e) {
            // A compilation failure reaches the SAX parser as a SAXException.
            throw new SAXException(e);
        }
        
        // Only the builder and the DOM are dropped. m_templates survives, so getTemplates works
        // after endDocument.
        reset();
    }

    public void endElement(String uri, String localName, String qName)
                        throws SAXException {
        m_domResultBuilder.endElement(uri, localName, qName);
    }

    public void processingInstruction(String target, String data)
                            throws SAXException    {
        m_domResultBuilder.processingInstruction(target, data);
    }

    
    public void startDocument() throws SAXException {
        // A new DOMResult per document lets the handler be reused for another stylesheet.
        m_domResult = new DOMResult();
        try {
            m_domResultBuilder = new DOMResultBuilder(m_domResult);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }   
    }

    public void startElement(
                String uri, String localName, String qName, Attributes atts)
                throws SAXException {
        m_domResultBuilder.startElement(uri, localName, qName,  atts);
    }
    
    /**
     * @return Returns the m_systemId.
     */
    public String getSystemId() {
        return m_systemId;
    }
    
    /**
     * TemplatesHandler interface method implementation
     * @return the templates that were constructed.
     */
    public Templates getTemplates() {
        // Null until endDocument has compiled the stylesheet without error.
        return m_templates;
    }
    
    /**
     * TemplatesHandler interface method implementation
     * @param systemID A System ID, the base URI is used to resolve all
     *                 relative URIs.
     */
    public void setSystemId(String systemID) {
        m_systemId = systemID;
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        m_domResultBuilder.startPrefixMapping(prefix, uri);
    }

    /**
     * Reset TemplatesHandler
     */ 
    public void reset() {
        m_domResultBuilder = null;
        m_domResult = null;
    }
    
}
