package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;

/**
 * This interface is used for building Nodes. Each Node is built at specified
 * marker in event stream.
 *
 */
interface NodeBuilder {
  /**
   * Find a node which represents a node occurs at specified marker. If such
   * node could be found then it is returned. Otherwise, returns
   * {@code null}.
   *
   * @param nodeMarker
   *                the marker
   * @return the found node or {@code null}
   */
  ChildNode findNode(final XMLIterator.Marker nodeMarker);

  /**
   * Returns a node which represents a node occurs at specified marker and
   * having specified event type.
   */
  ChildNode newNode(final int eventType, final XMLIterator.Marker nodeMarker);

  /**
   * Returns a node which represents a node occurs at specified marker.
   */
  ChildNode newNode(final XMLIterator.Marker nodeMarker);
}
