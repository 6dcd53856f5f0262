/*
 * Implements the JAXP DocumentBuilder on top of an ESIIBuilder. The constructor copies the
 * namespace and validation settings from the factory and keeps the factory's attribute map. Each
 * parse call passes four things to the ESIIBuilder: the InputSource, this builder, those
 * attributes, and a directory derived from the source's system id. That directory is recomputed
 * into the shared xmlFilePath field on every call, so one builder instance cannot run two parses
 * at once. The ESIIBuilder is reset after every parse, whether it returns or throws.
 */
package com.intel.xml.dom.impl;

import com.intel.xml.esii.ESIIBuilder;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.validation.Schema;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ESDocumentBuilder extends DocumentBuilder {
	private EntityResolver entityResolver;
	private ErrorHandler errorHandler;
	private Schema schema;
	private boolean namespaceAware;
	private boolean validating;
	@SuppressWarnings("unused")
	private boolean xIncludeAware;
	private HashMap attributes;
	@SuppressWarnings("unused")
	private HashMap features;
	private ESIIBuilder esiiBuilder;
	/**
	 * Directory of the document currently being parsed; parse clears it and calcXmlPathFromSysId
	 * fills it for each call.
	 */
	String xmlFilePath="";

	public ESDocumentBuilder(ESDocumentBuilderFactory factory, HashMap attributes, HashMap features) {
		namespaceAware = factory.isNamespaceAware();
		validating = factory.isValidating();
		this.attributes = attributes;
		this.features = features;
		esiiBuilder = ESIIBuilder.newInstance();
	}

	public DOMImplementation getDOMImplementation() {
		return new ESDOMImplementation();
	}

	public boolean isNamespaceAware() {
		return namespaceAware;
	}

	public boolean isValidating() {
		return validating;
	}

	public Document newDocument() {
		return new ESDocument();
	}

	public Document parse(InputSource is) throws SAXException, IOException {
		try {
			// The directory is derived from each source's system id; without one it is empty.
			xmlFilePath = "";
			calcXmlPathFromSysId(is.getSystemId());
			return esiiBuilder.build(is, this, attributes, xmlFilePath);
		} finally {
			// Runs even when build throws, so a failed parse still leaves the ESIIBuilder reset
			// for the next call.
			esiiBuilder.reset();
		}
	}

	public void setEntityResolver(EntityResolver entityResolver) {
		this.entityResolver = entityResolver;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public Schema getSchema() {
		return this.schema;
	}

	public void setNamespaceAware(boolean namespaceAware) {
		this.namespaceAware = namespaceAware;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	public void setXIncludeAware(boolean includeAware) {
		this.xIncludeAware = includeAware;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	/**
	 * Returns the value of the given attribute.
	 * @param attrName
	 * @return object matched with the attribute name
	 */
	public Object getAttribute(String attrName) {
		// Reads the same map object the factory passed in, so attributes the factory sets later
		// are seen here too.
		return attributes.get(attrName);
	}

	/*
	 * Derives the directory of the XML document from its system id.
	 */
	private void calcXmlPathFromSysId(String systemId){
		if (systemId == null) {
			return;
		}
		if (systemId.startsWith("file:")) {
			// for the file
			int pos = -1;
			char sep = 0;
			
			// A forward slash wins; backslashes are only searched for when the id contains no '/'
			// at all.
			pos = systemId.lastIndexOf('/');
			if (pos < 0) {
				pos = systemId.lastIndexOf('\\');
				if (pos >= 0) {
					sep = '\\';
				}
			} else { // pos >= 0
				sep = '/';
			}
			
			String c = "";
			int firstPos = 0;
			if (sep != 0) {
				firstPos = systemId.indexOf(sep);
				c = systemId.substring(firstPos, firstPos + 1);
				while (c.charAt(0) == sep) {
					firstPos++;
					c = systemId.substring(firstPos, firstPos + 1);
				}
			}
			// The end index pos + 1 keeps the trailing separator, unlike the non-file branch
			// below.
			xmlFilePath = systemId.substring(firstPos, pos + 1);

			
			// A file directly under the root leaves the path empty.
			if (xmlFilePath.length() < 2 || xmlFilePath.charAt(1) != ':') { // no drive letter, so add a '/' first.
				xmlFilePath = '/' + xmlFilePath;
			}
			
		} else {
			// This is not for the file.
			systemId = systemId.replace('\\', '/');
			int pos = systemId.lastIndexOf('/');
			if (pos >= 0) {
				xmlFilePath = systemId.substring(0, pos);
			} else {
				xmlFilePath = systemId;
			}
		}

	}

}
