package xmlcore;

import java.nio.ByteBuffer;

import org.xml.sax.SAXException;

/**
 * Stand-in for the absent native core: the natives of
 * com.intel.xml.transform.ESIIDocumentBuilder. A document the transform reads
 * is an XsltDocument (freed by DocumentBuilder's deleteNativeDocument), whose
 * DOM StreamDom decodes from the in-memory event stream written for a DOM or
 * SAX source, or is the DOM of the native document behind an ESDocument's peer.
 */
public final class XsltEsiiDocument {
    private XsltEsiiDocument() {
    }

    /**
     * Decodes the event stream; its atoms and symbol atoms are read through cleared duplicates, so
     * the caller's stay as they are.
     */
    public static long newXmlDocument(Class<?> builderClass, String name, long stylesheetHandle,
            ByteBuffer[] strings, ByteBuffer[] symbolTable, boolean byteStream) throws SAXException {
        try {
            return Handles.put(new XsltDocument(name,
                    StreamDom.decode(StreamDom.cleared(strings), StreamDom.symbols(symbolTable))));
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    /** Reads the DOM of the native document behind the peer, which stays its owner's. */
    public static long newXmlDocument2(Class<?> builderClass, String name, long stylesheetHandle, long doc)
            throws SAXException {
        try {
            return Handles.put(new XsltDocument(name, StreamDom.dom(Handles.<NativeDocument>get(doc))));
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }
}
