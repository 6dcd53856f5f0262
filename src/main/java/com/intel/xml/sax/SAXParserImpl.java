/*
 * Adapts an XMLReaderImpl to the JAXP SAXParser API, and also exposes it as a SAX1 Parser through
 * an XMLReaderAdapter around the same reader. Schema, namespace and validation queries, properties
 * and reset all go to that single reader.
 */
package com.intel.xml.sax;

import javax.xml.parsers.SAXParser;
import javax.xml.validation.Schema;

import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;

public final class SAXParserImpl extends SAXParser
{
	XMLReaderImpl m_xmlReader; // use XMLReader instead of a parser
	XMLReaderAdapter m_xmlReaderAdapter;

	public SAXParserImpl() {
		m_xmlReader = new XMLReaderImpl();
		m_xmlReaderAdapter = new XMLReaderAdapter (m_xmlReader);
	}

	public SAXParserImpl (XMLReaderImpl reader) {
		// A new reader is used rather than the factory's template, so later changes to this parser
		// do not reach the template.
		m_xmlReader = new XMLReaderImpl ();
		m_xmlReader.copyFeature (reader);
		m_xmlReaderAdapter = new XMLReaderAdapter (m_xmlReader);
	}


	public Parser getParser() throws SAXException
	{
		// This adapter wraps m_xmlReader, so settings made through either object act on the same
		// reader.
		return m_xmlReaderAdapter;
	}

	public XMLReader getXMLReader() throws SAXException
	{
		return m_xmlReader;
	}

	public Schema getSchema()
	{
		return m_xmlReader.getSchema();
	}

	public boolean isNamespaceAware()
	{
		return m_xmlReader.isNamespaceAware();
	}

	public boolean isValidating()
	{
		return m_xmlReader.isValidating();
	}

	public void setProperty(String name, Object value)
		throws SAXNotRecognizedException, SAXNotSupportedException
	{
		m_xmlReader.setProperty(name, value);
	}

	public Object getProperty(String name)
		throws SAXNotRecognizedException, SAXNotSupportedException
	{
		return m_xmlReader.getProperty(name);
	}

	public void reset()
	{
		m_xmlReader.reset();
	}
}
