/*
 * Converts XML input into an event stream by driving an InMemSAXHandler that writes events into a
 * GatheringEventStream. DOM input is walked recursively by printNode, which replays each node as a
 * SAX call. The three-argument printNode also publishes the node being visited on the handler and
 * records element offsets in a DOMData through markOffset. SAX input is parsed with the handler
 * installed as both content and lexical handler. The Reader and InputStream variants build their
 * own pooled stream and return its duplicateAtoms result.
 */
package com.intel.xml.xpath.impl;

import com.intel.xml.esii.impl.WSStripInfo;
import com.intel.xml.util.nio.ByteBufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLReaderFactory;

public class ESIIConvert 
{
    /**
     * Standard SAX property name for installing a LexicalHandler, through which the parser
     * delivers comments, CDATA bounds and DTD events to the handler.
     */
    protected static final String LEXICAL_HANDLER_PROPERTY_ID = 
        "http://xml.org/sax/properties/lexical-handler";

    /**
     * Walks a DOM subtree and chooses each node's event by its node name and type. It records no
     * offsets and publishes no current node. It fires startDocument and endDocument itself when it
     * meets a document node.
     */
    public static void printNode(Node nd, InMemSAXHandler esiiSX) 
    throws Exception
    {
        if (null == nd)
        {
            return;
        }
        
        // Attributes are gathered before the node type is known; DOM returns a null map for
        // non-element nodes, so the list stays empty there.
        NamedNodeMap nnm = nd.getAttributes();
        AttributesImpl attributes=new AttributesImpl();
        if (null != nnm)
        {
            for (int i=0; i<nnm.getLength(); ++i)
            {
                Node attr = nnm.item(i);

                // A null namespace means the attribute is in no namespace; SAX uses the empty
                // string for that.
                String uri = attr.getNamespaceURI();
                if (null == uri)
                {
                    uri = "";
                }

                // Attributes created without namespace support have a null local name; it is sent
                // as an empty string, and the full name still goes in the qName slot.
                String localname = attr.getLocalName();
                if (null == localname)
                {
                    localname = "";
                }
                String nodeValue = attr.getNodeValue();
                if (null == nodeValue)
                {
                    nodeValue="";
                }

                // Every attribute is typed "CDATA". Namespace declarations held in the DOM
                // attribute map are passed on as ordinary attributes.
                attributes.addAttribute(uri, localname, attr.getNodeName(),
                        "CDATA", nodeValue);
            }
        } 
        
        String nodename = nd.getNodeName();
        // CDATA sections go out as text, as in the walk below; processing instructions and the
        // doctype get their own events, and entity references and fragments give their children.
        if ((nodename.equals("#text") && nd.getNodeType() == Node.TEXT_NODE)
                || nd.getNodeType() == Node.CDATA_SECTION_NODE)
        {
            String ndvalue = nd.getNodeValue();
            esiiSX.characters(ndvalue.toCharArray(), 0, ndvalue.length());
        }
        else if (nodename.equals("#comment") &&
                nd.getNodeType() == Node.COMMENT_NODE)
        {
            char[] val = nd.getNodeValue().toCharArray();
            esiiSX.comment(val, 0, val.length);
        }
        else if (nd.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
        {
            ProcessingInstruction pi = (ProcessingInstruction) nd;
            esiiSX.processingInstruction(pi.getTarget(), pi.getData());
        }
        else if (nd.getNodeType() == Node.DOCUMENT_TYPE_NODE)
        {
            DocumentType dt = (DocumentType) nd;
            // Only the doctype's name and its public and system ids are sent; its children are not
            // visited here, so startDTD and endDTD are adjacent.
            esiiSX.startDTD(dt.getName(), dt.getPublicId(), dt.getSystemId());
            esiiSX.endDTD();
        }
        else if (nd.getNodeType() == Node.ENTITY_REFERENCE_NODE
                || nd.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
        {
            // Entity references and fragments produce no event of their own, only their children's
            // events.
            NodeList nodes=nd.getChildNodes();

            for (int i=0; i<nodes.getLength(); ++i)
            {
                Node n = nodes.item(i);
                if (n != null)
                {
                    printNode(n, esiiSX);
                }
            }
        }
        else if (nodename.equals("#document"))
        {
            // Document events are fired only when the walk starts at a document node; a subtree
            // started at an element produces no document events.
            esiiSX.startDocument();
            
            NodeList nodes=nd.getChildNodes();
            
            for (int i=0; i<nodes.getLength(); ++i)
            {
                Node n = nodes.item(i);
                if (null != n)
                {
                    printNode(n, esiiSX);
                }
            }
            
            esiiSX.endDocument();
        }
        else
        {
            // Every node not matched above lands here and is treated as an element, including
            // element nodes themselves. The URI is normalized to "" but the local name is passed
            // as is.
            String uri = nd.getNamespaceURI();
            if (null == uri)
            {
                uri = "";
            }
            esiiSX.startElement(uri, nd.getLocalName(), nodename, attributes);
            
            NodeList nodes=nd.getChildNodes();

            for (int i=0; i<nodes.getLength(); ++i)
            {
                Node n = nodes.item(i);
                if (n != null)
                {
                    printNode(n, esiiSX);
                }
            }
            
            esiiSX.endElement(
                    nd.getNamespaceURI(), nd.getLocalName(), nd.getNodeName());
        }           
    }
    
    /**
     * Walks a DOM subtree by node type for a document that has a DOMData. Before each node's
     * events it stores that node and the DOMData on the handler, so the handler can see which DOM
     * node the events come from. It never fires startDocument or endDocument; the convert methods
     * wrap the call with them.
     */
    public static void printNode(
            Node node, InMemSAXHandler esiiSX, DOMData data) 
    throws Exception
    {
        if (null == node)
        {
            return;
        }
        
        // These fields are overwritten at every visited node and never restored. When an element's
        // endElement fires, they still point at the last descendant visited. For an element with
        // one text child, the fields hold the text node at that point.
        esiiSX.m_currentNode = node;
        esiiSX.m_currentDOMData = data;

        switch (node.getNodeType())
        {
            // Container nodes give no events of their own; only their children are visited, with
            // the same DOMData.
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.ENTITY_REFERENCE_NODE:
                // Document/DocumentFragment/EntityReference - iterate through StartElem
                NodeList nodes=node.getChildNodes();
                for (int i=0; i<nodes.getLength(); ++i)
                {
                    Node n = nodes.item(i);
                    if (null != n)
                    {
                        printNode(n, esiiSX, data);
                    }
                }
                break;
            // Unlike the two-argument walk, the doctype's children are visited between startDTD
            // and endDTD.
            case Node.DOCUMENT_TYPE_NODE:
                // Document Type Node - need to fire startDTD and endDTD 
                // events. Within startDTD/endDTD pair there are other 
                // events  - EntityResolver, LexicalHandler etc. - but we do 
                // not track them currently.
                DocumentType dt = (DocumentType)node;
                esiiSX.startDTD(dt.getName(), dt.getPublicId(), dt.getSystemId());
                NodeList nodes2=node.getChildNodes();
                for (int i=0; i<nodes2.getLength(); ++i)
                {
                    Node tmp = nodes2.item(i);
                    if (null != tmp)
                    {
                        printNode(tmp, esiiSX, data);
                    }
                }
                esiiSX.endDTD();
                break;
            case Node.ELEMENT_NODE:
                // Element - start a new element; process its attributes and 
                // content
                NamedNodeMap nnm = node.getAttributes();
                // A fresh list is built for each element, so the handler can keep the object it
                // receives.
                AttributesImpl attributes = new AttributesImpl();

                if (nnm != null)
                {
                    for (int i=0; i<nnm.getLength(); ++i)
                    {
                        Node attr = nnm.item(i);

                        String uri = attr.getNamespaceURI();
                        if (null == uri)
                        {
                            uri = "";
                        }

                        String localname = attr.getLocalName();
                        if (null == localname){
                            localname = "";
                        }
                        String nodeValue = attr.getNodeValue();
                        
                        if (null == nodeValue)
                        {
                            nodeValue="";
                        }

                        attributes.addAttribute(uri, localname, 
                                attr.getNodeName(), "CDATA", nodeValue);
                    }
                } 
                
                String uri = node.getNamespaceURI();
                if (null == uri)
                {
                    uri="";
                }
                // The raw DOM attribute map is exposed alongside the copied SAX attributes; it is
                // null when the element has no attribute map.
                esiiSX.m_currentNNM = nnm;
                esiiSX.startElement(
                        uri, node.getLocalName(), node.getNodeName(), 
                        	attributes);

                // The offset is read after startElement returns, with no extra displacement. The
                // element is therefore mapped to the stream's absolute position at that moment.
                // Nothing is recorded if the handler's stream or the DOMData is null.
                markOffset(node, esiiSX.m_stream, 0, data);

                NodeList children = node.getChildNodes();

                for (int i=0; i<children.getLength(); ++i)
                {
                    Node tmp = children.item(i);
                    if (tmp != null)
                    {
                        printNode(tmp, esiiSX, data);
                    }
                }

                esiiSX.endElement(node.getNamespaceURI(), node.getLocalName(), 
                        node.getNodeName());
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                // PI - process it using the SAX handler
                ProcessingInstruction pi = (ProcessingInstruction) node;
                esiiSX.processingInstruction(pi.getTarget(), pi.getData());
                break;

            // Text falls through to the CDATA case, so both emit a single characters call. No
            // startCDATA or endCDATA events are sent, so CDATA boundaries are lost.
            case Node.TEXT_NODE:
                // Text - fire a characters event
            case Node.CDATA_SECTION_NODE:
                // CDATA - here we do not differentiate between text and CDATA
                String ndvalue = node.getNodeValue();
                esiiSX.characters(ndvalue.toCharArray(), 0, ndvalue.length());
                break;

            case Node.COMMENT_NODE:
                // Comment - write the comment using lexical handler
                String value = node.getNodeValue();
                esiiSX.comment(value.toCharArray(), 0, value.length());
                break;
        
            // Entity, notation and attribute nodes reached here produce no events.
            default:
                // Entities and notations are ignored
                break;
            }
    }
    
    /*
    * Map a DOM node to its offset. 
    */
    public static void markOffset(Node nd, EventStream es, int pos, 
            DOMData data)
    {
        // Returns quietly on any null argument, which lets callers pass a DOMData that may be
        // absent.
        if (nd == null || es == null || data == null)
        {
            return;
        }
        
        // The key is the stream's absolute position plus pos. It is boxed as a Long, so both maps
        // compare offsets by value.
        Long offset = new Long(es.getAbsolutePosition() + pos);
        // The first recording wins on each side. A node revisited keeps its first offset. An
        // offset already taken keeps its first node, even if another node is later marked at the
        // same position.
        if (!data.NodeToOffset.containsKey(nd))
        {
            data.NodeToOffset.put(nd, offset);
        }
        if (!data.OffsetToNode.containsKey(offset))
        {
            data.OffsetToNode.put(offset, nd);
        }
    }
    
    /*
     * Map a DOM node to its offset. 
     */
     public static void markOffset(Node nd, long pos, DOMData data)
     {
         // Same first-recording-wins rule as above, but the caller supplies the absolute offset
         // directly instead of reading it from a stream.
         if (nd == null || data == null)
         {
        	 return;
         }
         
         Long offset = new Long(pos); 
         if (!data.NodeToOffset.containsKey(nd))
         {
        	 data.NodeToOffset.put(nd, offset);
         }
         if (!data.OffsetToNode.containsKey(offset))
         {
        	 data.OffsetToNode.put(offset, nd);
         }
     }
         
    /**
     * The DOMSource node must be a Document, or the casts throw ClassCastException. The document's
     * DOMData comes from rootToDOMDataMap; if there is no entry, markOffset does nothing and no
     * offsets are recorded. The events are still written.
     */
    public static void convert
        (DOMSource domSource, GatheringEventStream eStream, 
                WSStripInfo stripInfo, HashMap peerToRootMap, 
                HashMap rootToDOMDataMap) 
    throws Exception
    {
        // Get a SAX Handler that will write events in eStream
        InMemSAXHandler sh = new InMemSAXHandler(eStream, true, stripInfo);
        Node nd = domSource.getNode();
        
    	// The document node is marked before startDocument. It is therefore mapped to the stream
    	// position before any of this conversion's events.
    	markOffset (nd, sh.m_stream, 0, (DOMData)rootToDOMDataMap.get ((Document) nd));
    	sh.startDocument();
        printNode(
            nd, sh, (DOMData)rootToDOMDataMap.get ((Document)nd));
        sh.endDocument();
    }
    
    /**
     * Same sequence as the variant above, but the handler is built without whitespace-strip
     * information.
     */
    public static void convert
        (DOMSource domSource, GatheringEventStream eStream, 
        		HashMap peerToRootMap, HashMap rootToDOMDataMap) 
    throws Exception
    {
        // Get a SAX Handler that will write events in eStream
        InMemSAXHandler sh = new InMemSAXHandler(eStream, true);
        Node nd = domSource.getNode();
        
    	markOffset (nd, sh.m_stream, 0, (DOMData)rootToDOMDataMap.get ((Document) nd));
    	sh.startDocument();
        printNode(
            nd, sh, (DOMData)rootToDOMDataMap.get ((Document)nd));
        sh.endDocument();
    }
    
    /**
     * Uses the two-argument walk, so no offsets are recorded and no current node is published.
     * Document events come only from printNode, and only when the node is a document.
     */
    public static void convert(DOMSource domSource,
            GatheringEventStream eStream) 
    throws Exception
    {
        // Get a SAX Handler that will write events in eStream
        InMemSAXHandler sh=new InMemSAXHandler(eStream, true);
        Node nd = domSource.getNode();
        printNode(nd, sh);
    }
    
    /**
     * If the source has no reader, a default one is created with external entities disabled, and
     * the handler is simply installed. A supplied reader instead has its handlers swapped in for
     * the parse and put back afterwards.
     */
    public static void convert(SAXSource saxSource, GatheringEventStream es) 
    throws Exception
    {
        InMemSAXHandler handler = new InMemSAXHandler(es, true);
        XMLReader parser = saxSource.getXMLReader();
        
        if (parser == null)
        {
            parser = XMLReaderFactory.createXMLReader();
            disableExternalEntities(parser);
            parser.setContentHandler(handler);
            parser.setProperty(LEXICAL_HANDLER_PROPERTY_ID, handler);
            parser.parse(saxSource.getInputSource());
        }
        else
        {
            // The caller's handlers are saved before this handler replaces them.
            ContentHandler contentHandler = parser.getContentHandler();
            Object lexicalHandler = 
                parser.getProperty(LEXICAL_HANDLER_PROPERTY_ID);
            
            parser.setContentHandler(handler);
            parser.setProperty(LEXICAL_HANDLER_PROPERTY_ID, handler);
            
            parser.parse(saxSource.getInputSource());
            
            // This restore runs only if parse returns normally; if parse throws, the supplied
            // reader keeps this handler installed.
            parser.setContentHandler(contentHandler);
            parser.setProperty(LEXICAL_HANDLER_PROPERTY_ID, lexicalHandler);            
        }
    }
    
    public static ByteBuffer[] convert(Reader reader) 
    throws Exception
    {
        // The pool comes from ByteBufferPool.getPool for 16384 with false. The source carries no
        // reader, so the SAX convert above creates one with external entities disabled.
        ByteBufferPool pool = 
            ByteBufferPool.getPool(new Integer(16384), false);
        GatheringEventStream es = new GatheringEventStream(pool);
        SAXSource sSource = new SAXSource(new InputSource(reader));
        convert(sSource, es);

        return es.duplicateAtoms();
    }
    
    public static ByteBuffer[] convert(InputStream inputstream)
    throws Exception
    {
        // Same sequence as the Reader variant, but reading bytes, so the parser works out the
        // character encoding itself.
        ByteBufferPool pool = ByteBufferPool.getPool(new Integer(16384), false);
        GatheringEventStream es = new GatheringEventStream(pool);
        SAXSource sSource = new SAXSource(new InputSource(inputstream));
        convert(sSource, es);
        
        return es.duplicateAtoms();
    }

    /**
     * A reader already on the source is returned as is, without changing its features. If
     * XMLReaderFactory cannot create a default reader, the JAXP SAXParserFactory is tried. A
     * ParserConfigurationException from that path is wrapped in a SAXException.
     */
    private static XMLReader getXMLReader(SAXSource saxSource)
        throws SAXException
    {
        XMLReader xmlReader = saxSource.getXMLReader();
        
        if (null == xmlReader)
        {
            try
            {
                xmlReader = XMLReaderFactory.createXMLReader(); 
            }
            catch(SAXException e)
            {
                try
                {
                    xmlReader = 
                        SAXParserFactory.newInstance().newSAXParser().
                            getXMLReader();
                }
                catch(ParserConfigurationException e1)
                {
                    throw new SAXException(e1);
                }
            }
            disableExternalEntities(xmlReader);
        }
        return xmlReader;
    }

    private static void disableExternalEntities(XMLReader xmlReader)
    {
        // The first two are standard SAX feature names. The third is a parser-specific name from
        // the Apache parser.
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is set on its own. SAXNotRecognizedException and SAXNotSupportedException
        // are SAXException subclasses, so a parser lacking one feature still gets the others set.
        for (String feature : features)
        {
            try
            {
                xmlReader.setFeature(feature, false);
            }
            catch (SAXException e)
            {
                // Feature not available in this parser implementation
            }
        }
    }
    
    /**
     * Unlike the two-argument SAX convert, this one installs the handler on a supplied reader
     * without putting the old handlers back. It also forces namespace processing on.
     */
    public static void convert(SAXSource saxSource, GatheringEventStream es, 
    		WSStripInfo stripInfo) 
    throws SAXException, IOException
    {
        InMemSAXHandler handler = new InMemSAXHandler(es, true, stripInfo);
        
        InputSource inputSource = saxSource.getInputSource();
        // With no InputSource, the parser loads the document from the source's system id.
        if (null == inputSource)
        {
            inputSource = new InputSource();
            inputSource.setSystemId(saxSource.getSystemId());
        }
        
        XMLReader xmlReader = getXMLReader(saxSource);

        // We ignore prefixes completely - we only deal with expanded qNames 
        // when namespaces are used.
        xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", 
                false);
        // With namespaces on and namespace-prefixes off, SAX reports URI and local name for each
        // name. xmlns declarations then arrive as prefix-mapping events, not as attributes.
        xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
        
        xmlReader.setContentHandler(handler);
        xmlReader.setProperty(LEXICAL_HANDLER_PROPERTY_ID, handler);
        xmlReader.parse(inputSource);
    }
    
    /**
     * The three-argument walk runs with a null DOMData, so every markOffset call returns at once
     * and no offsets are recorded. The handler's current DOMData is set to null at each node.
     */
    public static void convert(DOMSource domSource, GatheringEventStream eStream, WSStripInfo stripInfo) 
    throws Exception
    {
        // Get a SAX Handler that will write events in eStream
        InMemSAXHandler sh = new InMemSAXHandler(eStream, true, stripInfo);
        Node nd = domSource.getNode();
        sh.startDocument();
        printNode(nd, sh, null);
        sh.endDocument();
    }    
}
