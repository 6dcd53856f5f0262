package com.intel.xml.dom.impl;

import java.util.Arrays;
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
	 * A null or empty entity value yields an empty list.
	 */
	public ESNodeList parse()	{
		nodeList=new ESNodeList(0,this.entity);
		nodeStack=new Stack();
		if(xmlContent==null||xmlContent.length()==0)	{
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
		//scan the pi target, which a PI without data ends with "?>"
		while(xmlChar[position]!=' '&&xmlChar[position]!='?') {
			position++;
		}
		pi.setTarget(new String(xmlChar,offset,position-offset));
		if(xmlChar[position]==' ') {
			position++;
		}
		offset=position;
		//scan the pi data, which may itself hold a '?'
		while(!(xmlChar[position]=='?'&&xmlChar[position+1]=='>')) {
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
		ESNode node=text;
		StringBuffer data=new StringBuffer();
		// Text stops at '<', at end of input, or at a reference to an entity other than the
		// predefined ones; character references and predefined entities are read into it.
		while(position<xmlChar.length && xmlChar[position]!='<') {
			String reference=xmlChar[position]=='&'?scanReference():null;
			if(reference!=null) {
				data.append(reference);
			}
			else if(xmlChar[position]!='&') {
				data.append(xmlChar[position++]);
			}
			else {
				break;
			}
		}
		if(data.length()==0) {
			// Only such a reference was found, so it becomes an entity reference node.
			int end=xmlContent.indexOf(';',position);
			node=new ESEntityReference(this.entity.ownerDocument,xmlContent.substring(position+1,end),0,-1);
			position=end+1;
		}
		text.setData(data.toString());
		if(nodeStack.empty()) {
			nodeList.addNode(node);
		}
		else	{
			ESNode currentNode=(ESNode)nodeStack.peek();
			currentNode.appendChild(node);
		} 
	}
	
	/**
	 * Reads the reference that starts with the '&' at position. A character reference or a
	 * predefined entity is consumed and its text returned; for any other entity position stays
	 * on the '&' and null is returned.
	 */
	private String scanReference() {
		int end=xmlContent.indexOf(';',position);
		String name=xmlContent.substring(position+1,end);
		int predefined=Arrays.asList("amp","lt","gt","quot","apos").indexOf(name);
		String reference=null;
		if(name.startsWith("#x")) {
			reference=new String(Character.toChars(Integer.parseInt(name.substring(2),16)));
		}
		else if(name.startsWith("#")) {
			reference=new String(Character.toChars(Integer.parseInt(name.substring(1))));
		}
		else if(predefined>=0) {
			reference=String.valueOf("&<>\"'".charAt(predefined));
		}
		if(reference!=null) {
			position=end+1;
		}
		return reference;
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
			// The name ends at the first space, '/' or '>', and reaching '/' or '>' ends the start
			// tag.
			if(attrNum==0&&(xmlChar[position]==' '||xmlChar[position]=='/'||xmlChar[position]=='>')) {
				element.nodeName=new String(xmlChar,offset,position-offset);
				attrNum++;
			}
			if(xmlChar[position]=='/'||xmlChar[position]=='>') {
				break;
			}
			// A space followed by another space, '/' or '>' starts no attribute.
			if(xmlChar[position]==' '&&xmlChar[position+1]!=' '&&xmlChar[position+1]!='/'&&xmlChar[position+1]!='>')	{
				scanAttribute();
			}
			position++;
		}
		if(xmlChar[position]=='/') {
			// An empty element is closed at once, as an end tag closes it.
			nodeStack.pop();
			element.attributes.mode=NamedNodeMapImpl.READ_ONLY;
			if(nodeStack.empty()) {
				nodeList.addNode(element);
			}
			else	{
				((ESElement)nodeStack.peek()).appendChild(element);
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
		// The value is in single or double quotes, and is stored without them and with its
		// character references and predefined entities read.
		char quot=xmlChar[position];
		position++;
		StringBuffer value=new StringBuffer();
		while(xmlChar[position]!=quot) {
			String reference=xmlChar[position]=='&'?scanReference():null;
			value.append(reference!=null?reference:String.valueOf(xmlChar[position++]));
		}
		attribute.nodeValue=value.toString();
		attribute.setReadOnly(true);
		ESElement currentElement=(ESElement)nodeStack.peek();
		currentElement.setAttributeNode(attribute);
	}

}
