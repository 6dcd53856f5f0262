/*
 * Creates document types and documents for this DOM. createDocumentType checks the qualified name
 * before building an ESDocumentType. createDocument builds an ESDocument, attaches the doctype to
 * it and appends a root element made with createElementNS.
 */
package com.intel.xml.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

public class ESDOMImplementation implements DOMImplementation {

    private XMLNameValidator nameValidator = XMLNameValidator.getInstance();

	public boolean hasFeature(String feature, String version) {
		return DOMFeature.hasFeature(feature, version);
	}


	public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) throws DOMException {

		//Make sure the arguments are valid
        if(qualifiedName == null || !nameValidator.isXMLName(qualifiedName)){
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "The specified qualified name is not an XML name.");
        }

        // A leading colon is refused, and so is a second colon right after the first, e.g. :a and
        // a::b fail while a:b passes.
        int c = qualifiedName.indexOf(':');
        if(c == 0){
            throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
        }
        else if(c > 0){
			@SuppressWarnings("unused")
			String prefix = qualifiedName.substring(0,c);
            String local = qualifiedName.substring(c+1);
			
            if (local.startsWith(":")) {
            	throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            }	
        }

        return new ESDocumentType(qualifiedName, publicId, systemId);
    }

	public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) throws DOMException {
		// When all three arguments are null, an empty document with no root element is returned.
		if(namespaceURI == null && qualifiedName == null && doctype == null){
			return new ESDocument();
	    }
		
	    if(doctype != null){
	        // A doctype already owned by a document is refused.
	        if(doctype.getOwnerDocument() != null){
	           throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The doctype has already been used with a different document.");
	        }

	        if(doctype.getOwnerDocument() != null && !doctype.getOwnerDocument().getImplementation().equals(this)){
	           throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The doctype has been generated from other implementation.");
	        }
	     }
	        

		// The doctype is cast to ESDocumentType, so any other DocumentType implementation fails
		// with ClassCastException. Its owner is then set to the new document, which makes the
		// check above refuse it for any later document.
		ESDocument document = new ESDocument();

	    //insert document type
	    document.setDocumentType((ESDocumentType)doctype);
	    if(doctype != null){
	    	((ESDocumentType)doctype).ownerDocument = document;
	    }

	    //add the root element
	    Element rootElement  = document.createElementNS(namespaceURI, qualifiedName);
	    document.appendChild(rootElement);

	    return document;
	}

	/**
	 * Always returns null.
	 */
	public Object getFeature(String feature, String version) {
		return null;
	}


}
