/*
 * Implements the standard XPath interface by handing evaluation to the native method
 * evalExpression. compile packs the expression, UDF proxy, variable resolver and namespace context
 * into an XPathExpressionImpl and registers its native IDs with DrainCleaningManager via an
 * XPathNativeResource. Each evaluate overload, after parsing any InputSource, calls
 * evaluateDirect, which maps the QName to an XPathGlobal code, derives a native peer id and offset
 * from the context type, and returns the raw result that Utils.typeConversion then converts.
 * Evaluations on all instances share one static fair semaphore, while the two per-instance maps
 * are emptied at the start of each evaluateDirect call.
 */
package com.intel.xml.xpath.impl;

import com.intel.xml.dom.impl.ESDocument;
import com.intel.xml.dom.impl.ESNode;
import com.intel.xml.util.DrainCleaningManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFunctionResolver;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathImpl implements XPath {
    
    /**
     * Leaves every resolver null; _udfProxy also stays null until setXPathFunctionResolver is
     * called, so compile passes a null proxy and invokeUDF throws.
     */
    public XPathImpl(){}
    /**
     * XPathImpl
     * 
     * @param resolver XPathVariableResolver
     * @param functionResolver XPathFunctionResolver
     */
    public XPathImpl(XPathVariableResolver resolver, 
                        XPathFunctionResolver functionResolver) {
        // Going through the setters, rather than assigning fields, makes sure the UDF proxy is
        // created even when functionResolver is null.
        setXPathVariableResolver(resolver);
        setXPathFunctionResolver(functionResolver);
    }

    /**
     * setXPathVariableResolver
     * 
     * @param resolver XPathVariableResolver
     */
    public void setXPathVariableResolver(XPathVariableResolver resolver) {
        this._varResolver = resolver;
    }
    
    /**
     * getXPathVariableResolver
     * 
     * @return XPathVariableResolver
     */
    public XPathVariableResolver getXPathVariableResolver() {
        return _varResolver;
    }
    
    /**
     * setXPathFunctionResolver
     * 
     * @param resolver XPathFunctionResolver
     */
    public void setXPathFunctionResolver(XPathFunctionResolver resolver) {
        this._funcResolver = resolver;
        // The proxy is created once and kept; later calls only swap the resolver inside that same
        // proxy object.
        if (this._udfProxy == null) {
            this._udfProxy = new UDFProxy();
        }
        // A null resolver is passed on as is; no check is made here.
        _udfProxy.setXPathFunctionResolver(this._funcResolver);
    }
    
    /**
     * getXPathFunctionResolver
     * 
     * @return XPathFunctionResolver
     */
    public XPathFunctionResolver getXPathFunctionResolver() {
        return _funcResolver;
    }
    
    /**
     * setNamespaceContext
     * 
     * @param context NamespaceContext
     */
    public void setNamespaceContext(NamespaceContext context) {
        this._nsCtx = context;
    }
    
    /**
     * getNamespaceContext
     * 
     * @return NamespaceContext
     */
    public NamespaceContext getNamespaceContext() {
        return _nsCtx;
    }
    
    /**
     * getNamespaceURI
     * 
     * @param prefix String
     * @throws XPathExpressionExceptionImpl
     * @return String
     */
    public String getNamespaceURI(String prefix) throws XPathExpressionExceptionImpl {
        // A missing context is reported as an XPath exception rather than failing on the null
        // field.
        if (_nsCtx == null) {
            throw new XPathExpressionExceptionImpl("No namespace resolver");
        }
        return _nsCtx.getNamespaceURI(prefix);
    }
    
    /**
     * compile
     * 
     * @param expression String
     * @throws XPathExpressionException
     * @return XPathExpression
     */
    public XPathExpression compile(String expression) 
            throws XPathExpressionException {
        // The resolver and context references are read now, so a later setXPathVariableResolver or
        // setNamespaceContext replaces the fields without changing what this expression already
        // holds.
        XPathExpressionImpl exp = new XPathExpressionImpl(
                0, expression, _udfProxy, this._varResolver, this._nsCtx);
        // The resource's close destroys each nonzero ID in exp.expIDArray, so the native compiled
        // forms of this expression and its nested parts are freed through DrainCleaningManager.
        XPathNativeResource nRes = new XPathNativeResource(exp.expIDArray);
        DrainCleaningManager.registerNativeResource(exp, nRes);
        
        return exp;
    }

    public Object evaluate(String expression, Object contextItem, QName returnType)
            throws XPathExpressionException {
        // The native result comes back untyped and is converted here to the requested QName type,
        // with this instance passed to the converter.
        Object resObj = evaluateDirect(expression, contextItem, returnType);
        return Utils.typeConversion(resObj, returnType, this);
    }

    public String evaluate(String expression, Object contextItem) 
            throws XPathExpressionException {
        // Same path with the type fixed to STRING, so the cast of the converted result to String
        // relies on Utils.typeConversion honouring that type.
        Object resObj = evaluateDirect(expression, contextItem, XPathConstants.STRING);
        return (String)Utils.typeConversion(resObj, XPathConstants.STRING, this);
    }

    public Object evaluate(String expression, InputSource source, QName returnType)
            throws XPathExpressionException {
        // A fresh factory and builder are made on every call; nothing is cached between
        // evaluations.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Features must be set on the factory before newDocumentBuilder, because a builder takes
        // the factory's settings when it is created.
        disableExternalEntities(docFactory);
        DocumentBuilder builder = null;
        Document doc = null;
        try {
            builder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new XPathExpressionExceptionImpl(e.getMessage());
        }
        
        // A null source gives a null context, which evaluateDirect sends to the native evaluator
        // with peer id 0.
        if (source == null) {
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
    	
        Object resObj = evaluateDirect(expression, doc, returnType);
        return Utils.typeConversion(resObj, returnType, this);
    }

    /**
     * Same parsing steps as the QName overload, with the result type fixed to STRING.
     */
    public String evaluate(String expression, InputSource source) 
            throws XPathExpressionException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        disableExternalEntities(docFactory);
        DocumentBuilder builder = null;
        Document doc = null;
        try {
            builder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new XPathExpressionExceptionImpl(e.getMessage());
        }
        
        if (source == null) {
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
    	
        Object resObj = evaluateDirect(expression, doc, XPathConstants.STRING);
        return (String)Utils.typeConversion(resObj, XPathConstants.STRING, this);
    }

    /**
     * Turns off resolving of external entities and DTDs where the parser supports it
     * 
     * @param docFactory DocumentBuilderFactory
     */
    private static void disableExternalEntities(DocumentBuilderFactory docFactory) {
        // Each feature is set in its own try, so a parser that rejects one feature still gets the
        // others turned off.
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (int i = 0; i < features.length; i++) {
            try {
                docFactory.setFeature(features[i], false);
            } catch (ParserConfigurationException e) {
                //Feature not supported by this parser
            }
        }
        // XInclude processing is also turned off so parsed input cannot pull in further documents
        // that way.
        docFactory.setXIncludeAware(false);
    }

    /**
     * getVariableValue
     * 
     * @param prefix String
     * @param URI String
     * @param local String
     * @throws XPathExpressionException
     * @return Object
     */
    public Object getVariableValue(String prefix, String URI, String local) 
            throws XPathExpressionException {
        // Fails with an XPath exception when no resolver was set, instead of dereferencing null.
        if (_varResolver == null) {
            throw new XPathExpressionExceptionImpl("No variable resolver");
        }
        // QName's constructor takes namespace URI, local part, then prefix, which differs from
        // this method's parameter order.
        QName varname = new QName(URI, local, prefix);
        return _varResolver.resolveVariable(varname);
    }
    
    /**
     * 
     * @param URI String
     * @param local String
     * @param args Object[]
     * @throws XPathExpressionException
     * @return Object
     */
    public Object invokeUDF(String URI, String local, Object args[])
            throws XPathExpressionException {
        // _udfProxy is assigned only in setXPathFunctionResolver, so it is null exactly when that
        // setter was never called.
        if (_udfProxy == null) {
            throw new XPathExpressionExceptionImpl("No UDF proxy defined");
        }
        return _udfProxy.invokeUDF(URI, local, args);
    }

    /**
     * 
     * @param expression String
     * @param contextItem Object
     * @param returnType QName
     * @throws XPathExpressionException 
     * @return Object
     */
    private Object evaluateDirect(String expression, Object contextItem, 
            QName returnType) throws XPathExpressionException {
        //Timing values, not used
        long timeStart = 0, timeMiddle = 0, timeEnd = 0;
        
        //Before evaluation we should cleane HashMaps
        if (rootToDOMDataMap == null) {
            // The maps are allocated on the first call and cleared on later ones, so each
            // evaluation starts with both maps empty.
            rootToDOMDataMap = new HashMap();
        } else {
            rootToDOMDataMap.clear();
        }
        if (peerToRootMap == null) {
            peerToRootMap = new HashMap();
        } else {
            peerToRootMap.clear();
        }
        
        Object resObj = null;
        // Any QName other than the five checked below, for example a custom one, keeps the ANY
        // code; NUMBER, for instance, becomes 8.
        int rtype = XPathGlobal.EXPECT_RESULT_AS_ANY;
        if (returnType.equals(XPathConstants.STRING)) {
            rtype = XPathGlobal.EXPECT_RESULT_AS_STRING;
        } else if (returnType.equals(XPathConstants.BOOLEAN)) {
            rtype = XPathGlobal.EXPECT_RESULT_AS_BOOLEAN;
        } else if (returnType.equals(XPathConstants.NUMBER)) {
            rtype = XPathGlobal.EXPECT_RESULT_AS_NUMBER;
        } else if (returnType.equals(XPathConstants.NODE)) {
            rtype = XPathGlobal.EXPECT_RESULT_AS_NODE;
        } else if (returnType.equals(XPathConstants.NODESET)) {
            rtype = XPathGlobal.EXPECT_RESULT_AS_NODESET;
        }                
                
        // The permit is acquired before the try, so the finally releases only a permit that was
        // taken.
        try {
            // The semaphore is static, so this blocks when the thread limit of evaluations is
            // already running across all XPathImpl instances, and waiters are served in arrival
            // order.
            PERMIT_TO_XPATH.acquire();
        } catch (InterruptedException e) {
            throw new XPathExpressionExceptionImpl(e);
        }
        try {
            //---- ESNode support is Here ----
            if (contextItem instanceof ESNode) {
                // A document is its own root, so its native peer is used directly; other ESNode
                // kinds take the peer of their owner document.
                if (contextItem instanceof ESDocument) {
                    //Do not support modified document.
                    if (((ESDocument)contextItem).isModified()) {
                        throw new XPathExpressionException("Modified document not supported!");
                    }
                    long peerId = 0;
                    peerId = ((ESDocument)contextItem).getNativePeer();
                    if (!peerToRootMap.containsKey(new Long(peerId))) {
                        peerToRootMap.put(new Long(peerId), contextItem);
                    }
                    // The node's position is passed as the native offset at which evaluation
                    // starts.
                    long off = ((ESNode)contextItem).getPosition();
                    resObj = evalExpression(expression, peerId, "", off, rtype, false);
                } else {
                    // Do not support modified document.
                    if (((ESDocument)((ESNode)contextItem).getOwnerDocument()).isModified()) {
                        throw new XPathExpressionException("Modified document not supported!");
                    }
                    long peerId = 0;
                    peerId = ((ESDocument)((ESNode)contextItem).getOwnerDocument())
                                                               .getNativePeer();
                    if (!peerToRootMap.containsKey(new Long(peerId))) {
                        peerToRootMap.put(new Long(peerId), ((ESNode)contextItem).getOwnerDocument());
                    }
                    long off = ((ESNode)contextItem).getPosition();
                    resObj = evalExpression(expression, peerId, "", off, rtype, false);
                }
            } else
            if (contextItem instanceof Node) {
                // A plain DOM node is evaluated against its Document: the node itself when it is
                // one, otherwise its owner.
                Document doc = null;
                if (contextItem instanceof Document) {
                    doc = (Document)contextItem;
                } else {
                    doc = ((Node)contextItem).getOwnerDocument();
                }
                
                DOMData data = null;
                long peerId = 0;
                // buildDOM receives both maps and returns the peer id handed to the native call.
                if (!rootToDOMDataMap.containsKey(doc)) {
                    peerId = XPathExpressionImpl.buildDOM(doc,
                                                          this.peerToRootMap, rootToDOMDataMap);
                }
                data = (DOMData) rootToDOMDataMap.get(doc);
                Long offset = null;
                long off = 0;
                // When no DOMData exists or the context node has no NodeToOffset entry, the offset
                // stays 0.
                if (data != null && 
                      (offset = (Long) data.NodeToOffset.get(contextItem)) != null) {
                      off = offset.longValue();
                }
                // docFlag is true on the paths that go through buildDOM and false for ESNode and
                // null contexts.
                resObj = evalExpression(expression, peerId, "", off, rtype, true);
            } else if (contextItem instanceof DOMSource) {
                // The DOMSource must wrap a Document; any other node fails this cast and is
                // reported through the catch as an XPathExpressionException.
                Document doc = (Document)((DOMSource)contextItem).getNode();
                long peerId = 0;
                if (!rootToDOMDataMap.containsKey(doc)) {
                    peerId = XPathExpressionImpl.buildDOM((DOMSource)contextItem,
                                                          this.peerToRootMap, rootToDOMDataMap);
                } else {
                    // An already built document reuses the peer id stored in its DOMData.
                    peerId = ((DOMData) rootToDOMDataMap.get(doc)).peerId;
                }
                // Offset 0 is always used here, since a DOMSource has no separate context node.
                resObj = evalExpression(expression, peerId, "", 0, rtype, true);
            } else if (contextItem == null) {
                // A null context is evaluated with peer id 0 and offset 0, with no document behind
                // it.
                resObj = evalExpression(expression, 0, "", 0, rtype, false);
            } else {
                // Any other context type, such as a String, is rejected.
                throw new XPathExpressionException("Unsupported context!");
            }
        } catch (Exception e) {
            // Every failure, including the XPathExpressionExceptions thrown above, is rewrapped
            // with only its message, so the original cause is not attached.
            throw new XPathExpressionExceptionImpl(e.getMessage());
        } finally {
            // The permit is released before stream cleanup, so cleanup never holds up other
            // threads waiting to evaluate.
            PERMIT_TO_XPATH.release();
            
            //After evaluation we should cleane streams
            DOMData ddata = null;
            // Each DOMData's stream and symbol table are cleaned after every evaluation, even a
            // failed one; an IOException on one entry is ignored and the loop carries on with the
            // rest.
            Iterator iter = rootToDOMDataMap.values().iterator();
            while (iter.hasNext()) {
                ddata = (DOMData) iter.next();
                if (ddata != null) {
                    try {
                        if (ddata.stream != null) {
                            ddata.stream.cleanup();
                        }
                        if (ddata.symTable != null) {
                            ddata.symTable.cleanup();
                        }
                    } catch (IOException ex) {
                        //Ignored
                    }
                }
            }
        }

        // The raw native result is returned unconverted; each public evaluate applies
        // Utils.typeConversion itself.
        return resObj;
    }

    /**
     * invoke native function to evaluate expression
     * 
     * @param expression String
     * @param peerId long
     * @param contextProjection String
     * @param offset long
     * @param returnType int
     * @param docFlag boolean
     * @throws XPathExpressionException
     * @return Object
     */
    private native Object evalExpression(String expression, long peerId, 
            String contextProjection, long offset, int returnType, 
            boolean docFlag) throws XPathExpressionException;

    /**
     * reset
     */
    public void reset() {
    }

    /**
     * Returned by getXPathVariableResolver and used by getVariableValue and compile; null unless
     * set.
     */
    private XPathVariableResolver _varResolver = null;
    private XPathFunctionResolver _funcResolver = null;
    /**
     * Used by getNamespaceURI and passed to compiled expressions; null unless set.
     */
    private NamespaceContext _nsCtx = null;
    /**
     * Wraps _funcResolver for user-defined functions; created by setXPathFunctionResolver and
     * passed to compile.
     */
    private UDFProxy _udfProxy = null;

    /** HashMap list for the document caching */
    public HashMap peerToRootMap = null;
    /**
     * Keyed by Document and holding DOMData, whose peerId, NodeToOffset, stream and symTable
     * evaluateDirect reads; only the current evaluation's entries are kept.
     */
    public HashMap rootToDOMDataMap = null;

    
    /** Controlling the concurrency */
    public static final Semaphore PERMIT_TO_XPATH = new Semaphore(
            XPathFactoryImpl.getThreadLimit() /*Threads limitation*/,
            true /*to free the oldest waiting thread at first*/);
}
