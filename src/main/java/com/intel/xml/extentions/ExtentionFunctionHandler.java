/*
 * Declares the contract for running an extension function, given a class name, a method name and
 * argument values, with failures raised as TransformerException.
 */
package com.intel.xml.extentions;

import javax.xml.transform.TransformerException;

public interface ExtentionFunctionHandler {
    
    public static final String XALANPREFIX = "xalan://";
    public static final String NEWSUFFIX = ".new";
    
    public Object invoke(String className, String methodName, Object[] params) 
        throws TransformerException;
}
