package com.intel.xml.transform.dom;

import com.intel.xml.dom.impl.ESDocument;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Node;

/**
 * <p>DOMSourceImpl acts as a holder for a transformation Source in the form of a Document Object Model
 * (DOM) tree. Note that the DOM spec does not specify a DOM source. This is an extension
 * specific to the JAXP TrAX APIs.</p>
 */
public class DOMSourceImpl extends DOMSource {

    /**
	 * Used to represent the DOM on the native layer.
	 */
	private long m_streamID;
	
	/**
	 * Zero-argument default constructor.
	 *
	 */
	public DOMSourceImpl() {
		// A zero peer means this source has no native DOM behind it; getNativePeer reports the
		// same 0 for nodes that are not ESDocuments.
		m_streamID = 0;
	}
	
	/**
	 * Construct a new instance with a DOM node.
	 * 
	 * @param n The DOM node.
	 */
	public DOMSourceImpl(Node n) {
		super(n);
		// Only an ESDocument carries a native peer; any other node leaves the field at 0, so
		// callers must treat 0 as "no native layer".
		if (n instanceof ESDocument) {
			m_streamID = ((ESDocument) n).getNativePeer();
		}
	}
	
	/**
	 * <p>Construct a new instance with a DOM node and a system ID.</p>
     *
     * <p>The system ID is used to resolve any relative URLs to the document
     * represented by the node.</p>
	 * 
	 * @param node The DOM node.
	 * @param systemID The base URI against which any relative URIs will be resolved.
	 */
	public DOMSourceImpl(Node node, String systemID) {
		super(node, systemID);
		// Same rule as the one-argument constructor: the system ID does not affect the peer, only
		// the node's type does.
		if (node instanceof ESDocument) {
			m_streamID = ((ESDocument) node).getNativePeer();
		}
	}
	
	/**
	 * Returns the native peer of the DOM tree. This is only set for nodes that are
	 * {@link ESDocument}s; otherwise it is 0.
	 * 
	 * @return the native peer, or 0 if there is none.
	 */
	public long getNativePeer(){
		return m_streamID;
	}
}
