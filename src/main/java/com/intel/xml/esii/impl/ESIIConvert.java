/*
 * Converts XML given as a DOM tree, a SAX source, a Reader or an InputStream into an ESII event
 * stream by feeding SAX-style events to an InMemSAXHandler that writes into a
 * GatheringEventStream. DOM input is walked recursively by one of two printNode variants. The
 * variant that takes a DOMData also records, through markOffset, the stream position of each
 * element in two maps that link nodes and offsets both ways. SAX input is parsed with the handler
 * installed as both content handler and lexical handler, and external entity loading is turned off
 * on readers created here. Reader and InputStream input is wrapped in a SAXSource, converted, and
 * returned through the stream's duplicateAtoms.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.util.nio.ByteBufferPool;
import com.intel.xml.xpath.impl.DOMData;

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

/**
 * This class provides some functions which can convert DOM/SAX/Reader/InputStream into ESII stream.
 *
 */
public class ESIIConvert
{
    
    /**
     * Standard SAX property id for a LexicalHandler; registering the handler under it lets
     * comments and DTD events reach the stream as well as content events.
     */
    protected static final String LEXICAL_HANDLER_PROPERTY_ID = "http://xml.org/sax/properties/lexical-handler";

/**
 * This function converts a DOM into ESII stream
 * @param nd the root of the DOM
 * @param esiiSX the handler of the stream
 */
    public static void printNode(Node nd, InMemSAXHandler esiiSX)throws Exception
	{
		// A null node produces no events, so recursive calls need no further null handling.
		if (nd == null)
			return;
                // Attributes are gathered for every node type, but only the element branch passes
                // them on; for non-element nodes the DOM returns null here and the loop is
                // skipped.
                NamedNodeMap nnm = nd.getAttributes();
		AttributesImpl attributes = new AttributesImpl();
		
		if (nnm != null) {
			for (int i=0; i<nnm.getLength(); i++) {
				Node attr = nnm.item(i);
				// Null namespace, local name and value become empty strings, because DOM Level 1
				// attributes have no namespace or local name. The type is always "CDATA", since
				// the DOM keeps no declared attribute type.
				String uri=attr.getNamespaceURI();
				if (uri==null)
					uri="";
				String localname=attr.getLocalName();
				if (localname==null)
					localname="";
				String nodeValue=attr.getNodeValue();
				if (nodeValue==null)
					nodeValue="";
				attributes.addAttribute(uri,localname,attr.getNodeName(),"CDATA",nodeValue);
			}
		}
		String nodename = nd.getNodeName();
		// CDATA sections go out as text, as in the walk below; processing instructions and the
		// doctype get their own events, and entity references and fragments give their children.
		if ((nodename.equals("#text") && nd.getNodeType() == Node.TEXT_NODE)
				|| nd.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text and CDATA content both go out as plain characters events, so CDATA
                // boundaries are not kept in the stream.
                String ndvalue = nd.getNodeValue();
                esiiSX.characters(ndvalue.toCharArray(), 0, ndvalue.length());
                }
		else if (nodename.equals("#comment") && nd.getNodeType() == Node.COMMENT_NODE) {
                char[] val = nd.getNodeValue().toCharArray();
				esiiSX.comment(val, 0, val.length);
				} 
		else if (nd.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
				ProcessingInstruction pi = (ProcessingInstruction)nd;
				esiiSX.processingInstruction(pi.getTarget(), pi.getData());
				}
		else if (nd.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
				DocumentType dt = (DocumentType)nd;
				// The doctype is reported as an empty DTD, with startDTD and endDTD back to back
				// and none of its children visited.
				esiiSX.startDTD(dt.getName(), dt.getPublicId(), dt.getSystemId());
				esiiSX.endDTD();
				}
		else if (nd.getNodeType() == Node.ENTITY_REFERENCE_NODE
				|| nd.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                NodeList nodes = nd.getChildNodes();
                for (int i=0; i<nodes.getLength(); i++) {
                        Node n = nodes.item(i);
                        if (n != null)
                                printNode(n, esiiSX);
                        }
                }
        else if (nodename.equals("#document")) {
            esiiSX.startDocument();
                NodeList nodes = nd.getChildNodes();
                for (int i=0; i<nodes.getLength(); i++) {
                        Node n = nodes.item(i);
                        if (n != null)
                                printNode(n, esiiSX);
                        }
                esiiSX.endDocument();
                }
        else {
                String uri=nd.getNamespaceURI();
				if (uri==null) uri="";
				// The local name is passed as the DOM gives it and may be null for elements
				// created without namespaces.
				esiiSX.startElement(uri, nd.getLocalName(),nodename,attributes);
                NodeList nodes = nd.getChildNodes();
                for (int i=0; i<nodes.getLength(); i++) {
                        Node n = nodes.item(i);
                        if (n != null)
                                printNode(n, esiiSX);
                        }
                esiiSX.endElement(nd.getNamespaceURI(), nd.getLocalName(),nd.getNodeName());
                }
      
	}
    
    /**
 * This function converts a DOM into ESII stream
 * @param node the root of the DOM
 * @param esiiSX the handler of the stream
 * @param data the DOMData which contains the information of the DOM
 */
    public static void printNode(Node node, InMemSAXHandler esiiSX, DOMData data) throws Exception
    {
        if (node == null)
            return;
        // These handler fields are overwritten on every visit and not restored after the children
        // are walked. By the time endElement runs for an element, they hold the last descendant
        // visited.
        esiiSX.m_currentNode = node;
        esiiSX.m_currentDOMData = data;
        
        switch(node.getNodeType()){
                case Node.ELEMENT_NODE:
                    {
					NamedNodeMap nnm = node.getAttributes();
					AttributesImpl attributes = new AttributesImpl();
					
					if (nnm != null) {
						for (int i=0; i<nnm.getLength(); i++) {
							Node attr = nnm.item(i);
							String uri=attr.getNamespaceURI();
							if (uri==null)
								uri="";
							String localname=attr.getLocalName();
							if (localname==null)
								localname="";
							String nodeValue=attr.getNodeValue();
				if (nodeValue==null)
					nodeValue="";
							attributes.addAttribute(uri,localname,attr.getNodeName(),"CDATA",nodeValue);
						}
					}

					
                    String uri=node.getNamespaceURI();
					if (uri==null) uri="";
                    // The handler also gets the live DOM attribute map alongside the SAX copy
                    // built above.
                    esiiSX.m_currentNNM = nnm;
					esiiSX.startElement(uri, node.getLocalName(),node.getNodeName(),attributes);
                    // The element's offset is taken after startElement returns, so it is the
                    // stream's absolute position at that moment plus zero. Text, comments and
                    // processing instructions are never marked, only elements and, in convert, the
                    // root node.
                    markOffset(node, esiiSX.m_stream, 0, data);
                    NodeList nodes = node.getChildNodes();
                    for (int i=0; i<nodes.getLength(); i++) {
                        Node n = nodes.item(i);
                        if (n != null)
                            printNode(n, esiiSX, data);
                    }
                    esiiSX.endElement(node.getNamespaceURI(), node.getLocalName(),node.getNodeName());
                   	break;
                    }	
                // Fragments, documents and entity references emit no start or end events here;
                // callers wrap the walk in startDocument and endDocument themselves.
                case Node.DOCUMENT_FRAGMENT_NODE:
                case Node.DOCUMENT_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                    {
                    NodeList nodes = node.getChildNodes();
                    for (int i=0; i<nodes.getLength(); i++) {
                    Node n = nodes.item(i);
                    if (n != null)
                        printNode(n, esiiSX, data);
                    }
                    break;
                    }
                case Node.DOCUMENT_TYPE_NODE:
                    {       
                    // Unlike the two-argument variant, the doctype's children are walked between
                    // startDTD and endDTD. Entity and notation nodes fall into the default case
                    // and produce nothing.
                    DocumentType n = (DocumentType)node;
                    esiiSX.startDTD(n.getName(), n.getPublicId(), n.getSystemId());
                    NodeList nodes = node.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++) {
                            Node tmp = nodes.item(i);         
                            if (tmp != null)                  
                                    printNode(tmp, esiiSX, data);                    
                            }        
                    esiiSX.endDTD();
                    break;
                    }
                case Node.COMMENT_NODE:
                    {
                    String value = node.getNodeValue();
                    esiiSX.comment(value.toCharArray(), 0, value.length()); 
                    break;
                    }
                case Node.PROCESSING_INSTRUCTION_NODE:
            {
                ProcessingInstruction n = (ProcessingInstruction)node;
                        esiiSX.processingInstruction(n.getTarget(), n.getData());
            break;
            } 
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            {
            String ndvalue = node.getNodeValue();
            esiiSX.characters(ndvalue.toCharArray(), 0, ndvalue.length());
            break;
            }
            // Attributes and other node types produce no events and their children are not
            // visited.
            default:
            break;
        }
	}
	
        /**
         * Records the offset (stream absolute position plus pos) in both maps of the DOMData,
         * keeping the first entry for each key. For example, at absolute position 1200 with pos 0,
         * the key 1200 maps to the node. A second node later marked at 1200 still gets its own
         * NodeToOffset entry, but OffsetToNode keeps the first node. Any null argument makes this
         * a no-op.
         */
        public static void markOffset(Node nd, EventStream es, int pos, DOMData data) {
                if (nd==null || es==null || data==null)
                        return; 
                Long offset =new Long(es.getAbsolutePosition() + pos);
                if (!data.NodeToOffset.containsKey(nd))
                        data.NodeToOffset.put(nd,offset);
                if (!data.OffsetToNode.containsKey(offset))
                        data.OffsetToNode.put(offset,nd);
                return;
                }

        /**
         * Same as the variant above, but the caller supplies the absolute offset directly instead
         * of a stream and a delta.
         */
        public static void markOffset(Node nd, long pos, DOMData data) {
                if (nd == null || data == null)
                        return; 
                Long offset =new Long(pos);
                if (!data.NodeToOffset.containsKey(nd))
                        data.NodeToOffset.put(nd,offset);
                if (!data.OffsetToNode.containsKey(offset))
                        data.OffsetToNode.put(offset,nd);
                return;
                }
        /**
         * The node is cast to Document, so the DOMSource must hold a Document node or a
         * ClassCastException is thrown. If the document has no entry in rootToDOMDataMap, the data
         * is null and markOffset records nothing. The root is marked before startDocument, and the
         * document events are emitted here because the three-argument printNode emits none for a
         * Document node.
         */
        public static void convert(DOMSource domSource, GatheringEventStream eStream, WSStripInfo stripInfo,
                                   HashMap<Long, Document> peerToRootMap, HashMap<Document, DOMData> rootToDOMDataMap) throws Exception
        {
                InMemSAXHandler sh = new InMemSAXHandler(eStream, true, stripInfo);         
                Node nd = domSource.getNode();
                markOffset(nd, sh.m_stream, 0, rootToDOMDataMap.get((Document)nd));     
                sh.startDocument();
                printNode(nd, sh, rootToDOMDataMap.get((Document)nd));       
                sh.endDocument();       
        }
            
        /**
         * Same sequence as the previous overload, using a handler built without whitespace-strip
         * information.
         */
        public static void convert(DOMSource domSource, GatheringEventStream eStream, HashMap<Long, Document> peerToRootMap,
        HashMap<Document, DOMData> rootToDOMDataMap) throws Exception
        {
                InMemSAXHandler sh = new InMemSAXHandler(eStream, true);
				Node nd = domSource.getNode();
				markOffset(nd, sh.m_stream, 0, rootToDOMDataMap.get((Document)nd));
				sh.startDocument();
				printNode(nd, sh, rootToDOMDataMap.get((Document)nd));
				sh.endDocument();
        }
        
        /**
         * Uses the two-argument printNode, which emits document events only when the source holds
         * a Document node. An element root gives element events with no surrounding document
         * events, and no offsets are recorded.
         */
        public static void convert(DOMSource domSource, GatheringEventStream eStream) throws Exception    
        {   
            InMemSAXHandler sh = new InMemSAXHandler(eStream, true);
			Node nd = domSource.getNode();
			printNode(nd, sh);
		}
	


    /**
     * A reader created here gets external entities disabled and the handler installed. A reader
     * supplied by the source is only borrowed: its content handler and lexical handler are saved,
     * replaced for the parse, then put back once parse returns.
     */
    public static void convert(SAXSource saxSource, GatheringEventStream es) throws Exception
		{
			InMemSAXHandler handler = new InMemSAXHandler(es, true);
			XMLReader parser = saxSource.getXMLReader();
			if (parser == null) {
			    parser = XMLReaderFactory.createXMLReader();				
			    disableExternalEntities(parser);
			    parser.setContentHandler(handler);
			    parser.setProperty(LEXICAL_HANDLER_PROPERTY_ID, handler);
			    parser.parse(saxSource.getInputSource());
			}      
			else {  
			    ContentHandler contentHandler = parser.getContentHandler();
			    Object lexicalHandler = parser.getProperty(LEXICAL_HANDLER_PROPERTY_ID);            
			    parser.setContentHandler(handler);
			    parser.setProperty(LEXICAL_HANDLER_PROPERTY_ID, handler);
			    parser.parse(saxSource.getInputSource());
			    parser.setContentHandler(contentHandler);
			    parser.setProperty(LEXICAL_HANDLER_PROPERTY_ID, lexicalHandler);
			}           
                return;
		}  

	/**
	 * Builds a new stream on a pool obtained with 16384 and false, parses the characters through
	 * the SAX path, and returns the buffers that the stream's duplicateAtoms gives.
	 */
	public static ByteBuffer[] convert(Reader reader) throws Exception
		{
			ByteBufferPool pool = ByteBufferPool.getPool(new Integer(16384),false);       
			GatheringEventStream es = new GatheringEventStream(pool);         
			SAXSource sSource = new SAXSource(new InputSource(reader));      
			convert(sSource, es);      
			return es.duplicateAtoms();
		}    

	/**
	 * Same as the Reader overload, but the parser reads bytes and works out their encoding from
	 * the InputSource.
	 */
	public static ByteBuffer[] convert(InputStream inputstream) throws Exception
		{
			ByteBufferPool pool = ByteBufferPool.getPool(new Integer(16384),false);     
			GatheringEventStream es = new GatheringEventStream(pool);      
			SAXSource sSource = new SAXSource(new InputSource(inputstream));      
			convert(sSource, es);      
			return es.duplicateAtoms();
		}              
        
    /**
     * Prefers the reader already in the source. Otherwise it tries XMLReaderFactory and falls back
     * to a JAXP SAXParserFactory when the first attempt throws; a configuration failure there is
     * rethrown wrapped in a SAXException. Only readers created here have external entities
     * disabled; a supplied reader keeps its own settings.
     */
    private static XMLReader getXMLReader(SAXSource saxSource)
        throws SAXException
    {
        assert null != saxSource;
        
        // get a parser object
        XMLReader xmlReader = saxSource.getXMLReader();
        
        if (null == xmlReader)
        {
            try
            {
                // try to create a reader
                xmlReader = XMLReaderFactory.createXMLReader();
            }
            catch (SAXException e)
            {
                try
                {
                    // try another way to create a reader
                    xmlReader = SAXParserFactory.newInstance().newSAXParser()
                            .getXMLReader();
                }
                catch (ParserConfigurationException e1)
                {
                    throw new SAXException(e1);
                }
            }
            disableExternalEntities(xmlReader);
        }
        
        return xmlReader;
    }      

    /**
     * Each feature is set on its own, and a parser that rejects one goes on to the next.
     * SAXNotRecognizedException and SAXNotSupportedException are subclasses of SAXException, so an
     * unknown or unsupported feature does not stop the others from being applied.
     */
    private static void disableExternalEntities(XMLReader xmlReader)
    {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features)
        {
            try
            {
                xmlReader.setFeature(feature, false);
            }
            catch (SAXException e)
            {
                // feature not supported by this parser implementation
            }
        }
    }
    
    
    /**
     * When the source has no InputSource, one is built from the source's system id alone, so the
     * parser fetches the document from that id.
     */
    public static void convert(SAXSource saxSource, GatheringEventStream es, WSStripInfo stripInfo)
        throws SAXException, IOException
    {
        InMemSAXHandler handler = new InMemSAXHandler(es, true, stripInfo);     
        InputSource inputSource = saxSource.getInputSource();      
        if (null == inputSource)
        {
            inputSource = new InputSource();
            inputSource.setSystemId(saxSource.getSystemId());
        }
        
        XMLReader xmlReader = getXMLReader(saxSource);
        
        // Namespace processing is on and namespace-prefixes is off, so the handler receives URIs
        // and local names and xmlns declarations are not reported as attributes.
        xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);      
        
        xmlReader.setContentHandler(handler);      
        xmlReader.setProperty(LEXICAL_HANDLER_PROPERTY_ID, handler);    
        
            xmlReader.parse(inputSource);      
        }      
        
        /**
         * The null DOMData makes every markOffset call return at once, so no offsets are recorded.
         * Document events are emitted here because the three-argument printNode emits none for a
         * Document node.
         */
        public static void convert(DOMSource domSource, GatheringEventStream eStream, WSStripInfo stripInfo) throws Exception
        {
            InMemSAXHandler sh = new InMemSAXHandler(eStream, true, stripInfo);                 
            Node nd = domSource.getNode();       
            
            sh.startDocument();
            printNode(nd, sh, null);       
            sh.endDocument();      
        }   

}
