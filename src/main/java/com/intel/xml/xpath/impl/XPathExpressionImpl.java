/*
 * Runs one XPath expression string on a native engine behind the JAXP XPathExpression interface.
 * Each evaluation compiles the expression once per requested result type and caches the native id.
 * It then turns the context item into a peer id and offset: native ES documents already have a
 * peer, while other DOM trees are serialized by buildDOM and copied into a native document. The
 * engine runs under the shared XPathImpl permit, and Utils.typeConversion reads the same two maps
 * to turn node results back into DOM nodes. Both maps are reset when each evaluation starts, and
 * their streams are cleaned up when it ends.
 */
package com.intel.xml.xpath.impl;

import com.intel.xml.dom.impl.ESDocument;
import com.intel.xml.dom.impl.ESNode;
import com.intel.xml.util.nio.ByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathExpressionImpl implements XPathExpression {
	private long _expID = 0L;
	private String _expression = null;
	private UDFProxy _udfProxy = null;
	private NamespaceContext _nsCtx = null;
	private XPathVariableResolver _varResolver = null;
	
	/**
	 * Cached compiled ids, indexed STRING 0, BOOLEAN 1, NUMBER 2, NODE 3, NODESET 4; a 0 means
	 * that variant is not compiled yet.
	 */
	public long[] expIDArray = {0,0,0,0,0};
	
	/**
	 * Per-evaluation state that Utils reads through this instance as holder: peer id to root
	 * Document, and root Document to its DOMData.
	 */
	public HashMap peerToRootMap = null;
	public HashMap rootToDOMDataMap = null;
	
	/**
	 * Nothing is compiled here; evaluateNature overwrites _expID for the five cached result types,
	 * so expID is used only for other return types until then.
	 */
	public XPathExpressionImpl(long expID, String expStr, 
			UDFProxy udfProxy, XPathVariableResolver varResolver, NamespaceContext nsCtx) throws XPathExpressionException {
		_expression = expStr;
		_expID = expID;
		_udfProxy = udfProxy;
		_varResolver = varResolver;
		_nsCtx = nsCtx;
	}

	/**
	 * Builds QName(URI, local, prefix) in the order its constructor takes; with no resolver, every
	 * variable resolves to null.
	 */
	public Object getVariableValue(String prefix, String URI, String local) {
		if(_varResolver == null) return null;
		return _varResolver.resolveVariable(new QName(URI, local, prefix));
	}
	
	/**
	 * Unlike a missing variable resolver, a missing namespace context is an error rather than a
	 * null answer.
	 */
	public String getNamespaceURI(String prefix) throws XPathExpressionExceptionImpl {
		if(_nsCtx == null) throw new XPathExpressionExceptionImpl("No namespace resolver");
		
		return _nsCtx.getNamespaceURI(prefix);
	}

	public Object invokeUDF(String uri, String name, Object[] args) throws XPathExpressionException {
		if(_udfProxy != null) {
			return _udfProxy.invokeUDF(uri, name, args);
		}
		return null;
	}
	
	/**
	 * Evaluates natively, then converts the raw result for returnType; node results resolve
	 * through the maps filled during this call.
	 */
	public Object evaluate(Object contextItem, QName returnType) throws XPathExpressionException {
		Object resObj = evaluateNature(contextItem, returnType);
		
		return Utils.typeConversion(resObj, returnType, this);
	}
	
	public String evaluate(Object contextItem) throws XPathExpressionException {
		Object resObj = evaluateNature(contextItem, XPathConstants.STRING);
		return (String)Utils.typeConversion(resObj, XPathConstants.STRING, this);
	}
	
	/**
	 * A null source is evaluated with a null context, which reaches the engine as peer id 0. Parse
	 * and configuration failures are rethrown with their message only.
	 */
	public Object evaluate(InputSource source, QName returnType) throws XPathExpressionException {
		// Simple wrapper: build XML DOM from InputSource, and call the evaluate on that
		DocumentBuilderFactory docFactory = newDocumentBuilderFactory();
			    
		DocumentBuilder builder = null;
		Document doc = null;
		
		try {
			builder = docFactory.newDocumentBuilder();
		} catch(ParserConfigurationException e){
			throw new XPathExpressionExceptionImpl(e.getMessage());
		}
		
		if(source == null) {
			doc = null;
		} else {
			try {
				doc = builder.parse(source);
			} catch (SAXException e) {
				throw new XPathExpressionExceptionImpl(e.getMessage());
			} catch (IOException e) {
				throw new XPathExpressionExceptionImpl(e.getMessage());
			}
		}
		
		Object resObj = evaluateNature(doc, returnType);
		return Utils.typeConversion(resObj, returnType, this);
	}
	
	/**
	 * Same steps as the InputSource overload, fixed to STRING, with the converted result cast to
	 * String.
	 */
	public String evaluate(InputSource source) throws XPathExpressionException {
		DocumentBuilderFactory docFactory = newDocumentBuilderFactory();
		
		DocumentBuilder builder = null;
		Document doc = null;
		
		try {
			builder = docFactory.newDocumentBuilder();
		} catch(ParserConfigurationException e){
			throw new XPathExpressionExceptionImpl(e.getMessage());
		}
		
		if(source == null) {
			doc = null;
		} else {
			try {
				doc = builder.parse(source);
			} catch (SAXException e) {
				throw new XPathExpressionExceptionImpl(e.getMessage());
			} catch (IOException e) {
				throw new XPathExpressionExceptionImpl(e.getMessage());
			}
		}
		
		Object resObj = evaluateNature(doc, XPathConstants.STRING);
		return (String)Utils.typeConversion(resObj, XPathConstants.STRING, this);			
	}

	// factory that does not resolve external entities or load external DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		setFeatureIfSupported(docFactory, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureIfSupported(docFactory, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureIfSupported(docFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docFactory.setExpandEntityReferences(false);
		return docFactory;
	}

	/**
	 * Lets factory creation succeed on parsers that reject some of these feature names, while
	 * keeping the settings they accept.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory docFactory, String name, boolean value) {
		try {
			docFactory.setFeature(name, value);
		} catch(ParserConfigurationException e) {
			// feature not supported by this parser
		}
	}

	/**
	 * Returns the engine's raw result: a long[] of (offset, peer id) pairs for node types, or the
	 * value itself for other types. It must run before Utils.typeConversion, because it fills the
	 * maps that conversion reads.
	 */
	public Object evaluateNature(Object contextItem, QName returnType) throws XPathExpressionException {
		long timeStart = 0;
		long timeMiddle = 0;
		long timeEnd = 0;
		if(rootToDOMDataMap == null) { //lazy init to save creating cost
			rootToDOMDataMap = new HashMap(); 
		} else {
			rootToDOMDataMap.clear(); // rootToDOMMap is used for a single evaluation, and need to be reset
		}
		
		if(peerToRootMap == null) { //lazy init to save creating cost
			peerToRootMap = new HashMap(); 
		} else {
			peerToRootMap.clear(); // peerToRootMap is used for a single evaluation
		}
		
		Object resObj = null;
		
		// Return types other than the five below keep ANY mode and whatever _expID already holds.
		int rtype = XPathGlobal.EXPECT_RESULT_AS_ANY; //default setting
		
		if(returnType.equals(XPathConstants.STRING)) {
			rtype = XPathGlobal.EXPECT_RESULT_AS_STRING;
			if(expIDArray[0] == 0) {
				expIDArray[0] = compileExpression(_expression, rtype);
			}
		 	_expID = expIDArray[0];
		} else if(returnType.equals(XPathConstants.BOOLEAN)) {
			rtype = XPathGlobal.EXPECT_RESULT_AS_BOOLEAN;
			if(expIDArray[1] == 0) {
				expIDArray[1] = compileExpression(_expression, rtype);
			}
			_expID = expIDArray[1];
		} else if(returnType.equals(XPathConstants.NUMBER)) {
			rtype = XPathGlobal.EXPECT_RESULT_AS_NUMBER;
			if(expIDArray[2] == 0) {
				expIDArray[2] = compileExpression(_expression, rtype);
			}
			_expID = expIDArray[2];
		} else if(returnType.equals(XPathConstants.NODE)) {
			rtype = XPathGlobal.EXPECT_RESULT_AS_NODE;
			if(expIDArray[3] == 0) {
				expIDArray[3] = compileExpression(_expression, rtype);
			}
			_expID = expIDArray[3];
		} else if(returnType.equals(XPathConstants.NODESET)) {
			rtype = XPathGlobal.EXPECT_RESULT_AS_NODESET;
			if(expIDArray[4] == 0) {
				expIDArray[4] = compileExpression(_expression, rtype);
			}
			_expID = expIDArray[4];
		}
			
		// The permit caps concurrent native evaluations. It is acquired before the try, so the
		// finally block releases only a permit that was taken.
		try {
			XPathImpl.PERMIT_TO_XPATH.acquire();
		} catch (InterruptedException e) {
			throw new XPathExpressionExceptionImpl(e);
		}
		try {
			if(contextItem instanceof ESNode) { // native DOM typs
				if(contextItem instanceof ESDocument) { // root is a document		
					// Modified native documents are refused; an unmodified one has its peer
					// registered so that result pairs carrying it map back to it.
					if(((ESDocument)contextItem).isModified()) {
						throw new XPathExpressionException("Modified document not supported!");
					}

					long peerId = ((ESDocument)contextItem).getNativePeer();
					
					if(!peerToRootMap.containsKey(new Long(peerId))) {
						peerToRootMap.put(new Long(peerId), contextItem);
					}
					// For a native node, its position is its offset inside the native document.
					long off = ((ESNode)contextItem).getPosition();
					resObj = evalExpression(_expID, peerId, "", off, rtype, false);
				} else {
					if(((ESDocument)((ESNode)contextItem).getOwnerDocument()).isModified()) {
						throw new XPathExpressionException("Modified document not supported!");
					}
					long peerId = ((ESDocument)((ESNode)contextItem).getOwnerDocument()).getNativePeer();
					
					if(!peerToRootMap.containsKey(new Long(peerId))) {
						peerToRootMap.put(new Long(peerId), ((ESNode)contextItem).getOwnerDocument());
					}
					long off = ((ESNode)contextItem).getPosition();
					resObj = evalExpression(_expID, peerId, "", off, rtype, false);					
				}
			} else if(contextItem instanceof Node) { // third party DOM types
				Document doc = null;
				if(contextItem instanceof Document) {
					doc = (Document)contextItem;
				} else {
					doc = ((Node)contextItem).getOwnerDocument();
				}				
				
				DOMData data = null;

				long peerId = 0;
				
				// The map was cleared at the start of this call, so a third-party node always gets
				// a fresh native copy here, and peerId comes from that build.
				if(!rootToDOMDataMap.containsKey(doc)) {
					peerId = XPathExpressionImpl.buildDOM(doc, peerToRootMap, rootToDOMDataMap);
				}
				data= (DOMData)rootToDOMDataMap.get(doc);
			
				Long offset = null;
				long off = 0;
				// A node absent from NodeToOffset is evaluated at offset 0.
				if(data!=null && (offset = (Long)data.NodeToOffset.get(contextItem)) != null) {
					off = offset.longValue();
				} 
				resObj = evalExpression(_expID, peerId, "", off, rtype, true);
			} else if(contextItem instanceof DOMSource) {
				// The DOMSource node is cast to Document, and evaluation starts at offset 0.
				Document doc = (Document)((DOMSource)contextItem).getNode();

				long peerId = 0;
				
				if(!rootToDOMDataMap.containsKey(doc)) {
					peerId = XPathExpressionImpl.buildDOM((DOMSource)contextItem, peerToRootMap, rootToDOMDataMap);
				} else {
					peerId = ((DOMData)rootToDOMDataMap.get(doc)).peerId;
				}

				resObj = evalExpression(_expID, peerId, "", 0, rtype, true);
			} else if(contextItem == null) {
				// A null context is passed to the engine as peer 0 and offset 0.
				resObj = evalExpression(_expID, 0, "", 0, rtype, false);
			} else {
				throw new XPathExpressionException("Unsupported context!");
			}
		} catch(Exception e) {
			// Every failure, including the modified-document and unsupported-context checks, is
			// rethrown as XPathExpressionExceptionImpl carrying only the original message.
			throw new XPathExpressionExceptionImpl(e.getMessage());
		} finally {
			// Reached only after a successful acquire. It then frees the stream and symbol table
			// of each document bridged in this call, while the DOMData entries stay in the map
			// until the next evaluation clears it.
			XPathImpl.PERMIT_TO_XPATH.release();
	    	DOMData ddata = null;
	    	Iterator iter = rootToDOMDataMap.values().iterator();
	    	while(iter.hasNext()) {
	    		ddata = (DOMData)iter.next();
	    		if(ddata != null) {
		    		try {
			    		if(ddata.stream != null) {
			    			ddata.stream.cleanup();
			    		}
			    		if(ddata.symTable != null) {
			    			ddata.symTable.cleanup();
			    		}
		    		} catch (IOException e) {}
	    		}
	    	}
		}

		return resObj;	
	}
	
	public static long buildDOM(Document doc, HashMap peerToRootMap, HashMap rootToDOMDataMap) throws XPathExpressionException {
		return XPathExpressionImpl.buildDOM(new DOMSource(doc), peerToRootMap, rootToDOMDataMap);
	}
	
	/**
	 * Serializes the DOM tree into a GatheringEventStream and writes its symbol table into a
	 * second stream. It then builds a native document from duplicates of both atom arrays and
	 * returns its peer id. Either map may be null, and that registration is then skipped.
	 */
	public static long buildDOM(DOMSource source, HashMap peerToRootMap, HashMap rootToDOMDataMap) throws XPathExpressionException {
		// convert external DOM tree to ESII stream
		Document doc = (Document)source.getNode(); 
		
		// A placeholder DOMData with peer 0 is in place while ESIIConvert runs, since the
		// converter receives the same maps.
		if(rootToDOMDataMap != null && !rootToDOMDataMap.containsKey(doc)) {
			rootToDOMDataMap.put(doc, new DOMData(0));
		}
		
		ByteBufferPool byteBufferFactory = ByteBufferPool.getPool(Integer.valueOf(16384), true);
		GatheringEventStream stream = new GatheringEventStream(byteBufferFactory);
		
		try {
			ESIIConvert.convert(source, stream, peerToRootMap, rootToDOMDataMap);
		} catch(Exception e) {
			throw new XPathExpressionException("convert DOMSource to ESII Stream failed!");
		}			
		
		GatheringEventStream symbolTable = new GatheringEventStream(byteBufferFactory);
		stream.serializeSymbolTable(symbolTable);
		
		long nativePeer = buildNativeFromDOM(stream.duplicateAtoms(), symbolTable.duplicateAtoms());
		
		if(peerToRootMap != null) {
			peerToRootMap.put(new Long(nativePeer), doc);
		}
		
		// The streams are kept in DOMData so that evaluateNature can clean them up after the
		// native call.
		if(rootToDOMDataMap != null) {
			((DOMData)rootToDOMDataMap.get(doc)).peerId = nativePeer;
			((DOMData)rootToDOMDataMap.get(doc)).stream = stream;
			((DOMData)rootToDOMDataMap.get(doc)).symTable = symbolTable;
		} 
		return nativePeer;
	}

	/**
	 * The returned id is cached in expIDArray, where evaluateNature treats 0 as not yet compiled.
	 */
	private native long compileExpression(String expression, int resultType) throws XPathExpressionException;

	/**
	 * Evaluates a compiled id at the given offset in the document of peerId; isDom is true when
	 * that document was built from a third-party DOM.
	 */
	private native Object evalExpression(long expID, long peerId, String contextName, long offset, int resultType, boolean isDom) throws XPathExpressionException;
	
	public static native void destoryCompiledExpression(long expID);

	private static native long buildNativeFromDOM(ByteBuffer[] streamAtoms, ByteBuffer[] symbolAtoms);
}
