/*
 * Routes an extension call to a handler chosen by its namespace URI. Four fixed Xalan Java
 * namespace URIs share one XalanJavaNamespaceHandler, which ignores the URI. Any other URI goes to
 * a shared default handler, which treats the URI itself as the class name. Both handlers are
 * created once in static initializers and reused for every call.
 */
package com.intel.xml.extentions.impl;

import com.intel.xml.extentions.ExtentionFunctionHandler;

import java.util.Hashtable;

import javax.xml.transform.TransformerException;

class ExtentionsProxy {
    private static final ExtentionFunctionHandler DEFAULT_UDF_HANDLER;
    
    static {
        DEFAULT_UDF_HANDLER = new ExtentionFunctionHandlerImpl();
    }
    
    private static final Hashtable URI_ALIASES = new Hashtable();
    
    static
    {
        ExtentionFunctionHandler xalanNsHandler = new XalanJavaNamespaceHandler();
        URI_ALIASES.put("http://xml.apache.org/xalan/java",
            xalanNsHandler);
        URI_ALIASES.put("http://xml.apache.org/xalan/xsltc",xalanNsHandler);
        URI_ALIASES.put("http://xml.apache.org/xalan/xsltc/java",
            xalanNsHandler);
        URI_ALIASES.put("http://xml.apache.org/xslt/java",xalanNsHandler);
    }
    
    /**
     * An exact string lookup, so a URI that differs in any character from the four registered ones
     * falls through to the default handler.
     */
    private static ExtentionFunctionHandler findHandler(String uri) {
        ExtentionFunctionHandler handler =
            (ExtentionFunctionHandler)URI_ALIASES.get(uri);
        
        if (handler == null) {
            handler = DEFAULT_UDF_HANDLER;
        }
        return handler;
    }
    public static Object invokeUDF(String uri, String name, Object[] params) throws Exception {
        // A call with no namespace URI is not dispatched and yields null.
        if (uri == null) {
            return null;
        }

        try {
            ExtentionFunctionHandler udfHandler = findHandler(uri);
            return udfHandler.invoke(uri, name, params);
        } catch (Exception e) {
            // Any failure, including a TransformerException from the handler, is wrapped once more
            // in a new TransformerException.
            throw new TransformerException(e);
        }
    }    
}
