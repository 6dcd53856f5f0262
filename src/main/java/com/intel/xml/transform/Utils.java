/*
 * Static helpers for the transformer package: one copies a SAXSource's input into a StreamSource,
 * the other builds a NodeIterator over native node handles.
 */
package com.intel.xml.transform;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * The class contains common utility functions.
 */
final class Utils {
    /**
     * The SAXSource's own system id wins and the InputSource's id is used only when that is null;
     * the reader and byte stream are both copied and either may be null, and without an
     * InputSource only the system id is carried over.
     */
    public static Source convertSAXSourceToStreamSource(SAXSource source) {
        StreamSource streamSource = new StreamSource();
        streamSource.setSystemId(source.getSystemId()); // inherit parent system id 
        InputSource inSource = source.getInputSource();
        if (inSource != null) {
            streamSource.setReader(inSource.getCharacterStream());
            streamSource.setInputStream(inSource.getByteStream());
            if (streamSource.getSystemId() == null) {
            	streamSource.setSystemId(inSource.getSystemId());
            }
            streamSource.setPublicId(inSource.getPublicId());
        }
        return streamSource;
    }
    
    /**
     * Returns null for a zero root handle or a null or empty handle array, so callers must handle
     * null; otherwise a DocumentIterator over the root builds the iterator.
     */
    public static NodeIterator createNodeIterator(final long rootNodeHandle, final long[] nodeHandles, final boolean isRTF) {
        if (rootNodeHandle == 0 || nodeHandles == null || nodeHandles.length == 0) {
            return null;
        }
        final DocumentIterator iterator = new DocumentIterator(rootNodeHandle, isRTF);
        return iterator.createNodeIterator(nodeHandles);
        
    }
    
}
