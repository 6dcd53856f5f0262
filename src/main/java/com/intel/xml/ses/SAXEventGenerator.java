/*
 * Turns a char buffer of encoded parse events into SAX callbacks. A producer fills the array from
 * getDataBuffer or expandDataBuffer with records, each a type char followed by fixed fields and
 * length-prefixed strings, ending with the END marker. processDataByContentHandler replays them to
 * SAX2 handlers and processDataByDocHandler to a SAX1 DocumentHandler. NAME records, namespace
 * declarations stored by tag, and attribute records build up state that later element records
 * refer to by index, and a stack of packed tag/name ids lets end-element records carry only a
 * source line. Replay needs init to have allocated the buffer and seeded the tables, and
 * generateLocator to have set m_locator; reset and resetResource clear state between documents.
 */
package com.intel.xml.ses;

import com.intel.xml.sax.Attribute2Impl;

import java.util.EmptyStackException;
import java.util.HashMap;

import javax.xml.validation.Schema;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.ext.Locator2Impl;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Instances come only from newInstance, since the constructor is private.
 */
public final  class SAXEventGenerator {
    // Replays the event records written into the shared data buffer as SAX1/SAX2 callbacks.
    private static final int MAX_SIZE = 65535;
    /**
     * Buffer size in chars used by init when no buffer exists yet; expandDataBuffer replaces it.
     */
    private static final int DEFAULT_BUFFER_SIZE = 65920;
    /**
     * Starting capacity of the Vector helper and the qName map; IntStack starts at half of it, 32
     * slots.
     */
    private static final int INITIAL_SYM_TABLE_SIZE = 64;
    /**
     * Placed at namespace tag 1 by init, so records can refer to the xml prefix without a
     * START_NAMESPACE record for it.
     */
    private static final NamespaceDeclaration XML_NS_DECL = new NamespaceDeclaration("xml",
            "http://www.w3.org/XML/1998/namespace");
    /**
     * Placed at tag 0 by init; tag 0 in element and attribute records means no namespace, giving
     * an empty URI and a qName equal to the local name.
     */
    private static final NamespaceDeclaration EMPTY_NS = new NamespaceDeclaration("", "");
    /**
     * Event records written by the producer and read by the process methods; each slot is one
     * char, so every length, id, tag and source line read from it lies in 0..65535.
     */
    private char[] m_dataBuffer;
    private int m_bufferSize = DEFAULT_BUFFER_SIZE;
    /**
     * Packed (tag << 16 | nameId) ids of open elements, pushed on start and popped on end, so
     * end-element records need no name fields.
     */
    private IntStack m_startElementEvents = new IntStack();
    // cache of QName strings to minimize allocation and conversion overheads
    private HashMap<Integer, String> m_qNamesTable = new HashMap<Integer, String>(INITIAL_SYM_TABLE_SIZE);
    /**
     * Names from NAME records, numbered in arrival order; init puts "" at index 0, so the first
     * NAME record gets id 1.
     */
    private Vector<String> m_symbolTable = new Vector<String>();
    /**
     * Declarations indexed by the tag the producer chose; START_NAMESPACE writes a slot and
     * element and attribute records look it up by tag.
     */
    private Vector<NamespaceDeclaration> m_namespaceDeclarations;
    /**
     * SAX2 attributes collected from ATTRIBUTE records and xmlns declarations until the next start
     * element passes them on and clears them.
     */
    private Attribute2Impl m_attributes = new Attribute2Impl();
    /**
     * Same role as m_attributes on the SAX1 DocumentHandler path.
     */
    private AttributeListImpl m_attributesList = new AttributeListImpl();
    /**
     * Scratch builder shared by qName building, chunked text and PI data, xmlns names and skipped
     * entity names; each user sets its length back to 0 afterwards so the next one starts empty.
     */
    private StringBuilder m_stringBuilder = new StringBuilder(1 << 8);

    // event handlers
    public ContentHandler m_contentHandler;
    public DTDHandler m_dtdHandler;
    public ErrorHandler m_errorHandler;
    public LocatorImpl m_locator;
    public DocumentHandler m_documentHandler;
    /**
     * Selects the callback family: 2 uses m_contentHandler, 1 uses m_documentHandler; any other
     * value, such as the 0 left by reset, makes the document, locator and PI helpers call nothing.
     */
    public int m_saxVersion;

    // features
    public boolean m_fNamespaces = true;
    /**
     * Together with m_fNamespaces and m_saxVersion, decides in handleStartNamespaceEvent whether
     * declarations are also reported as xmlns attributes.
     */
    public boolean m_fNamespacePrefixes = false;
    public boolean m_fResolveDTDURIs;
    /**
     * When this or m_fExternalParameterEntities is set, skipped entity records are reported; when
     * both are false they are only stepped over.
     */
    public boolean m_fExternalGeneralEntities = true;
    public boolean m_fExternalParameterEntities = true;
    /**
     * When true, names, prefixes, URIs and built qNames are interned before reaching handlers.
     */
    public boolean m_stringInterning = false;
    public boolean m_reportValidatError;
    public boolean m_isValidating;

    // property
    public boolean m_parsingInProgress;

    //properties for SAX2.0 ext handlers
    public boolean m_attributes2 = true; // SAX2 setting
    public boolean m_standalone;
    /**
     * Makes generateLocator build a Locator2Impl instead of a plain LocatorImpl.
     */
    public boolean m_useLocator2;
    /**
     * Optional; comment, CDATA, DTD and entity boundary records are still read but dropped when
     * this is null.
     */
    public LexicalHandler m_lexicalHandler;
    /**
     * Optional; element, attribute and entity declarations are read and dropped when this is null.
     */
    public DeclHandler m_declHandler;

    /**
     * m_encoding is copied into the Locator2Impl built by generateLocator.
     */
    public String m_encoding , m_schemaLang;
    public Schema m_schema;

    /**
     * When set, the next replay reads index 0 as its first event type instead of starting at 1,
     * and clears the flag.
     */
    public boolean m_overFlow;

    /**
     * Only creates the namespace table; init must still run to allocate the buffer and seed tags 0
     * and 1 and symbol id 0.
     */
    private SAXEventGenerator() {
        m_namespaceDeclarations = new Vector<NamespaceDeclaration> ();
    }

    /**
     * Allocates the buffer only if none exists, so a buffer from expandDataBuffer is kept. After
     * resetResource rewinds the tables, calling this again puts the seeds back at index 0, tag 0
     * and tag 1.
     */
    public void init() {
        if (m_dataBuffer == null) {
            m_dataBuffer = new char[m_bufferSize];
        }
        m_symbolTable.add("");
        m_namespaceDeclarations.add(0, EMPTY_NS);
        m_namespaceDeclarations.add(1, XML_NS_DECL);
    }

    /**
     * Clears parse state through resetResource and also drops every handler, the locator and the
     * SAX version, so the generator has to be configured again before the next document; the
     * buffer and feature flags are kept.
     */
    public void reset() {
        resetResource();
        m_contentHandler = null;
        m_dtdHandler = null;
        m_errorHandler = null;
        m_lexicalHandler = null;
        m_declHandler = null;
        m_locator = null;
        m_saxVersion = 0;
    }

    /**
     * Clears per-document state while keeping handlers. The clean calls on Vector and IntStack
     * only rewind their positions; old slots stay until new records overwrite them.
     */
    public void resetResource() {
        m_overFlow = false;
        m_parsingInProgress = false;
        m_qNamesTable.clear();
        m_stringBuilder.setLength(0);
        m_startElementEvents.clean();
        m_symbolTable.clean();
        m_attributes.clear();
        m_attributesList.clear();
        m_namespaceDeclarations.clean();
    }

    public static SAXEventGenerator newInstance() {
        return new SAXEventGenerator();
    }

    /**
     * Replaces the buffer with a new empty array of the given size and remembers that size;
     * nothing from the old buffer is copied, so the producer has to write into the returned array.
     */
    public char[] expandDataBuffer(int size) {
        m_bufferSize = size;
        m_dataBuffer = new char[m_bufferSize];
        return m_dataBuffer;
    }

    public char[] getDataBuffer() {
        return m_dataBuffer;
    }

    /**
     * Replays records to the SAX1 DocumentHandler until the END marker. Namespaces only shape the
     * qName here, and attributes wait in m_attributesList until the next START_ELEMENT.
     */
    public void processDataByDocHandler() throws SAXException {
        // A normal replay passes over slot 0; an overflow replay starts there and clears the flag
        // so the following call starts at 1 again.
        int position = 1;
        if (m_overFlow) {
            position = 0;
            m_overFlow = false;
        }

        // 65534 marks the end of the buffered events
        for (int eventType = m_dataBuffer[position++]; eventType != SESDefs.END;
             eventType = m_dataBuffer[position++]) {
            // TEXT record: type, line, length, chars.
            if (SESDefs.TEXT == eventType) { // characters
                int line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                int dataLen = m_dataBuffer[position++];
                // Short text is passed as a slice of the buffer itself, with no copy.
                if (dataLen < MAX_SIZE) {
                    m_documentHandler.characters(m_dataBuffer, position, dataLen);
                    position += dataLen;
                } else {
                    while (dataLen == MAX_SIZE) {
                        m_stringBuilder.append(m_dataBuffer, position, MAX_SIZE - 1);
                        position += (MAX_SIZE - 1);
                        // Each chunk is followed by its own length field; the loop stops at the
                        // first length below MAX_SIZE.
                        dataLen = m_dataBuffer[position++];
                    } // while

                    // continue updating remains in case when the dataLen is larger than 65535 bytes
                    m_stringBuilder.append(m_dataBuffer, position, dataLen);
                    // The handler gets a fresh array built from the builder, which is emptied
                    // right after.
                    m_documentHandler.characters(m_stringBuilder.toString().toCharArray(), 0, m_stringBuilder.length());
                    m_stringBuilder.setLength(0);
                    position += dataLen;
                }
            } else if (SESDefs.START_ELEMENT == eventType) { // start element
                // START_ELEMENT record: type, line, namespace tag, name id.
                int line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                int namespaceTag = m_dataBuffer[position++];
                int nameId = m_dataBuffer[position++];
                String localName = m_symbolTable.get(nameId);
                // Packs tag and name id into one key: tag 3 and id 5 give 0x30005. Both come from
                // chars, so each fits in 16 bits and each pair gets its own key.
                int qNameId = (namespaceTag << 16) | nameId;

                String qName = localName;
                // Tag 0 and declarations with an empty prefix keep the local name as qName; only
                // prefixed names are built as prefix:localName and cached.
                if (namespaceTag != 0) {
                    NamespaceDeclaration nsDecl = m_namespaceDeclarations.get(namespaceTag);
                    if (nsDecl.m_prefix.length() != 0)
                    {
                        qName = m_qNamesTable.get(qNameId);
                        if (qName == null) {
                            qName = m_stringBuilder.append(nsDecl.m_prefix).append(':').append(localName).toString();
                            if (m_stringInterning) {
                                qName = qName.intern();
                            }
                            m_stringBuilder.setLength(0);
                            m_qNamesTable.put(qNameId, qName);
                        }
                    }
                }

                // Hands over the attributes gathered since the previous start element, then clears
                // them so they do not carry into the next element.
                m_documentHandler.startElement(qName, m_attributesList);
                m_attributesList.clear();
                // Pushed so the matching END_ELEMENT can rebuild its names.
                m_startElementEvents.push(qNameId);
            } else if (SESDefs.END_ELEMENT == eventType) { // end element
                // Element(s) have closed!
                int line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                // An END_ELEMENT with no open element makes IntStack throw EmptyStackException.
                int qNameId = m_startElementEvents.pop();

                // Unpacks the key: 0x30005 gives tag 3 and name id 5.
                int namespaceTag = (qNameId >> 16) & 0xFFFF;
                int nameId = qNameId & 0xFFFF;
                String uri = "";
                String localName = m_symbolTable.get(nameId);
                String qName = localName;
                if (namespaceTag != 0) {
                    NamespaceDeclaration nsDecl = m_namespaceDeclarations.get(namespaceTag);
                    if (nsDecl.m_prefix.length() != 0)
                    {
                        // The prefixed qName was cached when the start element was replayed, so it
                        // is read back rather than rebuilt.
                        qName = m_qNamesTable.get(qNameId);
                    }
                }
                m_documentHandler.endElement(qName);
            } else if (SESDefs.NAME == eventType) { // symbol table string
                // NAME record: type, length, chars. The string takes the next symbol id, so a NAME
                // record must come before any record that uses its id.
                int nameLen = m_dataBuffer[position++];
                if (m_stringInterning) {
                    m_symbolTable.add(new String(m_dataBuffer, position, nameLen).intern());
                } else {
                    m_symbolTable.add(new String(m_dataBuffer, position, nameLen));
                }
                position += nameLen;
            } else {
                switch (eventType) {
                    case SESDefs.START_NAMESPACE: // start namespace
                        position = handleStartNamespaceEvent(position);
                        break;
                    case SESDefs.END_NAMESPACE: // end namespace
                        position = handleEndNamespaceEvent(position);
                        break;
                    case SESDefs.ATTRIBUTE: // attribute
                        // ATTRIBUTE record: type, flags, tag, name id, value length, value. The
                        // flags shifted right by two index SESDefs.ATTR_TYPE; the low two bits are
                        // not read here.
                        int dtdFlags = m_dataBuffer[position++];
                        int type = dtdFlags >> 2;
                        String typeString = SESDefs.ATTR_TYPE[type];

                        int namespaceTag = m_dataBuffer[position++];
                        int nameId = m_dataBuffer[position++];
                        int valueLen = m_dataBuffer[position++];
                        String attrValue = new String(m_dataBuffer, position, valueLen);
                        position += valueLen;
                        String localName = m_symbolTable.get(nameId);

                        String qName;
                        // A prefixed attribute name is built like an element qName and shares the
                        // same cache and packed key.
                        if (namespaceTag != 0) {
                            int qNameId = (namespaceTag << 16) | nameId;
                            qName = m_qNamesTable.get(qNameId); // retrieving from prefix cache here
                            if (qName == null) {
                                NamespaceDeclaration nsDecl = m_namespaceDeclarations.get(namespaceTag);
                                assert (nsDecl.m_prefix.length() != 0);
                                qName = m_stringBuilder.append(nsDecl.m_prefix).append(':').append(localName).toString();
                                if (m_stringInterning) {
                                    qName = qName.intern();
                                }
                                m_stringBuilder.setLength(0);
                                m_qNamesTable.put(qNameId, qName);
                            }
                        } else {
                            qName = localName;
                        }

                        // Only collected here; the handler sees it with the next START_ELEMENT.
                        m_attributesList.addAttribute(qName, typeString, attrValue);
                        break;
                    case SESDefs.PI: // processing instruction
                        position = handlePIEvent(position);
                        break;
                    case SESDefs.COMMENT: // comment
                        position = handleCommentEvent(position);
                        break;
                    case SESDefs.START_CDTAT: // start CDATA
                        // CDATA start and end records carry only a line.
                        int line = m_dataBuffer[position++];
                        m_locator.setLineNumber(line);

                        if (m_lexicalHandler != null) {
                            m_lexicalHandler.startCDATA();
                        }
                        break;
                    case SESDefs.END_CDATA: // end CDATA
                        line = m_dataBuffer[position++];
                        m_locator.setLineNumber(line);

                        if (m_lexicalHandler != null) {
                            m_lexicalHandler.endCDATA();
                        }
                        break;
                    case SESDefs.ERROR: // error
                        position = handleErrorEvent(position);
                        break;
                    default:
                        // Types inside the START_DTD..SKIP_ENTITY range go to processDTDEvent; any
                        // other value ends the replay with an exception giving the type and the
                        // position just after it.
                        if ((eventType <= SESDefs.SKIP_ENTITY) &&
                                (eventType >= SESDefs.START_DTD)) // dtd events
                        {
                            position = processDTDEvent(eventType, position);
                        } else {
                            throw new RuntimeException("Unknown event type: " + eventType + ", position: " + position);
                        }
                } // switch
            } // else if
        }
    }

    /**
     * SAX2 form of processDataByDocHandler with the same record layout and cursor handling, but
     * elements are reported with URI, local name and qName, and attributes keep URI and local name
     * too.
     */
    public void processDataByContentHandler() throws SAXException {
        int position = 1;
        if (m_overFlow) {
            position = 0;
            m_overFlow = false;
        }

        // 65534 marks the end of the buffered events
        for (int eventType = m_dataBuffer[position++]; eventType != SESDefs.END;
             eventType = m_dataBuffer[position++]) {
            if (SESDefs.TEXT == eventType) { // characters
                int line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                int dataLen = m_dataBuffer[position++];

                // Same length scheme as the SAX1 replay: a MAX_SIZE field means MAX_SIZE - 1 chars
                // plus another length, and shorter text is passed as a buffer slice.
                if (dataLen < MAX_SIZE) {
                    m_contentHandler.characters(m_dataBuffer, position, dataLen);
                    position += dataLen;
                } else {
                    while (dataLen == MAX_SIZE) {
                        m_stringBuilder.append(m_dataBuffer, position, MAX_SIZE - 1);
                        position += (MAX_SIZE - 1);
                        dataLen = m_dataBuffer[position++];
                    } // while

                    // continue updating remains in case when the dataLen is larger than 65535 bytes
                    m_stringBuilder.append(m_dataBuffer, position, dataLen);
                    m_contentHandler.characters(m_stringBuilder.toString().toCharArray(), 0, m_stringBuilder.length());
                    m_stringBuilder.setLength(0);
                    position += dataLen;
                }
            } else if (SESDefs.START_ELEMENT == eventType) { // start element
                NamespaceDeclaration nsDecl;
                int line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                int namespaceTag = m_dataBuffer[position++];
                int nameId = m_dataBuffer[position++];
                String localName = m_symbolTable.get(nameId);
                int qNameId = (namespaceTag << 16) | nameId;
                // With a nonzero tag the URI comes from the declaration at that tag; a declaration
                // with an empty prefix, the default namespace, reports the local name as qName.
                if (namespaceTag != 0) {
                    nsDecl = m_namespaceDeclarations.get(namespaceTag);
                    String qName = null;
                    if (nsDecl.m_prefix.length() != 0)
                    {
                        qName = m_qNamesTable.get(qNameId);
                        if (qName == null) {
                            qName = m_stringBuilder.append(nsDecl.m_prefix).append(':').append(localName).toString();

                            if (m_stringInterning) {
                                qName = qName.intern();
                            }
                            m_stringBuilder.setLength(0);
                            m_qNamesTable.put(qNameId, qName);
                        }
                    } else // no prefix, then qname is localname
                    {
                        qName = localName;
                    }
                    m_contentHandler.startElement(nsDecl.m_uri, localName, qName, m_attributes);
                } else {
                    // Tag 0: no namespace, so an empty URI and a qName equal to the local name.
                    m_contentHandler.startElement("", localName, localName, m_attributes);
                }

                m_startElementEvents.push(qNameId);
                // The same attribute object is reused, so its contents are gone once the handler
                // returns.
                m_attributes.clear();
            } else if (SESDefs.END_ELEMENT == eventType) { // end element
                // Element(s) have closed!
                NamespaceDeclaration nsDecl;
                int line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                // The packed id pushed at start; the prefixed qName comes from the cache filled
                // then.
                int qNameId = m_startElementEvents.pop();

                // The tag is the upper 16 bits, so 0x30005 yields tag 3.
                int namespaceTag = qNameId >> 16;
                int nameId = qNameId & 0xFFFF;
                String localName = m_symbolTable.get(nameId);

                if (namespaceTag != 0) {
                    nsDecl = m_namespaceDeclarations.get(namespaceTag);
                    String qName = null;
                    if (nsDecl.m_prefix.length() != 0) {
                        qName = m_qNamesTable.get(qNameId);
                    } else  //no prefix
                    {
                        qName = localName;
                    }

                    m_contentHandler.endElement(nsDecl.m_uri, localName, qName);
                } else {
                    m_contentHandler.endElement("", localName, localName);
                }
            } else if (SESDefs.NAME == eventType) { // symbol table string
                // Same NAME handling as the SAX1 replay: the string gets the next symbol id.
                int nameLen = m_dataBuffer[position++];
                if (m_stringInterning) {
                    m_symbolTable.add(new String(m_dataBuffer, position, nameLen).intern());
                } else {
                    m_symbolTable.add(new String(m_dataBuffer, position, nameLen));
                }
                position += nameLen;
            } else {
                switch (eventType) {
                    case SESDefs.START_NAMESPACE: // start namespace
                        position = handleStartNamespaceEvent(position);
                        break;
                    case SESDefs.END_NAMESPACE: // end namespace
                        position = handleEndNamespaceEvent(position);
                        break;
                    case SESDefs.ATTRIBUTE: // attribute
                        NamespaceDeclaration nsDecl;
                        String qName;
                        // Same layout as in the SAX1 replay; unlike that path, the value is also
                        // interned when interning is on.
                        int dtdFlags = m_dataBuffer[position++];
                        int type = dtdFlags >> 2;
                        String typeString = SESDefs.ATTR_TYPE[type];
                        int namespaceTag = m_dataBuffer[position++];

                        int nameId = m_dataBuffer[position++];
                        int valueLen = m_dataBuffer[position++];
                        String attrValue = new String(m_dataBuffer, position, valueLen);
                        if (m_stringInterning) {
                            attrValue = attrValue.intern();
                        }

                        position += valueLen;
                        String localName = m_symbolTable.get(nameId);
                        if (namespaceTag != 0) {
                            int qNameId = (namespaceTag << 16) | nameId;
                            nsDecl = m_namespaceDeclarations.get(namespaceTag);
                            assert (nsDecl != null);
                            qName = m_qNamesTable.get(qNameId); // retrieving from prefix cache here
                            if (qName == null) {
                                assert (nsDecl.m_prefix.length() != 0);
                                qName = m_stringBuilder.append(nsDecl.m_prefix).append(':').append(localName).toString();
                                if (m_stringInterning) {
                                    qName = qName.intern();
                                }
                                m_stringBuilder.setLength(0);
                                m_qNamesTable.put(qNameId, qName);
                            }
                            // Waits in m_attributes until the next START_ELEMENT.
                            m_attributes.addAttribute(nsDecl.m_uri, localName, qName, typeString, attrValue);
                        } else {
                            m_attributes.addAttribute("", localName, localName, typeString, attrValue);
                        }
                        break;
                    case SESDefs.PI: // processing instruction
                        position = handlePIEvent(position);
                        break;
                    case SESDefs.COMMENT: // comment
                        position = handleCommentEvent(position);
                        break;
                    case SESDefs.START_CDTAT: // start CDATA
                        // CDATA start and end records carry only a line.
                        int line = m_dataBuffer[position++];
                        m_locator.setLineNumber(line);

                        if (m_lexicalHandler != null) {
                            m_lexicalHandler.startCDATA();
                        }
                        break;
                    case SESDefs.END_CDATA: // end CDATA
                        line = m_dataBuffer[position++];
                        m_locator.setLineNumber(line);

                        if (m_lexicalHandler != null) {
                            m_lexicalHandler.endCDATA();
                        }
                        break;
                    case SESDefs.ERROR: // error
                        position = handleErrorEvent(position);
                        break;
                    default:
                        // In-range types go to processDTDEvent, and anything else throws with the
                        // type and position.
                        if ((eventType <= SESDefs.SKIP_ENTITY) &&
                                (eventType >= SESDefs.START_DTD)) // dtd events
                        {
                            position = processDTDEvent(eventType, position);
                        } else {
                            throw new RuntimeException("Unknown event type: " + eventType + ", position: " + position);
                        }
                } // switch
            } // else if
        }
    }

    /**
     * Decodes the DTD-related record chosen by type and returns the position just past it. Each of
     * these records starts with a line except SKIP_ENTITY, which starts with its name length.
     */
    private int processDTDEvent(int type, int position) throws SAXException {
        switch (type) {
            case SESDefs.START_DTD: // start DTD
                int line, nameLen, systemLen, publicLen;
                String name, systemId, publicId;
                line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                nameLen = m_dataBuffer[position++];
                name = new String(m_dataBuffer, position, nameLen);
                if (m_stringInterning) {
                    name = name.intern();
                }
                position += nameLen;

                // A zero length leaves the system ID null rather than empty; the public ID below
                // is treated the same way.
                systemLen = m_dataBuffer[position++];
                systemId = null;
                if (systemLen > 0) {
                    systemId = new String(m_dataBuffer, position, systemLen);
                    position += systemLen;
                }

                publicLen = m_dataBuffer[position++];
                publicId = null;
                if (publicLen > 0) {
                    publicId = new String(m_dataBuffer, position, publicLen);
                    position += publicLen;
                }
                // All fields have been consumed before the handler check, so the cursor stays
                // aligned when no lexical handler is set.
                if (m_lexicalHandler != null) {
                    m_lexicalHandler.startDTD(name, publicId, systemId);
                }
                break;
            case SESDefs.END_DTD: // end DTD
                line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                if (m_lexicalHandler != null) {
                    m_lexicalHandler.endDTD();
                }
                break;
            case SESDefs.START_ENTITY: // start entity
                line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                // Entity boundary records name the entity by symbol id, unlike the inline strings
                // of the declaration records.
                int nameId = m_dataBuffer[position++];
                name = m_symbolTable.get(nameId);

                if (m_lexicalHandler != null) {
                    m_lexicalHandler.startEntity(name);
                }
                break;
            case SESDefs.END_ENTITY: // end entity
                line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                nameId = m_dataBuffer[position++];
                name = m_symbolTable.get(nameId);

                if (m_lexicalHandler != null) {
                    m_lexicalHandler.endEntity(name);
                }
                break;
            case SESDefs.ATTRI_DECL: // attribute declaration
                // Record: line, then five length-prefixed strings: element, attribute, type, mode,
                // default value.
                line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                String elemName, attrName, typeName, modeName, valueName;
                // read in elem Name
                int elemNameLen = m_dataBuffer[position++];
                elemName = new String(m_dataBuffer, position, elemNameLen);
                if (m_stringInterning) {
                    elemName = elemName.intern();
                }
                position += elemNameLen;

                // read in attr Name
                int attrNameLen = m_dataBuffer[position++];
                attrName = new String(m_dataBuffer, position, attrNameLen);
                if (m_stringInterning) {
                    attrName = attrName.intern();
                }
                position += attrNameLen;

                // read in attr Type
                int typeNameLen = m_dataBuffer[position++];
                typeName = new String(m_dataBuffer, position, typeNameLen);
                if (m_stringInterning) {
                    typeName = typeName.intern();
                }
                position += typeNameLen;

                // read in attr mode
                int modeNameLen = m_dataBuffer[position++];
                // An empty mode is reported as null.
                modeName = modeNameLen == 0 ? null : new String(m_dataBuffer, position, modeNameLen);
                if (m_stringInterning && modeName != null) {
                    modeName = modeName.intern();
                }
                position += modeNameLen;

                // read in attr values
                int valueNameLen = m_dataBuffer[position++];
                // An empty default value is reported as null and takes no chars.
                valueName = null;
                if (valueNameLen > 0) {
                    valueName = new String(m_dataBuffer, position, valueNameLen);
                    if (m_stringInterning) {
                        valueName = valueName.intern();
                    }
                    position += valueNameLen;
                }
                if (m_declHandler != null) {
                    m_declHandler.attributeDecl(elemName, attrName, typeName, modeName, valueName);
                }
                break;
            case SESDefs.ELEM_DECL: // element declaration
                line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                String elementName, model;
                // read in elem Name
                int elementNameLen = m_dataBuffer[position++];
                elementName = new String(m_dataBuffer, position, elementNameLen);
                if (m_stringInterning) {
                    elementName = elementName.intern();
                }
                position += elementNameLen;

                // read in elem model
                int modelLen = m_dataBuffer[position++];
                model = new String(m_dataBuffer, position, modelLen);
                if (m_stringInterning) {
                    model = model.intern();
                }
                position += modelLen;

                if (m_declHandler != null) {
                    m_declHandler.elementDecl(elementName, model);
                }
                break;
            case SESDefs.EXTERNAL_ENTITY: // external entity declaration
                line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                String externalEntityName = null, externalPublicId, externalSystemId;
                int externalNameLen = m_dataBuffer[position++];
                externalEntityName = new String( m_dataBuffer, position, externalNameLen );
                if( m_stringInterning )
                    externalEntityName = externalEntityName.intern();
                position += externalNameLen;

                // Here the system ID is always a string, empty when its length is 0, while an
                // empty public ID becomes null.
                int systemIdLen = m_dataBuffer[position++];
                externalSystemId = new String( m_dataBuffer, position, systemIdLen );
                position += systemIdLen;

                int publicIdLen = m_dataBuffer[position++];
                externalPublicId = null;
                if ( publicIdLen > 0 ) {
                    externalPublicId = new String( m_dataBuffer, position, publicIdLen );
                    position += publicIdLen;
                }
                if ( m_declHandler != null ) {
                    m_declHandler.externalEntityDecl( externalEntityName, externalPublicId, externalSystemId );
                }
                break;
            case SESDefs.INTERNAL_ENTITY: // internal entity declaration
                // Record: line, entity name, replacement value, each one length-prefixed run with
                // no chunking.
                line = m_dataBuffer[position++];
                m_locator.setLineNumber(line);

                String entityName = null;
                int entityNameLen = m_dataBuffer[position++];
                entityName = new String(m_dataBuffer, position, entityNameLen);
                if (m_stringInterning) {
                    entityName = entityName.intern();
                }
                position += entityNameLen;

                int valueLen = m_dataBuffer[position++];
                String value = new String(m_dataBuffer, position, valueLen);
                if (m_stringInterning) {
                    value = value.intern();
                }
                position += valueLen;

                if (m_declHandler != null) {
                    m_declHandler.internalEntityDecl(entityName, value);
                }
                break;
            case SESDefs.NOTATION_DECL: // notation declaration
                position = handleNotationDecl(position);
                break;
            case SESDefs.UNPARSED_NOTATION_DECL: // unparsed entity declaration
                position = handleUnparsedNotation(position);
                break;
            case SESDefs.SKIP_ENTITY: // skipped entity
                position = handleSkipEntity(position);
                break;
        }
        return position;
    }

    /**
     * Reads line and length and passes the comment as a slice of the buffer; the cursor moves past
     * the text whether or not a lexical handler exists.
     */
    private int handleCommentEvent(int position) throws SAXException {
        int line = m_dataBuffer[position++];
        m_locator.setLineNumber(line);

        int dataLen = m_dataBuffer[position++];

        if (m_lexicalHandler != null) {
            m_lexicalHandler.comment(m_dataBuffer, position, dataLen);
        }

        return position + dataLen;
    }

    /**
     * Reads line, target and data. The target is one run, while the data uses the MAX_SIZE chunk
     * scheme. Data goes to the SAX2 or SAX1 handler according to m_saxVersion; with any other
     * version the record is only skipped.
     */
    private int handlePIEvent(int position) throws SAXException {
        int line = m_dataBuffer[position++];
        m_locator.setLineNumber(line);

        int targetLen = m_dataBuffer[position++];
        String target = new String(m_dataBuffer, position, targetLen);
        position += targetLen;

        int dataLen = m_dataBuffer[position++];
        // Example: lengths 65535 then 10 give data of 65534 + 10 = 65544 chars.
        while (dataLen == MAX_SIZE) {
            m_stringBuilder.append(m_dataBuffer, position, MAX_SIZE - 1);
            position += (MAX_SIZE - 1);
            dataLen = m_dataBuffer[position++];
        } // while

        // continue updating remains in case when the dataLen is larger than 65535 bytes
        m_stringBuilder.append(m_dataBuffer, position, dataLen);
        if (m_saxVersion == 2) {
            m_contentHandler.processingInstruction(target, m_stringBuilder.toString());
        } else if (m_saxVersion == 1) {
            m_documentHandler.processingInstruction(target, m_stringBuilder.toString());
        }
        m_stringBuilder.setLength(0);
        return position + dataLen;
    }

    /**
     * Reads the tag and, under SAX2, ends the prefix mapping of the declaration stored there. The
     * slot stays filled, so a later record using that tag still sees this declaration until a
     * START_NAMESPACE overwrites it.
     */
    private int handleEndNamespaceEvent(int position) throws SAXException {
        int namespaceTag = m_dataBuffer[position++];
        NamespaceDeclaration nsDecl = m_namespaceDeclarations.get(namespaceTag);
        assert (nsDecl != null);
        if (m_saxVersion == 2) {
            m_contentHandler.endPrefixMapping(nsDecl.m_prefix);
        }
        return position;
    }

    /**
     * Reads tag, prefix and URI, stores the declaration at that tag, and reports
     * startPrefixMapping under SAX2. A zero prefix length gives "", the default namespace.
     */
    private int handleStartNamespaceEvent(int position) throws SAXException {
        int namespaceTag = m_dataBuffer[position++];
        int prefixLen = m_dataBuffer[position++];
        String prefix = "";
        if (prefixLen != 0) {
            prefix = new String(m_dataBuffer, position, prefixLen);
            if (m_stringInterning) {
                prefix = prefix.intern();
            }
            position += prefixLen;
        }

        int uriLen = m_dataBuffer[position++];
        // The URI is always built; a zero length gives an empty string.
        String uri = new String(m_dataBuffer, position, uriLen);
        if (m_stringInterning) {
            uri = uri.intern();
        }
        position += uriLen;

        NamespaceDeclaration nsDecl = new NamespaceDeclaration(prefix, uri);
        // Overwrites any earlier declaration with the same tag and grows the table if the tag is
        // past its capacity.
        m_namespaceDeclarations.add(namespaceTag, nsDecl);

        if (m_saxVersion == 2) {
            m_contentHandler.startPrefixMapping(prefix, uri);
        }

        // Also reported as an xmlns attribute for SAX1, when namespaces are off, or when
        // namespaces and namespace prefixes are both on. For example, SAX2 with m_fNamespaces true
        // and m_fNamespacePrefixes false adds nothing, while SAX1 with prefix a adds xmlns:a of
        // type CDATA.
        if ((m_saxVersion == 1 || !m_fNamespaces) ||
                (m_fNamespacePrefixes && m_fNamespaces)) {
            if (prefix.length() > 0) {
                m_stringBuilder.append("xmlns:").append(prefix);
            } else {
                m_stringBuilder.append("xmlns");
            }

            if (m_stringInterning) {
                if (m_saxVersion == 2) {
                    // The SAX2 attribute has empty URI and local name; only the qName carries
                    // xmlns or xmlns:prefix.
                    m_attributes.addAttribute("", "",
                            m_stringBuilder.toString().intern(),
                            "CDATA", uri);
                } else if (m_saxVersion == 1) {
                    m_attributesList.addAttribute(m_stringBuilder.toString().intern(), "CDATA", uri);
                }
            } else {
                if (m_saxVersion == 2) {
                    m_attributes.addAttribute("", "", m_stringBuilder.toString(), "CDATA", uri);
                } else if (m_saxVersion == 1) {
                    m_attributesList.addAttribute(m_stringBuilder.toString(), "CDATA", uri);
                }
            }
            m_stringBuilder.setLength(0);
        }
        return position;
    }

    /**
     * Record: line, name, system ID, public ID, each length-prefixed; empty IDs become null before
     * notationDecl.
     */
    private int handleNotationDecl(int position) throws SAXException {
        int line, nameLen, systemLen, publicLen;
        String name, systemString, publicString;
        line = m_dataBuffer[position++];
        m_locator.setLineNumber(line);

        nameLen = m_dataBuffer[position++];
        name = new String(m_dataBuffer, position, nameLen);
        if (m_stringInterning) {
            name = name.intern();
        }
        position += nameLen;

        systemLen = m_dataBuffer[position++];
        systemString = null;
        if (systemLen > 0) {
            systemString = new String(m_dataBuffer, position, systemLen);
            position += systemLen;
        }

        publicLen = m_dataBuffer[position++];
        publicString = null;
        if (publicLen > 0) {
            publicString = new String(m_dataBuffer, position, publicLen);
            position += publicLen;
        }

        if (m_dtdHandler != null) {
            m_dtdHandler.notationDecl(name, publicString, systemString);
        }
        return position;
    }

    /**
     * Record: line, entity name, system ID, public ID, notation name. Only the public ID becomes
     * null when empty; the system ID and notation name are always strings.
     */
    private int handleUnparsedNotation(int position) throws SAXException {
        int line, nameLen, systemLen, publicLen, notationLen;
        String name, systemString, publicString, notationString;

        line = m_dataBuffer[position++];
        m_locator.setLineNumber(line);

        nameLen = m_dataBuffer[position++];
        name = new String(m_dataBuffer, position, nameLen);
        if (m_stringInterning) {
            name = name.intern();
        }
        position += nameLen;

        systemLen = m_dataBuffer[position++];
        systemString = new String(m_dataBuffer, position, systemLen);
        position += systemLen;

        publicLen = m_dataBuffer[position++];
        publicString = null;
        if (publicLen > 0) {
            publicString = new String(m_dataBuffer, position, publicLen);
            position += publicLen;
        }

        notationLen = m_dataBuffer[position++];
        notationString = new String(m_dataBuffer, position, notationLen);
        if (m_stringInterning) {
            notationString = notationString.intern();
        }
        position += notationLen;

        if (m_dtdHandler != null) {
            m_dtdHandler.unparsedEntityDecl(name, publicString, systemString, notationString);
        }
        return position;
    }

    /**
     * Record: length and name, with no line. Under SAX2 the name is reported with a [dtd] prefix;
     * SAX1 gets nothing, and the chars are stepped over in every case.
     */
    private int handleSkipEntity(int position) throws SAXException {
        int leng = m_dataBuffer[position++];
        if (m_fExternalGeneralEntities || m_fExternalParameterEntities) {
            // [dtd] is added to indicate that this is in DTD system.
            m_stringBuilder.append("[dtd]").append(m_dataBuffer, position, leng);
            if (m_saxVersion == 2) {
                if (m_stringInterning) {
                    m_contentHandler.skippedEntity(m_stringBuilder.toString().intern());
                } else {
                    m_contentHandler.skippedEntity(m_stringBuilder.toString());
                }
            }
            m_stringBuilder.setLength(0);
        }
        position += leng;
        return position;
    }

    /**
     * Record: line, column, message length, message. Builds a SAXParseException with empty public
     * and system IDs, gives it to fatalError when an error handler is set, then throws it, so the
     * method never returns and the replay ends here.
     */
    private int handleErrorEvent(int position) throws SAXException {
        int line, col;
        line = m_dataBuffer[position++];
        col = m_dataBuffer[position++];
        int errorLen = m_dataBuffer[position++];
        String errormsg = new String(m_dataBuffer, position, errorLen);
        SAXParseException parseException = new SAXParseException(errormsg, "", "", line, col);
        if (m_errorHandler != null) {
            m_errorHandler.fatalError(parseException);
        }

        throw parseException;
    }

    /**
     * Has to run before a replay, since every record with a line writes it into m_locator. With
     * m_useLocator2 it builds a Locator2Impl carrying the XML version and m_encoding; the locator
     * then goes to the handler chosen by m_saxVersion, which must already be set.
     */
    public void generateLocator() throws SAXException {
        if (m_useLocator2) {
            m_locator = new Locator2Impl();
            ((Locator2Impl) m_locator).setXMLVersion("XML 1.0");
            ((Locator2Impl) m_locator).setEncoding(m_encoding);
        } else {
            m_locator = new LocatorImpl();
        }
        if (m_saxVersion == 2) {
            m_contentHandler.setDocumentLocator(m_locator);
        } else if (m_saxVersion == 1) {
            m_documentHandler.setDocumentLocator(m_locator);
        }
    }

    /**
     * Does nothing unless m_saxVersion is 1 or 2, and then needs the matching handler to be set.
     */
    public void generateStartDocumentEvent() throws SAXException {
        if (m_saxVersion == 2) {
            m_contentHandler.startDocument();
        } else if (m_saxVersion == 1) {
            m_documentHandler.startDocument();
        }
    }

    public void generateEndDocumentEvent() throws SAXException {
        if (m_saxVersion == 2) {
            m_contentHandler.endDocument();
        } else if (m_saxVersion == 1) {
            m_documentHandler.endDocument();
        }
    }

    /**
     * Prefix/URI pair stored per namespace tag; an empty prefix marks the default namespace and
     * leads to unprefixed qNames.
     */
    private static final class NamespaceDeclaration {
        /**
         * Leaves both fields null.
         */
        NamespaceDeclaration() {
        }

        NamespaceDeclaration(String prefix, String uri) {
            m_prefix = prefix;
            m_uri = uri;
        }

        String m_prefix = null;
        String m_uri = null;
    }

    /**
     * Growable array for the symbol and namespace tables; it allows writes at any index, and clean
     * only rewinds the fill position.
     */
    static class Vector<T> {
        private T[] m_elements = (T[]) new Object[INITIAL_SYM_TABLE_SIZE];
        private int m_position = 0;

        /**
         * Reads the slot directly; the assertion checks capacity only, and a slot never written
         * returns null.
         */
        T get(int index) {
            assert (index < m_elements.length);
            return m_elements[index];
        }

        /**
         * Appends at the fill position, doubling capacity when full: 64 slots become 128.
         */
        void add(T element) {
            if (m_position == m_elements.length) {
                T[] newArray = (T[]) new Object[m_elements.length << 1];
                System.arraycopy(m_elements, 0, newArray, 0, m_position);
                m_elements = newArray;
            }
            m_elements[m_position++] = element;
        }

        /**
         * Writes a given slot, growing to index + 64 slots when the index is past capacity (index
         * 70 on 64 slots gives 134), and moves the fill position past the index so later appends
         * go after it.
         */
        void add(int index, T element) {
            if (index >= m_elements.length) {
                T[] newArray = (T[]) new Object[index + INITIAL_SYM_TABLE_SIZE];
                System.arraycopy(m_elements, 0, newArray, 0, m_position);
                m_elements = newArray;
            }
            m_elements[index] = element;
            if (index >= m_position) {
                m_position = index + 1;
            }
        }

        /**
         * Slots keep their old values; only the append position returns to 0.
         */
        void clean() {
            m_position = 0;
        }
    }

    /**
     * Growable int stack for open-element ids, starting at 32 slots and doubling when full.
     */
    static class IntStack {
        private int[] m_elements = new int[INITIAL_SYM_TABLE_SIZE / 2];
        private int m_index = 0;

        void push(int elm) {
            if (m_index == m_elements.length) {
                int[] newArr = new int[m_elements.length << 1];
                System.arraycopy(m_elements, 0, newArr, 0, m_index);
                m_elements = newArr;
            }
            m_elements[m_index++] = elm;
        }

        /**
         * Throws EmptyStackException on an empty stack instead of reading out of range.
         */
        int pop() {
            if (m_index == 0) {
                throw new EmptyStackException();
            }
            return m_elements[--m_index];
        }

        /**
         * Drops all entries by resetting the index; the array keeps its size.
         */
        void clean() {
            m_index = 0;
        }
    }

}
