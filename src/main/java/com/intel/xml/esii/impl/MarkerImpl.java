/*
 * Immutable long position tagged with the object that issued it and the iterator it refers to. Two
 * markers are equal when they share the same owner instance and value; the iterator is not
 * compared. hashCode folds the value's high and low halves, as Long.hashCode does, so equal
 * markers always hash alike.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.dom.XMLIterator;

/**
 * ESII implementation to {@link XMLIterator.Marker}
 */
public final class MarkerImpl implements XMLIterator.Marker {
    private XMLIterator m_iterator;
    private final Object m_owner;
    private final long m_value;

    public MarkerImpl(XMLIterator iterator, Object owner, long value) {
        super();
        m_iterator = iterator;
        m_owner = owner;
        m_value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if ((null != obj) && (obj instanceof MarkerImpl)) {
            MarkerImpl m = (MarkerImpl) obj;

            return (m.m_owner == m_owner) && (m.m_value == m_value);
        } else
            return false;
    }

    public XMLIterator getIterator() {
        return m_iterator;
    }

    public long getValue() {
        return m_value;
    }

    @Override
    public int hashCode() {
        return (int) (m_value ^ (m_value >>> 32));
    }

    public boolean isOwnedBy(Object owner) {
        return (owner == m_owner);
    }
}
