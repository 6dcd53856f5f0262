/*
 * Comment node whose text is read lazily from the event stream at its marker and cannot be
 * changed.
 */
package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator.Marker;

import org.w3c.dom.Comment;

final class CommentImpl extends CharacterDataImpl implements Comment {

	public CommentImpl(Marker marker, NodeBuilder nodeBuilder) {
		super(marker, nodeBuilder);
	}

	@Override
	public String getNodeName() {
		return "#comment";
	}

	@Override
	public short getNodeType() {
		return NodeImpl.COMMENT_NODE;
	}
}
