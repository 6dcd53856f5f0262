/*
 * Passes an XPath user-defined function call to a javax.xml.xpath XPathFunctionResolver. The
 * function is looked up by the QName made from the uri and name and by the argument count, then
 * evaluated with the arguments as a list. A missing resolver or an unresolved function raises
 * XPathExpressionExceptionImpl.
 */
package com.intel.xml.xpath.impl;

import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

/**
 * UDFProxy is a bridge from xpath engine and user define function
 */
public class UDFProxy {
    /**
     * Null until a resolver is set; until then invokeUDF always fails.
     */
    private XPathFunctionResolver _funcResolver = null;

    public void setXPathFunctionResolver(final XPathFunctionResolver resolver) {
        _funcResolver = resolver;
    }

    public XPathFunctionResolver getXPathFunctionResolver() {
        return _funcResolver;
    }

    public Object invokeUDF(final String uri, final String name, final Object[] args)
            throws XPathExpressionException {
        if (_funcResolver == null) {
            throw new XPathExpressionExceptionImpl("No function resolver");
        }
        // args.length is the arity passed to the resolver, so overloads are chosen by argument
        // count.
        final XPathFunction udfFunc = _funcResolver.resolveFunction(new QName(
                uri, name), args.length);
        if (udfFunc == null) {
            throw new XPathExpressionExceptionImpl("No function defined");
        }
        // Arrays.asList gives a fixed-size list view backed by the args array.
        return udfFunc.evaluate(Arrays.asList(args));
    }
}
