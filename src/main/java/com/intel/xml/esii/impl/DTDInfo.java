package com.intel.xml.esii.impl;

import com.intel.xml.dom.impl.ESElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class representing the Document Type Definition, including external and internal entities,
 * notations, unparsed entities, elements and attributes information from the DOCTYPE node.
 *
 * <pre><code>
 * Object Model Explored:
 * DOCTYPE
 * --Document
 * ------Entities
 * ----------Internal Entities
 * ----------External Entities
 * ----------Notations
 * ----------Unparsed Entities
 * ------Elements
 * ------Attributes
 * </code></pre>
 *
 */
public final class DTDInfo {
	/**
	 * Each list stays null until the first matching declaration is read, so callers must expect
	 * null rather than an empty list.
	 */
	private List m_entities = null;
	private List m_internalEntities = null;
	private List m_externalEntities = null;
	private List m_notations = null;
	private List m_unparsedEntities = null;
	private List m_attributes = null;
	private List m_elements = null;
	private String m_name = null;
	private String m_publicId = null;
	private String m_systemId = null;
	private String m_internalSubset = null;

	// Raw data buffer
	private char [] m_dataBuffer;
	private int m_bufferSize;
	private EventStream m_eventstream;

	/**
	 * Name index used only to drop repeated internal entity declarations; the first declaration of
	 * a name wins.
	 */
	private HashMap internalEntities = new HashMap();
	private HashMap externalEntities = new HashMap();

	// boolean to represent if the DTDInfo is empty
	private boolean empty;

	public DTDInfo(char [] dtdStream, EventStream stream) {
		m_dataBuffer = dtdStream;
		m_bufferSize = dtdStream.length;
		m_eventstream = stream;

		// All parsing happens here; the buffer and stream are dropped afterwards, so no method may
		// read them later.
		parseDTDStream();

		// We are done, clean up in case somebody tries to use this object.
		m_dataBuffer = null;
		m_bufferSize = 0;
		m_eventstream = null;
	}

	/**
	 * Returns the general entities.
	 * @return general entities as a List.
	 */
	public List getEntities() {
		return m_entities;
	}
	
	/**
	 * Returns the internal entities.
	 * @return internal entities as a List.
	 */
	public List getInternalEntities() {
		return m_internalEntities;
	}

	/**
	 * Returns the external entities.
	 * @return external entities as a List.
	 */
	public List getExternalEntities() {
		return m_externalEntities;
	}

	/**
	 * Returns the notations which are declared in the DTD.
	 * @return notations as a List.
	 */
	public List getNotations() {
		return m_notations;
	}

	/**
	 * Returns the unparsed entities.
	 * @return unparsed entities as a List.
	 */
	public List getUnparsedEntities() {
		return m_unparsedEntities;
	}	

	/**
	 * Returns the elements.
	 * @return elements as List.
	 */
	public List getElements(){
		return m_elements;
	}

	/**
	 * Return the attributes.
	 * @return attributes as List.
	 */
	public List getAttributes(){
		return m_attributes;
	}

	/**
	 * Returns the name of the document type.
	 * Returns null if there is not DOCTYPE.
	 * @return the name of the document type.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Returns the public ID.
	 * Returns null if there is not DOCTYPE.
	 * @return the public ID.
	 */
	public String getPublicId() {
		return m_publicId;
	}

	/**
	 * Returns the system ID.
	 * Returns null if there is not DOCTYPE.
	 * @return the system ID.
	 */
	public String getSystemId() {
		return m_systemId;
	}	

	/**
	 * Returns the internal subset.
	 * @return the internal subset.
	 */
	public String getInternalSubset() {
		return m_internalSubset;
	}
	
	/**
	 * Returns whether the DTDInfo is empty.
	 */
	public boolean isEmpty(){
		return empty;
	}
	

	/**
	 * Main DTD parsing method. Iterates over the event stream looking for the
	 * DTD events of interest and calling the appropriate methods to gather 
	 * the information.
	 */
	private void parseDTDStream(){
		// Any exception, such as a length running past the buffer end, stops parsing; whatever was
		// collected before it is kept.
		try{
			int eidx = 0; // event index
			boolean lexicalEvent = false;
			
			// A '\0' at the start of the buffer means there is no DTD.
			if(m_dataBuffer[eidx] == '\0'){
				empty = true;
				return;
			}
			
			// Two leading chars are skipped before the event loop begins; their contents are
			// copied but never read.
			char [] doctypeBuf = new char[2];

			// Internal buffer for the DOCTYPE event
			for (int k = 0; k < 2; k++){
				doctypeBuf[k] = m_dataBuffer[eidx++];
			}
			// Read events until the end of the buffer or the end of the DOCTYPE.
			while ((eidx < m_bufferSize) && !lexicalEvent) {
				// The event code is the low byte of the char, so a char of 0x00EA compares equal
				// to ESII_START_DTD.
				byte eventCode = (byte)m_dataBuffer[eidx++];

				switch (eventCode) {

				case EventStream.ESII_START_DTD:
					/*
					 * 0xEA is EVENT_DOCTYPE. 
					 */
					// Doctype = <name, systemid, publicid>
					// name
					int nLen = (int)(m_dataBuffer[eidx++]);
					m_name = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// systemid
					nLen = (int)(m_dataBuffer[eidx++]);
					m_systemId = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// publicid
					nLen = (int)(m_dataBuffer[eidx++]);
					m_publicId = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					break;

				case EventStream.ESII_END_DTD:
					/*
					 * 0xEB is EVENT_DOCTYPE_END. 
					 */
					// Reached the end of the internal dtd subset
					lexicalEvent = true;
					break;

				case EventStream.ESII_ENTITY:
					/*
					 * 0xEC is EVENT_ENTITY_DECL. 
					 */
					// <name, value>
					Entity entity;
					long entityValue;

					// name (based on the symbol table)
					int sid = (int) (m_dataBuffer[eidx++]);
					String name = m_eventstream.getSymbol(sid);
					// value
					long low = (long) (m_dataBuffer[eidx++]);
					long high = (long) (m_dataBuffer[eidx++]);
					// The value spans two chars, high part second: low = 0x0001 and high = 0x0002
					// give 0x20001.
					entityValue = high << 16 | low;
					entity = new Entity(name, entityValue, m_eventstream);
					if (m_entities == null) {
						m_entities = new ArrayList();
					}
					m_entities.add(entity);
					break;

				case EventStream.ESII_ATTRI_DECL:
					/*
					 * 0xED is EVENT_ATTR_DECL. 
					 */
					// <elem, name, type, mode, value>
					Attribute attr;

					// elem
					nLen = (int) (m_dataBuffer[eidx++]);
					String elem = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// name
					nLen = (int) (m_dataBuffer[eidx++]);
					name = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// type
					nLen = (int) (m_dataBuffer[eidx++]);
					String type = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// mode
					nLen = (int) (m_dataBuffer[eidx++]);
					String mode = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// value
					nLen = (int) (m_dataBuffer[eidx++]);
					String value = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					attr = new Attribute(elem, name, type, mode, value);
					if (m_attributes == null) {
						m_attributes = new ArrayList();
					}
					m_attributes.add(attr);
					break;

				case EventStream.ESII_ELEM_DECL:
					/*
					 * 0xEE is EVENT_ELEM_DECL. 
					 */

					// <name, model>
					Element elementDecl;

					// name
					int eLen = (int) (m_dataBuffer[eidx++]);
					String elemName = new String(m_dataBuffer, eidx, eLen);
					eidx += eLen;
					// model
					int eLen1 = (int) (m_dataBuffer[eidx++]);
					String elemModel = new String(m_dataBuffer, eidx, eLen1);
					eidx += eLen1;
					elementDecl = new Element(elemName, elemModel);
					if (m_elements == null) {
						m_elements = new ArrayList();
					}
					m_elements.add(elementDecl);
					break;

				case EventStream.ESII_EXTERNAL_ENTITY_DECL:
					/*
					 * 0xEF is EVENT_EXTERNAL_ENTITY_DECL. 
					 */
					// <name, systemId, publicId>
					NotationOrEEntity externalEntity;

					// name
					nLen = (int) (m_dataBuffer[eidx++]);
					String nName = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// systemId
					nLen = (int) (m_dataBuffer[eidx++]);
					String nSIdentifier = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// publicId
					nLen = (int) (m_dataBuffer[eidx++]);
					String nPIdentifier = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// Repeated external entity names are ignored, keeping the first declaration in
					// both the list and the map.
					if (!externalEntities.containsKey(nName)) {
						externalEntity = new NotationOrEEntity(nName, nPIdentifier,
								nSIdentifier);

						if (m_externalEntities == null) {
							m_externalEntities = new ArrayList();
						}
						m_externalEntities.add(externalEntity);
						externalEntities.put(nName, externalEntity);
					}
					break;

				case EventStream.ESII_INTERNAL_ENTITY_DECL:
					/*
					 * 0xF0 is EVENT_INTERNAL_ENTITY_DECL. 
					 */
					// <name, value>
					InternalEntity internalEntity;

					// name
					nLen = (int) (m_dataBuffer[eidx++]);
					String iName = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// value
					nLen = (int) (m_dataBuffer[eidx++]);
					String iValue = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// do not save these default entities
					if (!iName.equals("lt") && !iName.equals("gt")
							&& !iName.equals("amp") && !iName.equals("apos")
							&& !iName.equals("quot")
							&& !internalEntities.containsKey(iName)) {
						internalEntity = new InternalEntity(iName, iValue);

						if (m_internalEntities == null) {
							m_internalEntities = new ArrayList();
						}
						m_internalEntities.add(internalEntity);
						internalEntities.put(iName, internalEntity);
					}
					break;

				case EventStream.ESII_NOTATION_DECL:
					/*
					 * 0xF1 is NOTATION_DECL. 
					 */
					eidx = handleNotationDecl(eidx);
					break;

				case EventStream.ESII_UNPARSED_ENTITY:
					/*
					 * 0xF2 is DECL_UNPARSED_ENTITY. 
					 */
					// <Name, SystemId, PublicId, NotationId>
					UnparsedEntity ret;

					// name
					nLen = (int) (m_dataBuffer[eidx++]);
					String uNName = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// systemId
					nLen = (int) (m_dataBuffer[eidx++]);
					String uSystemId = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// publicId
					nLen = (int) (m_dataBuffer[eidx++]);
					String uPublicId = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;
					// notationId
					nLen = (int) (m_dataBuffer[eidx++]);
					String uNId = new String(m_dataBuffer, eidx, nLen);
					eidx += nLen;

					ret = new UnparsedEntity(uNName, uPublicId, uSystemId, uNId);
					if (m_unparsedEntities == null) {
						m_unparsedEntities = new ArrayList();
					}
					m_unparsedEntities.add(ret);
					break;
				}
			}
		} catch(Exception ex) {
			// This may indicate bad data in the buffer.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Handler method for DTD NOTATION declarations.
	 * 
	 * @param eidx - The current index into the event stream.
	 * @return the event stream index after the NOTATION declaration.
	 * @throws Exception if there is a problem handling the DTD declaration.
	 */
	private int handleNotationDecl(int eidx) throws Exception {
		int nLen;
		
		// <Name, SystemId, PublicId>
		// name
		nLen = (int) (m_dataBuffer[eidx++]);
		String notationName = new String(m_dataBuffer, eidx, nLen);
		eidx += nLen;
		// systemId
		nLen = (int) (m_dataBuffer[eidx++]);
		String notationSystemId = new String(m_dataBuffer,
				eidx, nLen);
		eidx += nLen;
		// publicId
		nLen = (int) (m_dataBuffer[eidx++]);
		String notationPublicId = new String(m_dataBuffer,
				eidx, nLen);
		eidx += nLen;

		NotationOrEEntity ret = null;
		// The constructor takes public id before system id, the reverse of the order they are
		// read.
		ret = new NotationOrEEntity(notationName,
				notationPublicId, notationSystemId);
		if (m_notations == null) {
			m_notations = new ArrayList();
		}

		m_notations.add(ret);
		return eidx;
	}

	/**
	 * Set the default attribute for an ESElement node.
	 * @param element the ESElement for which default attribute needs to be set. 
	 */
	public void setDefaultAttribute(ESElement element){
		// Copies defaulted attributes onto the element where it does not carry them already.
		if(this.m_attributes!= null //sanity check
				&& m_attributes.size()>0){ //sanity check 

			String elementName = element.getNodeName();

			for(int i=0;i<m_attributes.size();i++){
				Attribute attr = (Attribute)m_attributes.get(i);

				// #IMPLIED and #REQUIRED attributes have no default to apply.
				if(elementName.equals(attr.m_elem) 
						&& (!attr.getMode().equals("#IMPLIED"))
						&& (!attr.getMode().equals("#REQUIRED"))
						&& !element.hasAttribute(attr.getName())){
					// #IMPLIED attributes are not added
					String attrName = attr.getName();
					// Any prefix is dropped and the attribute set with no namespace, so "xml:lang"
					// becomes "lang".
					int pos = attrName.indexOf(':');
					if (pos > -1) {
						attrName = attrName.substring(pos + 1,attrName.length());
					}

					element.setAttributeNS(null,attrName,attr.getValue());
				}
			}
		}
	}

	/**
	 * Internal class representing a Notation or external entity within a DTD.
	 */
	public class NotationOrEEntity
	{
		String m_name = null;
		String m_publicId = null;
		String m_systemId = null;
		StringBuffer notationBuffer = new StringBuffer();

		/**
		 * Gets the name of the notation or external entity.
		 * @return the name of the notation or external entity.
		 */
		public String getName() {
			return m_name;
		}

		/**
		 * Gets the public id of the notation or external entity.
		 * @return the public id of the notation or external entity.
		 */
		public String getPublicId() {
			return m_publicId;
		}

		/**
		 * Gets the system id of the notation or external entity.
		 * @return the system id of the notation or external entity.
		 */
		public String getSystemId() {
			return m_systemId;
		}

		/**
		 * The markup is built once here, so later field changes do not reach toString; a non-null
		 * name with a null id throws NullPointerException.
		 */
		public NotationOrEEntity(String name, String publicId, String systemId) {
			m_name = name;
			m_publicId = publicId;
			m_systemId = systemId;
			// External entities are also written in NOTATION form, because both share this class.
			if (name != null) {
				notationBuffer.append("<!NOTATION ");
				notationBuffer.append(m_name);
				if (m_publicId.length() > 0) {
					notationBuffer.append(" PUBLIC \"" + m_publicId + "\"");
				}
				if (m_systemId.length() > 0) {
					notationBuffer.append(" SYSTEM \"" + m_systemId + "\"");
				}
				notationBuffer.append(">");
			}
		}
		public String toString() {
			return notationBuffer.toString();
		}		
	}

	/**
	 * Internal class representing an entity within a DTD.
	 */
	public class Entity
	{
		String m_name = null;
		long m_value = 0;
		Object m_owner = null;

		/**
		 * Get the name of the entity
		 * @return the name of the entity.
		 */
		public String getName() {
			return m_name;
		}

		/**
		 * Get the value of the entity.
		 * @return The value of the entity.
		 */
		public long getValue() {
			return m_value;
		}

		/**
		 * Get the owner of the entity.
		 * @return the owner of the entity.
		 */
		public Object getOwner() {
			return m_owner;
		}

		public Entity(String name, long value, Object stream) {
			m_name = name;
			m_value = value;
			m_owner = stream;
		}
	}

	/**
	 * Class representing an attribute within a DTD.
	 */
	public class Attribute
	{
		String m_elem = null;
		String m_name = null;
		String m_type = null;
		String m_mode = null;
		String m_value = null;

		/**
		 * Get the element name for the attribute.
		 * @return the element name.
		 */
		public String getElement() {
			return m_elem;
		}

		/**
		 * Get the name of the attribute.
		 * @return The attribute name.
		 */
		public String getName() {
			return m_name;
		}

		/**
		 * Get the type of the attribute.
		 * @return The type of the attribute.
		 */
		public String getType() {
			return m_type;
		}

		/**
		 * Get the mode of the attribute.
		 * @return The mode of the attribute.
		 */
		public String getMode() {
			return m_mode;
		}

		/**
		 * Get the value of the attribute.
		 * @return The value of the attribute.
		 */
		public String getValue() {
			return m_value;
		}

		public Attribute(String elem, String name, String type, String mode, String value) {
			m_elem = elem;
			m_name = name;
			m_type = type;
			m_mode = mode;
			m_value = value;
		}
	}

	/**
	 * Class representing an element within a DTD
	 */
	public class Element
	{
		String m_name = null;
		String m_model = null;

		/**
		 * Get the name of the element.
		 * @return the name of the Element.
		 */
		public String getName() {
			return m_name;
		}

		/**
		 * Get the content model of the element e.g. #PCDATA
		 * @return The content model.
		 */
		public String getModel() {
			return m_model;
		}

		public Element(String name, String model) {
			m_name = name;
			m_model = model;
		}		
	}

	/**
	 * Class representing an unparsed entity in a DTD.
	 */
	public class UnparsedEntity
	{
		String m_name = null;
		String m_publicId = null;
		String m_systemId = null;
		String m_notation = null;
		StringBuffer entityString = new StringBuffer();

		/**
		 * Get the name of the unparsed entity.
		 * @return the name of the unparsed entity.
		 */		
		public String getName() {
			return m_name;
		}

		/**
		 * Get the public id of the unparsed entity.
		 * @return the public id of the unparsed entity.
		 */		
		public String getPublicId() {
			return m_publicId;
		}

		/**
		 * Get the system id of the unparsed entity.
		 * @return the system id of the unparsed entity.
		 */				
		public String getSystemId() {
			return m_systemId;
		}

		/**
		 * Get the notation of the unparsed entity.
		 * @return the notation of the unparsed entity.
		 */				
		public String getNotation() {
			return m_notation;
		}

		public UnparsedEntity(String name, String publicId, String systemId, String notation) {
			m_name = name;
			m_publicId = publicId;
			m_systemId = systemId;
			m_notation = notation;

			entityString.append("<!ENTITY ");
			entityString.append(m_name);
			// With a public id the system id follows without a keyword; SYSTEM is written only
			// when the public id is absent or empty.
			if(publicId != null && publicId.length() > 0){
				entityString.append(" PUBLIC");
				entityString.append(" \"" + publicId + "\"");
				if(systemId != null && systemId.length()  > 0 ){
					entityString.append(" \"" + systemId + "\"");
				}
			}else if(systemId!=null && systemId.length() > 0){
				entityString.append(" SYSTEM");
				entityString.append(" \"" + systemId + "\"");
			}
			if(notation != null && notation.length()  > 0 ){
				entityString.append(" NDATA");
				entityString.append(" " + notation);
			}					
			entityString.append(">");
		}		

		public String toString(){		
			return entityString.toString();	
		}

	}

	/**
	 * Class representing an internal entity in a DTD.
	 */
	public class InternalEntity
	{
		String m_name = null;
		String m_value = null;
		StringBuffer entityString = new StringBuffer();

		/**
		 * Get the name of the internal entity.
		 * @return the name of the internal entity.
		 */						
		public String getName() {
			return m_name;
		}

		/**
		 * Get the value of the internal entity.
		 * @return the value of the internal entity.
		 */								
		public String getValue() {
			return m_value;
		}

		/**
		 * The value is quoted as is, so a value containing a double quote yields markup that does
		 * not round-trip.
		 */
		public InternalEntity(String name, String value) {
			m_name = name;
			m_value = value;
			entityString.append("<!ENTITY ");
			entityString.append(m_name);
			entityString.append(" \"" + m_value + "\"");
			entityString.append(">");
		}		

		public String toString(){		
			return entityString.toString();	
		}	
	}
}
