/*
 * Navigation for nodes that have a parent, built lazily from the event stream. Parent, next
 * sibling and previous sibling are each computed on first request by moving the marker's iterator,
 * then cached behind a flag. Nodes are looked up through the builder's findNode before newNode is
 * called, so one position yields one node object, and parent knowledge is copied between siblings
 * as they are linked.
 */
package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.XMLIterator.Marker;

import org.w3c.dom.Node;

abstract class ChildNode extends ESNode {

	/**
	 * Must be set on the first child, since getPreviousSibling returns null for it and otherwise
	 * walks the siblings expecting to meet this node after the first child.
	 */
	private boolean m_isFirstChild;

	private boolean m_synchronizedParent;

	private ParentNode m_parent;

	private boolean m_synchronizedNextSibling;

	protected ChildNode m_nextSibling;

	private boolean m_synchronizedPreviousSibling;

	protected ChildNode m_previousSibling;

	protected ChildNode(final Marker marker) {
		super(marker);
	}

	protected abstract NodeBuilder getNodeBuilder();

	public void setIsFirstChild(boolean isFirstChild) {
		m_isFirstChild = isFirstChild;
	}

	public boolean isFirstChild() {
		return m_isFirstChild;
	}

	@Override
	public Node getNextSibling() {
		if (m_synchronizedNextSibling) {
			return m_nextSibling;
		}
		final Marker marker = getEventStreamMarker();
		final XMLIterator xmlIterator = marker.getIterator();
		xmlIterator.gotoMarker(marker);
		// A sibling that is already registered is reused; otherwise one is created and linked back
		// to this node so its previous sibling needs no search.
		if (xmlIterator.nextSibling()) {
			final Marker siblingMarker = xmlIterator.mark();
			final NodeBuilder nodeBuilder = getNodeBuilder();
			assert (nodeBuilder != null);
			m_nextSibling = nodeBuilder.findNode(siblingMarker);
			if (null == m_nextSibling) {
				m_nextSibling = nodeBuilder.newNode(xmlIterator.current(),
						siblingMarker);
				if (m_synchronizedParent) {
					m_nextSibling.setParent(m_parent);
				}
				m_nextSibling.m_previousSibling = this;
			} else if (!m_synchronizedParent
					&& m_nextSibling.m_synchronizedParent) {
				// When only one of the two siblings knows the parent, that parent is copied to the
				// other, since siblings share it.
				setParent(m_nextSibling.m_parent);
			} else if (m_synchronizedParent
					&& !m_nextSibling.m_synchronizedParent) {
				m_nextSibling.setParent(m_parent);
			}
		} else {
			((ParentNode) getParentNode()).setLastChild(this);
		}
		// With no next sibling m_nextSibling stays null, and the parent has been told this node is
		// its last child; either result is cached.
		m_synchronizedNextSibling = true;
		return m_nextSibling;
	}

	@Override
	public Node getPreviousSibling() {
		if (m_isFirstChild) {
			return null;
		}
		if (m_synchronizedPreviousSibling) {
			return m_previousSibling;
		}

		// The event stream only moves forward through siblings, so the search starts at the
		// parent's first child.
		final ChildNode firstChild = (ChildNode) getParentNode()
				.getFirstChild();
		final Marker marker = firstChild.getEventStreamMarker();
		final XMLIterator xmlIterator = marker.getIterator();
		xmlIterator.gotoMarker(marker);
		if (!xmlIterator.nextSibling()) {
			// This node is not the first child, so the first child must
			// have a next sibling.
			throw new RuntimeException(
					Messages.getString("error.expected.next.sibling"));
		}
		Marker previousMarker = marker;
		Marker siblingMarker = xmlIterator.mark();
		final Marker currentMarker = getEventStreamMarker();
		// Walks forward keeping the previous position until the marker equals this node's. For
		// children A, B, C asked from C: previous is A and sibling B, then previous B and sibling
		// C, which matches, so B is returned.
		while (!currentMarker.equals(siblingMarker)) {
			if (!xmlIterator.nextSibling()) {
				// This node must be found among the siblings of the first
				// child.
				throw new RuntimeException(
						Messages.getString("error.position.not.found"));
			}
			previousMarker = siblingMarker;
			siblingMarker = xmlIterator.mark();
		}
		final NodeBuilder nodeBuilder = getNodeBuilder();
		assert (nodeBuilder != null);
		m_previousSibling = nodeBuilder.findNode(previousMarker);
		if (null == m_previousSibling) {
			m_previousSibling = nodeBuilder.newNode(previousMarker);
			if (m_synchronizedParent) {
				m_previousSibling.setParent(m_parent);
			}
			m_previousSibling.m_nextSibling = this;
		} else if (!m_synchronizedParent
				&& m_previousSibling.m_synchronizedParent) {
			setParent(m_previousSibling.m_parent);
		} else if (m_synchronizedParent
				&& !m_previousSibling.m_synchronizedParent) {
			m_previousSibling.setParent(m_parent);
		}
		m_synchronizedPreviousSibling = true;
		return m_previousSibling;
	}

	/**
	 * Setting the parent also marks it known, so getParentNode will not query the stream.
	 */
	protected void setParent(final ParentNode parent) {
		m_parent = parent;
		m_synchronizedParent = true;
	}

	@Override
	public Node getParentNode() {
		// Moves to the enclosing position in the stream and reuses a registered node there or
		// creates one; the cast assumes the enclosing node is a ParentNode.
		if (!m_synchronizedParent) {
			final Marker nodeMarker = getEventStreamMarker();
			final XMLIterator xmlIterator = nodeMarker.getIterator();
			xmlIterator.gotoMarker(nodeMarker);
			xmlIterator.gotoParent();
			final Marker marker = xmlIterator.mark();
			final NodeBuilder nodeBuilder = getNodeBuilder();
			assert (nodeBuilder != null);
			Node node = nodeBuilder.findNode(marker);
			if (null == node)
				node = nodeBuilder.newNode(marker);
			m_parent = (ParentNode) node;
			m_synchronizedParent = true;
		}
		return m_parent;
	}
}
