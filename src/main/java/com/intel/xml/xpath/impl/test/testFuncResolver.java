/*
 * Maps the namespaced name testfunc to a new testFunction for any arity; every other QName,
 * including testfunc in another namespace, resolves to null.
 */
package com.intel.xml.xpath.impl.test;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

public class testFuncResolver implements XPathFunctionResolver {

    public XPathFunction resolveFunction(QName functionName, int arity) {
        if ( functionName.equals( new QName("http://nss.intel.com", "testfunc"))){
            return new testFunction();
        }
        else
            return null;
    }

}
