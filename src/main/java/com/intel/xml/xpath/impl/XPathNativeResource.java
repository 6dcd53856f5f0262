package com.intel.xml.xpath.impl;

import com.intel.xml.util.NativeResource;

/**
 * XPathNativeResource is a reference to native pointer under XPath.<br>
 * It contains Array of IDs for all compiled expressions that are parts of 
 * current expression.
 */
public final class XPathNativeResource implements NativeResource {
    
    /**
     * Constructor to initialize IDs
     * @param idArray IDs of nested compiled expressions
     */
    public XPathNativeResource(long[] idArray) {
        // The array is stored as given; entries of 0 mark expressions that were never compiled and
        // are skipped on close.
        this.expIDArray = idArray;
    }
    
    /**
     * Close method to destroy the native compiled expressions
     */
    public void close() {
        // Each non-zero ID is destroyed independently, so a null array or zero entries are
        // harmless.
        if (this.expIDArray != null) {
            for (int i=0; i<expIDArray.length; i++) {
                if (expIDArray[i] != 0) {
                    XPathExpressionImpl.destoryCompiledExpression(expIDArray[i]);
                }
            }
        }
    }
    
    /** Array of expression IDs.*/
    private long[] expIDArray = null; 
}
