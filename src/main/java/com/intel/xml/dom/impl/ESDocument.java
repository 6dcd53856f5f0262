/*
 * Serves a DOM Document over a parsed XML event stream: each node is an integer id, and its type,
 * stream position, parent, siblings, first child and first attribute come from parallel arrays
 * indexed by that id. getDeferNode and buildNode build node objects on demand and keep them in a
 * 32-slot cache while their id is clean. Once a node's status leaves clean, its links live in a
 * per-id NodeSkeletonInfo map and its object is pinned in a second map, and each setter writes the
 * map entry and, for ids inside the tables, the matching array as well. The create and import
 * methods build detached nodes directly. The document's own child list handles appendChild,
 * insertBefore, replaceChild and removeChild, and keeps the documentElement and doctype fields in
 * step with it.
 */
package com.intel.xml.dom.impl;

import com.intel.xml.esii.impl.ByteBufferArrayEventStreamFast;
import com.intel.xml.esii.impl.EventStream;
import com.intel.xml.esii.impl.InMemEventStreamIteratorFast;

import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Id 0 stands for no node in every link field, and the document itself always takes id 1, so a
 * link value can be tested against 0 to find the end of a chain.
 */
public final class ESDocument extends ESNode implements Document {
	/**
	 * The document's own id; the tables are sized one past the node count so that it and every
	 * later id index them directly.
	 */
	protected final static int DOCUMENT_NODEID = 1;
	/**
	 * Link getters return this value for an absent link and, in most cases, for ids below 0.
	 */
	protected final static int INVALID_NODEID = 0;
	/**
	 * Slot count of the clean-node cache, a power of two so that the mask below picks a slot with
	 * a bitwise AND, for example 37 & 31 gives slot 5.
	 */
	protected final static int MAX_STATIC_NODE_CACHE = 32;
	protected final static int MAX_STATIC_NODE_CACHE_MASK = MAX_STATIC_NODE_CACHE-1;

	/**
	 * Next id to hand out by applyDynamicNodeId; ids from staticnodenum up to one below this
	 * belong to nodes added after loading.
	 */
	private int totalnodenum ;
    /**
     * Length of the per-node tables; getters answer any id below it from the arrays and any id at
     * or above it from dynamicDocumentSkeleton.
     */
    private int staticnodenum ;  
    
    /**
     * Parallel tables indexed by node id. The constructor only sizes them, and being public they
     * are filled from outside before buildDocumentStaticSkeleton runs. staticnode2marker holds
     * each node's stream position and must ascend with id for findStaticNodeId.
     */
    public int[]  staticnode2marker;
    public byte[] staticnode2eventtype;
    public int[]  staticnode2prevsibling;
    public int[]  staticnode2nextsibling;
    public int[]  staticnode2ownernode;
    public int[]  staticnode2firstchild;
    public int[]  staticnode2firstattr;
    public short[] staticnode2prefix;
    public short[] staticnode2uri;
    public short[] staticnode2localname;
    /**
     * Sized by the text count rather than the node count, so it is not indexed by node id.
     */
    public char[] staticnode2text;

    /**
     * Direct-mapped cache for clean nodes: slot i holds the id and the object of the last clean
     * node whose id masks to i, so a later node with the same slot evicts the earlier object.
     */
    protected int  static_nodeId_list[] = new int[MAX_STATIC_NODE_CACHE];
    protected ESNode static_node_list[] = new ESNode[MAX_STATIC_NODE_CACHE];

	/**
	 * Maps boxed ids to pinned node objects for non-clean ids; null in a stream-built document
	 * until the first status change or applySkeletonInfo creates it.
	 */
	private HashMap dynamicNodeCache;
	/**
	 * Maps boxed ids to NodeSkeletonInfo. For ids at or beyond staticnodenum it is the only source
	 * of links; for static ids it is kept alongside the arrays.
	 */
	private HashMap dynamicDocumentSkeleton;

    protected ByteBufferArrayEventStreamFast eventStream;

    private ESDocumentType doctype;
    /**
     * Held as ESNode, so getDocumentElement casts it to Element.
     */
    private ESNode documentElement;
    private DOMImplementation implementation;

    /**
     * Top-level children; a stream-built document has none until syncChildren first builds the
     * list.
     */
    protected ESNodeList childNodes;
    
    /**
     * Builds an empty, editable document with no tables: staticnodenum stays 0, so every id is
     * resolved through the skeleton map, and totalnodenum starts at 2 so the first dynamic id
     * follows the document's.
     */
    public ESDocument() {
    	super(null, DOCUMENT_NODEID, 0);

        // Set before the lookup below, which goes through ownerDocument.
        ownerDocument = this;
        // Create the root node. 
        dynamicNodeCache = new HashMap();
        dynamicDocumentSkeleton = new HashMap();
        // The document's own entry is marked UPDATE, so lookups treat it as a changed node and
        // find it pinned to this object in dynamicNodeCache.
        NodeSkeletonInfo newinfo = new NodeSkeletonInfo();
        newinfo.nodestatus = NodeSkeletonInfo.NODE_STATUS_UPDATE;
        newinfo.eventtype = EventStream.EVENT_START_DOCUMENT;
        dynamicDocumentSkeleton.put(DOCUMENT_NODEID, newinfo);
        dynamicNodeCache.put(DOCUMENT_NODEID, this);
        
        totalnodenum = DOCUMENT_NODEID+1;
        
		// With no tables this reads the skeleton entry, and a fresh entry's firstchild is 0, so
		// the list starts empty.
		int firstChild = ownerDocument.getNodeFirstChild(id);
        this.childNodes = new ESNodeList(firstChild, this);
    }
    
    /**
     * Sizes the tables for a parsed stream of nodenum nodes and textnum text slots but leaves them
     * zeroed; they must be filled and buildDocumentStaticSkeleton called before the tree is read.
     * The skeleton and node maps stay null until a node first changes status.
     */
    public ESDocument(ByteBufferArrayEventStreamFast eventStream, int nodenum, int textnum) {
    	super(null, DOCUMENT_NODEID, InMemEventStreamIteratorFast.getStart());
        this.eventStream = eventStream;
        
        // Example: with 3 parsed nodes the tables get 4 slots, ids 1 to 3 are static, and since
        // totalnodenum is also 4 the first dynamic id is 4.
        nodenum++; // Put document node in, to keep every nodeid meaningfuel.
        this.staticnodenum = nodenum;
        this.totalnodenum = nodenum;
        staticnode2marker = new int[nodenum];
        staticnode2eventtype = new byte[nodenum];
	    staticnode2prevsibling = new int[nodenum];
	    staticnode2nextsibling = new int[nodenum];
	    staticnode2ownernode = new int[nodenum];
	    staticnode2firstchild = new int[nodenum];
	    staticnode2firstattr = new int[nodenum];
        staticnode2uri = new short[nodenum];
        staticnode2prefix = new short[nodenum];
        staticnode2localname = new short[nodenum];
	    staticnode2text = new char[textnum];
    }
    
    /**
     * Takes the first id whose stored type equals Node.ELEMENT_NODE as the document element and
     * builds it with clean status, so its object lands in the slot cache. When no id matches,
     * IllegalArgumentException is thrown and documentElement stays null.
     */
    public void buildDocumentStaticSkeleton() {
        documentElement = null;
        ownerDocument = this;
        // Find the top level element. 
        int nodenum = totalnodenum-DOCUMENT_NODEID;
        // Scans ids from 0 up to totalnodenum - 1 inclusive, the last id of the tables.
        for (int documentElementId = 0; documentElementId <= nodenum; documentElementId++) {
			if (getNodeType(documentElementId) == Node.ELEMENT_NODE) {
		        documentElement = (ESElement) buildNode(documentElementId, NodeSkeletonInfo.NODE_STATUS_CLEAN, Node.ELEMENT_NODE, false, getNodePosition(documentElementId));
				break;
			}
        }
        if (documentElement == null) {
            throw new IllegalArgumentException("Can not get document element.");
        }
    }
    
	/**
	 * Post-increment: returns the current counter and advances it, so each call yields a new id
	 * and no id is handed out twice, even after the node holding it is removed.
	 */
	protected int applyDynamicNodeId() {
		return totalnodenum++;
	}

	/**
	 * Returns the existing entry for id, or creates and stores a blank one whose status is CLEAN
	 * (0) and whose links are all 0. Both maps are created first when the document came from a
	 * stream and nothing has changed yet.
	 */
	protected NodeSkeletonInfo applySkeletonInfo(int id) {
		if (dynamicNodeCache == null) {
	        dynamicNodeCache = new HashMap();
	        dynamicDocumentSkeleton = new HashMap();
		}
		if (!dynamicDocumentSkeleton.containsKey(id)) {
			NodeSkeletonInfo newSkelton = new NodeSkeletonInfo();
			addSkeletonToCache(id, newSkelton);
			
			return newSkelton;
		}
		return (NodeSkeletonInfo)dynamicDocumentSkeleton.get(id);
	}

	/**
	 * Keeps the first object stored for an id; unlike pinNode it never replaces one.
	 */
	protected void addNodeToDynamicCache(int newId, ESNode newChild) {
		if (!dynamicNodeCache.containsKey(newId)) {
			dynamicNodeCache.put(newId, newChild);
		}
	}

	private void addSkeletonToCache(int newId, NodeSkeletonInfo newinfo) {
		if (!dynamicDocumentSkeleton.containsKey(newId)) {
			dynamicDocumentSkeleton.put(newId, newinfo);
		}
	}

	/**
	 * Requires an existing entry for nodeId, which it updates field by field rather than
	 * replacing, so any holder of that entry sees the change. For static ids the type and links
	 * are also copied into the arrays, since the getters read those; the stream position is left
	 * alone.
	 */
	protected void setNodeSkeleton(int nodeId, NodeSkeletonInfo info) {
		NodeSkeletonInfo oldIinfo;
		oldIinfo = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
		if (info == null)
			throw new IllegalArgumentException("change it to non-clean status first since clean status node cannot change");
		oldIinfo.nodestatus = info.nodestatus;
		oldIinfo.eventtype = info.eventtype;
		oldIinfo.ownernode = info.ownernode;
		oldIinfo.prevsibling = info.prevsibling;
		oldIinfo.nextsibling = info.nextsibling;
		oldIinfo.firstchild = info.firstchild;
		oldIinfo.firstattr = info.firstattr;
		if (nodeId < staticnodenum) {
			staticnode2eventtype[nodeId] = info.eventtype;
			staticnode2ownernode[nodeId] = info.ownernode;
			staticnode2prevsibling[nodeId] = info.prevsibling;
			staticnode2nextsibling[nodeId] = info.nextsibling;
			staticnode2firstchild[nodeId] = info.firstchild;
			staticnode2firstattr[nodeId] = info.firstattr;
		}
		return;
	}

	/**
	 * Ids with no entry, or any id while the maps are still null, count as CLEAN, which lets a
	 * freshly loaded document answer every lookup from the arrays and the slot cache.
	 */
	protected int getNodeStatus(int nodeId) {
        NodeSkeletonInfo info;
		
		if (dynamicDocumentSkeleton != null && dynamicDocumentSkeleton.containsKey(nodeId)) {
			info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
			return info == null ? NodeSkeletonInfo.NODE_STATUS_CLEAN : info.nodestatus;
		} else
			return NodeSkeletonInfo.NODE_STATUS_CLEAN;
	}

	/**
	 * Creates the maps for a non-clean status, then updates or adds the entry; an existing entry
	 * cannot be set back to CLEAN. A new entry's links start at 0: for ids below staticnodenum the
	 * getters keep reading the arrays, for later ids they read these zeros until set.
	 */
	protected int setNodeStatus(int nodeId, int status) {
		int       oldstatus = NodeSkeletonInfo.NODE_STATUS_CLEAN;
        NodeSkeletonInfo info, newinfo;

        if (status != NodeSkeletonInfo.NODE_STATUS_CLEAN && dynamicNodeCache == null) {
	        dynamicNodeCache = new HashMap();
	        dynamicDocumentSkeleton = new HashMap();
        }
        
        info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
		if (info != null) {
			if (status == NodeSkeletonInfo.NODE_STATUS_CLEAN)
				throw new IllegalArgumentException("change it to clean status from non-clean status");

			info.nodestatus = status;
		} else {
            newinfo = new NodeSkeletonInfo();
            newinfo.nodestatus = status;
            dynamicDocumentSkeleton.put(nodeId, newinfo);
		}
		return oldstatus;
	}

	/**
	 * Negative ids give 0, and id 0 reads the first table slot. Ids at or past staticnodenum must
	 * have a skeleton entry.
	 */
	protected int getNodeType(int nodeId) {
		if (nodeId < INVALID_NODEID)
			return 0;
		
		if (nodeId < staticnodenum)
			return staticnode2eventtype[nodeId];
		else {
			NodeSkeletonInfo info;

			info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
			return info.eventtype;
		}
	}
	
	/**
	 * Changes only the skeleton entry, which must exist; for ids below staticnodenum getNodeType
	 * keeps answering from staticnode2eventtype.
	 */
	protected void setNodeType(int nodeId, byte eventtype) {
		NodeSkeletonInfo info;

		info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
		if (info == null)
			throw new IllegalArgumentException("change it to non-clean status first since clean status node cannot change");
		info.eventtype = eventtype;
		return;
	}
	
	/**
	 * Only static ids have a stream position; ids added later return -1 and negative ids 0.
	 */
	protected int getNodePosition(int nodeId) {
		if (nodeId < INVALID_NODEID)
			return 0;
		else if (nodeId < staticnodenum)
			return staticnode2marker[nodeId];
		else
			return -1;
	}

	/**
	 * Here id 0 also returns 0 without touching the arrays.
	 */
	protected int getNodePrevSibling(int nodeId) {
		if (nodeId <= INVALID_NODEID)
			return 0;
		else if (nodeId < staticnodenum)
			return staticnode2prevsibling[nodeId];
		else {
			NodeSkeletonInfo info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);

			return info.prevsibling;
		}
	}
	
	/**
	 * Each link setter needs an existing skeleton entry, returns the previous value from that
	 * entry, and for static ids copies the new value into the array the getter reads, so both
	 * stores agree.
	 */
	protected int setNodePrevSibling(int nodeId, int prevsibling) {
		NodeSkeletonInfo info;
		int               oldprevsibling;
		
		info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
		if (info == null)
			throw new IllegalArgumentException("change it to non-clean status first since clean status node cannot change");
		oldprevsibling = info.prevsibling;
		info.prevsibling = prevsibling;
		if (nodeId < staticnodenum)
			staticnode2prevsibling[nodeId] = prevsibling;
		return oldprevsibling;
	}
	
	/**
	 * Unlike the other link getters, an id past the tables with no skeleton entry yields 0 here
	 * instead of failing.
	 */
	protected int getNodeNextSibling(int nodeId) {
		if (nodeId < INVALID_NODEID)
			return 0;
		else if (nodeId < staticnodenum)
			return staticnode2nextsibling[nodeId];
		else {
			NodeSkeletonInfo info;
			
			info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
			return info == null ? 0 : info.nextsibling;
		}
	}

	/**
	 * Same contract as setNodePrevSibling, for the next-sibling link.
	 */
	protected int setNodeNextSibling(int nodeId, int nextsibling) {
		NodeSkeletonInfo info;
		int               oldnextsibling;

		info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
		if (info == null)
			throw new IllegalArgumentException("change it to non-clean status first since clean status node cannot change");
		oldnextsibling = info.nextsibling;
		info.nextsibling = nextsibling;
		if (nodeId < staticnodenum)
			staticnode2nextsibling[nodeId] = nextsibling;
		return oldnextsibling;
	}
	
	protected int getNodeOwnerNode(int nodeId) {
		// Id 0 has no table entry and no parent.
		if (nodeId == INVALID_NODEID)
			return 0;
		else if (nodeId < staticnodenum)
			return staticnode2ownernode[nodeId];
		else {
			NodeSkeletonInfo info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);

			return info.ownernode;
		}
	}
	
	/**
	 * Same contract as setNodePrevSibling, for the parent link.
	 */
	protected int setNodeOwnerNode(int nodeId, int ownernode) {
		NodeSkeletonInfo info;
		int               oldownernode;
		
		info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
		if (info == null)
			throw new IllegalArgumentException("change it to non-clean status first since clean status node cannot change");
		oldownernode = info.ownernode;
		info.ownernode = ownernode;
		if (nodeId < staticnodenum)
			staticnode2ownernode[nodeId] = ownernode;
		return oldownernode;
	}
	
	protected int getNodeFirstChild(int nodeId) {
		if (nodeId == INVALID_NODEID)
			return 0;
		else if (nodeId < staticnodenum) {
			// Only element and document events have children.
			if (staticnode2eventtype[nodeId] == EventStream.EVENT_START_ELEMENT ||
				staticnode2eventtype[nodeId] == EventStream.EVENT_START_DOCUMENT)
				return staticnode2firstchild[nodeId];
			else
				return 0;
		} else {
			// Entries created without a first child report 0, so a new node starts with an empty
			// child list.
			NodeSkeletonInfo info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
			return info.firstchild;
		}
	}

	/**
	 * Same contract as setNodePrevSibling; getNodeFirstChild still hides the stored value for
	 * static ids that are not element or document events.
	 */
	protected int setNodeFirstChild(int nodeId, int firstchild) {		
		NodeSkeletonInfo info;
		int               oldfirstchild;
		
		info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
		if (info == null)
			throw new IllegalArgumentException("change it to non-clean status first since clean status node cannot change");
		oldfirstchild = info.firstchild;
		info.firstchild = firstchild;
		if (nodeId < staticnodenum)
			staticnode2firstchild[nodeId] = firstchild;
		return oldfirstchild;
	}
	
	/**
	 * Static ids read the array for any event type, unlike getNodeFirstChild, which filters by
	 * type.
	 */
	protected int getNodeFirstAttr(int nodeId) {
		if (nodeId < staticnodenum)
			return staticnode2firstattr[nodeId];
		else {
			NodeSkeletonInfo info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
			return info.firstattr;
		}
	}

	protected int setNodeFirstAttr(int nodeId, int firstattr) {
		NodeSkeletonInfo info;
		int               oldfirstattr;		
		
		info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
		if (info == null)
			throw new IllegalArgumentException("change it to non-clean status first since clean status node cannot change");
		oldfirstattr = info.firstattr;
		info.firstattr = firstattr;
		if (nodeId < staticnodenum)
			staticnode2firstattr[nodeId] = firstattr;
		return oldfirstattr;
	}
	
	/**
	 * Reads status, type and stream position for the id and builds the matching node; the document
	 * event maps to this object. Namespace events become attribute nodes flagged as namespace
	 * declarations. Any other type is only looked up in the caches and gives null when no object
	 * exists for it.
	 */
	protected ESNode getDeferNode(int id) {
		int  status;
		int  type;
		int  marker;
		
		status = getNodeStatus(id);
		type = getNodeType(id);
		marker = getNodePosition(id);

		// The cases are event stream types, mapped to DOM node types.
		switch (type) {
        case EventStream.EVENT_ATTRIBUTE:
            return buildNode(id, status, Node.ATTRIBUTE_NODE, false, marker);
        case EventStream.EVENT_CHARACTERS:
            return buildNode(id, status, Node.TEXT_NODE, false, marker);
        case EventStream.EVENT_START_ELEMENT:
            return buildNode(id, status, Node.ELEMENT_NODE, false, marker);
        case EventStream.EVENT_COMMENT:
            return buildNode(id, status, Node.COMMENT_NODE, false, marker);
        case EventStream.EVENT_PI:
            return buildNode(id, status, Node.PROCESSING_INSTRUCTION_NODE, false, marker);
        case EventStream.EVENT_START_DOCUMENT:
            return this;
            
        case EventStream.EVENT_NAMESPACE:
            return buildNode(id, status, Node.ATTRIBUTE_NODE, true, marker);
        default:
            return findNode(status, id);
		}
	}
    
	/**
	 * Returns the cached node for the id if one exists. Otherwise it creates one and stores it in
	 * the clean-node slot cache, or pins it when its status is not clean.
	 */
	public ESNode buildNode(int nodeId, int status, int type, boolean isNamespaceAttribute, int marker) {
		ESNode node;

		// Clean ids hit the 32-slot cache and can miss after eviction, in which case a new object
		// replaces the old one for that id.
		node = findNode(status, nodeId);
		if (node == null) {
			switch (type) {
            case Node.ELEMENT_NODE:
                node = new ESElement(this, nodeId, marker);
                break;
            case Node.ATTRIBUTE_NODE:
                node = new ESAttribute(null, this, nodeId, marker, isNamespaceAttribute);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                node = new ESProcessingInstruction(this, nodeId, marker);
                break;
            case Node.COMMENT_NODE:
                node = new ESComment(this, nodeId, marker);
                break;
            case Node.TEXT_NODE:
                node = new ESText(this, nodeId, marker);
                break;
            default:
                throw new IllegalArgumentException("The node type " + type + " is not supported.");
			}
            // Clean objects may be evicted later; non-clean ones stay in dynamicNodeCache until
            // another object is pinned under the same id.
            if (status == NodeSkeletonInfo.NODE_STATUS_CLEAN)
                addNode(status, nodeId, node);
            else
                pinNode(status, nodeId, node);
		}

		return node;
	}
	
    /**
     * Syncing first means a document loaded from a stream builds its list on the first call.
     */
    public NodeList getChildNodes() {
		if (needSyncChildren()) {
			syncChildren();
		}
        return childNodes;
    }
    
    public Element getDocumentElement() {
        return (Element) documentElement;
    }
    
    /**
     * Without a stored implementation each call returns a new ESDOMImplementation, and none is
     * kept.
     */
    public DOMImplementation getImplementation() {
        return (implementation != null)? implementation : new ESDOMImplementation();
    }
    
    /**
     * Null or invalid names throw INVALID_CHARACTER_ERR before any node is made.
     */
    public Element createElement(String tagName) throws DOMException {
        XMLNameValidator nameValidator = XMLNameValidator.getInstance();
        if (tagName != null && nameValidator.isXMLName(tagName) ) {
        	ESElement element = new ESElement(this, -1);
            element.setTagName (tagName);
            return element;
        } else {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "The element name is not a validat xml name.");
        }
    }
    
    public DocumentFragment createDocumentFragment() {
        ESDocumentFragment fragment;
        fragment = new ESDocumentFragment(this, INVALID_NODEID,  -1);
        return fragment;
    }
    
    /**
     * new String(data) makes a distinct copy, and null data throws NullPointerException there.
     */
    public Text createTextNode(String data) {
    	ESText cData = new ESText(this, INVALID_NODEID);
    	cData.characterData = new String(data);
        return cData;
    }
    
    public Comment createComment(String data) {
    	ESComment cData = new ESComment(this, INVALID_NODEID, -1);
    	cData.characterData = new String(data);
        return cData;
    }

    /**
     * Unlike the other text factories, data is stored as given, so null is accepted.
     */
    public CDATASection createCDATASection(String data) {
    	ESCDataSection cdataSection = new ESCDataSection(this);
    	cdataSection.characterData = data;
        return cdataSection;
    }
    
    /**
     * Data is copied before the target is set; null data throws NullPointerException in the copy.
     */
    public ProcessingInstruction createProcessingInstruction(String target, String data) {
    	ESProcessingInstruction esPi = new ESProcessingInstruction(this, INVALID_NODEID, -1);
    	esPi.data = new String(data);
    	esPi.setTarget (target);
        return esPi;
    }
    
    public Attr createAttribute(String name) throws DOMException {
        return createAttribute(name, null);
    }
    
    /**
     * A non-null namespace marks the attribute as namespace-aware; the name is validated but,
     * unlike createAttributeNS, not split into prefix and local name.
     */
    public Attr createAttribute(String name, String namespace) throws DOMException {
        XMLNameValidator nameValidator = XMLNameValidator.getInstance();
        if (nameValidator.isXMLName(name)) {
            // node keeps attribute name
            ESAttribute attribute = new ESAttribute(this, namespace != null);
            attribute.setReadOnly(false);           
            attribute.setAttrName (name);
            if (namespace != null) {
            	attribute.setNamespanceURI (namespace);
            }
            return attribute;
        } else {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "The attribute name is not a validat xml name.");
        }
    }
    
    /**
     * Builds the reference and, when the doctype declares an entity of that name with children,
     * fills it with deep clones of them. Each clone is marked read-only after it is appended, and
     * the reference itself only after all children are in. Without a doctype or a matching entity
     * the reference stays empty.
     */
    public EntityReference createEntityReference(String name) {
    	ESEntityReference newEntityRef = new ESEntityReference(this, name, INVALID_NODEID, -1);
        // Set the node name for entity reference. 
        // Set the readonly flag.
        
        newEntityRef.setNodeName (name);
        newEntityRef.setReadOnly (false);
        // Get all the child nodes from dom tree.
        if (doctype != null) {
            EntitiesMap entities = (EntitiesMap) doctype.getEntities();
            if (entities != null) {
                ESEntity entity = (ESEntity) entities.getNamedItem(name);
                // Clone all the node from the entity object if these node exist.
				if (entity != null && entity.hasChildNodes()) {
					ESNode cloneNode;

	                for (Node kit = entity.getFirstChild(); kit != null; kit = kit.getNextSibling()) {
	                	cloneNode = (ESNode)kit.cloneNode(true);
						newEntityRef.appendChild(cloneNode);
						cloneNode.setReadOnly(true);
	                }
	            }
			}
        }
        // Set ES node readonly flag.
        newEntityRef.setReadOnly(true);
        return newEntityRef;
    }

    
    /**
     * Validates the name, then splits it at its single colon. Example: for "a:b:c" indexOf gives 1
     * and lastIndexOf 3, so NAMESPACE_ERR; ":a" and "a:" fail on the colon position. A prefixed
     * name needs a namespace, the xml prefix must pair with the XML namespace and xmlns with the
     * xmlns namespace; "p:x" gives prefix "p" and local name "x".
     */
    public Element createElementNS(String namespaceURI, String qualifiedName) {
        XMLNameValidator nameValidator = XMLNameValidator.getInstance();
        if (qualifiedName != null && nameValidator.isXMLName(qualifiedName)) {
            int colonPosition1 = qualifiedName.indexOf(':');
            int colonPosition2 = qualifiedName.lastIndexOf(':');
            if (colonPosition1 == 0 || 
            		colonPosition1 == qualifiedName.length() - 1 || 
            		colonPosition2 != colonPosition1) {
            	throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            }

            String prefix = null;
            String localName = null;
            // With no colon the whole name is local, and only the bare names xml and xmlns are
            // checked against their namespaces.
            if (colonPosition1 < 0) {
                localName = qualifiedName;
                if ("xml".equals(qualifiedName) && 
                		(namespaceURI == null || 
                				!"http://www.w3.org/XML/1998/namespace".equals(namespaceURI))) {
                	throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
                } else if ("xmlns".equals(qualifiedName) && 
                		(namespaceURI == null || 
                				!"http://www.w3.org/2000/xmlns/".equals(namespaceURI))) {
                	throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
                }
            } else {
            	prefix = qualifiedName.substring(0, colonPosition1);
            	localName = qualifiedName.substring(colonPosition1+1);            	
            	if (namespaceURI == null) {
            		throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            	} else if ("xml".equals(prefix) && 
            			!"http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
            		throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            	} else if (("xmlns".equals(prefix) || "xmlns".equals(qualifiedName)) && 
            			!"http://www.w3.org/2000/xmlns/".equals(namespaceURI)) {
            		throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            	}
            }
            // Fields are set directly; nodeName keeps the full qualified name and prefix stays
            // null for an unprefixed name.
            ESElement element = new ESElement(this, -1);
            element.localName = localName;
            element.prefix = prefix;
            element.nodeName = qualifiedName;
            element.setNamespanceURI(namespaceURI);
            return element;
        } else {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "The attribute name is not a validat xml name.");
        }
    }
    
    /**
     * Same splitting and checks as createElementNS, plus one more for prefixed names: the xmlns
     * namespace is allowed only with the xmlns prefix, so "a:b" with that namespace throws
     * NAMESPACE_ERR.
     */
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
        XMLNameValidator nameValidator = XMLNameValidator.getInstance();
        if (qualifiedName != null && nameValidator.isXMLName(qualifiedName)) {
            int colonPosition1 = qualifiedName.indexOf(':');
            int colonPosition2 = qualifiedName.lastIndexOf(':');
            if (colonPosition1 == 0 || 
            		colonPosition1 == qualifiedName.length() - 1 || 
            		colonPosition2 != colonPosition1) {
            	throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            }

            String prefix = null;
            String localName = null;
            if (colonPosition1 < 0) {
                localName = qualifiedName;
                if ("xml".equals(qualifiedName) && 
                		(namespaceURI == null || 
                				!"http://www.w3.org/XML/1998/namespace".equals(namespaceURI))) {
                	throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
                } else if ("xmlns".equals(qualifiedName) && 
                		(namespaceURI == null || 
                				!"http://www.w3.org/2000/xmlns/".equals(namespaceURI))) {
                	throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
                }
            } else {
            	prefix = qualifiedName.substring(0, colonPosition1);
            	localName = qualifiedName.substring(colonPosition1+1);            	
            	if (namespaceURI == null) {
            		throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            	} else if ("xml".equals(prefix) && 
            			!"http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
            		throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            	} else if (("xmlns".equals(prefix) || "xmlns".equals(qualifiedName)) && 
            			!"http://www.w3.org/2000/xmlns/".equals(namespaceURI)) {
            		throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            	} else if ("http://www.w3.org/2000/xmlns/".equals(namespaceURI) && 
            			!"xmlns".equals(prefix) && 
            			!"xmlns".equals(qualifiedName)) {
            		throw new DOMException(DOMException.NAMESPACE_ERR, "Can not process the namespace");
            	}
            }
            // The namespace flag is set whenever a URI is given, and the local name is stored even
            // when the name has no prefix.
            ESAttribute attribute = new ESAttribute(this, (namespaceURI != null));
            attribute.setReadOnly (false);
            attribute.setAttrName (qualifiedName);
            attribute.setNamespanceURI (namespaceURI);
            attribute.prefix = prefix;
            attribute.setAttrLocalName (localName);
            return attribute;
        } else {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "The attribute name is not a validat xml name.");
        }
    }

    
    public NodeList getElementsByTagName(String tagname) {
        return new DeepNodeList(this, tagname);
    }
    
    /**
     * The length is computed once before returning; its value is discarded.
     */
    public NodeList getElementsByTagNameNS(String ns, String localName) {
        NodeList childNodes = new DeepNodeList(this, ns, localName);
        childNodes.getLength();
        return childNodes;
    }

    /**
     * A null id throws NullPointerException and an empty one IllegalArgumentException; otherwise
     * the result is null.
     */
    public Element getElementById(String elementId) {
        // This function is not implemented.
    	ESElement element = null;
        if(elementId == null) {
            throw new NullPointerException("Element ID is null");
        }
        if(elementId.length() <= 0) {
            throw new IllegalArgumentException("Element ID is empty");
        }
        return element;
    }
    
    public Node getParentNode() {
        return null;
    }

    /**
     * Dispatches on the DOM type and casts to this package's node classes, so a node from another
     * DOM implementation throws ClassCastException. Each branch returns a new node owned by this
     * document. Documents and doctypes are refused with NOT_SUPPORTED_ERR, and null or an unlisted
     * type is returned as is.
     */
    public Node importNode(Node importedNode, boolean deep) {
		if (importedNode != null) {
			short type = importedNode.getNodeType();

			switch (type) {
			case Node.ELEMENT_NODE:
				return importElement((ESElement)importedNode, deep);
			case Node.ATTRIBUTE_NODE:
				return importAttribute((ESAttribute)importedNode);
			case Node.TEXT_NODE:
				return importText((ESText)importedNode);
			case Node.CDATA_SECTION_NODE:
				return importCDataSection((ESCDataSection)importedNode);
			case Node.ENTITY_REFERENCE_NODE:
				return importEntityReference((ESEntityReference)importedNode,
						deep);
			case Node.ENTITY_NODE:
				return importEntity((ESEntity)importedNode, deep);
			case Node.PROCESSING_INSTRUCTION_NODE:
				return importProcessingInstrucation((ESProcessingInstruction)importedNode);
			case Node.COMMENT_NODE:
				return importComment((ESComment)importedNode);
			case Node.DOCUMENT_NODE:
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can not import document.");
			case Node.DOCUMENT_TYPE_NODE:
				throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can not import document tpye.");
			case Node.DOCUMENT_FRAGMENT_NODE:
				return importDocumentFragement((ESDocumentFragment)importedNode, deep);
			case Node.NOTATION_NODE:
				return importNotation((ESNotation)importedNode);
			}
		}
		return importedNode;
	}

	/**
	 * Null returns null. The child is found by equals over the list, its neighbours are linked to
	 * each other and it leaves the list; a removed document element or doctype clears its field so
	 * a new one can be added. An empty list or an unlisted node throws NOT_FOUND_ERR.
	 */
	public Node removeChild(Node oldChild) throws DOMException {
		if (oldChild == null)
			return null;
		
		if (isReadOnly()) 
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
		
		if (oldChild.getNodeType() == Node.ATTRIBUTE_NODE) 
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Use removeAttribute() method to remove an atribute.");
		
		if (needSyncChildren()) {
			syncChildren();
		}
		if (this.childNodes.getLength() <= 0)  
			throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");

		for (int i = 0; i < this.childNodes.getLength(); i++) {			
			if (oldChild.equals(this.childNodes.item(i))) {// find the node to remove
				ESNode previousNode = (i-1 < 0) ? null :(ESNode)this.childNodes.item(i-1);
				ESNode nextNode = (i+1 >= this.childNodes.getLength()) ? null :(ESNode)this.childNodes.item(i+1);
				// remove the node				
				if (previousNode != null) {
					previousNode.setNextSibling (nextNode);
				}
				if (nextNode != null) {
					nextNode.setPreviousSibling (previousNode);
				}
				this.childNodes.removeNode(i);
				if (oldChild.equals(documentElement))
					documentElement = null;
				if (oldChild.equals(doctype))
					doctype = null;
				return oldChild;
			}
		}	
		// can not find the node to remove
		throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
		
	}
    
    /**
     * A fragment is unpacked by moving each of its children out of it and appending it in turn,
     * leaving it empty. Other types allowed are element, processing instruction,
     * comment and doctype. Only one element and one doctype may be added. The first element added
     * becomes documentElement.
     */
    public Node appendChild(Node newChild) {
        // This function can insert 2 new nodes: doctype and document element.
        if (newChild != null) {
            if (isReadOnly()) {
                throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
            }
            
            int type = newChild.getNodeType();

            // Checked before the type filter, so a fragment itself is never added; each moved
            // child passes the full checks in the recursive call.
            if (type == Node.DOCUMENT_FRAGMENT_NODE)
            {
	            NodeList list = newChild.getChildNodes();
	            // Removing item 0 from the fragment shrinks its list, so the loop ends once the
	            // fragment is empty, and the children are appended in their original order.
	            while (list.getLength() > 0) {
	            	appendChild(newChild.removeChild(list.item(0)));
	            }
            	return newChild;
             }
            
            if (type != Node.ELEMENT_NODE && 
                    type != Node.PROCESSING_INSTRUCTION_NODE &&
                    type != Node.COMMENT_NODE &&
                    type != Node.DOCUMENT_TYPE_NODE &&
                    type != Node.DOCUMENT_FRAGMENT_NODE) {
               
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node can not be the child node of an document."); 
            }
            
            // A second element or doctype is refused; removing the existing one first clears its
            // field and allows the new one.
            if ((this.documentElement != null && type == Node.ELEMENT_NODE) || 
                (this.doctype != null && type == Node.DOCUMENT_TYPE_NODE)) {
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Document can only has one child of this type."); 
            }
            
            // Call the ES node and add the new node in it. 
            removeFromOldParent(newChild);
            if (needSyncChildren()) {
    			syncChildren();
            }
            // The first element appended becomes documentElement.
            this.childNodes.addNode(newChild);
            if (this.documentElement == null && type == Node.ELEMENT_NODE) {
                this.documentElement = (ESElement) newChild;
            }
        }
        return newChild;
    }
    
    /**
     * Null arguments make this a no-op that returns oldChild. The replacement takes over the old
     * node's siblings and list index, and it gets a fresh dynamic id. It also takes over the
     * documentElement or doctype field when it replaces that node.
     */
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        if (newChild != null && oldChild != null) {
            if (isReadOnly()) {
                throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "This node is read only.");
            }

            // Unlike appendChild and insertBefore, fragments are not accepted here, and no
            // single-element check is made.
            int type = newChild.getNodeType();

            if (type != Node.ELEMENT_NODE && 
                    type != Node.PROCESSING_INSTRUCTION_NODE &&
                    type != Node.COMMENT_NODE &&
                    type != Node.DOCUMENT_TYPE_NODE) {
               
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node can not be the child node of an document."); 
            }
            
            removeFromOldParent(newChild);
            if (needSyncChildren()) {
    			syncChildren();
            }
            
            if (this.childNodes.getLength() <= 0)  
    			throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
    		
            ESNode removedNode = null;
    		for (int i = 0; i < this.childNodes.getLength(); i++) {			
    			if (oldChild.equals(this.childNodes.item(i))) {// find the node to remove
    				// set siblings for newNode
    				removedNode = (ESNode)this.childNodes.item(i);
    				ESNode newNode = (ESNode)newChild;
    				// The new node gets its id and parent before it is linked, so that its neighbours
    				// are not linked to id 0.
    				newNode.id = applyDynamicNodeId();
    				newNode.setParentNode(this);
    				ESNode nextSibling = (ESNode)removedNode.getNextSibling();
    				ESNode prevSibling = (ESNode)removedNode.getPreviousSibling();
    				newNode.setNextSibling (nextSibling);
    				newNode.setPreviousSibling (prevSibling);
    				if (nextSibling != null) {
    					nextSibling.setPreviousSibling(newNode);
    				}
    				if (prevSibling != null) {
    					prevSibling.setNextSibling(newNode);
    				}
    				// The old child leaves index i and the new one takes that index.
    				this.childNodes.removeNode(i);
    				// After removal, i equals the length when the old child was last.
    				if (this.childNodes.getLength() == i)
    					this.childNodes.addNode(newChild);
    				else
    					this.childNodes.insertNode(newChild, i);
    				// A replaced document element or doctype gives its field to the new node.
    				if (removedNode.equals(documentElement) || documentElement == null)
    					documentElement = (type == Node.ELEMENT_NODE) ? newNode : null;
    				// Example for both fields: replacing a comment with an element while
    				// documentElement is null makes that element the document element; replacing
    				// the document element with a comment sets the field to null; replacing a
    				// comment while a doctype is present leaves the doctype field as it was.
    				if (removedNode.equals(doctype) || doctype == null)
    					doctype = (type == Node.DOCUMENT_TYPE_NODE) ? (ESDocumentType) newChild : null;
    				break;
                }
            }
    		// Still null only when no child equals oldChild.
    		if (removedNode == null) {
                throw new DOMException(DOMException.NOT_FOUND_ERR, "Can not find the node to remove.");
            }
    		return oldChild;
        }
        return oldChild;
    }
    
    /**
     * Checks run in this order: allowed type, single element and doctype, same owner document,
     * read-only. A null newChild throws NullPointerException at the first call.
     */
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        int newChildType = newChild.getNodeType();
        if(newChildType != Node.ELEMENT_NODE && 
                newChildType != Node.DOCUMENT_TYPE_NODE && 
                newChildType != Node.PROCESSING_INSTRUCTION_NODE &&
                newChildType != Node.COMMENT_NODE &&
                newChildType != Node.DOCUMENT_FRAGMENT_NODE) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, 
                                    "This node can not be the child node of a document.");
        }   
        
        if(newChildType == Node.ELEMENT_NODE && 
            this.documentElement != null) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                    "There was a document element existed already.");
        }

        if(newChildType == Node.DOCUMENT_TYPE_NODE &&
            this.doctype != null) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                    "There was a document type existed already.");
            
        }
        
        if (newChild.getOwnerDocument() != this)
        {
           throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                                   "There new node to be inserted was created " 
                                    + "from another document.");
        }

        if (isReadOnly())
        {
           throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 
                                   "Current document was read-only.");
        }
        
        if (needSyncChildren()) {
            syncChildren();
            // The length is computed once after the sync; its value is discarded.
            childNodes.getLength();
        }
        // Each fragment child is moved out of it and inserted before refChild in turn, so the
        // children keep their order.
        if (newChildType == Node.DOCUMENT_FRAGMENT_NODE) {
            NodeList list = newChild.getChildNodes();
            while (list.getLength() > 0) {
                internalInsertBefore(newChild.removeChild(list.item(0)), refChild);
            }
        } else {
        	internalInsertBefore(newChild, refChild);
        }
        return newChild;
    }
    
    /**
     * A deep clone takes a clone of the doctype and imports the other top-level children, so that
     * the copies belong to the new document. In both cases the copy is marked as already synced,
     * so it never rebuilds its child list from an empty stream.
     */
    public Node cloneNode(boolean deep) {
        ESDocument newDoc = new ESDocument();
        if (deep) {
            // setDocumentType adds the cloned doctype to the new document's child list, so the
            // loop skips doctypes and the clone's doctype stands first among its children.
            if (doctype != null)
                newDoc.setDocumentType((ESDocumentType) doctype.cloneNode(deep));
            for (Node child = getFirstChild(); child != null;  child = child.getNextSibling()) {
                if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE)
                    newDoc.appendChild(newDoc.importNode(child, deep));
            }
        }
        newDoc.flag |= SYNC_CHILD;
        return newDoc;
    }
    
    /**
     * Check whether the child nodes need to be synchronized. 
     * @return true if the child nodes need to be synchronized. 
     */
    protected boolean needSyncChildren() {
        // For a non-clean document this also stores the pinned object in syncNode, which
        // syncChildren then reads, so it must be called before syncChildren. A clean document
        // needs a sync until SYNC_CHILD is set.
        int status = ownerDocument.getNodeStatus(id);
        if(status == NodeSkeletonInfo.NODE_STATUS_CLEAN) {
            return (flag & SYNC_CHILD) == 0;
        } else {
            syncNode = ownerDocument.findNode(status, id);
            if(hasNewerNode()) {
                return true;
            }
            return false;
        }
    }

    /**
     * The first call builds the list from the stored first child and sets SYNC_CHILD; later calls
     * adopt the child list of the node found by needSyncChildren, cast to ESElement.
     */
    protected void syncChildren() {
        if((flag & SYNC_CHILD) == 0) {
            if (childNodes == null) {
				int firstChild = ownerDocument.getNodeFirstChild(id);
		        this.childNodes = new ESNodeList(firstChild, this);
		    }
            flag |= SYNC_CHILD;
        } else if(syncNode != null) {
            ESElement newElement = (ESElement)syncNode;
            this.childNodes = newElement.childNodes;
        }
    }
    
    /**
     * Set document element.
     * @param documentElement
     */
    public void setdocumentElement(ESNode documentElement) {
        // Replaces the field only; the child list is not changed.
        this.documentElement = documentElement;
    }
    
    public String getNodeName() {
        return "#document";
    }
    
    public short getNodeType() {
        return Node.DOCUMENT_NODE;
    }
    
    public String getNodeValue() {
        return null;
    }
    
    /**
     * Null, as DOM requires for a document.
     */
    public Document getOwnerDocument() {
        return null;
    }

    public DocumentType getDoctype() {
        return doctype;
    }
    
    /**
     * Not supported.
     */
    public Node adoptNode(Node source) throws DOMException {
        throw new UnsupportedOperationException("The 'adoptNode' operation is not supported.");
    }
    /**
     * This and the following DOM Level 3 members all throw UnsupportedOperationException rather
     * than DOMException.
     */
    public String getDocumentURI() {
        throw new UnsupportedOperationException("The 'getDocumentURI' operation is not supported.");
    }
    public DOMConfiguration getDomConfig() {
        throw new UnsupportedOperationException("The 'getDomConfig' operation is not supported.");
    }
    public String getInputEncoding() {
        throw new UnsupportedOperationException("The 'getInputEncoding' operation is not supported.");
    }
    public boolean getStrictErrorChecking() {
        throw new UnsupportedOperationException("The 'getStrictErrorChecking' operation is not supported.");
    }
    public String getXmlEncoding() {
        throw new UnsupportedOperationException("The 'getXmlEncoding' operation is not supported.");
    }
    public boolean getXmlStandalone() {
        throw new UnsupportedOperationException("The 'getXmlStandalone' operation is not supported.");
    }
    public String getXmlVersion() {
        throw new UnsupportedOperationException("The 'getXmlVersion' operation is not supported.");
    }
    public void normalizeDocument() {
        throw new UnsupportedOperationException("The 'normalizeDocument' operation is not supported.");
    }
    public Node renameNode(Node node, String namespaceURI, String qualifiedName) throws DOMException {
        throw new UnsupportedOperationException("The 'renameNode' operation is not supported.");
    }
    public void setDocumentURI(String documentURI) {
        throw new UnsupportedOperationException("The 'setDocumentURI' operation is not supported.");
    }
    public void setStrictErrorChecking(boolean strictErrorChecking) {
        throw new UnsupportedOperationException("The 'setStrictErrorChecking' operation is not supported.");
    }
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        throw new UnsupportedOperationException("The 'setXmlStandalone' operation is not supported.");
    }
    public void setXmlVersion(String xmlVersion) throws DOMException {
        throw new UnsupportedOperationException("The 'setXmlVersion' operation is not supported.");
    }
    
	/**
	 * This function finds the node by marker number.
	 */
	protected int findStaticNodeId(long marker) {
		int  mid;
	    // Binary search over ids 1 to staticnodenum-1, so markers must ascend with id; 0 means not
	    // found. Example with markers 10, 20, 30 at ids 1 to 3: 25 gives mid 2, so low becomes 3;
	    // mid 3 gives high 2, the loop ends and 0 is returned.
	    int  low = DOCUMENT_NODEID;
	    int  high = staticnodenum - 1;

	    do {
	        mid = ( low + high ) >> 1;

	        if(staticnode2marker[mid] == marker) {
	            return mid;
	        }

	        if(staticnode2marker[mid] > marker) {
	            high = mid - 1;
	        } else {
	            low = mid + 1;
	        }
	    } while(low <= high);

	    return 0;
	}

	/**
	 * Add the document type node.
	 * @param doctype
	 *            Document type.
	 */
	public void setDocumentType(ESDocumentType doctype) {
		// Null is ignored. The doctype is adopted by this document and, once the child list
		// exists, appended to it.
		if (doctype != null) {
			this.doctype = doctype;
			this.doctype.ownerDocument = this;
			if (this.childNodes != null) {
				this.childNodes.addNode(doctype);
			}
		}
	}

	/**
	 * Get the native peer of the event stream.
	 */
	public long getNativePeer() {
		// eventStream is null in a document from the no-argument constructor and after destroy.
		return eventStream.getNativePeer();
	}

	/**
	 * Set implementation.
	 */
	protected void setImplementation(DOMImplementation implementation) {
		this.implementation = implementation;
	}

	/**
	 * Clean ids look in the slot their id masks to and match only while the slot still holds that
	 * id; ids 5 and 37 share slot 5. Non-clean ids look in the pinned map.
	 */
	protected ESNode findNode(int status, int nodeId) {
		if (status == NodeSkeletonInfo.NODE_STATUS_CLEAN) {
			int position = nodeId & MAX_STATIC_NODE_CACHE_MASK;

			return static_nodeId_list[position] == nodeId ? static_node_list[position] : null;
		} else
			return (ESNode)dynamicNodeCache.get(nodeId);
    }

    /**
     * Overwrites whatever clean node held the slot, evicting it.
     */
    protected void addNode(int status, int nodeId, ESNode node) {
		if (status == NodeSkeletonInfo.NODE_STATUS_CLEAN) {
			int  position =  nodeId & MAX_STATIC_NODE_CACHE_MASK;
			
			static_nodeId_list[position] = nodeId;
			static_node_list[position] = node;
		} else
			throw new IllegalArgumentException("should not add a pined node.");
    }

    /**
     * Replaces any earlier object pinned for the id.
     */
    protected void pinNode(int status, int nodeId, ESNode node) {
		if (status == NodeSkeletonInfo.NODE_STATUS_CLEAN)
			throw new IllegalArgumentException("should not add a pined node.");
		dynamicNodeCache.remove(nodeId);
		dynamicNodeCache.put(nodeId, node);
    }
    
    /**
     * Only a stream-backed document is cleared: the stream is destroyed first, then every table,
     * cache and link is dropped, after which the document can no longer be read. A document from
     * the no-argument constructor has no stream and is left as is.
     */
    public void destroy()
    {
		if (eventStream != null) {
	        eventStream.destroy();
	        eventStream = null;
	        static_nodeId_list = null;
	        static_node_list = null;
	        staticnode2marker = null;
	        staticnode2eventtype = null;
		    staticnode2prevsibling = null;
		    staticnode2nextsibling = null;
		    staticnode2ownernode = null;
		    staticnode2firstchild = null;
		    staticnode2firstattr = null;
		    staticnode2uri = null;
		    staticnode2prefix = null;
		    staticnode2localname = null;
		    staticnode2text = null;
	        doctype = null;
	        documentElement = null;
	        implementation = null;
	        ownerDocument = null;
			dynamicNodeCache = null;
			dynamicDocumentSkeleton = null;
	        childNodes = null;
        }
    }
	// some functions for supporting the DOM interface to
	// import the node from other document.
	private ESAttribute importAttribute(ESAttribute attr) {
		// A name with a local name goes through createAttributeNS, so prefix and namespace are
		// checked again; otherwise createAttribute is used. The value is copied directly, and the
		// children are imported deeply whatever deep was passed to importNode.
		String namespaceURI = attr.getNamespaceURI();
		String qualifiedName = attr.getNodeName();
		ESAttribute newAttr;
		if (attr.getLocalName() != null)
			newAttr = (ESAttribute) createAttributeNS(namespaceURI,
					qualifiedName);
		else
			newAttr = (ESAttribute) createAttribute(qualifiedName);

		newAttr.nodeValue = attr.getValue();
		NodeList childNodeList = attr.getChildNodes();
		
		ESNode newNode;
		int length = childNodeList.getLength();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				newNode = (ESNode) childNodeList.item(i);
				newAttr.appendChild(importNode(newNode, true));
			}
		}
		return newAttr;
	}

	private ESDocumentFragment importDocumentFragement(
			ESDocumentFragment docFragement, boolean deep) {
		// Both branches make an empty fragment owned by this document; only a deep import copies
		// the children, each through importNode.
		ESDocumentFragment newFragement = null;
		if (deep) {
			newFragement = new ESDocumentFragment(this, 0, -1);
            
			ESNode newNode;
			NodeList docFragementChildNodeList = docFragement.getChildNodes();
			int length = docFragementChildNodeList.getLength();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					newNode = (ESNode) docFragementChildNodeList.item(i);
					newFragement.appendChild(importNode(newNode, true));
				}
			}
		} else {
			newFragement = new ESDocumentFragment(this, 0, -1);
			newFragement.ownerDocument = this;
		}
		return newFragement;
	}

	private ESNode importElement(ESElement importedElement, boolean deep) {
		// Rebuilds the element by name, then imports each specified attribute deeply, then applies
		// DTD defaults, then imports children when deep is set.
		ESElement newElement = null;
		String namespaceURI = importedElement.getNamespaceURI();
		String qualifiedName = importedElement.getNodeName();
		if (importedElement.getLocalName() != null)
			newElement = (ESElement) createElementNS(namespaceURI,
					qualifiedName);
		else
			newElement = (ESElement) createElement(qualifiedName);

		// import attributes
		NamedNodeMap nodeAttr = importedElement.getAttributes();
		if (nodeAttr != null) {
			int length = nodeAttr.getLength();
			for (int index = 0; index < length; index++) {
				Attr newAttr;
				Attr one = (Attr) nodeAttr.item(index);

				// Only specified attributes are imported.
				if (one.getSpecified()) {
					newAttr = (Attr) importNode(one, true);

					// Attributes without a local name use the plain setter, others the
					// namespace-aware one.
					if (one.getLocalName() == null) {
						newElement.setAttributeNode(newAttr);
					} else {
						newElement.setAttributeNodeNS(newAttr);
					}
				}
			}
		}
		// Apply default attributes from the DTD; a doctype made by createDocumentType has none.
		if (this.doctype != null && this.doctype.getDtdInfo() != null) {
			this.doctype.getDtdInfo().setDefaultAttribute(newElement);
		}
		// Import children
		if (deep) {
			ESNode newNode;
			NodeList children = importedElement.getChildNodes();
			int length = children == null ? 0 : children.getLength();

			if (length > 0) {
				for (int i = 0; i < length; i++) {
					newNode = (ESNode) children.item(i);
					newElement.appendChild(importNode(newNode, true));
				}
			}
		}
		return newElement;
	}

	public ESEntity importEntity(ESEntity importedNode, boolean deep) {
		// Copies the name, public and system ids and notation name; children are appended before
		// the entity is made read-only.
		ESEntity newEntity = new ESEntity(this, -1L);
		newEntity.setEntityName (importedNode.getEntityName());
		newEntity.setPublicId (importedNode.getPublicId());
		newEntity.setSystemId (importedNode.getSystemId());
		newEntity.setNotationName (importedNode.getNotationName());
		if (deep) {
			for (Node kid = importedNode.getFirstChild(); kid != null;
                 kid = kid.getNextSibling()) {
				newEntity.appendChild(importNode(kid, true));
			}
		}

        // entity are marked readonly by default
        newEntity.setReadOnly(true);
		return newEntity;
	}

	public ESEntityReference importEntityReference(
			ESEntityReference reference, boolean deep) {
		// A shallow import gives an empty reference; either way it ends read-only.
		ESEntityReference newReference = new ESEntityReference(this, reference.getNodeName(), 0, -1);
		newReference.setNodeName (reference.getNodeName());
		if (deep) {
			for (Node kid = reference.getFirstChild(); kid != null;
                 kid = kid.getNextSibling()) {
				newReference.appendChild(importNode(kid, true));
			}
		}
		// the entity reference node are marked readonly by default
		newReference.setReadOnly(true);
		return newReference;
	}

	public ESNotation importNotation(ESNotation importedNode) {
		// Copies the public and system ids and the name; no children are imported.
		ESNotation newNotation = new ESNotation(this, null);
		newNotation.setPublicId( importedNode.getPublicId());
		newNotation.setSystemId ( importedNode.getSystemId());
		newNotation.setNodeName (importedNode.getNodeName());
		return newNotation;
	}

	private ESProcessingInstruction importProcessingInstrucation(ESProcessingInstruction pi) {
		// The node name is used as the target and the node value as the data.
		return (ESProcessingInstruction) createProcessingInstruction(pi.getNodeName(), pi.getNodeValue());
	}

	private ESText importText(ESText text) {
		// Text, CDATA and comment imports copy only the node value through the matching create
		// method.
		return (ESText) createTextNode(text.getNodeValue());
	}

	private ESCDataSection importCDataSection(ESCDataSection cdata) {
		return (ESCDataSection) createCDATASection(cdata.getNodeValue());
	}

	private ESComment importComment(ESComment comment) {
		return (ESComment) createComment(comment.getNodeValue());
	}

	/**
	 * Clears the node's sibling and parent links in both stores, so that neither the static arrays
	 * nor its skeleton entry still place it in the tree. Its children, attributes or text, its type
	 * and its status are kept.
	 */
	protected void breakAllNodeLink(int nodeId) {
		
		NodeSkeletonInfo info;
		
		// Both stores are cleared, since the getters read the arrays for static ids and the map
		// entry for later ones.
		if (nodeId < staticnodenum) {
			staticnode2nextsibling[nodeId] = 0;
			staticnode2prevsibling[nodeId] = 0;
			staticnode2ownernode[nodeId] = 0;
		}
		if (dynamicDocumentSkeleton.containsKey(nodeId)) {
			info = (NodeSkeletonInfo)dynamicDocumentSkeleton.get(nodeId);
			info.nextsibling = 0;
			info.prevsibling = 0;
			info.ownernode = 0;
		}
	}
	
	/**
	 * Per-id record for a node whose status left CLEAN or that was added after loading: its status
	 * and the same links the static arrays hold. A new instance has status CLEAN (0) and all links
	 * 0, meaning no node. The status values are distinct bits.
	 */
	protected final class NodeSkeletonInfo {
		public final static int NODE_STATUS_CLEAN = 0;
		public final static int NODE_STATUS_INSERT = 1;
		public final static int NODE_STATUS_UPDATE = 2;
		public final static int NODE_STATUS_ORPHAN = 4;

		public int nodestatus;
		public byte eventtype;
		public int ownernode;
		public int prevsibling;
		public int nextsibling;
		public int firstchild;
		public int firstattr;
	}
    
    /**
     * Finds refChild's index and whether newChild is already a child, in one pass over the sibling
     * chain. An existing newChild is removed first so that it is not listed twice. A refChild that
     * is not a child gives NOT_FOUND_ERR. The first element inserted becomes documentElement.
     */
    protected void internalInsertBefore(Node newChild, Node refChild) throws DOMException {
        removeFromOldParent(newChild);
        boolean refChildExisted = false;
        boolean newChildExisted = false;
        int refChildPosition = 0;
        int newChildPosition = 0;
        Node firstChild = this.getFirstChild();
        if (firstChild != null) {
            int offset = 0;
            // Walks the whole chain even after both nodes are found; positions count from 0 along
            // the siblings.
            while (firstChild != null) {
                if (firstChild.equals(refChild)) {
                    refChildExisted = true;
                    refChildPosition = offset;
                }
                if (firstChild.equals(newChild)) {
                    newChildExisted = true;
                    newChildPosition = offset;
                }
                firstChild = firstChild.getNextSibling();
                offset++;
            }
        }

        if (refChild != null) {
            if (refChildExisted) {
                // Example with children A, B, C: inserting C before B gives ref 1 and new 2, so
                // ref stays 1 and the result is A, C, B; inserting A before C gives ref 2 and new
                // 0, so ref drops to 1 and the result is B, A, C.
                if(newChildExisted) { 
                    this.removeChild(newChild);
                    // Removing a node before refChild shifts refChild's index down by one.
                    if (newChildPosition < refChildPosition)
                        refChildPosition--;
                } 
                childNodes.insertNode(newChild, refChildPosition);
            } else {
            	throw new DOMException(DOMException.NOT_FOUND_ERR, "The reference node was not a child of current node.");
            }
        } else {
            // A null refChild appends at the end, after removing an existing copy.
            if(newChildExisted) {
                this.removeChild(newChild);
            }
            childNodes.addNode(newChild);
        }
        if (this.documentElement == null && newChild.getNodeType() == Node.ELEMENT_NODE) {
            this.documentElement = (ESNode) newChild;
        }
    }
    
	/**
	 * True once any skeleton entry exists, even one made for a status change alone; a document
	 * from the no-argument constructor stores its own entry, so it reports modified from the
	 * start.
	 */
	public boolean isModified() {
		return dynamicDocumentSkeleton == null ? false : !dynamicDocumentSkeleton
				.isEmpty();
	}
}
