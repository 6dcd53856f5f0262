package com.intel.xml.dom;

import com.intel.xml.namespace.NamespaceContext;

/**
 * A cursor over the events of an XML document. The event codes are the values returned by
 * {@link #current()} and {@link #next()}.
 */
public interface XMLIterator {

    /**
     * Callers compare the results of current(), next() and nextWithoutDecode() with these codes,
     * which run from 0 to 8 with no two alike.
     */
    public static final int START_DOCUMENT = 0;

    public static final int START_ELEMENT = 1;

    public static final int END_ELEMENT = 2;

    public static final int END_DOCUMENT = 3;

    /**
     * Attributes and namespace declarations have event codes of their own, as do nodes.
     */
    public static final int ATTRIBUTE = 4;

    public static final int TEXT = 5;

    public static final int COMMENT = 6;

    public static final int NAMESPACE = 7;

    public static final int PROCESSING_INSTRUCTION = 8;

    /**
     * A position of an {@link XMLIterator}, to return to with {@link XMLIterator#gotoMarker(Marker)}.
     */
    public interface Marker {

        /**
         * @return the iterator this marker belongs to
         */
        public XMLIterator getIterator();
    }

    /**
     * @return the type of the current event
     */
    public int current();

    /**
     * @return <code>true</code> if there are more events
     */
    public boolean hasNext();

    /**
     * Moves to the next event.
     * 
     * @return the type of the new current event
     */
    public int next() throws IllegalStateException, XMLIteratorException;

    /**
     * Moves to the next event without decoding it; see {@link #decode()}.
     * 
     * @return the type of the new current event
     */
    public int nextWithoutDecode() throws IllegalStateException, XMLIteratorException;

    /**
     * Decodes the event reached by {@link #nextWithoutDecode()}.
     */
    public boolean decode() throws IllegalStateException, XMLIteratorException;

    /**
     * Moves forward to the next start element event.
     * 
     * @return <code>true</code> if the iterator moved
     */
    public boolean nextElement() throws XMLIteratorException;

    /**
     * Skips the current node to its next sibling.
     * 
     * @return <code>true</code> if the iterator moved
     */
    public boolean nextSibling() throws XMLIteratorException;

    /**
     * Moves to the parent of the current node.
     * 
     * @return <code>true</code> if the iterator moved
     */
    public boolean gotoParent() throws IllegalStateException, XMLIteratorException;

    /**
     * @return a marker for the current position
     */
    public Marker mark() throws XMLIteratorException;

    /**
     * Moves to the position of the specified marker.
     */
    public void gotoMarker(Marker marker) throws IllegalArgumentException, XMLIteratorException;

    /**
     * The accessors below read the event the iterator stands on. IllegalStateException and
     * XMLIteratorException are both unchecked, so the throws clauses in this interface only
     * document and do not force callers to catch.
     */
    public String getLocalName() throws IllegalStateException;

    public String getNamespaceURI() throws IllegalStateException;

    public String getPrefix() throws IllegalStateException;

    /**
     * getText is the only accessor that also declares XMLIteratorException.
     */
    public String getText() throws IllegalStateException, XMLIteratorException;

    /**
     * This NamespaceContext is the one in com.intel.xml.namespace, not the javax.xml.namespace
     * interface.
     */
    public NamespaceContext getNamespaceContext() throws IllegalStateException;
}
