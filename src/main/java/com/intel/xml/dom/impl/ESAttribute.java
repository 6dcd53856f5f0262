/*
 * Implements a DOM attribute node whose names and value are read lazily. The name and value
 * getters first ask whether the data still needs syncing. If it does, they either copy a newer
 * copy of the node found through the owner document, or decode prefix, namespace URI, local name
 * and value from the document's per-node tables indexed by id. Namespace declarations are flagged
 * with NAMESPACE at construction and decoded as xmlns attributes. The child list accepts only text
 * and entity reference nodes, and the child mutators sync the list first and keep previous and
 * next sibling links in step with the ESNodeList.
 */
package com.intel.xml.dom.impl;

import com.intel.xml.esii.impl.ByteBufferArrayEventStreamFast;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * The NAMESPACE bit in the inherited flag word marks an xmlns declaration, which syncAttributeData
 * decodes differently from an ordinary attribute.
 */
public class ESAttribute extends ESNode implements Attr{
    /** List of child nodes. */
    protected ESNodeList childNodes;

    /** prefix. */
    protected String prefix;

    /** localName. */
    protected String localName;

    /** namespaceURI. */
    protected String namespaceURI;

    /** The owner element node */
    protected ESElement ownerElement;

    /** The attribute name. */
    protected String nodeName;

    /** The attribute value. */
    protected String nodeValue;

    /** Specificed flag. */
    private boolean specified = true;

	/**
	 * Standalone attribute with no owner element, id 0 and marker -1, given an empty child list
	 * at once.
	 */
	protected ESAttribute(ESDocument ownerDocument, boolean isNamespaceAttribute) {
		this(null, ownerDocument, 0, -1, isNamespaceAttribute);
        this.ownerElement = ownerElement;
        if(isNamespaceAttribute){
        	flag |= NAMESPACE;
        }
        childNodes = new ESNodeList(0, this);

	}

	/**
	 * Attribute tied to an owner element, with id 0 and marker -1.
	 */
	protected ESAttribute(ESElement ownerElement, ESDocument ownerDocument, boolean isNamespaceAttribute) {
		// Goes through the standalone constructor, so the attribute starts with an empty child
		// list, and only then records the owner element.
		this(ownerDocument, isNamespaceAttribute);
		this.ownerElement = ownerElement;
	}

	/**
	 * Leaves childNodes null, so the first syncChildren builds the list from the document's
	 * first-child entry for this id.
	 */
	protected ESAttribute(ESElement ownerElement, ESDocument ownerDocument, int id, int marker, boolean isNamespaceAttribute) {
		super(ownerDocument, id, marker);
        this.ownerElement = ownerElement;
        
        if(isNamespaceAttribute){
        	flag |= NAMESPACE;
        }
	}

    public String getName() {
        return getNodeName();
    }

    public Element getOwnerElement() {
        return ownerElement;
    }

    /**
     * The result comes from the synced value: it is true only when nodeValue is non-null, so an
     * attribute with no stored value reports false.
     */
    public boolean getSpecified() {
    	if(needSyncData()){
    		syncAttributeData();
    	}
        return (nodeValue != null);
    }

    public String getValue() {
    	if(needSyncData()){
    		syncAttributeData();
    	}
    	// A missing value is reported as an empty string rather than null.
    	return (nodeValue == null) ? "" : nodeValue;
    }

    public String getNodeValue(){
    	return getValue();
    }

    /**
     * Writes the field directly without syncing, then flags the node as changed through
     * setModified.
     */
    public void setValue(String attrValue) {
        nodeValue = attrValue;
        this.setModified();
    }

    public short getNodeType(){
        return Node.ATTRIBUTE_NODE;
    }

    /**
     * Each name getter syncs first, so on first use the fields are filled from the document tables
     * or from a newer copy before being returned.
     */
    public String getNodeName() {
    	if(needSyncData())
    		syncAttributeData();

        return nodeName;
    }
    
    public String getLocalName(){
    	if(needSyncData())
    		syncAttributeData();
    	
    	return localName;
    }
    
    public String getNamespaceURI(){
    	if(needSyncData())
    		syncAttributeData();
    	
    	return namespaceURI;
    }

    public String getPrefix(){
    	if(needSyncData())
    		syncAttributeData();
    	
    	return prefix;
    }

    public boolean hasChildNodes() {
    	return false;
    }
    
    /**
     * Checks run in order: read-only, then namespace, then the "xmlns" qualified name, then prefix
     * shape, then the reserved xml and xmlns prefixes. The names are synced before the checks.
     */
    public void setPrefix(String prefix){
    	if(isReadOnly()){
    		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
    	}

    	// The names are read first, so that the checks and the new node name use them.
    	if(needSyncData())
    		syncAttributeData();

    	// A prefix can only be changed on an attribute that carries a namespace; a null or empty
    	// URI is refused.
    	if (namespaceURI == null || namespaceURI.length() == 0){
            throw new DOMException(DOMException.NAMESPACE_ERR, "No namespace in this node.");
        }

    	if("xmlns".equals(nodeName)){
    		throw new DOMException(DOMException.NAMESPACE_ERR, "Can not set prefix to this attribute, since the qname is \"xmlns\".");
    	}

        // A prefix holding a colon would give a qualified name with two colons, so it is refused.
        if (prefix.indexOf(':') >= 0) {
            throw new DOMException(DOMException.NAMESPACE_ERR, "Namespace error.");
        }

        XMLNameValidator nameValidator = XMLNameValidator.getInstance();
        if(!nameValidator.isXMLName(prefix)){
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "The prefix contains invalid characters.");
        }

        // The reserved prefixes are tied to fixed URIs: xml needs the XML namespace and xmlns
        // needs the xmlns namespace, while other prefixes pass with any non-empty URI.
        if("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI)){
            throw new DOMException(DOMException.NAMESPACE_ERR, "The namespace is not http://www.w3.org/XML/1998/namespace.");
        }
        if("xmlns".equals(prefix) && !"http://www.w3.org/2000/xmlns/".equals(namespaceURI)){
            throw new DOMException(DOMException.NAMESPACE_ERR, "The namespace is not http://www.w3.org/2000/xmlns/.");
        }

        this.prefix = prefix;
        // The qualified name is rebuilt from the new prefix and the synced local name, e.g. prefix
        // a with local name b gives a:b.
        this.nodeName = prefix + ":" + this.localName;
        this.setModified();
    }

    public NodeList getChildNodes() {
    	if(needSyncChildren()){
    		syncChildren();
    	}
    	
        return childNodes;
    }

    public Node getFirstChild() {
    	// Called for its side effect: it syncs the child list before the first item is read.
    	getChildNodes();
        if(childNodes != null)
            return childNodes.item(0);
        else
            return null;
    }	

    public Node removeChild( Node oldChild ) throws DOMException {
    	if(oldChild == null)
    		return null;
    	
        if(isReadOnly()){
    		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
    	}
        
        // Attribute nodes are never children here, so they are refused before the list is
        // searched.
        if(oldChild.getNodeType() == Node.ATTRIBUTE_NODE){
        	throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Use removeAttribute() method to remove an atribute.");
        }
        
        boolean findchild = false;
    	if (needSyncChildren()) {
            syncChildren();
        }
    	
        if(childNodes.getLength() <= 0){
        	throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
        }

        // Children are matched with equals. On a match the neighbours are linked past the node
        // before its entry is dropped, e.g. removing B from A,B,C sets A's next to C and C's
        // previous to A.
        for(int k=0; k<childNodes.getLength(); k++){
        	if(oldChild.equals(childNodes.item(k))){
        		ESNode before = null;
        		if(k-1<0)
        			before = null;
        		else
        			before = (ESNode)childNodes.item(k-1);

        		ESNode after = null;
        		if(k+1 >= childNodes.getLength())
        			after = null;
        		else
        			after = (ESNode)childNodes.item(k+1);
        		
        		if(before != null)
        			before.setNextSibling(after);
        		
        		if(after != null)
        			after.setPreviousSibling(before);
        		
        		this.childNodes.removeNode(k);

        		findchild = true;
        		break;
        	}
        }

        // Reached when the list is non-empty but holds no node equal to oldChild.
        if(findchild == false){
        	throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
        }
        
        return oldChild;
    }

    public Node appendChild(Node newChild) {
    	if(newChild == null)
    		return null;
    	
    	if(isReadOnly()){
    		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
    	}
        
        // Only text and entity reference nodes may sit under an attribute.
        if(newChild.getNodeType() != Node.TEXT_NODE && 
           newChild.getNodeType() != Node.ENTITY_REFERENCE_NODE){
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node can not be the child node of an attribute.");
        }

        // The node is detached from any earlier parent before being added to this list.
        removeFromOldParent(newChild);
        if(needSyncChildren()) {
        	syncChildren();
        }
        
        // The node is added first, so that it has an id and a table entry when it is linked to the
        // child before it.
        childNodes.addNode(newChild);
        int lenc = childNodes.getLength();
        // The first child has no previous sibling. From the second on, the new node is linked
        // after the former last child, which now sits at index lenc-2.
        if(lenc > 1){
            ESNode c = (ESNode)newChild;
            
            ESNode last = (ESNode)childNodes.item(lenc-2);
            last.setNextSibling(c);
            c.setPreviousSibling(last);
            c.setParentNode(this);
        }

        return newChild;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException{
    	// A null argument makes the call return oldChild without any checks or changes.
    	if(newChild == null || oldChild == null){
    		return oldChild;
    	}
    	
    	if(isReadOnly()){
    		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
    	}
    	
        if(newChild.getNodeType() != Node.TEXT_NODE && 
           newChild.getNodeType() != Node.ENTITY_REFERENCE_NODE){
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node can not be the child node of an attribute.");
        }
        
    	removeFromOldParent(newChild);
    	if (needSyncChildren()) {
            syncChildren();
        }
    	
        if(childNodes.getLength() <= 0){
        	throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
        }

        boolean findchild = false;
        Node returnNode = null;
        for(int k=0; k<childNodes.getLength(); k++){
        	// The old child's neighbours are read from its own sibling links while it is still
        	// listed, and the new node takes its place in that chain.
        	if(oldChild.equals(childNodes.item(k))){
        		findchild = true;
        		
        		returnNode = childNodes.item(k);
        		
        		ESNode n = (ESNode)newChild;
        		// A node with id 0 gets an id and this attribute as parent before it is linked, so
        		// that its neighbours are not linked to id 0.
        		if(n.id == 0){
        			n.id = ownerDocument.applyDynamicNodeId();
        			n.setParentNode(this);
        		}
        		
        		ESNode after = (ESNode)returnNode.getNextSibling();
        		ESNode before = (ESNode)returnNode.getPreviousSibling();
        		
        		n.setNextSibling(after);
        		n.setPreviousSibling(before);

        		if(after != null)
        			after.setPreviousSibling(n);
        		if(before != null)
        			before.setNextSibling(n);
        		
        		// With children A,B, replacing B (k 1) leaves length 1, so the new node is
        		// appended; replacing A (k 0) leaves length 1, so it is inserted at index 0.
        		childNodes.removeNode(k);
        		// After removal, k equals the length when the old child was last.
        		if(childNodes.getLength() == k)
        			childNodes.addNode(newChild);
        		else
        			childNodes.insertNode(newChild, k);
        	}
        }

        if(findchild == false){
        	throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
        }

    	// The replaced node is returned, not the new one.
    	return oldChild;
    }

    public void setNodeValue(String nodeValue) {
        this.nodeValue = nodeValue;
    }

    public ESAttribute cloneNode(boolean deep){

        // The superclass clone is taken first; this node's names are then synced so that the
        // copied fields are filled rather than still unread.
        ESAttribute newnode = (ESAttribute)super.cloneNode(deep);
    	if(this.needSyncData())
    		this.syncAttributeData();
        
        newnode.localName = this.localName;
        newnode.prefix = this.prefix;
        newnode.namespaceURI = this.namespaceURI;
        newnode.nodeName = this.nodeName;
        newnode.nodeValue = this.nodeValue;
        
        if(this.hasChildNodes()){
            Node n = this.getFirstChild();
            while(n != null){
                Node newn = n.cloneNode(true);
                newnode.appendChild(newn);
                
                n = n.getNextSibling();
            }
        }

        
        // The clone belongs to no element and counts as specified, whatever this attribute's own
        // state.
        newnode.setOwnerElement(null);
        newnode.setSpecified(true);
        
        // Setting SYNC_DATA keeps the copied fields from being replaced by a read of the document
        // tables under the clone's id.
        newnode.flag |= ESNode.SYNC_DATA;
        
        return newnode;
    }
    
    /** Inserts a node before the reference node in the children list. */
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {

        // newChild must be non-null; a null argument throws NullPointerException on this call.
        int newChildType = newChild.getNodeType();

        // The checks run by type, then document, then read-only, so a foreign node of a wrong type
        // reports HIERARCHY_REQUEST_ERR.
        if(newChildType != Node.ENTITY_REFERENCE_NODE &&
            newChildType != Node.TEXT_NODE) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node can not be the child node of an attribute.");
        }

        // The new node must come from the very same document object, compared by identity.
        if(newChild.getOwnerDocument() != this.ownerDocument){
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "There new node to be inserted was created from another document.");
        }

        if(this.isReadOnly()){
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Current document was read-only.");
        }

    	if (needSyncChildren()) {
            syncChildren();
            this.childNodes.getLength();
        }
    	
        if(newChildType == Node.DOCUMENT_FRAGMENT_NODE) {
        	NodeList sublist = newChild.getChildNodes();
            for(int i=0; i<sublist.getLength(); i++){
            	Node c = sublist.item(i);
            	internalInsertBefore(c, refChild);
            }
        }
        else
        {
        	internalInsertBefore(newChild, refChild);
        }

        return newChild;
    }

    public TypeInfo getSchemaTypeInfo(){
    	throw new UnsupportedOperationException("The 'getSchemaTypeInfo' operation is not supported.");
    }

    /**
     * Joins the text content of each child in order, skipping processing instructions, comments
     * and null content; an attribute with no children gives an empty string.
     */
    public String getTextContent(){
      Node child = this.getFirstChild();
      StringBuffer buf = new StringBuffer();
      while(child != null){
          int type = child.getNodeType();
          
          if(type != ESNode.PROCESSING_INSTRUCTION_NODE &&
              type != ESNode.COMMENT_NODE){
              String content = child.getTextContent();
              if(content != null){
                  buf.append(content);
              }
          }

          child = child.getNextSibling();
      }
      
      return buf.toString();
    }

    public boolean isId(){
    	throw new UnsupportedOperationException("The 'isId' operation is not supported.");
    }

    /** 
     * Returns true if and only if this is a namespace attribute.
     */
    protected boolean isNamespaceAttribute(){
    	return (flag & NAMESPACE) != 0;
    }

    /** Synchronizes the node's data. */
    private void syncAttributeData(){
    	// A newer copy found by needSyncData is taken over; otherwise the first sync reads from the
    	// document tables.
    	if(hasNewerNode()){
    		syncFromNode();
    	}
    	else if((flag & ESNode.SYNC_DATA) == 0){
    		// Symbols are looked up through the owner document's event stream, using the index
    		// stored for this id in each table.
    		ByteBufferArrayEventStreamFast dataEvent = ownerDocument.eventStream;
    		// For a declaration the prefix table holds the declared prefix and the uri table the
    		// bound URI, which becomes the value. A null prefix symbol means a default declaration
    		// named xmlns; otherwise the attribute is xmlns:prefix, with the declared prefix as
    		// its local name.
    		if(this.isNamespaceAttribute()){
    			// This local prefix shadows the field; the field is set only in the else branch
    			// below, so a default declaration keeps its prefix field unchanged.
    			String prefix = dataEvent.getSymbol(ownerDocument.staticnode2prefix[id]);
        		String localNameVal = dataEvent.getSymbol(ownerDocument.staticnode2uri[id]);
        		
        		if(prefix == null){
        			localName = "xmlns";
        		}
        		else{
        			this.prefix = "xmlns";
        			localName = prefix;
        		}

        		nodeValue = localNameVal;

        		// Every declaration gets the fixed xmlns namespace URI, whatever the tables hold.
        		namespaceURI = "http://www.w3.org/2000/xmlns/";
    		}
    		else{
        		prefix = dataEvent.getSymbol(ownerDocument.staticnode2prefix[id]);
        		namespaceURI = dataEvent.getSymbol(ownerDocument.staticnode2uri[id]);
        		localName = dataEvent.getSymbol(ownerDocument.staticnode2localname[id]);
        		
        		// The value is cut from the shared text table, with this id's firstattr entry as
        		// the start offset and its firstchild entry as the length.
        		nodeValue = new String(ownerDocument.staticnode2text, ownerDocument.staticnode2firstattr[id], ownerDocument.staticnode2firstchild[id]);    			
    		}


    		
    		// Here prefix is the field again, so the node name is either the local name alone or
    		// prefix:local, e.g. xmlns:p for a prefixed declaration.
    		if(prefix == null){
    			nodeName = localName;
    		}
    		else{
    			nodeName = prefix + ":" + localName;
    		}
    		
	    	// Set last, so that a later call finds the fields filled and skips the table reads.
	    	flag |= ESNode.SYNC_DATA;
    	}
    }

    /** Takes the names, the value and the child list of the newer copy. */
    protected void syncFromNode(){
    	// syncNode holds the newer copy found by the sync checks. Calling getNodeName on it syncs
    	// that copy's data first, so the raw field reads that follow see filled values.
    	ESAttribute esattr = (ESAttribute) syncNode;
    	this.nodeName = esattr.getNodeName();
    	this.prefix = esattr.prefix;
    	this.localName = esattr.localName;
    	this.namespaceURI = esattr.namespaceURI;
    	this.nodeValue = esattr.nodeValue;
    	// The same ESNodeList object is shared with the newer copy, not rebuilt.
    	this.childNodes = (ESNodeList) esattr.getChildNodes();
    	// Both flags are set, so that neither the data nor the children are read again from the
    	// tables.
    	flag |= ESNode.SYNC_DATA | SYNC_CHILD;
    	super.syncFromNode();
    }

    /**
     * These accessors read and write the fields directly, with no sync and no modified mark.
     */
    protected String getAttrName(){
        return this.nodeName;
    }

    protected void setAttrName(String name){
        this.nodeName = name;
    }

    protected String getAttrValue(){
        return this.nodeValue;
    }

    protected void setAttrValue(String value){
        this.nodeValue = value;
    }

   

    protected void setAttrPrefix(String prefix){
        this.prefix = prefix;
    }

    protected void setAttrLocalName(String localName){
        this.localName = localName;
    }

    /**
     * The argument must be an ESElement or null; anything else fails the cast with
     * ClassCastException.
     */
    protected void setOwnerElement(Node ownerElement){
        this.ownerElement = (ESElement)ownerElement;
    }


    protected void setSpecified(boolean flag){
        this.specified = flag;
    }
    
    protected void setNamespanceURI(String uri){
    	this.namespaceURI = uri;
    }
    
    /**
     * Status 0 means the document holds no newer copy of this node; otherwise a resync is needed
     * when the found copy has a higher version. Either way, children never read are synced.
     */
    protected boolean needSyncChildren(){
    	// Asks the owner document for this id's status. A status other than clean is used to look
    	// up the newer copy into syncNode, which syncChildren and syncFromNode then read.
    	int status = ownerDocument.getNodeStatus(id);
    	
    	if (status == ESDocument.NodeSkeletonInfo.NODE_STATUS_CLEAN) {
            return ((flag & SYNC_CHILD) == 0);
        } else {
            syncNode = ownerDocument.findNode(status, id);

            if(hasNewerNode())
            	return true;
            else
            	return ((flag & SYNC_CHILD) == 0);
        }
    }
    
    protected void syncChildren(){
        if (hasNewerNode()) {
            syncFromNode();
        } else if ((flag & SYNC_CHILD) == 0) {
        	// The list is built only once, from the document's first-child id; a list already set
        	// by a constructor or by syncFromNode is kept.
        	if(childNodes == null){
                int firstChild = ownerDocument.getNodeFirstChild(id);
                childNodes = new ESNodeList(firstChild, this);
            }
            flag |= SYNC_CHILD;
        }
    }
    
    /**
     * pos_ref records the last position that equals refChild, pos_new that of newChild.
     */
    protected void internalInsertBefore(Node newChild, Node refChild) throws DOMException {
    	// Detaches newChild from any former parent before the positions are scanned.
    	removeFromOldParent(newChild);
    	boolean has_refChild = false;
    	boolean has_newChild = false;
    	int pos_ref = 0;
    	int pos_new = 0;
    	
    	// Walks the sibling chain from the first child, counting positions; getFirstChild syncs
    	// the list first.
    	Node sibc = getFirstChild();
    	if(sibc != null){
    		int pos = 0;
    		while(sibc != null){
        		if(sibc.equals(refChild)){
        			has_refChild = true;
        			pos_ref = pos;
        		}
        		
        		if(sibc.equals(newChild)){
        			has_newChild = true;
        			pos_new = pos;
        		}

        		sibc = sibc.getNextSibling();

        		pos++;
        	}
    	}
    	
    	if(refChild != null){
    		// A non-null reference node must be one of the children.
    		if(!has_refChild)
    			throw new DOMException(DOMException.NOT_FOUND_ERR, "The reference node was not a child of current node.");
    		
    		// Removing an existing newChild before insertion shifts pos_ref down by one when it sat
    		// ahead of refChild.
    		if(has_newChild){
    			this.removeChild(newChild);
    			if(pos_new < pos_ref)
    				pos_ref--;
    		}
    		
        	// E.g. with children A,B,C, inserting A before C finds pos_ref 2 and pos_new 0. After
        	// A is removed pos_ref becomes 1, so A lands between B and C.
        	this.childNodes.insertNode(newChild, pos_ref);
    	}
    	else
    	{
    		// With no reference node the new child goes to the end, after any earlier place of it
    		// in the list is removed.
    		if(has_newChild)
    			this.removeChild(newChild);
    		
        	this.childNodes.addNode(newChild);
    	}
    }
}
