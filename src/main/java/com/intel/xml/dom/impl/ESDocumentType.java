/*
 * Implements a DOM document type node whose name, public id and system id come either from
 * constructor arguments or from a DTDInfo. Entities and notations are built from that DTDInfo on
 * request: getEntities makes a new map on every call, while getNotations builds its map once and
 * keeps it. Without a DTDInfo, both maps come back empty and the internal subset is null.
 */
package com.intel.xml.dom.impl;

import com.intel.xml.esii.impl.DTDInfo;

import java.util.List;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ESDocumentType extends ESNode implements DocumentType {
	private DTDInfo dtdInfo;
	private String name;
	private String publicId;
	private String systemId;
	private NotationMap notationMap;
	

	public ESDocumentType(DTDInfo dtdInfo) {
		// Chains with all three values null, so a null dtdInfo leaves the name and both ids null.
		this(null, null, null);
		if (dtdInfo != null) {
			this.dtdInfo = dtdInfo;

			this.name = dtdInfo.getName();
			this.publicId = dtdInfo.getPublicId();
			this.systemId = dtdInfo.getSystemId();
		}
	}

	public ESDocumentType(String name) {
		this(name, null, null);
	}

	public ESDocumentType(String name, String publicId) {
		this(name, publicId, null);
	}

	public ESDocumentType(String name, String publicId, String systemId) {
		// Created with no owner document; the entity and notation nodes made below use whatever
		// ownerDocument holds when they are requested.
		super(null, 0, -1);
		this.name = name;
		this.publicId = publicId;
		this.systemId = systemId;
	}

	public NamedNodeMap getEntities() {
		EntitiesMap entitiesMap = new
			EntitiesMap(NamedNodeMapImpl.READ_WRITE, ownerDocument, null);
		if (dtdInfo == null) {
			return entitiesMap;
		}
		List ielist = dtdInfo.getInternalEntities();
		List exList = dtdInfo.getExternalEntities();
		List uelist = dtdInfo.getUnparsedEntities();
		List enlist = dtdInfo.getEntities();
		// General entities are added first, and each entity's numeric value is used both to build
		// it and, as a decimal string, as its value. Internal entities follow with their text
		// value, then external ones with an empty value. Unparsed ones come last, carrying a
		// notation name and ids but no value.
		if(enlist != null) {
			for(int i = 0; i < enlist.size(); i++) {
				DTDInfo.Entity e = (DTDInfo.Entity)enlist.get(i);
				ESEntity entity = new ESEntity(this.ownerDocument, e.getValue());
				entity.setEntityName(e.getName());
				entity.setEntityValue(Long.toString(e.getValue()));
				entitiesMap.addNamedItem(entity);
			}
		}
		if (ielist != null) {
			for (int i = 0; i < ielist.size(); i++) {
				ESEntity entity = new ESEntity(this.ownerDocument, 0, -1L);
				DTDInfo.InternalEntity internalEntity = (DTDInfo.InternalEntity) ielist.get(i);
				entity.setEntityName(internalEntity.getName());
				entity.setEntityValue(internalEntity.getValue());
				entitiesMap.addNamedItem(entity);
			}
		}
		if (exList != null) {
			for( int i = 0; i < exList.size(); i++) {
				ESEntity entity = new ESEntity(this.ownerDocument, 0, -1L);
				DTDInfo.NotationOrEEntity e = (DTDInfo.NotationOrEEntity)exList.get(i);
				entity.setEntityName(e.getName());
				entity.setEntityValue("");
				entitiesMap.addNamedItem(entity);
			}
		}
		if (uelist != null) {
			for (int i = 0; i <uelist.size(); i++) {
				ESEntity entity = new ESEntity(this.ownerDocument, 0, -1L);
				DTDInfo.UnparsedEntity unparsedEntity = (DTDInfo.UnparsedEntity) uelist.get(i);
				entity.setEntityName(unparsedEntity.getName());
				entity.setNotationName(unparsedEntity.getNotation());
				entity.setPublicId(unparsedEntity.getPublicId());
				entity.setSystemId(unparsedEntity.getSystemId());
				entitiesMap.addNamedItem(entity);
			}
		}
		return entitiesMap;
	}

	public String getInternalSubset() {
		if (this.dtdInfo == null) {
			return null;
		}
		List enlist = dtdInfo.getEntities();
		List ntlist = dtdInfo.getNotations();
		StringBuffer sb = new StringBuffer();
		// Entities come first, then notations, each written as its toString text plus a newline.
		// If neither list adds anything, the result is null rather than an empty string.
		if(enlist != null){
			for(int i = 0; i < enlist.size(); i++) {
				DTDInfo.Entity entity = (DTDInfo.Entity)enlist.get(i);
				sb.append(entity.toString() + "\n");
			}
		}
		if(ntlist != null){
			for(int i = 0; i < ntlist.size(); i++) {
				DTDInfo.NotationOrEEntity entity = (DTDInfo.NotationOrEEntity)ntlist.get(i);
				sb.append(entity.toString() + "\n");
			}
		}
        return sb.length() == 0 ? null :sb.toString();
	}

	public NamedNodeMap getNotations() {
		// Built only on the first call, so later changes to the DTDInfo notation list are not
		// reflected. Notations are appended straight to attrList rather than through addNamedItem.
		if (notationMap == null) {
			notationMap = new NotationMap(NamedNodeMapImpl.READ_WRITE, ownerDocument, null);
			List ntlist = dtdInfo == null ? null : dtdInfo.getNotations();
			if(ntlist != null) {
				for(int i = 0; i < ntlist.size(); i++) {
					DTDInfo.NotationOrEEntity noe = (DTDInfo.NotationOrEEntity)ntlist.get(i);
					ESNotation notation = new ESNotation(this.ownerDocument, noe);
					notation.setNotationContent(noe);
					notationMap.attrList.add(notation);
				}
			}
		}
		return notationMap;
	}

	public String getName() {
		return this.name;
	}

	public String getPublicId() {
		return this.publicId;
	}

	public String getSystemId() {
		return this.systemId;
	}

	public short getNodeType() {
		return Node.DOCUMENT_TYPE_NODE;
	}

	/**
	 * The node name is the doctype name, which is null when neither the arguments nor the DTDInfo
	 * supplied one.
	 */
	public String getNodeName(){
		return this.name;
	}
	
	public Node cloneNode(boolean deep){
		// The copy shares the same dtdInfo and notation map objects with this node, so a notation
		// added through one map is visible through the other.
		ESDocumentType newDoctype = (ESDocumentType)super.cloneNode(deep);
		newDoctype.systemId = systemId;
		newDoctype.publicId = publicId;
		newDoctype.name = name;
		newDoctype.dtdInfo = dtdInfo;
		newDoctype.notationMap = notationMap;
		return newDoctype;
	}

	public DTDInfo getDtdInfo() {
		return dtdInfo;
	}
}
