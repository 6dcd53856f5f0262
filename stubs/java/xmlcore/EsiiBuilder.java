package xmlcore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;

import com.intel.xml.esii.ESIIBuilder;
import com.intel.xml.esii.impl.EventStream;
import com.intel.xml.esii.impl.GatheringEventStream;
import com.intel.xml.esii.impl.InMemEventStreamIterator;
import com.intel.xml.esii.impl.InMemEventStreamIteratorFast;
import com.intel.xml.esii.impl.InMemSAXHandler;
import com.intel.xml.esii.impl.MarkerImpl;
import com.intel.xml.util.nio.ByteBufferPool;

/**
 * Stand-in for the absent native core: the natives of ESIIBuilder. A parse gathers the input
 * chunks, parses them with the JDK's SAX parser into the in-memory event stream
 * (InMemSAXHandler), keeps the stream's atoms and symbols behind the document handle, and writes
 * the symbol table, the DTD buffer and the skeleton arrays that ESIIBuilder reads. The parser
 * reports to the ErrorHandler in the builder's errorHandler field, so validation errors reach it
 * as they are found.
 */
public final class EsiiBuilder {
    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    private static final Field ERROR_HANDLER;
    static {
        try {
            ERROR_HANDLER = ESIIBuilder.class.getDeclaredField("errorHandler");
            ERROR_HANDLER.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private EsiiBuilder() {
    }

    public static long startParsing(ESIIBuilder builder, byte[] filebytes, int filebytesLen, boolean isLast,
            char[] dtdBuffer, String xmlFilePath, long[] grammerPoint, long[] nativePeer,
            boolean encodingUndetermined) throws SAXException {
        ErrorHandler errorHandler;
        try {
            errorHandler = (ErrorHandler) ERROR_HANDLER.get(builder);
        } catch (IllegalAccessException e) {
            throw new SAXException(e);
        }
        Parse parse = new Parse(dtdBuffer, xmlFilePath, grammerPoint, errorHandler, encodingUndetermined);
        parse.input.write(filebytes, 0, filebytesLen);
        nativePeer[0] = parse.documentHandle;
        return Handles.put(parse);
    }

    public static long parse(ESIIBuilder builder, byte[] filebytes, int filebytesLen, boolean isLast,
            long parseContextHandle) {
        Parse parse = Handles.get(parseContextHandle);
        parse.input.write(filebytes, 0, filebytesLen);
        return parseContextHandle;
    }

    /**
     * Parses the gathered input, then writes the symbol table into symBuffer and the DTD records
     * into the DTD buffer given to startParsing, or hands them over through an overflow holder
     * when they do not fit. A failed parse frees the context and the document handle.
     */
    public static ByteBuffer[] getNativeEventStreamEx(ESIIBuilder builder, char[] symBuffer, int[] nodenumpass,
            long parseContextHandle, long[] memOverflowManager, boolean[] dtdOF, boolean[] symOF)
            throws SAXException, IOException {
        Parse parse = Handles.get(parseContextHandle);
        try {
            parse.run();
        } catch (SAXException | IOException | RuntimeException e) {
            Handles.remove(parseContextHandle);
            Handles.remove(parse.documentHandle);
            throw e;
        }
        nodenumpass[0] = parse.nodes.size() - 1;
        nodenumpass[1] = parse.text.length;

        Overflow overflow = new Overflow();
        dtdOF[0] = parse.dtdChars.length > parse.dtd.length;
        if (dtdOF[0]) {
            overflow.dtd = parse.dtdChars;
        } else {
            System.arraycopy(parse.dtdChars, 0, parse.dtd, 0, parse.dtdChars.length);
        }
        symOF[0] = parse.symbolChars.length > symBuffer.length;
        if (symOF[0]) {
            overflow.sym = parse.symbolChars;
        } else {
            System.arraycopy(parse.symbolChars, 0, symBuffer, 0, parse.symbolChars.length);
        }
        memOverflowManager[0] = (dtdOF[0] || symOF[0]) ? Handles.put(overflow) : 0;
        return parse.document.atoms;
    }

    public static int getNativeDTDBufferSize(ESIIBuilder builder, long memOverflowManager) {
        Overflow overflow = Handles.get(memOverflowManager);
        return overflow.dtd.length;
    }

    public static int copyDTDFromNativeBuffer(ESIIBuilder builder, long memOverflowManager, char[] dtdBuffer) {
        Overflow overflow = Handles.get(memOverflowManager);
        System.arraycopy(overflow.dtd, 0, dtdBuffer, 0, overflow.dtd.length);
        return overflow.dtd.length;
    }

    public static int getNativeSymBufferSize(ESIIBuilder builder, long memOverflowManager) {
        Overflow overflow = Handles.get(memOverflowManager);
        return overflow.sym.length;
    }

    public static int copySymFromNativeBuffer(ESIIBuilder builder, long memOverflowManager, char[] symBuffer) {
        Overflow overflow = Handles.get(memOverflowManager);
        System.arraycopy(overflow.sym, 0, symBuffer, 0, overflow.sym.length);
        return overflow.sym.length;
    }

    public static void destoryMemOverflowInNative(Class<?> builderClass, long memOverflowManager) {
        Handles.remove(memOverflowManager);
    }

    /**
     * Fills the skeleton arrays; this is the last use of the parse context, which is freed here.
     */
    public static void getSkeleton(ESIIBuilder builder, long parseContextHandle, int[] marker, byte[] eventType,
            int[] prevSibling, int[] nextSibling, int[] ownerNode, int[] firstChild, int[] firstAttr, short[] uri,
            short[] prefix, short[] localName, char[] text) {
        Parse parse = Handles.remove(parseContextHandle);
        for (int id = 1; id < parse.nodes.size(); id++) {
            Node node = parse.nodes.get(id);
            marker[id] = node.marker;
            eventType[id] = node.eventType;
            prevSibling[id] = node.prevSibling;
            nextSibling[id] = node.nextSibling;
            ownerNode[id] = node.ownerNode;
            firstChild[id] = node.firstChild;
            firstAttr[id] = node.firstAttr;
            uri[id] = node.uri;
            prefix[id] = node.prefix;
            localName[id] = node.localName;
        }
        System.arraycopy(parse.text, 0, text, 0, parse.text.length);
    }

    /** Runs on the cleaning thread; an unknown handle is ignored. */
    public static void destoryDoucmentInNative(Class<?> builderClass, long uniqueId) {
        Handles.remove(uniqueId);
    }

    /**
     * The JDK parser for one parse; it reports declared system ids as written, and validates
     * against the Schema of the grammar handle, if any.
     */
    private static XMLReader newReader(long[] grammerPoint) throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setSchema(Grammars.schema(grammerPoint));
        try {
            factory.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
            return factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /** DTD and symbol table that did not fit the caller's buffers. */
    private static final class Overflow {
        char[] dtd;
        char[] sym;
    }

    /** One parse: its gathered input, then its stream, symbol table, DTD buffer and skeleton. */
    private static final class Parse {
        final ByteArrayOutputStream input = new ByteArrayOutputStream();
        final char[] dtd;
        final String xmlFilePath;
        final long[] grammerPoint;
        final ErrorHandler errorHandler;
        final boolean encodingUndetermined;

        /**
         * The handle must exist when the first chunk arrives, before the stream it stands for;
         * the document's fields are filled once the stream is complete.
         */
        final NativeDocument document = new NativeDocument(null, null);
        final long documentHandle = Handles.put(document);

        char[] symbolChars;
        char[] dtdChars;

        /** The skeleton: nodes.get(id) is node id; id 0 is unused. */
        final List<Node> nodes = new ArrayList<Node>();
        char[] text;

        Parse(char[] dtd, String xmlFilePath, long[] grammerPoint, ErrorHandler errorHandler,
                boolean encodingUndetermined) {
            this.dtd = dtd;
            this.xmlFilePath = xmlFilePath;
            this.grammerPoint = grammerPoint;
            this.errorHandler = errorHandler;
            this.encodingUndetermined = encodingUndetermined;
        }

        void run() throws SAXException, IOException {
            GatheringEventStream stream = new GatheringEventStream(
                    ByteBufferPool.getPool(EventStream.BUFFER_ATOM_SIZE, false));
            Handler handler = new Handler(stream);
            XMLReader reader = newReader(grammerPoint);
            reader.setContentHandler(handler);
            reader.setDTDHandler(handler);
            if (errorHandler != null) {
                reader.setErrorHandler(errorHandler);
            }
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
            reader.parse(inputSource());

            String[] symbols = StreamDom.symbols(stream);
            symbolChars = symbolTable(symbols);
            dtdChars = handler.dtdBuffer();
            document.atoms = stream.duplicateAtoms();
            document.symbols = symbols;
            buildSkeleton(stream);
        }

        /** The position of the iterator's current record. */
        private static long position(InMemEventStreamIterator iterator) {
            return ((MarkerImpl) iterator.mark()).getValue();
        }

        /**
         * Bytes already transcoded to UTF-8 are read as UTF-8 whatever they declare; others are
         * left to the parser's detection. Relative references resolve against the document's
         * directory.
         */
        private InputSource inputSource() {
            ByteArrayInputStream bytes = new ByteArrayInputStream(input.toByteArray());
            InputSource source = encodingUndetermined ? new InputSource(bytes)
                    : new InputSource(new InputStreamReader(bytes, StandardCharsets.UTF_8));
            if (xmlFilePath.length() != 0) {
                String directory = xmlFilePath.endsWith("/") ? xmlFilePath : xmlFilePath + "/";
                source.setSystemId(directory.indexOf("://") > 0 ? directory : new File(directory).toURI().toString());
            }
            return source;
        }

        /**
         * Walks the stream's records and gives ids to the document (1), each element, namespace
         * declaration, attribute, text, comment and PI in record order, then a closing sentinel.
         */
        private void buildSkeleton(GatheringEventStream stream) throws SAXException {
            InMemEventStreamIterator iterator;
            try {
                stream.seek(0);
                iterator = new InMemEventStreamIterator(stream);
            } catch (Exception e) {
                throw new SAXException(e);
            }
            StringBuilder texts = new StringBuilder();
            nodes.add(null);

            Node document = new Node(nodes, InMemEventStreamIteratorFast.getStart(), 0);
            ArrayDeque<Node> parents = new ArrayDeque<Node>();
            ArrayDeque<HashMap<String, String>> scopes = new ArrayDeque<HashMap<String, String>>();
            parents.push(document);
            scopes.push(new HashMap<String, String>());
            scopes.peek().put("xml", XML_NAMESPACE);
            Node element = null;

            int type;
            do {
                type = iterator.next();
                Node node;
                switch (type) {
                case 1:
                    node = new Node(nodes, position(iterator), type);
                    node.setNames(stream, iterator.getNamespaceURI(), iterator.getPrefix(), iterator.getLocalName());
                    parents.peek().appendChild(node, nodes);
                    node.ownerNode = parents.peek().id;
                    parents.push(node);
                    scopes.push(new HashMap<String, String>(scopes.peek()));
                    element = node;
                    break;
                case 7:
                    // A scope's records repeat the bindings it inherits; only new ones are declared here.
                    if (iterator.getNamespaceURI().equals(scopes.peek().put(iterator.getPrefix(), iterator.getNamespaceURI()))) {
                        break;
                    }
                    node = new Node(nodes, position(iterator), type);
                    node.setNames(stream, iterator.getNamespaceURI(), iterator.getPrefix(), null);
                    element.appendAttribute(node, nodes);
                    break;
                case 4:
                    node = new Node(nodes, position(iterator), type);
                    node.setNames(stream, iterator.getNamespaceURI(), iterator.getPrefix(), iterator.getLocalName());
                    node.setText(texts, iterator.getText());
                    element.appendAttribute(node, nodes);
                    break;
                case 5:
                case 6:
                case 8:
                    node = new Node(nodes, position(iterator), type);
                    if (type == 8) {
                        node.setNames(stream, null, null, iterator.getLocalName());
                    }
                    node.setText(texts, iterator.getText());
                    parents.peek().appendChild(node, nodes);
                    node.ownerNode = parents.peek().id;
                    break;
                case 2:
                    parents.pop();
                    scopes.pop();
                    break;
                case 3:
                    new Node(nodes, position(iterator), type);
                    break;
                }
            } while (type != 3);

            text = texts.toString().toCharArray();
        }
    }

    /**
     * One skeleton entry. Element and document: firstChild and firstAttr are node ids, lastChild
     * and lastAttr the chains' ends. Attribute, text, comment, PI: firstChild is the length and
     * firstAttr the offset of the node's text.
     */
    private static final class Node {
        final int id;
        final int marker;
        final byte eventType;
        int prevSibling;
        int nextSibling;
        int ownerNode;
        int firstChild;
        int lastChild;
        int firstAttr;
        int lastAttr;
        short uri;
        short prefix;
        short localName;

        Node(List<Node> nodes, long marker, int eventType) {
            this.id = nodes.size();
            this.marker = (int) marker;
            this.eventType = (byte) eventType;
            nodes.add(this);
        }

        void setNames(EventStream stream, String uri, String prefix, String localName) {
            this.uri = symbolId(stream, uri);
            this.prefix = symbolId(stream, prefix);
            this.localName = symbolId(stream, localName);
        }

        void setText(StringBuilder texts, String text) {
            firstAttr = texts.length();
            firstChild = text.length();
            texts.append(text);
        }

        void appendChild(Node child, List<Node> nodes) {
            firstChild = link(firstChild, lastChild, child, nodes);
            lastChild = child.id;
        }

        void appendAttribute(Node attribute, List<Node> nodes) {
            firstAttr = link(firstAttr, lastAttr, attribute, nodes);
            lastAttr = attribute.id;
        }

        /**
         * Links a node at the end of the chain from first to last and returns the chain's first
         * node, which holds the chain's last node as its previous sibling.
         */
        private static int link(int first, int last, Node node, List<Node> nodes) {
            if (first == 0) {
                node.prevSibling = node.id;
                return node.id;
            }
            nodes.get(last).nextSibling = node.id;
            node.prevSibling = last;
            nodes.get(first).prevSibling = node.id;
            return first;
        }

        private static short symbolId(EventStream stream, String symbol) {
            return symbol == null ? 0 : stream.getSymbolId(symbol).shortValue();
        }
    }

    /**
     * The char symbol table: "LBTS", then per symbol a flag 1, its length and its chars (length 0
     * reads back as null, which id 0 must), then the end flag 0xFF.
     */
    private static char[] symbolTable(String[] symbols) {
        StringBuilder table = new StringBuilder("LBTS");
        for (String symbol : symbols) {
            table.append((char) 1).append((char) symbol.length()).append(symbol);
        }
        return table.append((char) 0xFF).toString().toCharArray();
    }

    /**
     * Writes the document's events into the stream, except comments and PIs inside the DTD, and
     * collects the DTD buffer: "DT", then per declaration a type char and its fields, each a
     * length char and its chars (null as length 0), then the end record 0xEB. A document without
     * DOCTYPE gives the single char 0.
     */
    private static final class Handler extends InMemSAXHandler implements DeclHandler, DTDHandler {
        private final StringBuilder m_dtd = new StringBuilder();

        private boolean m_inDTD = false;

        Handler(EventStream stream) throws SAXException {
            super(stream, true);
        }

        char[] dtdBuffer() {
            if (m_dtd.length() == 0) {
                return new char[] { 0 };
            }
            return m_dtd.append((char) 0xEB).toString().toCharArray();
        }

        private void record(int type, String... fields) {
            m_dtd.append((char) type);
            for (String field : fields) {
                if (field == null) {
                    m_dtd.append((char) 0);
                } else {
                    m_dtd.append((char) field.length()).append(field);
                }
            }
        }

        public void processingInstruction(String target, String data) throws SAXException {
            if (!m_inDTD) {
                super.processingInstruction(target, data);
            }
        }

        public void comment(char[] ch, int start, int length) throws SAXException {
            if (!m_inDTD) {
                super.comment(ch, start, length);
            }
        }

        public void startDTD(String name, String publicId, String systemId) throws SAXException {
            m_inDTD = true;
            m_dtd.append("DT");
            record(0xEA, name, systemId, publicId);
            super.startDTD(name, publicId, systemId);
        }

        public void endDTD() throws SAXException {
            m_inDTD = false;
            super.endDTD();
        }

        public void elementDecl(String name, String model) {
            record(0xEE, name, model);
        }

        public void attributeDecl(String eName, String aName, String type, String mode, String value) {
            record(0xED, eName, aName, type, mode, value);
        }

        public void internalEntityDecl(String name, String value) {
            if (!name.startsWith("%")) {
                record(0xF0, name, value);
            }
        }

        public void externalEntityDecl(String name, String publicId, String systemId) {
            if (!name.startsWith("%")) {
                record(0xEF, name, systemId, publicId);
            }
        }

        public void notationDecl(String name, String publicId, String systemId) {
            record(0xF1, name, systemId, publicId);
        }

        public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
            record(0xF2, name, systemId, publicId, notationName);
        }
    }
}
