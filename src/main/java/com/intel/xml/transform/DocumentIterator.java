package com.intel.xml.transform;

import com.intel.xml.XMLToolkit;
import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.XMLIteratorException;
import com.intel.xml.esii.impl.InteroperableXMLIterator;
import com.intel.xml.esii.impl.MarkerImpl;
import com.intel.xml.namespace.NamespaceContext;
import com.intel.xml.transform.dom.impl.DocumentImpl;
import com.intel.xml.transform.dom.impl.NodeArray;
import com.intel.xml.util.Destroyable;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.w3c.dom.traversal.NodeIterator;

/**
 * <code>DocumentIterator</code> is implementation of {@link com.intel.xml.dom.XMLIterator XMLIterator}
 * class used throughout the transformation process.
 *
 * @see com.intel.xml.dom.XMLIterator
 * @see com.intel.xml.esii.impl.InteroperableXMLIterator
 */
public final class DocumentIterator implements InteroperableXMLIterator, Destroyable {

    static {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                XMLToolkit.loadNativeLibrary();
                XMLToolkit.initNapaLibrary();
                return null;
            }
        });
    }

    private long m_napa1DocumentIteratorHandle;

    private String m_currentEventLocalName;
    private String m_currentEventNamespaceURI;
    private String m_currentEventPrefix;
    private String m_currentEventText;
    private int m_currentEventType;

    private String[] m_exchangeBuffer = new String[3];

    private boolean m_isRTF;
    private long m_rootNodeHandle;

    /*****************************
     * Section: constructor(s).  *
     *****************************/

    /**
     * Constructor for DocumentIterator.
     *
     * <p>
     * Create an iterator for an existing NAPA doc handle. The iterator does
     * not own or maintain pointer to the document/node.
     * </p>
     *
     * @param rootNodeHandle - the NAPA X Path root node's handle.
     */
    public DocumentIterator(long rootNodeHandle) {
        this(rootNodeHandle, false);
    }

    /**
     * Constructor for DocumentIterator.
     *
     * <p>
     * Create an iterator for an existing NAPA doc handle. The iterator does
     * not own or maintain pointer to the document/node.
     * </p>
     *
     * @param rootNodeHandle - the NAPA X Path root node's handle.
     * @param isRTF - <code>true</code> iff this iterator is used with a result tree fragment.
     */
    public DocumentIterator(long rootNodeHandle, boolean isRTF) {
        // Zero is the null native handle; a zero root handle is rejected before any native
        // iterator is created.
        if (rootNodeHandle == 0) {
            throw new IllegalArgumentException("Root node handle is null.");
        }

        m_isRTF = isRTF;
        m_rootNodeHandle = rootNodeHandle;

        // Each instance owns its native iterator, which must be freed through destroy or the
        // finalizer.
        m_napa1DocumentIteratorHandle = createIterator(rootNodeHandle);

        if (0 == m_napa1DocumentIteratorHandle) {
            throw new XMLIteratorException(
                "Failed to created a native napa1 document iterator.");
        }
        // START_DOCUMENT is the state before the first event; nextSibling refuses to move from it.
        m_currentEventType = START_DOCUMENT;
    }

    /**
     * Creates a native XML iterator for the specified node.
     *
     * @param nodeHandle the handle of the node to iterate from
     * @return the handle of the native iterator, 0 on failure
     */
    public native long createIterator(long nodeHandle);

    /**
     * Get the handle for current doc iterator.
     */
    public long getHandle() {
        return m_napa1DocumentIteratorHandle;
    }

    /**
     * Does this iterator have a native peer?
     *
     * If the iterator does not have a native peer (that is if the iterator
     * has underlying Java implementation), the result from {@link #getHandle() getHandle()}
     * is meaningless.
     *
     * @return <code>true</code> iff this iterator has a native peer
     */
    public boolean hasNativePeer() {
        return m_napa1DocumentIteratorHandle != 0;
    }

    /**
     * Returns a marker for the specified pointer.
     *
     * <p>
     * Please note that infering implementation details about the specified pointer
     * is not supported. There are no concrete guarantees about structure, layout,
     * etc of the specified pointer.
     *
     * The specified pointer is valid only in the scope of the same native doc iterator.
     * </p>
     *
     * @param nodeHandle a valid node iterator native handle.
     */
    public XMLIterator.Marker mark(long nodeHandle) throws IllegalArgumentException {
        return new MarkerImpl(this, null, nodeHandle);
    }

    public int current() {
        return m_currentEventType;
    }

    public String getLocalName() throws IllegalStateException {
        // A name exists only for ATTRIBUTE, START_ELEMENT and PROCESSING_INSTRUCTION; a namespace
        // URI and a prefix only for ATTRIBUTE and START_ELEMENT.
        if (m_currentEventType != ATTRIBUTE &&
            m_currentEventType != START_ELEMENT &&
            m_currentEventType != PROCESSING_INSTRUCTION) {
          throw new IllegalStateException(
              "Current event does not have a local name.");
        }
        decodeName();
        return m_currentEventLocalName;
    }

    private void decodeName() {
        // The native name lookup runs at most once per event; clearEventData resets the cached
        // local name so the next event triggers a new lookup.
        if (null == m_currentEventLocalName) {
            // The slots are cleared first, so a value the native call does not set reads as null
            // rather than one left over from the previous event.
            m_exchangeBuffer[0] = null;
            m_exchangeBuffer[1] = null;
            m_exchangeBuffer[2] = null;
            getPrefixURIName(m_exchangeBuffer, m_napa1DocumentIteratorHandle);
            m_currentEventPrefix = m_exchangeBuffer[0];
            m_currentEventNamespaceURI = m_exchangeBuffer[1];
            m_currentEventLocalName = m_exchangeBuffer[2];
            // A name in a namespace with no prefix reports an empty prefix instead of null.
            if (null != m_currentEventNamespaceURI && null == m_currentEventPrefix) {
                m_currentEventPrefix = "";
            }
        }
    }

    private native void getPrefixURIName(String[] names, long handle);

    public NamespaceContext getNamespaceContext() throws IllegalStateException {
        return null;
    }

    public String getNamespaceURI() throws IllegalStateException {
        if (m_currentEventType != ATTRIBUTE &&
            m_currentEventType != START_ELEMENT) {
          throw new IllegalStateException(
              "Current event does not have a namespace URI.");
        }
        decodeName();
        return m_currentEventNamespaceURI;
    }

    public String getPrefix() throws IllegalStateException {
        if (m_currentEventType != ATTRIBUTE &&
            m_currentEventType != START_ELEMENT) {
          throw new IllegalStateException(
              "Current event does not have a prefix.");
        }
        decodeName();
        return m_currentEventPrefix;
    }

    public String getText() throws IllegalStateException {
        if (m_currentEventType != ATTRIBUTE &&
            m_currentEventType != TEXT &&
            m_currentEventType != PROCESSING_INSTRUCTION &&
            m_currentEventType != COMMENT) {
          throw new IllegalStateException(
              "Current event does not have text data.");
        }
        // The text is fetched from native code only on first access and then cached until the
        // event changes.
        if (m_currentEventText == null) {
            m_currentEventText = getText(m_napa1DocumentIteratorHandle);
        }
        return m_currentEventText;
    }

    private native String getText(long iteratorHandle);

    public void gotoMarker(XMLIterator.Marker mkr) throws IllegalArgumentException, XMLIteratorException {
        if (null == mkr) {
            throw new IllegalArgumentException("The specified marker is null.");
        }
        if (!(mkr instanceof MarkerImpl)) {
            throw new IllegalArgumentException("The specified marker is not " +
                                               "supported: " + mkr.getClass().
                                               getName());
        }
        final MarkerImpl marker = (MarkerImpl) mkr;
        // Cached data is cleared before the move, so name and text are always read for the new
        // position.
        clearEventData();
        m_currentEventType = gotoMarker(m_napa1DocumentIteratorHandle,
                                        marker.getValue());
    }

    /**
     * Move the iterator to the specified node.
     *
     * @param docHandle the native iterator handle
     * @param marker the marker value of the node to move to
     * @return one of the constants representing the new node iterator position
     */
    private native int gotoMarker(long docHandle, long marker);

    /**
     * After a parent move the cached event data is cleared and the event type is that of the
     * parent's start event.
     */
    public boolean gotoParent() throws IllegalStateException, XMLIteratorException {
        final boolean moved = moveParent(m_napa1DocumentIteratorHandle);
        if (moved) {
            clearEventData();
            m_currentEventType = gotoMarker(m_napa1DocumentIteratorHandle,
                                            mark_(m_napa1DocumentIteratorHandle));
        }
        return moved;
    }

    private native boolean moveParent(long docHandle);

    public boolean hasNext() {
        // END_DOCUMENT marks the end of the document; no further events follow it.
        return END_DOCUMENT != m_currentEventType;
    }

    public XMLIterator.Marker mark() throws XMLIteratorException {
        return mark(mark_(m_napa1DocumentIteratorHandle));
    }

    public native long mark_(long handle);

    public int next() throws IllegalStateException, XMLIteratorException {
        if (END_DOCUMENT == m_currentEventType) {
            throw new IllegalStateException("Reached the end of the document.");
        }
        clearEventData();
        m_currentEventType = next(m_napa1DocumentIteratorHandle);
        return m_currentEventType;
    }

    public native int next(long handle);

    public boolean nextElement() throws XMLIteratorException {
        boolean moved = false;

        // On success the iterator is always on an element start, so START_ELEMENT is set without
        // asking native code.
        if (END_DOCUMENT != m_currentEventType &&
            nextElement(m_napa1DocumentIteratorHandle)) {
          clearEventData();
          m_currentEventType = START_ELEMENT;
          moved = true;
        }
        return moved;
    }

    public native boolean nextElement(long handle);

    public boolean nextSibling() throws XMLIteratorException {
        if (START_DOCUMENT == m_currentEventType ||
            END_DOCUMENT == m_currentEventType) {
          return false;
        }
        final int nextSiblingType = nextSibling(m_napa1DocumentIteratorHandle);
        boolean moved = false;
        // A result of -1 means there is no sibling; the position and cached data then stay
        // unchanged.
        if (-1 != nextSiblingType) {
            clearEventData();
            m_currentEventType = nextSiblingType;
            moved = true;
        }
        return moved;
    }

    private native int nextSibling(long handle);

    /*********************************************************
     * Section: Destroyable interface methods implementation *
     *********************************************************/
    /**
     * Destroys the native iterator peer associated with this
     * iterator.
     */
    public void destroy() {
        // Not guarded against a zero handle, so a second call passes 0 to native code.
        deleteIterator(m_napa1DocumentIteratorHandle);
        m_napa1DocumentIteratorHandle = 0;
    }

    private native void deleteIterator(long iterHandle);

    /**
     * Has the native iterator peer been destroyed?
     *
     * @return <code>true</code> iff this iterator has been destroyed.
     */
    public boolean isDestroyed() {
        return m_napa1DocumentIteratorHandle == 0;
    }

    /********************************
     * Section: protected methods.  *
     ********************************/

    /**
     * Finalizer for this object.
     */
    @Override
    protected void finalize() throws Throwable {
       destroy();
    }

    /********************
     * Section: others. *
     ********************/

    /**
     * Clears information about current event.
     */
   private void clearEventData() {
        m_currentEventLocalName = null;
      m_currentEventPrefix = null;
      m_currentEventNamespaceURI = null;
      m_currentEventText = null;
   }

    public NodeIterator createNodeIterator(long[] nodeHandles) {
        // Markers are bound to this iterator, so the nodes are only valid while this iterator has
        // not been destroyed.
        XMLIterator.Marker rootMarker = new MarkerImpl(this, null, m_rootNodeHandle);
        DocumentImpl ownerDocument;
        // A result tree fragment gets a fragment owner; any other input gets a document owner.
        if (m_isRTF) {
            ownerDocument = DocumentImpl.newDocumentFragment(rootMarker);
        } else {
            ownerDocument = DocumentImpl.newDocument(rootMarker);
        }


        XMLIterator.Marker markers[] = new MarkerImpl[nodeHandles.length];
        for (int i = 0, n = markers.length; i < n; i++) {
            markers[i] = new MarkerImpl(this, null, nodeHandles[i]);
        }
        return new NodeArray(markers, ownerDocument);
    }

	@Override
	public int nextWithoutDecode() throws IllegalStateException,
			XMLIteratorException {
		throw new RuntimeException("not supported");
	}

	@Override
	public boolean decode() throws IllegalStateException, XMLIteratorException {
		throw new RuntimeException("not supported");
	}
}
