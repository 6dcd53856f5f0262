package com.intel.xml.xes;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;

import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Generates SAX events from data read out of an event stream.
 */
public final class SAXEventGenerator
{
    /**
     * The size of the data buffer used for transferring data out of the event 
     * stream 
     */
    private static final int _16K = 16384;
    
    /**
     * The size of the SAX pool.
     */
    private static final int POOL_LIMIT = 16;
    
    /**
     * The initial size of a symbol table (local names, QNames, etc).
     */
    private static final int INITIAL_SYM_TABLE_SIZE = 64;
    
    /**
     * The SAX pool.
     */
    private static ArrayList<SAXEventGenerator> m_pool;
    
    static {
        // The pool is half-filled at class load; release() lets it grow up to POOL_LIMIT, so 8
        // generators start ready and at most 16 are ever kept.
        m_pool = new ArrayList<SAXEventGenerator>(POOL_LIMIT);
        // POOL_LIMIT >> 1 is 8, leaving room for released generators to be returned to the pool.
        for (int i = 0; i < POOL_LIMIT >> 1; i++) {
            m_pool.add(new SAXEventGenerator());
        }
    }
    
    /**
     * Data buffer used for transferring data from the event stream to the 
     * parser. The buffer is not interpretable by anyone other then this parser.
     */
    private char[] m_dataBuffer;
    
    /**
     * Content handler
     */
    private ContentHandler m_contentHandler;
    /**
     * Lexical Handler
     */
    private LexicalHandler m_lexicalHandler;
    /**
     * Symbol table for names.
     */
    private Vector<String> m_symbolTable;
    /**
     * Use for matching endElement() events with their start event.
     */
    private IntStack m_startElementEvents;
    
    /**
     * Keep the current namespace declarations, so we can 
     * resolve prefixes: to pass URI's for elements and attributes; fire
     * endPrefixMapping events. We never remove namespaces from this table.
     * When a namespace becomes visible, it will be inserted at the 
     * corresponding position. The parser is trusted to do the appropriate
     * checks. We don't enforce them here.
     */
    private Vector<NamespaceDeclaration> m_namespaceDeclarations;
    
    /** Reused (overwritten) for every startElement */
    private AttributesImpl m_attributes;
    
    /** Reused (overwritten) for every attribute event */
    private StringBuilder m_stringBuilder;
    
    /** 
     * Saves qNames as strings so they don't have to be rebuild on every 
     * startElement//attribute events 
     */ 
    private HashMap<Integer, String> m_qNamesTable;
    
    /** Namespace declaration that bounds the "xml" prefix. */
    private static final NamespaceDeclaration XML_NS_DECL =
        new NamespaceDeclaration("xml",
                "http://www.w3.org/XML/1998/namespace");

    /**
     * Only the data buffer survives pooling; every other field is built by init() and cleared by
     * reset(), so a pooled generator keeps just its 16K buffer.
     */
    private SAXEventGenerator()
    {
        m_dataBuffer = new char[_16K];
    }
    
    /**
     * Initializes the parser using the provided 
     * <code>ContentHandler</code> and <code>LexicalHandler</code>.
     * @param contentHandler
     * @param lexicalHandler
     */
    private void init(ContentHandler contentHandler,
            LexicalHandler lexicalHandler)
    {
        // Tables are rebuilt on every checkout, so names, namespace tags and qNames from an
        // earlier stream never leak into the next one.
        m_contentHandler = contentHandler;
        m_lexicalHandler = lexicalHandler;
        m_symbolTable = new Vector<String>();
        m_attributes = new AttributesImpl();
        m_startElementEvents = new IntStack();
        m_namespaceDeclarations = new Vector<NamespaceDeclaration>();
        // The "xml" prefix is always bound at namespace tag 1
        m_namespaceDeclarations.add(1,
                XML_NS_DECL);
        m_stringBuilder = new StringBuilder(256);
        m_qNamesTable = new HashMap<Integer, String>(INITIAL_SYM_TABLE_SIZE);
    }
    
    /**
     * We don't expect any client code to be executed; so this should be fast!
     */
    private void reset()
    {
        // Dropping the handler references lets client handlers be collected while the generator
        // sits in the pool.
        m_contentHandler = null;
        m_lexicalHandler = null;
        m_symbolTable = null;
        m_startElementEvents = null;
        m_namespaceDeclarations = null;
        m_attributes = null;
        m_stringBuilder = null;
        m_qNamesTable = null;
    }
    
    
    /**
     * Takes the most recently released generator if one is pooled, otherwise allocates a new one;
     * the caller must call release() when done.
     */
    public static SAXEventGenerator newInstance(SAXResult saxResult)
    {
        SAXEventGenerator generator = null;
        synchronized(m_pool)
        {
            // Only the list access is synchronized; init() runs outside the lock because the
            // removed generator is now owned by this caller alone.
            int size = m_pool.size();
            if (size > 0)
            {
                generator = m_pool.remove(size - 1);
            }
        }
        
        if (null ==generator)
        {
            generator = new SAXEventGenerator();
        }
        
        // A null lexical handler is allowed; lexical events are then dropped in processData().
        generator.init(saxResult.getHandler(), saxResult.getLexicalHandler());
        
        return generator;
    }
    
    /**
     * Once the pool holds POOL_LIMIT generators, further released ones are simply not kept.
     */
    private static void release(SAXEventGenerator saxGenerator)
    {
        // The generator must not be used after release, since its tables are null until the next
        // newInstance().
        saxGenerator.reset();
        synchronized(m_pool)
        {
            if(m_pool.size() < POOL_LIMIT)
            {
                m_pool.add(saxGenerator);
            }
        }
    }
    
    public void release()
    {
        release(this);
    }
    
    /**
     * The caller fills this buffer and then calls processData() with the number of chars written;
     * the buffer is always 16384 chars.
     */
    public char[] getDataBuffer()
    {
        return m_dataBuffer;
    }
    
    /**
     * Each event is one type char followed by its payload; lengths and ids are single chars, so
     * each is at most 0xFFFF. An event must not be split across calls, since position restarts at
     * 0 and every handler reads its full payload.
     */
    public void processData(int limit) throws SAXException 
    {
        int position = 0;
        while (position < limit)
        {
            // The event type is read as an unsigned char value, so any type from 0 to 65535 can
            // arrive; unknown ones, including NO_EVENT, end in the exception below.
            final int eventType = m_dataBuffer[position++];
            assert position < m_dataBuffer.length;
            
            if(XESDefs.TEXT == eventType)
            {
                position = handleTextEvent(position);
            }
            else if(XESDefs.START_ELEMENT == eventType)
            {
                position = handleStartElement(position);
            } 
            else if(XESDefs.END_ELEMENT == eventType)
            {
                // END_ELEMENT has no payload, so position is not advanced.
                handleEndElement();
            }
            else if (XESDefs.NAME == eventType)
            {
                position = handleName(position);
            }
            else
            {
                // Volatile Event Category
                switch (eventType)
                {
                    case XESDefs.START_NAMESPACE:       
                        position = handleStartNamespaceEvent(position);
                        break;
                    case XESDefs.END_NAMESPACE:         
                        position = handleEndNamespaceEvent(position);
                        break;
                    case XESDefs.ATTRIBUTE:             
                        position = handleAttributeEvent(position);
                        break;
                    case XESDefs.PI:                    
                        position = handlePIEvent(position);
                        break;
                    case XESDefs.START_CDATA:           
                        if (null != m_lexicalHandler)
                        {
                            m_lexicalHandler.startCDATA();
                        }
                        break;
                    case XESDefs.END_CDATA:             
                        if (null != m_lexicalHandler)
                        {
                            m_lexicalHandler.endCDATA();
                        }
                        break;
                    case XESDefs.COMMENT:
                        if (null != m_lexicalHandler)
                        {
                            position = handleCommentEvent(position);
                        }
                        else
                        {
                            // Skip the length and the comment text
                            position += m_dataBuffer[position] + 1;
                        }
                        break;
                    default:
                        throw new RuntimeException(
                                "Unknown event type: " + eventType + 
                                    ", position: " + position);
                }
            }
        }
    }
    
    private int handleCommentEvent(int position) throws SAXException
    {
        // Payload layout: length char, then that many text chars; handed over in place with no
        // copy.
        final int strLen = m_dataBuffer[position++];
        m_lexicalHandler.comment(m_dataBuffer, position, strLen);
        return position + strLen;
    }
    
    private int handlePIEvent(int position) throws SAXException
    {
        // Layout: target length (never 0), target, data length, data. A zero data length yields a
        // null data string, not an empty one.
        final int targetLen = m_dataBuffer[position++];
        assert targetLen != 0;
        String target = new String(m_dataBuffer, position, targetLen);
        position += targetLen;
        
        final int dataLen = m_dataBuffer[position++];
        String data = null;
        if (dataLen != 0)
        {
            data = new String(m_dataBuffer, position, dataLen);
            position += dataLen;
        }
        
        m_contentHandler.processingInstruction(target, data);
        
        return position;
    }
    
    private int handleEndNamespaceEvent(int position) throws SAXException
    {
        // The tag indexes a declaration that is never removed, so a later endElement or attribute
        // that uses the same tag still resolves.
        final int namespaceTag = m_dataBuffer[position++];
        final NamespaceDeclaration nsDecl = 
            m_namespaceDeclarations.get(namespaceTag);
        assert nsDecl != null;
        m_contentHandler.endPrefixMapping(nsDecl.m_prefix);
        return position;
    }   
    
    private int handleTextEvent(int position) throws SAXException 
    {
        int strLen = m_dataBuffer[position++];
        m_contentHandler.characters(m_dataBuffer, position, strLen);
        return position + strLen;
    }
    
    private int handleStartNamespaceEvent(int position) throws SAXException
    {
        // Layout: namespace tag, prefix length, prefix (empty for a default namespace), URI length
        // (0 for xmlns=""), URI.
        final int namespaceTag = m_dataBuffer[position++];
        
        // Prefix could be an empty string
        final int prefixLen = m_dataBuffer[position++];
        String prefix = "";
        if (prefixLen != 0)
        {
            prefix = new String(m_dataBuffer, position, prefixLen);
            position += prefixLen;
        } 
        
        final int uriLen = m_dataBuffer[position++];
        String uri = new String(m_dataBuffer, position, uriLen);
        position += uriLen;
        
        NamespaceDeclaration nsDecl = new NamespaceDeclaration(prefix, uri);
        // Stores at the given tag, overwriting any earlier declaration at that slot; tag 1 is
        // reserved for "xml" by init(). Tag 0 means "no namespace" elsewhere, so it must not be
        // used here.
        m_namespaceDeclarations.add(namespaceTag, nsDecl);
        m_contentHandler.startPrefixMapping(prefix, uri);
        return position;
    }

    private void handleEndElement() throws SAXException
    {
        // End events carry no data; they are matched with their start
        // events through a stack.

        final int qNameId = m_startElementEvents.pop();
        // Unpacks the id pushed by handleStartElement: high 16 bits hold the namespace tag and low
        // 16 bits the symbol id. For example, 0x00020005 is tag 2, name 5.
        final int namespaceTag = qNameId >> 16 & 0xFFFF;
        final int nameId = qNameId & 0xFFFF;
        String uri = "";
        String localName ="";
        String qName = m_symbolTable.get(nameId);
        if (namespaceTag != 0)
        {
            localName = qName;
            // The qName was cached when the start event was handled, so this lookup does not
            // rebuild it.
            qName = m_qNamesTable.get(qNameId);
            
            NamespaceDeclaration nsDecl = 
                    m_namespaceDeclarations.get(namespaceTag);
            uri = nsDecl.m_uri;
        }
        
        m_contentHandler.endElement(uri, localName, qName);
    }
 
    private int handleStartElement(int position) throws SAXException
    {
        // Layout: namespace tag, then a symbol id that must already have been defined by an
        // earlier NAME event.
        final int namespaceTag = m_dataBuffer[position++];
        final int nameId =  m_dataBuffer[position++] & 0xFFFF;
        final String name = m_symbolTable.get(nameId);
        // Packs both ids into one int used as the qName cache key and as the end-element stack
        // entry. For example, tag 3 and name 7 give 0x00030007.
        final int qNameId = namespaceTag << 16 | nameId;
        
        assert name != null;
        
        String qName = name;
        String nsURI = "";
        String localName = "";
        if (namespaceTag != 0)
        {
            // A qName is cached per tag and name pair. A tag slot reused for a different prefix
            // would still return the old cached qName.
            qName = m_qNamesTable.get(qNameId);
            
            NamespaceDeclaration nsDecl = 
                m_namespaceDeclarations.get(namespaceTag);
            assert nsDecl != null;
            nsURI = nsDecl.m_uri;

            /*
             * When namespaces are used local name is always defined.
             * qName must be constructedas <prefix>:<local name>.
             */
            localName = name;
            if (qName == null)
            {
                // Build qName from namespace prefix and local name.
                qName = name;
                // A default namespace has an empty prefix, so the qName is just the local name.
                if (nsDecl.m_prefix.length() != 0) {
                    assert m_stringBuilder.length() == 0;

                    qName = m_stringBuilder.append(nsDecl.m_prefix).append(':')
                            .append(name).toString();

                    // The builder is shared across events and must be left empty, as the asserts
                    // here and in handleAttributeEvent require.
                    m_stringBuilder.setLength(0);
                }
                m_qNamesTable.put(qNameId, qName);
            }
        }
        
        // Attributes must all arrive before their element's START_ELEMENT, since they accumulate
        // in m_attributes. It is cleared only after the handler returns, so handlers must copy the
        // values they keep.
        m_contentHandler.startElement(nsURI, localName, qName, m_attributes);
        m_attributes.clear();
        m_startElementEvents.push(qNameId);
        return position;
    }
    

    private int handleAttributeEvent(int position)
    {
        // Layout: namespace tag, symbol id, value length, value. A zero value length gives an
        // empty string.
        final int namespaceTag = m_dataBuffer[position++];
        final int nameId = m_dataBuffer[position++] & 0xFFFF;
        final int qNameId = namespaceTag << 16 | nameId;
        
        final int valueLen = m_dataBuffer[position++];
        
        /* Zero length attribute value is supported. */
        String attrValue = "";
        if (valueLen != 0)
        {
            attrValue = new String(m_dataBuffer, position, valueLen);
            position += valueLen;
        }
        String uri = "";
        String localName = "";
        
        String qName = m_symbolTable.get(nameId);
        if (namespaceTag != 0)
        {
            localName = qName;
            qName = m_qNamesTable.get(qNameId);
            
            NamespaceDeclaration nsDecl = 
                m_namespaceDeclarations.get(namespaceTag);
            assert nsDecl != null;
            uri = nsDecl.m_uri;
            if (qName == null)
            {
                // Build qName from namespace prefix and local name.
                assert nsDecl.m_prefix.length() != 0;
                assert m_stringBuilder.length() == 0;
                
                qName = m_stringBuilder.append(nsDecl.m_prefix).append(':')
                                .append(localName).toString();
                
                m_stringBuilder.setLength(0);
                
                m_qNamesTable.put(qNameId, qName);
            }
            
        }
        // Local name of the attribute is only provided if namespaces are 
        // present
        
        m_attributes.addAttribute(uri, localName, qName, "CDATA", attrValue);
        
        return position;
    }
    
    private int handleName(int position)
    {
        // Adds a name to the symbol table; names are never empty.
        final int nameLen = m_dataBuffer[position++];
        assert nameLen != 0;
        // The symbol id is the order of arrival: the first NAME is id 0, the next id 1, and so on.
        // Ids are read as 16 bits, so only the first 65536 names can be referenced.
        m_symbolTable.add(new String(m_dataBuffer, position, nameLen));
        return position + nameLen;
    }
    
    /**
     * Fires the startDocument event.
     * @throws SAXException
     */
    public void generateStartDocumentEvent()
    throws SAXException
    {
        m_contentHandler.startDocument();
    }

    /**
     * Fires the endDocument event.
     * @throws SAXException
     */
    public void generateEndDocumentEvent()
    throws SAXException
    {
        m_contentHandler.endDocument();
    }
    
    
    private static final class NamespaceDeclaration
    {
        NamespaceDeclaration()
        {
        }
        
        NamespaceDeclaration(String prefix, String uri)
        {
            m_prefix = prefix;
            m_uri = uri;
        }
        /** Not null */
        String m_prefix = null;
        /** Not null */
        String m_uri = null;
    }
    
    @SuppressWarnings("unchecked")
    static class Vector<T>
    {
        private T[] m_elements;
        private int m_position;

        Vector()
        {
            m_elements = (T[])new Object[INITIAL_SYM_TABLE_SIZE];
            m_position = 0;
        }
        
        // Gets a single element; no range checks, or checks for null;
        // It is caller's responsibility to do checks dependent to the business 
        // logic
        T get(int index)
        {
            assert index < m_elements.length;
            return m_elements[index];
        }

        void add(T element)
        {
            if (m_position == m_elements.length)
            {
                // Doubles capacity when the append position reaches the end, for example 64 to
                // 128.
                T[] newArray = (T[])(new Object[m_elements.length << 1]);
                System.arraycopy(m_elements, 0, newArray, 0, m_position);
                m_elements = newArray;
            }
            m_elements[m_position++] = element;
        }

        void add(int index, T element)
        {
            // Grows to index plus 64 so that nearby tags fit without another copy. For example,
            // index 70 gives a capacity of 134.
            if (index >= m_elements.length)
            {
                T[] newArray = (T[])(new Object[index + 
                                                INITIAL_SYM_TABLE_SIZE ]);
                
                System.arraycopy(m_elements, 0, newArray, 0, m_position);
                m_elements = newArray;
            }
            
            m_elements[index] = element;
            
            // Sparse inserts move the append position past the highest index written, so a
            // later growth copies every written slot.
            if (index >= m_position)
            {
                m_position = index + 1;
            }
        }
    }

    /** 
     * Very simplified resizeble int array based stack.
     */
    static class IntStack
    {
        private int[] m_elements;
        private int m_index;
        
        IntStack()
        {
            // Starts with 32 slots and doubles on overflow, so nesting depth is unbounded.
            m_elements = new int[INITIAL_SYM_TABLE_SIZE /  2];
            m_index = 0;
        }
        
        void push(int elm)
        {
            if (m_index == m_elements.length)
            {
                int[] newArr = new int[m_elements.length << 1];
                System.arraycopy(m_elements, 0, newArr, 0, m_index);
                m_elements = newArr;
            }
            
            m_elements[m_index++] = elm;
        }
        
        int pop()
        {
            // An END_ELEMENT with no matching start surfaces here as EmptyStackException.
            if (m_index == 0)
            {
                throw new EmptyStackException();
            }
            return m_elements[--m_index];
        }
    }
}
