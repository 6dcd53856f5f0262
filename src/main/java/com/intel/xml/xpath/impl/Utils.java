/*
 * Translates between Java DOM nodes and the number pairs the native XPath engine uses for nodes:
 * an offset into a document, followed by the peer id of that document. Each public method takes
 * peerToRootMap (peer id to Document) and rootToDOMDataMap (Document to its DOMData offset tables)
 * from the XPathImpl or XPathExpressionImpl passed as holder. Those maps must already describe
 * every document in the current evaluation. Native ES documents resolve offsets through
 * NodeBuilder, while other DOM trees use their DOMData tables and fall back to the nearest mapped
 * offset.
 */
package com.intel.xml.xpath.impl;

import com.intel.xml.dom.impl.ESDocument;
import com.intel.xml.dom.impl.ESNode;
import com.intel.xml.dom.impl.NodeBuilder;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Utils {

	/**
	 * Reads markList as consecutive (offset, peer id) pairs, so {40, 7, 96, 7} gives two nodes, at
	 * offsets 40 and 96 of the document registered under peer 7. Halving the length drops an odd
	 * trailing element. Returns null if the holder's maps or markList are missing.
	 */
	static public XPathNodeset createNodeList(long peerId,long[] markList, Object holder) {
		HashMap peerToRootMap = null;
    	HashMap rootToDOMDataMap = null;
    	
    	if(holder instanceof XPathImpl) { 
    		peerToRootMap = ((XPathImpl)holder).peerToRootMap;
    		rootToDOMDataMap = ((XPathImpl)holder).rootToDOMDataMap;
    	} else if(holder instanceof XPathExpressionImpl) { 
    		peerToRootMap = ((XPathExpressionImpl)holder).peerToRootMap;
    		rootToDOMDataMap = ((XPathExpressionImpl)holder).rootToDOMDataMap;
    	} 
    	
    	if(peerToRootMap == null || rootToDOMDataMap == null) {
    		return null;
    	}
    	
		if(markList == null) return null;
		Node[] nodeList = new Node[markList.length/2];
		NodeBuilder nBuilder = NodeBuilder.newInstance();
		
		int len = nodeList.length;
		for(int i=0; i<len; i++) {
			Document doc = (Document)peerToRootMap.get(new Long(markList[i*2+1]));
			if(doc instanceof ESDocument) {
				nodeList[i] = nBuilder.getNodeByOffSet(markList[i*2], doc);				
			} else {
				nodeList[i] = LocateThirdPartyDOMNode(markList[i*2], doc, peerToRootMap, rootToDOMDataMap);
			}
		}
		return new XPathNodeset(nodeList);
	}
	
	/**
	 * Flattens a Node, Node[] or NodeList into the pair layout and registers documents in the
	 * holder's maps along the way; any other object type gives null.
	 */
	static public long[] convertToNapaNodeset(Object obj, Object holder) throws XPathExpressionException {
		HashMap peerToRootMap = null;
    	HashMap rootToDOMDataMap = null;
    	
    	if(holder instanceof XPathImpl) { 
    		peerToRootMap = ((XPathImpl)holder).peerToRootMap;
    		rootToDOMDataMap = ((XPathImpl)holder).rootToDOMDataMap;
    	} else if(holder instanceof XPathExpressionImpl) { 
    		peerToRootMap = ((XPathExpressionImpl)holder).peerToRootMap;
    		rootToDOMDataMap = ((XPathExpressionImpl)holder).rootToDOMDataMap;
    	} 
    	
		if(obj instanceof Node[]) {
			return convertToNapaNodeset((Node[])obj, peerToRootMap, rootToDOMDataMap);
		} else if(obj instanceof Node) {
			return convertToNapaNodeset((Node)obj, peerToRootMap, rootToDOMDataMap);
		} else if(obj instanceof NodeList) {
			return convertToNapaNodeset((NodeList)obj, peerToRootMap, rootToDOMDataMap);
		}
		return null;
	}
	
	/**
	 * Maps a native result back for the requested type: NODE expects one pair at indexes 0 and 1,
	 * and NODESET expects a run of pairs. A null node-set result becomes an XPathNodeset built
	 * from null, and STRING, NUMBER or BOOLEAN results come back unchanged.
	 */
	static public Object typeConversion(Object resObj, QName expectedType, Object holder) {
		HashMap peerToRootMap = null;
    	HashMap rootToDOMDataMap = null;
    	
    	if(holder instanceof XPathImpl) { 
    		peerToRootMap = ((XPathImpl)holder).peerToRootMap;
    		rootToDOMDataMap = ((XPathImpl)holder).rootToDOMDataMap;
    	} else if(holder instanceof XPathExpressionImpl) { 
    		peerToRootMap = ((XPathExpressionImpl)holder).peerToRootMap;
    		rootToDOMDataMap = ((XPathExpressionImpl)holder).rootToDOMDataMap;
    	} 
    	
		if(expectedType.equals(XPathConstants.NODE)) {
			if(resObj instanceof long[]) {
				NodeBuilder nBuilder = NodeBuilder.newInstance();
				Document doc = (Document)peerToRootMap.get(new Long(((long[])resObj)[1]));
				if(doc instanceof ESDocument) {
					return nBuilder.getNodeByOffSet(((long[])resObj)[0], doc);
				} else {
					return LocateThirdPartyDOMNode(((long[])resObj)[0], doc, peerToRootMap, rootToDOMDataMap);				
				}
			} else {
				return null;
			}
		} else if(expectedType.equals(XPathConstants.NODESET)) {
			if(resObj instanceof long[]) {
				NodeBuilder nBuilder = NodeBuilder.newInstance();
				Node[] nodeList = new Node[((long[])resObj).length/2];
				int len = nodeList.length;
				for(int i=0; i<len; i++) {
					Document doc = (Document)peerToRootMap.get(new Long(((long[])resObj)[i*2+1]));
					if(doc instanceof ESDocument) {
						nodeList[i] = nBuilder.getNodeByOffSet(((long[])resObj)[i*2], doc);				
					} else {
						nodeList[i] = LocateThirdPartyDOMNode(((long[])resObj)[i*2], doc, peerToRootMap, rootToDOMDataMap);
					}
				}
				return new XPathNodeset(nodeList);
			} else if (resObj == null) {
				return new XPathNodeset(null);
			} else {
				return null;
			}
		}

		return resObj;
	}
		
	/**
	 * Slot 2*i holds the node's offset and slot 2*i+1 its document's peer id; an empty array
	 * returns null rather than an empty result.
	 */
	private static long[] convertToNapaNodeset(Node[] nodeList, HashMap peerToRootMap, HashMap rootToDOMDataMap) throws XPathExpressionException {
		if(nodeList.length == 0) return null;
		long[] napaNodes = new long[nodeList.length*2];
		for(int i = 0; i<nodeList.length; i++) {
			// A Document stands for itself, since the DOM gives a Document no owner document.
			Document doc = nodeList[i] instanceof Document ? (Document) nodeList[i] : nodeList[i].getOwnerDocument();
			
			if(rootToDOMDataMap.containsKey(doc)) {// 1. already bridged doc
				DOMData data = (DOMData)rootToDOMDataMap.get(doc);
				napaNodes[2*i] = ((Long)data.NodeToOffset.get(nodeList[i])).longValue();
				napaNodes[2*i+1] = data.peerId;
			} else if(nodeList[i] instanceof ESNode) { // 2. native doc
				napaNodes[2*i] = ((ESNode)nodeList[i]).getPosition();
				ESDocument docNode = null;
				if(nodeList[i] instanceof ESDocument) {
					docNode = (ESDocument)nodeList[i];
				}
				else {
					docNode = (ESDocument)((ESNode)nodeList[i]).getOwnerDocument();
				}
				napaNodes[2*i+1] = docNode.getNativePeer();
				Long pid = new Long(napaNodes[2*i+1]);
				// Registers the peer so that result pairs carrying this id can be mapped back to
				// this document.
				if(!peerToRootMap.containsKey(pid)) {
					peerToRootMap.put(pid, docNode);
				}
			} else { // 3. third party doc but not ever bridged..
				// Building the native copy registers doc in both maps, so later nodes of the same
				// document take the first branch instead of rebuilding.
				napaNodes[2*i+1] = XPathExpressionImpl.buildDOM(doc, peerToRootMap, rootToDOMDataMap);
				DOMData data = (DOMData)rootToDOMDataMap.get(doc);
				napaNodes[2*i] = ((Long)data.NodeToOffset.get(nodeList[i])).longValue();
			}
		}
		return napaNodes;
	}

	private static long[] convertToNapaNodeset(NodeList nodeList, HashMap peerToRootMap, HashMap rootToDOMDataMap) throws XPathExpressionException {
	        if(nodeList.getLength() == 0) return null;
		Node[] napaNodes = new Node[nodeList.getLength()];
		for(int i = 0; i<nodeList.getLength(); i++) {
			napaNodes[i] = nodeList.item(i);
		}
		return convertToNapaNodeset(napaNodes, peerToRootMap, rootToDOMDataMap);
	}

	private static long[] convertToNapaNodeset(Node node, HashMap peerToRootMap, HashMap rootToDOMDataMap) throws XPathExpressionException {
		Node[] nodePara = new Node[1];
		nodePara[0] = node;
		return convertToNapaNodeset(nodePara, peerToRootMap, rootToDOMDataMap);
	}
	
	/**
	 * Resolves a bridged node by exact offset only; a zero offset or peer id, or a peer without
	 * DOMData, gives null.
	 */
	private static Node LocateThirdPartyDOMNode(long offset, long peerId, HashMap peerToRootMap, HashMap rootToDOMDataMap) {
		if(offset == 0 || peerId == 0) return null;
		Document tdoc = (Document)peerToRootMap.get(new Long(peerId));
		DOMData dd = (DOMData)rootToDOMDataMap.get(tdoc);
		return dd != null ? (Node)dd.OffsetToNode.get(new Long(offset)) : null;
	}
	
	/**
	 * Looks up offset in OffsetToNode; when no node starts exactly there, it picks the nearest
	 * mapped offset, and ties go to the left one.
	 */
	private static Node LocateThirdPartyDOMNode(long offset, Document doc, HashMap peerToRootMap, HashMap rootToDOMDataMap) {
		if(offset == 0 || doc == null) return null;
		DOMData dd = (DOMData)rootToDOMDataMap.get(doc);

		if(dd == null) return null;

		Node resNode = (Node)dd.OffsetToNode.get(new Long(offset));
		long off = offset;
		
		if(resNode != null) return resNode;
		
		// no exact match: search left for the nearest mapped offset
		while(resNode == null) {
			resNode = (Node)dd.OffsetToNode.get(new Long(--off));
			// The bound is checked after the lookup, so 7 is the lowest offset tried; if nothing
			// on the left maps, resNode stays null and off ends at 7.
			if(off < 8) {
				break;
			}
		}
		
		Node resNodeRight = null;
		
		// prefer a mapped offset to the right if it is closer
		for(long i = offset+1; i<offset+(offset-off); i++) {
			// Only offsets strictly closer than the left match are tried. For offset 20 with nodes
			// at 14 and 23, the left scan stops at 14, this loop tries 21 to 25 and returns 23; a
			// node at 26 would not be reached, leaving 14.
			resNodeRight = (Node)dd.OffsetToNode.get(new Long(i));
			if(resNodeRight != null) {
				resNode = resNodeRight;
				break;
			}
		}
		
		
		return resNode;
	}
	
}
