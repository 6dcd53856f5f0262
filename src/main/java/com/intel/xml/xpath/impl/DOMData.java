package com.intel.xml.xpath.impl;

import java.util.HashMap;

/*
 * This class it a container used for keeping data for a particular DOM object. 
 * It has an EventStream for it contents and two maps that map between DOM 
 * Nodes and Offsets of those nodes within the stream.
 * 
 * The class is used as a value stored in DOM->DOMData map; the DOM object used 
 * as a key is a Document.
 */
public class DOMData {
	/**
	 * Both streams start null and must be assigned by the owner; only the node and offset maps are
	 * created here.
	 */
	public GatheringEventStream stream, symTable;
	public HashMap NodeToOffset, OffsetToNode;
	public long peerId;
	
	public DOMData (long id) {
		stream = null;
		symTable = null;
		// The maps are keyed both ways by the Long absolute stream position and the DOM node.
		NodeToOffset = new HashMap();
		OffsetToNode = new HashMap();
		peerId = id;
	}
}
