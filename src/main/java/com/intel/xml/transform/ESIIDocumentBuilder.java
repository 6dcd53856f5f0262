package com.intel.xml.transform;

import com.intel.xml.XMLToolkit;
import com.intel.xml.dom.impl.ESDocument;
import com.intel.xml.esii.impl.ESIIConvert;
import com.intel.xml.esii.impl.EventStream;
import com.intel.xml.esii.impl.GatheringEventStream;
import com.intel.xml.esii.impl.WSStripInfo;
import com.intel.xml.util.nio.ByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * class ESIIDocumentBuilder is designed to create transformation ready {@link
 * org.w3c.dom.Document} despite of corresponding {@link javax.xml.transform.Source} class.
 * Specially {@link javax.xml.transform.Transformer} implementations avoid to create a new
 * instance of {@link org.w3c.dom.Document} when source document to transform being created using
 * ESIIDocumentBuilder.
 */
public final class ESIIDocumentBuilder {
    /**
     * Loads and initializes the native library.
     */
    static {
        // The native library must be loaded and initialized before any native method of this class
        // runs. Running it inside doPrivileged makes the load use this class's own permissions
        // rather than those of the calling code.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                XMLToolkit.loadNativeLibrary();
                XMLToolkit.initNapaLibrary();
                return null;
            }
        });
    }

    private GatheringEventStream m_eventStream;

    // symbol table will be used as atom table
    private GatheringEventStream m_symbolTable;
    private ByteBufferPool m_byteBufferFactory;
    private ByteBufferPool m_symbolBufferFactory;

    private static final String XML_URI =
            "http://www.w3.org/XML/1998/namespace";

    /**private constructor; instances are handed out through the pool*/
    private ESIIDocumentBuilder() {
        // Pooled instances hold no buffers until parse calls reset().
        resetNull(); // allocate memory later, pool may be full
    }

    /**
     * release() never grows the pool beyond this size. newInstance() still creates extra instances
     * when the pool is empty.
     */
    private static final int POOL_LIMIT = 16;

    private static ArrayList<ESIIDocumentBuilder> m_pool =
            new ArrayList<ESIIDocumentBuilder>(POOL_LIMIT);


    static {
        // The pool starts with eight idle builders, so the first eight newInstance() calls reuse
        // these.
        for (int i = 0; i < 8; i++) {
            m_pool.add(new ESIIDocumentBuilder());
        }
    }

    /**
     * Each parse gets new streams, so events from a previous document never carry over.
     */
    private void reset() {
        m_byteBufferFactory = ByteBufferPool.getPool(
                new Integer(16384), true);
        m_symbolBufferFactory = ByteBufferPool.getPool(
                new Integer(16384), true);

        m_eventStream = new GatheringEventStream(m_byteBufferFactory);

        m_symbolTable = new GatheringEventStream(m_symbolBufferFactory);
    }

    /**
     * Resets the builder state to null.
     */
    private void resetNull() {
        m_byteBufferFactory = null;
        m_symbolBufferFactory = null;
        m_eventStream = null;
        m_symbolTable = null;
    }

    /**
     * Cleans up the builder state.
     */
    private void cleanup() {
        resetNull();
    }

    /**
     * Null before the first parse, after release(), and after a parse that reused a native peer.
     */
    public EventStream getStream() {
        return m_eventStream;
    }

    public EventStream getSymbolTable() {
        return m_symbolTable;
    }

    /**
     * Returns a new instance of document builder
     */
    public static ESIIDocumentBuilder newInstance() {
        ESIIDocumentBuilder instance = null;
        synchronized (m_pool) {
            int size = m_pool.size();
            if (size > 0) {
                // Taking the last element avoids shifting the list. Builders are reused last-in,
                // first-out.
                instance = m_pool.remove(size - 1);
            }
        }
        // An instance created here only joins the pool on release() if the pool is below
        // POOL_LIMIT.
        if (null == instance) {
            instance = new ESIIDocumentBuilder();
        }
        return instance;
    }

    /**
     * Create new <code>Document</code> object from <code>SAXSource</code>
     * and return pointer to <code>Document</code> structur created in JNI.
     * @param saxSource   input Source object
     * @param stylesheetHandle  stylesheet handle
     * @param stripInfo white space strip info
     * @return <code>Document</code> handle
     */
    public long parse(SAXSource saxSource, long stylesheetHandle,
                      WSStripInfo stripInfo)
            throws SAXException, IOException {

        // init m_eventStream
        reset();
        // Conversion must fill m_eventStream before its symbol table is serialized. Reversing the
        // two would serialize a table with no symbols.
        ESIIConvert.convert(saxSource, m_eventStream, stripInfo);
        // create byte arrays for symbol table

        m_eventStream.serializeSymbolTable(m_symbolTable);

        String systemId = saxSource.getSystemId();

        // The system id comes from the SAXSource first, then from its InputSource. If both are
        // null it becomes "", so the native call never receives null.
        if (null == systemId) {
            InputSource inputSource = saxSource.getInputSource();
            if (inputSource != null) {
                systemId = inputSource.getSystemId();
            }
            if (null == systemId) {
                systemId = "";
            }
        }

        return newXmlDocument(systemId, stylesheetHandle,
                m_eventStream.duplicateAtoms(),
                m_symbolTable.duplicateAtoms(), true);
    }

    /**
     * Create new <code>Document</code> object from <code>DOMSource</code>
     * and return pointer to <code>Document</code> structur created in JNI.
     *
     * @param domSource a source to be processed
     * @param stylesheetHandle stylesheet handle
     * @param stripInfo white space strip info
     * @return document handle
     * @throws IOException problem processing input stream
     * @throws SAXException problem traversing DOM
     */
    public long parse(DOMSource domSource, long stylesheetHandle,
                      WSStripInfo stripInfo)
            throws SAXException, IOException {
        String systemId = domSource.getSystemId();
        if (null == systemId) {
            systemId = "";
        }
        Node root = domSource.getNode();

        // An unmodified ESDocument already has a native peer, which is reused instead of
        // converting the tree again. Whitespace stripping needs the event path, so a non-null
        // stripInfo always forces conversion.
        if (root instanceof ESDocument && stripInfo == null && !((ESDocument) root).isModified()) {
            long nativePeer = ((ESDocument) root).getNativePeer();
            if (0 != nativePeer) {
                // No streams are used on this path, so the builder holds no buffers afterwards.
                resetNull();
                return newXmlDocument2(systemId, stylesheetHandle, nativePeer);
            }
        }

        reset();

        // A conversion exception ends the parse, so no document is built from partial events.
        try {
            ESIIConvert.convert(domSource, m_eventStream, stripInfo);
        } catch (Exception e) {
            throw new SAXException(e);
        }

        m_eventStream.serializeSymbolTable(m_symbolTable);

        return newXmlDocument(systemId, stylesheetHandle,
                m_eventStream.duplicateAtoms(),
                m_symbolTable.duplicateAtoms(), true);
    }

    /**
     * Returns the instance to the pool if the pool is not full.
     */
    private static void release(ESIIDocumentBuilder instance) {
        synchronized (m_pool) {
            // When the pool already holds POOL_LIMIT builders, the instance is dropped and left to
            // garbage collection.
            if (m_pool.size() < POOL_LIMIT) {
                m_pool.add(instance);
            }
        }
    }

    /**
     * Clears the builder state and returns it to the pool.
     */
    public void release() {
        // State is cleared before pooling, so an idle builder never holds buffers from its last
        // document.
        resetNull();
        release(this);
    }

    /**
     * Cleans up the builder state.
     */
    protected void finalize()
            throws Throwable {
        cleanup();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // native methods

    /**
     * Create new <code>Document</code> object and return pointer to
     * <code>Document</code> structur created in JNI.
     * This implementation of <code>newXmlDocument</code> method is for atom list
     * strings. Symbol table is provided.
     */
    public static native long newXmlDocument(
            String name,
            long stylesheetHandle, ByteBuffer[] strings,
            ByteBuffer[] symbolTable, // null if symbol table is included in
            // strings, non-null otherwise
            boolean byteStream);

    /**
     * create a new instance of XmlDocument from an existing XML document
     */
    public static native long newXmlDocument2(String name, long stylesheetHandle, long doc);

    /**
     * Delete <code>Document</code> object from the native core.
     */
    private static native void deleteXmlDocument(long docHandle);

}
