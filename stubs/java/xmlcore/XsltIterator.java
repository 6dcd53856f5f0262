package xmlcore;

import java.util.ArrayList;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the absent native core: the natives of
 * com.intel.xml.transform.DocumentIterator, a cursor over the JDK DOM of an
 * XsltDocument. A node's handle is its marker: the document's is the handle of
 * the XsltDocument; any other node's is that handle in the high 32 bits and the
 * node's number in its document (from 1, given on first use) in the low ones,
 * so that node handles go with their document.
 *
 * Events: 0 the document, 1 and 2 an element, 4 an attribute (not xmlns, straight
 * after its element's 1), 5 text or CDATA, 6 a comment, 8 a PI, 3 after the document.
 */
public final class XsltIterator {
    /** User-data key, on the document, of the list of its numbered nodes. */
    private static final String NODES = "xmlcore.XsltIterator.nodes";

    /** User-data key of a node's number (Integer). */
    private static final String NUMBER = "xmlcore.XsltIterator.number";

    private final long m_document;

    private Node m_node;

    private int m_event;

    private XsltIterator(long document, Node node) {
        m_document = document;
        moveTo(node);
    }

    public static long createIterator(Object iterator, long nodeHandle) {
        Node node = node(nodeHandle);
        return node == null ? 0 : Handles.put(new XsltIterator(documentOf(nodeHandle), node));
    }

    public static void getPrefixURIName(Object iterator, String[] names, long handle) {
        Node node = Handles.<XsltIterator>get(handle).m_node;
        if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
            names[2] = node.getNodeName();
        } else {
            names[0] = node.getPrefix();
            names[1] = node.getNamespaceURI();
            names[2] = node.getLocalName();
        }
    }

    public static String getText(Object iterator, long handle) {
        return Handles.<XsltIterator>get(handle).m_node.getNodeValue();
    }

    public static int gotoMarker(Object iterator, long handle, long marker) {
        XsltIterator cursor = Handles.get(handle);
        return cursor.moveTo(node(marker));
    }

    public static boolean moveParent(Object iterator, long handle) {
        XsltIterator cursor = Handles.get(handle);
        Node parent = parent(cursor.m_node);
        if (parent == null) {
            return false;
        }
        cursor.moveTo(parent);
        return true;
    }

    public static long mark_(Object iterator, long handle) {
        XsltIterator cursor = Handles.get(handle);
        return nodeHandle(cursor.m_document, cursor.m_node);
    }

    public static int next(Object iterator, long handle) {
        return Handles.<XsltIterator>get(handle).next();
    }

    /** Moves on to the next element start; with none, stays where it is. */
    public static boolean nextElement(Object iterator, long handle) {
        XsltIterator cursor = Handles.get(handle);
        Node node = cursor.m_node;
        int event = cursor.m_event;
        for (int e = event; e != 3;) {
            e = cursor.next();
            if (e == 1) {
                return true;
            }
        }
        cursor.m_node = node;
        cursor.m_event = event;
        return false;
    }

    /** Moves to the next sibling that gives an event, or gives -1 and stays. */
    public static int nextSibling(Object iterator, long handle) {
        XsltIterator cursor = Handles.get(handle);
        Node sibling = content(cursor.m_node.getNextSibling());
        return sibling == null ? -1 : cursor.moveTo(sibling);
    }

    public static void deleteIterator(Object iterator, long handle) {
        Handles.remove(handle);
    }

    /**
     * Returns the handle of a node of the document with the given handle, numbering the node if
     * it has no number yet.
     */
    public static long nodeHandle(long documentHandle, Node node) {
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return documentHandle;
        }
        Document dom = node.getOwnerDocument();
        synchronized (dom) {
            Integer number = (Integer) node.getUserData(NUMBER);
            if (number == null) {
                ArrayList<Node> nodes = nodes(dom);
                nodes.add(node);
                number = Integer.valueOf(nodes.size());
                node.setUserData(NUMBER, number, null);
            }
            return (documentHandle << 32) | number.longValue();
        }
    }

    /** The node of a handle, or null if its document is unknown. */
    private static Node node(long handle) {
        XsltDocument document = Handles.get(documentOf(handle));
        if (document == null) {
            return null;
        }
        if (handle == documentOf(handle)) {
            return document.dom;
        }
        synchronized (document.dom) {
            return nodes(document.dom).get((int) handle - 1);
        }
    }

    private static long documentOf(long handle) {
        return (handle >>> 32) == 0 ? handle : handle >>> 32;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Node> nodes(Document dom) {
        ArrayList<Node> nodes = (ArrayList<Node>) dom.getUserData(NODES);
        if (nodes == null) {
            nodes = new ArrayList<Node>();
            dom.setUserData(NODES, nodes, null);
        }
        return nodes;
    }

    /** The event that starts a node, or -1 for a node that gives none (a doctype, an xmlns attribute). */
    private static int start(Node node) {
        switch (node.getNodeType()) {
        case Node.DOCUMENT_NODE:
            return 0;
        case Node.ELEMENT_NODE:
            return 1;
        case Node.ATTRIBUTE_NODE:
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(node.getNamespaceURI()) ? -1 : 4;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            return 5;
        case Node.COMMENT_NODE:
            return 6;
        case Node.PROCESSING_INSTRUCTION_NODE:
            return 8;
        default:
            return -1;
        }
    }

    /** The node itself or its first following sibling that gives an event, or null. */
    private static Node content(Node node) {
        while (node != null && start(node) == -1) {
            node = node.getNextSibling();
        }
        return node;
    }

    private static Node parent(Node node) {
        return node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node.getParentNode();
    }

    private int moveTo(Node node) {
        m_node = node;
        m_event = start(node);
        return m_event;
    }

    /** Document order: an element's attributes, then its content, then its end. */
    private int next() {
        if (m_event == 1) {
            Node attribute = attribute(m_node.getAttributes(), 0);
            if (attribute != null) {
                return moveTo(attribute);
            }
        }
        if (m_event == 0 || m_event == 1) {
            return into(m_node);
        }
        if (m_event == 4) {
            Node element = parent(m_node);
            NamedNodeMap attributes = element.getAttributes();
            int i = 0;
            while (attributes.item(i) != m_node) {
                i++;
            }
            Node attribute = attribute(attributes, i + 1);
            return attribute != null ? moveTo(attribute) : into(element);
        }
        Node sibling = content(m_node.getNextSibling());
        if (sibling != null) {
            return moveTo(sibling);
        }
        m_node = m_node.getParentNode();
        m_event = m_node.getParentNode() == null ? 3 : 2;
        return m_event;
    }

    /** To the first child of a document or element, or to its end. */
    private int into(Node parent) {
        Node child = content(parent.getFirstChild());
        if (child != null) {
            return moveTo(child);
        }
        m_node = parent;
        m_event = m_event == 0 ? 3 : 2;
        return m_event;
    }

    /** The first attribute from index i on that gives an event, or null. */
    private static Node attribute(NamedNodeMap attributes, int i) {
        for (; i < attributes.getLength(); i++) {
            if (start(attributes.item(i)) == 4) {
                return attributes.item(i);
            }
        }
        return null;
    }
}
