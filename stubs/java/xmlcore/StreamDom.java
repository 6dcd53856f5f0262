package xmlcore;

import com.intel.xml.esii.impl.ByteBufferArrayEventStream;
import com.intel.xml.esii.impl.EventStream;
import com.intel.xml.esii.impl.InMemEventStreamIterator;
import com.intel.xml.esii.impl.MarkerImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the absent native core: decodes an in-memory event stream (atoms and
 * symbols) into a namespace-aware JDK DOM.
 *
 * Each node of the DOM carries the position of its record in the stream as user data
 * under the key {@link #POSITION} (a Long): the document 8, an element its start
 * element record, an attribute, text, comment or PI its record, an xmlns attribute its
 * namespace record. Continuation records join the text they continue. Namespace records
 * that only repeat a binding in scope (the root's implicit xml one included) give no
 * node. The document also carries, under {@link #NODES}, a TreeMap from each position
 * to its node, which {@link #nodeAt} reads.
 */
public final class StreamDom {
    /** User-data key of a node's record position (Long). */
    public static final String POSITION = "xmlcore.StreamDom.position";

    /** User-data key, on the document, of the TreeMap from position to node. */
    public static final String NODES = "xmlcore.StreamDom.nodes";

    private StreamDom() {
    }

    /** The symbols of a stream's table: symbols[i] is symbol id i. */
    public static String[] symbols(EventStream stream) {
        List<String> symbols = new ArrayList<String>();
        for (String symbol; (symbol = stream.getSymbol(symbols.size())) != null;) {
            symbols.add(symbol);
        }
        return symbols.toArray(new String[symbols.size()]);
    }

    /** The symbols of a symbol table's atoms, read through cleared duplicates. */
    public static String[] symbols(ByteBuffer[] symbolAtoms) throws Exception {
        ByteBuffer[] views = cleared(symbolAtoms);
        ByteBufferArrayEventStream table = new ByteBufferArrayEventStream(views);
        table.setSymbolTable(views);
        return symbols(table);
    }

    /** Duplicates of the atoms, cleared, so the caller's positions and limits stay as they are. */
    static ByteBuffer[] cleared(ByteBuffer[] atoms) {
        ByteBuffer[] views = new ByteBuffer[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            views[i] = atoms[i].duplicate();
            views[i].clear();
        }
        return views;
    }

    /**
     * Decodes a stream. The atoms are read through duplicates, so their positions and
     * limits stay as they are; symbols[i] is symbol id i, and id 0 is "".
     */
    public static Document decode(ByteBuffer[] atoms, String[] symbols) throws Exception {
        ByteBuffer[] views = new ByteBuffer[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            views[i] = atoms[i].duplicate();
        }
        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(views);
        for (int i = 1; i < symbols.length; i++) {
            stream.findOrRegisterSymbol(symbols[i]);
        }
        stream.reset();
        InMemEventStreamIterator it = new InMemEventStreamIterator(stream);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        TreeMap<Long, Node> nodes = new TreeMap<Long, Node>();
        doc.setUserData(NODES, nodes, null);
        doc.setUserData(POSITION, Long.valueOf(it.getStart()), null);
        nodes.put(Long.valueOf(it.getStart()), doc);

        Node parent = doc;
        int event;
        while ((event = it.next()) != EventStream.EVENT_END_DOCUMENT) {
            long position = ((MarkerImpl) it.mark()).getValue();
            Node node = null;
            switch (event) {
            case EventStream.EVENT_START_ELEMENT:
                node = doc.createElementNS(uri(it.getNamespaceURI()), qName(it.getPrefix(), it.getLocalName()));
                parent.appendChild(node);
                parent = node;
                break;
            case EventStream.EVENT_END_ELEMENT:
                parent = parent.getParentNode();
                break;
            case EventStream.EVENT_NAMESPACE: {
                String prefix = it.getPrefix();
                String uri = it.getNamespaceURI();
                Node scope = parent.getParentNode();
                String inScope = scope instanceof Element ? scope.lookupNamespaceURI(prefix.isEmpty() ? null : prefix) : null;
                if (!"xml".equals(prefix) && !uri.equals(inScope)) {
                    Attr attr = doc.createAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix);
                    attr.setValue(uri);
                    ((Element) parent).setAttributeNodeNS(attr);
                    node = attr;
                }
                break;
            }
            case EventStream.EVENT_ATTRIBUTE: {
                Attr attr = doc.createAttributeNS(uri(it.getNamespaceURI()), qName(it.getPrefix(), it.getLocalName()));
                attr.setValue(it.getText());
                ((Element) parent).setAttributeNodeNS(attr);
                node = attr;
                break;
            }
            case EventStream.EVENT_CHARACTERS:
                node = parent.appendChild(doc.createTextNode(it.getText()));
                break;
            case EventStream.EVENT_COMMENT:
                node = parent.appendChild(doc.createComment(it.getText()));
                break;
            case EventStream.EVENT_PI:
                node = parent.appendChild(doc.createProcessingInstruction(it.getLocalName(), it.getText()));
                break;
            }
            if (node != null) {
                node.setUserData(POSITION, Long.valueOf(position), null);
                nodes.put(Long.valueOf(position), node);
            }
        }
        return doc;
    }

    /** The DOM of a native document, decoded from its stream on first use. */
    public static Document dom(NativeDocument document) throws Exception {
        synchronized (document) {
            if (document.dom == null) {
                document.dom = decode(document.atoms, document.symbols);
            }
            return document.dom;
        }
    }

    /** The record position a node of a decoded DOM carries. */
    public static long position(Node node) {
        return ((Long) node.getUserData(POSITION)).longValue();
    }

    /**
     * The node of a decoded DOM whose record starts at the position, or, for a position
     * in the filler at the end of an atom, the node of the first record after it.
     */
    @SuppressWarnings("unchecked")
    public static Node nodeAt(Document doc, long position) {
        return ((TreeMap<Long, Node>) doc.getUserData(NODES)).ceilingEntry(Long.valueOf(position)).getValue();
    }

    private static String uri(String uri) {
        return uri == null || uri.isEmpty() ? null : uri;
    }

    private static String qName(String prefix, String localName) {
        return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }
}
