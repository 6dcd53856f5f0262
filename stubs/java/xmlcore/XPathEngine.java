package xmlcore;

import com.intel.xml.xpath.impl.Utils;
import com.intel.xml.xpath.impl.XPathExpressionImpl;
import com.intel.xml.xpath.impl.XPathGlobal;
import com.intel.xml.xpath.impl.XPathImpl;
import com.intel.xml.xpath.impl.XPathNodeset;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the absent native core: the XPath engine behind the natives of
 * XPathExpressionImpl and XPathImpl, on the JDK's XPath.
 *
 * A compiled expression is its text behind a handle. A document is a NativeDocument
 * behind a peer: the one an ESDocument was parsed into, or one made by
 * buildNativeFromDOM from a copy of the event stream it is handed. Evaluation runs on
 * the document's DOM decoded by StreamDom, with the holder's namespace, variable and
 * function callbacks, and gives nodes back as (record position, peer) pairs. A peer made
 * by buildNativeFromDOM serves the one evaluation that uses it, which frees it.
 */
public final class XPathEngine {
    /** Peers made by buildNativeFromDOM that no evaluation has used yet. */
    private static final Set<Long> s_fromDOM = ConcurrentHashMap.newKeySet();

    /** The XPathImpl or XPathExpressionImpl whose callbacks this evaluation uses. */
    private final Object m_holder;

    /** The peer of each DOM this evaluation reached. */
    private final IdentityHashMap<Document, Long> m_peers = new IdentityHashMap<Document, Long>();

    /** Peers made by buildNativeFromDOM that this evaluation frees when done. */
    private final List<Long> m_fromDOM = new ArrayList<Long>();

    private XPathEngine(Object holder) {
        m_holder = holder;
    }

    public static long compileExpression(XPathExpressionImpl holder, String expression, int resultType)
            throws XPathExpressionException {
        new XPathEngine(holder).newXPath().compile(expression);
        return Handles.put(expression);
    }

    public static Object evalExpression(XPathExpressionImpl holder, long expID, long peerId, String contextName,
            long offset, int resultType, boolean isDom) throws Exception {
        return new XPathEngine(holder).evaluate((String) Handles.get(expID), peerId, offset, resultType);
    }

    public static void destoryCompiledExpression(Class<?> cls, long expID) {
        Handles.remove(expID);
    }

    public static long buildNativeFromDOM(Class<?> cls, ByteBuffer[] streamAtoms, ByteBuffer[] symbolAtoms)
            throws Exception {
        ByteBuffer[] atoms = StreamDom.cleared(streamAtoms);
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = ByteBuffer.allocate(atoms[i].capacity()).put(atoms[i]).clear();
        }
        long peer = Handles.put(new NativeDocument(atoms, StreamDom.symbols(symbolAtoms)));
        s_fromDOM.add(peer);
        return peer;
    }

    public static Object evalExpression(XPathImpl holder, String expression, long peerId, String contextProjection,
            long offset, int returnType, boolean docFlag) throws Exception {
        return new XPathEngine(holder).evaluate(expression, peerId, offset, returnType);
    }

    private Object evaluate(String expression, long peerId, long offset, int resultType) throws Exception {
        try {
            Object context = peerId == 0 ? null : node(peerId, offset);
            XPathExpression expr = newXPath().compile(expression);
            if (resultType == XPathGlobal.EXPECT_RESULT_AS_STRING) {
                return expr.evaluate(context, XPathConstants.STRING);
            } else if (resultType == XPathGlobal.EXPECT_RESULT_AS_NUMBER) {
                return expr.evaluate(context, XPathConstants.NUMBER);
            } else if (resultType == XPathGlobal.EXPECT_RESULT_AS_BOOLEAN) {
                return expr.evaluate(context, XPathConstants.BOOLEAN);
            } else if (resultType == XPathGlobal.EXPECT_RESULT_AS_NODE) {
                Node node = (Node) expr.evaluate(context, XPathConstants.NODE);
                return node == null ? null : pairs(List.of(node));
            } else if (resultType == XPathGlobal.EXPECT_RESULT_AS_NODESET) {
                NodeList list = (NodeList) expr.evaluate(context, XPathConstants.NODESET);
                return list.getLength() == 0 ? null : pairs(nodes(list));
            }
            Object value = expr.evaluateExpression(context).value();
            if (value instanceof XPathNodes) {
                List<Node> nodes = new ArrayList<Node>();
                for (Node node : (XPathNodes) value) {
                    nodes.add(node);
                }
                return nodes.isEmpty() ? null : pairs(nodes);
            }
            return value instanceof Node ? pairs(List.of((Node) value)) : value;
        } finally {
            for (Long peer : m_fromDOM) {
                Handles.remove(peer);
            }
        }
    }

    /** A JDK XPath whose resolvers call back the holder. */
    private XPath newXPath() {
        XPath xpath = XPathFactory.newDefaultInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                try {
                    return m_holder instanceof XPathImpl ? ((XPathImpl) m_holder).getNamespaceURI(prefix)
                            : ((XPathExpressionImpl) m_holder).getNamespaceURI(prefix);
                } catch (XPathExpressionException e) {
                    return null;
                }
            }

            public String getPrefix(String namespaceURI) {
                return null;
            }

            public Iterator<String> getPrefixes(String namespaceURI) {
                return null;
            }
        });
        xpath.setXPathVariableResolver(q -> {
            try {
                Object value = m_holder instanceof XPathImpl
                        ? ((XPathImpl) m_holder).getVariableValue(q.getPrefix(), q.getNamespaceURI(), q.getLocalPart())
                        : ((XPathExpressionImpl) m_holder).getVariableValue(q.getPrefix(), q.getNamespaceURI(), q.getLocalPart());
                return toJDK(value);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });
        xpath.setXPathFunctionResolver((QName name, int arity) -> (XPathFunction) args -> {
            try {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.get(i) instanceof NodeList
                            ? Utils.createNodeList(0, pairs(nodes((NodeList) args.get(i))), m_holder) : args.get(i);
                }
                Object result = m_holder instanceof XPathImpl
                        ? ((XPathImpl) m_holder).invokeUDF(name.getNamespaceURI(), name.getLocalPart(), values)
                        : ((XPathExpressionImpl) m_holder).invokeUDF(name.getNamespaceURI(), name.getLocalPart(), values);
                return toJDK(result);
            } catch (Exception e) {
                throw new XPathFunctionException(e);
            }
        });
        return xpath;
    }

    /** A callback's value for the JDK: the caller's nodes become the nodes of their native documents. */
    private Object toJDK(Object value) throws Exception {
        if (!(value instanceof Node || value instanceof Node[] || value instanceof NodeList)) {
            return value;
        }
        long[] pairs = Utils.convertToNapaNodeset(value, m_holder);
        Node[] nodes = new Node[pairs == null ? 0 : pairs.length / 2];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = node(pairs[2 * i + 1], pairs[2 * i]);
        }
        return new XPathNodeset(nodes);
    }

    /** The node at a record position (0: the document) of a peer's DOM. */
    private Node node(long peerId, long offset) throws Exception {
        if (s_fromDOM.remove(peerId)) {
            m_fromDOM.add(peerId);
        }
        Document dom = StreamDom.dom(Handles.<NativeDocument>get(peerId));
        m_peers.put(dom, peerId);
        return offset == 0 ? dom : StreamDom.nodeAt(dom, offset);
    }

    /** (record position, peer) pairs of nodes of the DOMs this evaluation reached. */
    private long[] pairs(List<Node> nodes) {
        long[] pairs = new long[2 * nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            pairs[2 * i] = StreamDom.position(node);
            pairs[2 * i + 1] = m_peers.get(node.getNodeType() == Node.DOCUMENT_NODE ? node : node.getOwnerDocument());
        }
        return pairs;
    }

    private static List<Node> nodes(NodeList list) {
        List<Node> nodes = new ArrayList<Node>();
        for (int i = 0; i < list.getLength(); i++) {
            nodes.add(list.item(i));
        }
        return nodes;
    }
}
