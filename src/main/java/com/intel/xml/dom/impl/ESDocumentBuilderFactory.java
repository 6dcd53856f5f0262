/*
 * Creates ESDocumentBuilder instances and holds the JAXP configuration they start from. Only the
 * SAX validation and namespaces feature names are accepted; they map onto the inherited validating
 * and namespace-aware flags. The features map serves only as the set of known names. Attributes
 * are limited to the JAXP schema language and schema source properties. newDocumentBuilder checks
 * those attributes against the Schema object before handing the same attribute map to each new
 * builder.
 */
package com.intel.xml.dom.impl;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

public class ESDocumentBuilderFactory extends DocumentBuilderFactory {
	private static final String VALIDATION_FEATURE = "http://xml.org/sax/features/validation";
	private static final String NAMESPACES_FEATURE = "http://xml.org/sax/features/namespaces";
	private static final String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	
	/**
	 * Keys are the supported feature names; the values stay null because the flags themselves live
	 * in the inherited factory state.
	 */
	private HashMap features = new HashMap();
	private HashMap attributes;
	private Schema grammar;
	
	public ESDocumentBuilderFactory(){
		features.put(VALIDATION_FEATURE, null);
		features.put(NAMESPACES_FEATURE, null);
		attributes = new HashMap();
	}
	
	public DocumentBuilder newDocumentBuilder () throws ParserConfigurationException{
		// A Schema object combined with either schema property is rejected. Otherwise, a
		// validating factory that has a schema source but no schema language is rejected too.
		if(grammar != null && attributes != null){
			if(attributes.containsKey(SCHEMA_LANGUAGE)){
				throw new ParserConfigurationException("Schema already specified.");
			} else if(attributes.containsKey(SCHEMA_SOURCE)){
				throw new ParserConfigurationException("Schema already specified.");
			}
		} else if(isValidating()){
			if(getAttribute(SCHEMA_LANGUAGE) == null && getAttribute(SCHEMA_SOURCE) != null){
				throw new ParserConfigurationException("Schema language must be set.");
			}
		}
		
		ESDocumentBuilder builder = null;
		try {
			// The attribute map is passed by reference, so later setAttribute calls on this
			// factory change what already created builders see.
			builder = new ESDocumentBuilder(this, attributes,features);
			builder.setNamespaceAware(this.isNamespaceAware());
			builder.setValidating(this.isValidating());
			builder.setSchema(this.getSchema());
		} catch (Exception e) {
			throw new ParserConfigurationException("Can not create DocumentBuilder. "+e.getMessage());
		}
		return builder;
	}

	public void setFeature(String featureName, boolean featureValue) throws ParserConfigurationException {
		if(isSupportedFeature(featureName)){
			if(featureName.equals(VALIDATION_FEATURE)){
				setValidating(featureValue);
			}else if(featureName.equals(NAMESPACES_FEATURE)){
				setNamespaceAware(featureValue);
			}
		}else{
			throw new ParserConfigurationException("Feature "+ featureName + " is not supported.");
		}
	}

	public boolean getFeature(String featureName) throws ParserConfigurationException {
		boolean result = false;
		if(isSupportedFeature(featureName)){
			if(featureName.equals(VALIDATION_FEATURE)){
				result = isValidating();
			}else if(featureName.equals(NAMESPACES_FEATURE)){
				result = isNamespaceAware();
			}
		}else{
			throw new ParserConfigurationException("Feature "+ featureName + " is not supported.");
		}
		return result;
	}
	
	public Object getAttribute(String attribute) throws IllegalArgumentException {
		return attributes.get(attribute);
	}

	public void setAttribute(String attributeName, Object attributeValue) throws IllegalArgumentException {
		if(attributeName == null)
			throw new IllegalArgumentException("Attribute name must be set.");
		
		// Only the schema language and schema source names pass these checks and any other name
		// throws. The source may be set only after a language value is stored.
		if(!attributeName.equals(SCHEMA_LANGUAGE)){
			if( attributeName.equals(SCHEMA_SOURCE)){
				Object schemaLanguage = attributes.get(SCHEMA_LANGUAGE);
				if(schemaLanguage == null || schemaLanguage.equals(SCHEMA_LANGUAGE))
					throw new IllegalArgumentException("Property '"+SCHEMA_LANGUAGE+"' must be set before setting property '"+SCHEMA_SOURCE+"'.");
			}else{
					throw new IllegalArgumentException("Can not support attribute:" + attributeName);
			}
		}else{
			// The schema language must be a String. A null value is allowed and, below, removes
			// the entry.
			if(attributeValue != null){
				if(!(attributeValue instanceof String)){
					throw new IllegalArgumentException("ERROR:Attribute value must be a String");
				}
			}
		}
		
		try {
			// Setting null deletes the key, so getAttribute afterwards returns null as if it had
			// never been set.
			if(attributeValue != null){
				attributes.put(attributeName, attributeValue);
			}else{
				attributes.remove(attributeName);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Can not find attribute with the name:" + attributeName);
		}
	}

	public Schema getSchema() {
		return this.grammar;
	}
	
	public void setSchema(Schema grammar) {
		this.grammar = grammar;
	}
	
	/**
	 * Fixed at true regardless of any value given to setExpandEntityReferences.
	 */
	public boolean isExpandEntityReferences() {
		return true;
	}
	
	private boolean isSupportedFeature(String featureName){
		// A null name counts as unsupported, so setFeature and getFeature throw
		// ParserConfigurationException for it.
		return (featureName!= null && features.containsKey(featureName));
	}

}
