package com.intel.xml.dom.impl;

import java.util.Stack;

/**
 * Builds DOM nodes from an entity's replacement text with a single forward scan over its
 * characters; nodes not inside an element go straight into the returned list.
 */
public class SimpleEntityParse {
	private String xmlContent=null;
	private ESEntity entity;
	private ESNodeList nodeList;
	private int position=0;
	private char[] xmlChar;
	private Stack nodeStack;
	SimpleEntityParse(ESEntity entity)	{
		this.entity=entity;
		this.xmlContent=entity.getEntityValue();
	}
	
	/**
	 * A null entity value yields an empty list; an empty non-null value is not checked and the
	 * first index read would fail.
	 */
	public ESNodeList parse()	{
		nodeList=new ESNodeList(0,this.entity);
		nodeStack=new Stack();
		if(xmlContent==null)	{
			return nodeList;
		}
		xmlChar=xmlContent.toCharArray();
		// Every scanner leaves position just past what it consumed, so the loop stops only when
		// position lands exactly on the end of the input.
		while(true)	{
			if(xmlChar[position]=='<')	{
				position++;
				switch(xmlChar[position]) {
				case '?':
					position++;
					scanPI();
					break;
				case '/':
					// An end tag closes whatever element is on top of the stack and attaches it to
					// its parent, or to the list if it was outermost; the tag name itself is
					// skipped unread.
					ESElement child=(ESElement)nodeStack.pop();
					// Attributes become read-only only once the element is closed, after
					// scanAttribute has finished adding them.
					child.attributes.mode=NamedNodeMapImpl.READ_ONLY;
					if(!nodeStack.empty())	{
										
						ESElement parent=(ESElement)nodeStack.peek(); 
						
						parent.appendChild(child);
					}
					else	{
						nodeList.addNode(child);
					}
					while(xmlChar[position]!='>') {
						position++;
					}
					position++;
					break;
				case '!':
					position++;
					if(xmlChar[position] == '-' && xmlChar[position + 1] == '-') {
						position+=2;
						scanComment();
					}
					else	{
						// A "<!" that is neither a comment nor "[" consumes nothing more, so the
						// next pass scans the rest as text.
						if(xmlChar[position] == '[') {
							position++;
							scanCData();
						}
					}
					break;
				default:
					scanElement();
				}
			}
			else	{
				scanText();
			}
			if(position==xmlChar.length)	{
				break;
			}
		}
		return nodeList;
	}
	
	private void scanPI() {
		ESProcessingInstruction pi=new ESProcessingInstruction(this.entity.ownerDocument,0,-1);
		int offset=position;
		//scan the pi target
		while(xmlChar[position]!=' ') {
			position++;
		}
		pi.setTarget(new String(xmlChar,offset,position-offset));
		position++;
		offset=position;
		//scan the pi data
		while(xmlChar[position]!='?') {
			position++;
		}
		pi.setData(new String(xmlChar,offset,position-offset));
		position+=2;
		if(nodeStack.empty()) {
			nodeList.addNode(pi);
		}
		else	{
			ESNode currentNode=(ESNode)nodeStack.peek();
			currentNode.appendChild(pi);
		}
	}
	
	private void scanText() {
		//scan the text
		ESText text=new ESText(this.entity.ownerDocument);
		int offset=position;
		// Text stops at '<' or '&', or at end of input; an '&' is not consumed by any scanner.
		while(position<xmlChar.length && xmlChar[position]!='<'&&xmlChar[position]!='&') {
			position++;
		}
		text.setData(new String(xmlChar,offset,position-offset));
		if(nodeStack.empty()) {
			nodeList.addNode(text);
		}
		else	{
			ESNode currentNode=(ESNode)nodeStack.peek();
			currentNode.appendChild(text);
		} 
	}
	
	private void scanComment() {
		ESComment comment=new ESComment(this.entity.ownerDocument,0,-1);
		int offset=position;
		while(!(xmlChar[position]=='-'&&xmlChar[position+1]=='-'&&xmlChar[position+2]=='>')) {
			position++;
		}
		comment.setData(new String(xmlChar,offset,position-offset));
		position+=3;
		if(nodeStack.empty()) {
			nodeList.addNode(comment);
		}
		else	{
			ESNode currentNode=(ESNode)nodeStack.peek();
			currentNode.appendChild(comment);
		}
	}
	
	private void scanCData() {
		ESCDataSection cdata=new ESCDataSection(this.entity.ownerDocument,0,-1);
		//skip the "CDATA[" marker
		int offset=position+6;
		while(!(xmlChar[position]==']'&&xmlChar[position+1]==']'&&xmlChar[position+2]=='>')) {
			position++;
		}
		cdata.setData(new String(xmlChar,offset,position-offset));
		position+=3;
		if(nodeStack.empty()) {
			nodeList.addNode(cdata);
		}
		else	{
			ESNode currentNode=(ESNode)nodeStack.peek();
			currentNode.appendChild(cdata);
		}
	}
	
	private void scanElement() {
		ESElement element=new ESElement(this.entity.ownerDocument,-1);
		// The element is pushed before its attributes are read, because scanAttribute attaches
		// them to the top of the stack.
		nodeStack.push(element);
		int attrNum=0;
		int offset=position;
		while(true) {
			// Reaching '/' or '>' ends the start tag; with no space before it, nodeName is never
			// set, and for "<a/>" the element stays on the stack until the next end tag.
			if(xmlChar[position]=='/'||xmlChar[position]=='>') {
				break;
			}
			if(xmlChar[position]==' ')	{
				if(attrNum==0) {
					element.nodeName=new String(xmlChar,offset,position-offset);
					attrNum++;
				}
				scanAttribute();
			}
			position++;
		}
		position++;
	}
	
	private void scanAttribute() {
		ESAttribute attribute=new ESAttribute(this.entity.ownerDocument,false);
		// Called with position on the space before the name, so the name starts one character
		// later.
		int offset=position+1;
		while(true) {
			if(xmlChar[position]=='=') {
			    break;
			}
			if(xmlChar[position]==':') {
				attribute.prefix=new String(xmlChar,offset,position-offset);
				if(attribute.prefix.equals("xmlns"))
					attribute.namespaceURI="http://www.w3.org/2000/xmlns/";
				else if(attribute.prefix.equals("xml"))	
					attribute.namespaceURI="http://www.w3.org/XML/1998/namespace";		
			}
			position++;
		}
		attribute.nodeName=new String(xmlChar,offset,position-offset);
		position++;
		offset=position;
		int quot=0;
		// Values must be in single quotes; the loop stops at the second quote, so for "a='x'" the
		// stored value is "'x" with the opening quote kept.
		while(true) {
			if(xmlChar[position]=='\''&&quot==1)
				break;
			if(xmlChar[position]=='\'') {
				quot++;
			}
			position++;
		}
		attribute.nodeValue=new String(xmlChar,offset,position-offset);
		attribute.setReadOnly(true);
		ESElement currentElement=(ESElement)nodeStack.peek();
		currentElement.setAttributeNode(attribute);
	}

}
