/*
 * JAXP XPathFactory that accepts only the standard DOM object model URI and hands out XPathImpl
 * instances, passing the variable and function resolvers when either one is set. Its static
 * initializer loads the native library inside a privileged block when the class is loaded.
 */
package com.intel.xml.xpath.impl;

import com.intel.xml.XMLToolkit;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;
import javax.xml.xpath.XPathFunctionResolver;
import javax.xml.xpath.XPathVariableResolver;

public class XPathFactoryImpl extends XPathFactory {
	private XPathVariableResolver _varResolver = null;
	private XPathFunctionResolver _funcResolver = null;
	
	/**
	 * Static, so it is shared by every factory; setThreadLimit ignores values of zero or less.
	 */
	private static int THREAD_LIMIT = 25;
	
	static {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
    		public Void run() {
    			XMLToolkit.loadNativeLibrary();
    			return null;
    		}
    	});
	}

	public XPathFactoryImpl() {
		super();
	}
	
	@Override
	public boolean isObjectModelSupported(String objectModel) {
		if("http://java.sun.com/jaxp/xpath/dom".equals(objectModel)) {
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * Features are not stored, and getFeature reports false for every name.
	 */
	@Override
	public void setFeature(String name, boolean value)
			throws XPathFactoryConfigurationException {
	 	
	}

	@Override
	public boolean getFeature(String name) throws XPathFactoryConfigurationException {
		return false;
	}
	
	public static void setThreadLimit(int limit) {
		if(limit <= 0) return;
		THREAD_LIMIT = limit;
	}
	
	public static int getThreadLimit() {
		return THREAD_LIMIT;
	}

	@Override
	public void setXPathVariableResolver(XPathVariableResolver resolver) {
		_varResolver = resolver;
	}

	@Override
	public void setXPathFunctionResolver(XPathFunctionResolver resolver) {
		_funcResolver = resolver;
	}

	@Override
	public XPath newXPath() {
		if(_varResolver == null && _funcResolver == null) {
			return new XPathImpl();
		} else {
			return new XPathImpl(_varResolver, _funcResolver);
		}
	}
}
