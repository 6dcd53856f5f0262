/*
 * XPathException subclass built from either a message or a cause, both passed straight to the
 * superclass.
 */
package com.intel.xml.xpath.impl;

import javax.xml.xpath.XPathException;

public class XPathExceptionImpl extends XPathException {

	private static final long serialVersionUID = 1L;

	public XPathExceptionImpl(String message) {
		super(message);
	}
	
	public XPathExceptionImpl(Throwable cause) {
		super(cause);
	}

}
