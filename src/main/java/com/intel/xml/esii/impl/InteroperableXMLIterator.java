package com.intel.xml.esii.impl;

import com.intel.xml.dom.XMLIterator;

/**
 * Public interface for additional ESII features, such has handling the native XMLIterator.
 */
public interface InteroperableXMLIterator extends XMLIterator {

    /**
     * Gets a the native handle or peer to this XMLIterator.
     * 
     * @return a long environment-dependent native pointer of the {@link XMLIterator} instance
     */
    public long getHandle();

    /**
     * Returns TRUE if this {@link XMLIterator} instance has a native peer.
     * 
     * @return TRUE if this {@link XMLIterator} instance has a native peer, FALSE otherwise
     */
    public boolean hasNativePeer();

    /**
     * Marks the progress of this {@link XMLIterator} for stepping backward.
     * 
     * @param skipCount
     *            the event count to read ahead before returning the mark
     * 
     * @return a {@link XMLIterator.Marker} instance
     */
    public XMLIterator.Marker mark(final long skipCount) throws IllegalArgumentException;

}
