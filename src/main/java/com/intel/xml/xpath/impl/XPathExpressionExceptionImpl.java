/*
 * XPathExpressionException subclass thrown by the evaluation code, built from a message string or
 * from a wrapped cause.
 */
package com.intel.xml.xpath.impl;

import javax.xml.xpath.XPathExpressionException;

public class XPathExpressionExceptionImpl extends XPathExpressionException {

	private static final long serialVersionUID = 1L;

	public XPathExpressionExceptionImpl(String message) {
		super(message);
	}
	
	public XPathExpressionExceptionImpl(Throwable cause) {
		super(cause);
	}

}
