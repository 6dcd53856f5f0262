/*
 * Drops the namespace URI and resolves the call from the method name alone. The name may carry a
 * dotted class prefix or rely on the first argument's class.
 */
package com.intel.xml.extentions.impl;

import javax.xml.transform.TransformerException;

public class XalanJavaNamespaceHandler extends ExtentionFunctionHandlerImpl {
    @Override
    public Object invoke(String uri, String methodName, Object[] params)
        throws TransformerException 
    {
        return super.invoke(null, methodName, params);
    }
}
