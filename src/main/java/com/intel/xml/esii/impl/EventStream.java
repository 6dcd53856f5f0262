/*
 * Defines the base for streams of event-token records held in atoms of BUFFER_ATOM_SIZE bytes.
 * Static helpers turn the one-byte tokens into public event codes and display names. Each instance
 * keeps a symbol table, a list indexed by symbol id plus a reverse map built on first lookup,
 * along with namespaces, DTD information and a native handle. Subclasses supply atoms through
 * nextAtom, seek and releaseAtom; serializeSymbolTable writes the table into atoms and
 * setSymbolTable reads it back. After cleanup the instance is marked destroyed and checkDestroyed
 * throws.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.util.impl.StringUtils;
import com.intel.xml.util.nio.ByteBufferProducer;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ESII EventStream.
 *
 */
public abstract class EventStream implements ByteBufferProducer {

    /**
     * sliceBufferIntoAtoms cuts backing buffers into whole atoms of 16 * 1024 = 16384 bytes each.
     */
    public static final int BUFFER_ATOM_SIZE = 16 * 1024;

    public static final int EVENT_START_DOCUMENT = 0;

    public static final int EVENT_START_ELEMENT = 1;

    public static final int EVENT_END_ELEMENT = 2;

    public static final int EVENT_END_DOCUMENT = 3;

    public static final int EVENT_ATTRIBUTE = 4;

    public static final int EVENT_CHARACTERS = 5;

    public static final int EVENT_COMMENT = 6;

    public static final int EVENT_NAMESPACE = 7;

    public static final int EVENT_PI = 8;

    public static final int EVENT_UNDERFLOW = -1;

    public static final int EVENT_UNKNOWN = -2;

    /**
     * Three token kinds fold into EVENT_CHARACTERS, so this mapping cannot be reversed. Tokens
     * without a case here, such as ESII_UNDERFLOW, ESII_SYMBOL or the DTD tokens, throw
     * RuntimeException rather than yielding EVENT_UNKNOWN.
     */
    static public int getEventCode(byte esiiToken) {

        switch (esiiToken) {
        case ESII_STARTDOCUMENT:
            return EVENT_START_DOCUMENT;
        case ESII_STARTELEMENT:
            return EVENT_START_ELEMENT;
        case ESII_ENDELEMENT:
            return EVENT_END_ELEMENT;
        case ESII_ENDDOCUMENT:
            return EVENT_END_DOCUMENT;
        case ESII_ATTRIBUTE:
            return EVENT_ATTRIBUTE;
        case ESII_TEXT:
        case ESII_TEXT_ASCII:
        case ESII_CONTINUE:
            return EVENT_CHARACTERS;
        case ESII_COMMENT:
            return EVENT_COMMENT;
        case ESII_NAMESPACE:
            return EVENT_NAMESPACE;
        case ESII_PI:
            return EVENT_PI;
        default:
            throw new RuntimeException("unknown event type: " + esiiToken);
        }
    }

    /**
     * EVENT_UNDERFLOW and EVENT_UNKNOWN have no name here and, like any other unlisted value,
     * throw IllegalArgumentException.
     */
    static public String getEventString(int event_type) {
        switch (event_type) {
            case EVENT_START_DOCUMENT:
                return "StartDocument";
            case EVENT_START_ELEMENT:
                return "StartElement";
            case EVENT_END_ELEMENT:
                return "EndElement";
            case EVENT_END_DOCUMENT:
                return "EndDocument";
            case EVENT_ATTRIBUTE:
                return "Attribute";
            case EVENT_CHARACTERS:
                return "Text";
            case EVENT_COMMENT:
                return "Comment";
            case EVENT_NAMESPACE:
                return "Namespace";
            case EVENT_PI:
                return "PI";
            default:
                throw new IllegalArgumentException(Messages.getString("InMemEventStream.getEventString.invalid", new Integer(event_type))); //$NON-NLS-1$
            }
    }

	/**
	 * Covers more tokens than getEventCode, such as ESII_ERROR, ESII_DG and ESII_METALINK, but the
	 * DTD tokens and ESII_SYMBOL_ASCII still throw RuntimeException.
	 */
	static String getESIITypeString(byte esiiType){
		switch (esiiType) {
			case ESII_STARTDOCUMENT:
				return "ESII_STARTDOCUMENT";
			case ESII_ENDDOCUMENT:
				return "ESII_ENDDOCUMENT";
			case ESII_STARTELEMENT:
				return "ESII_STARTELEMENT";
			case ESII_ENDELEMENT:
				return "ESII_ENDELEMENT";
			case ESII_NAMESPACE:
				return "ESII_NAMESPACE";
			case ESII_ATTRIBUTE:
				return "ESII_ATTRIBUTE";
			case ESII_COMMENT:
				return "ESII_COMMENT";
			case ESII_PI:
				return "ESII_PI";
			case ESII_ERROR:
				return "ESII_ERROR";
			case ESII_TEXT:
				return "ESII_TEXT";
			case ESII_TEXT_ASCII:
				return "ESII_TEXT_ASCII";
			case ESII_DG:
				return "ESII_DG";
			case ESII_SYMBOL:
				return "ESII_SYMBOL";
			case ESII_CONTINUE:
				return "ESII_CONTINUE";
			case ESII_UNDERFLOW:
				return "ESII_UNDERFLOW";
			case ESII_UNKNOWN:
				return "ESII_UNKNOWN";
			case ESII_METALINK:
				return "ESII_METALINK";
			default:
				throw new RuntimeException("unknown event type: " + esiiType);
		}
	}

    static final byte ESII_STARTDOCUMENT = (byte) 0xe0;

    static final byte ESII_ENDDOCUMENT = (byte) 0xe1;

    static final byte ESII_STARTELEMENT = (byte) 0xe2;

    static final byte ESII_ENDELEMENT = (byte) 0xe3;

    static final byte ESII_NAMESPACE = (byte) 0xe4;

    static final byte ESII_ATTRIBUTE = (byte) 0xe5;

    static final byte ESII_TEXT = (byte) 0xe6;

    static final byte ESII_TEXT_ASCII = (byte) 0xe7;

    static final byte ESII_PI = (byte) 0xe8;

    static final byte ESII_COMMENT = (byte) 0xe9;

    static final byte ESII_START_DTD = (byte) 0xea;

    static final byte ESII_END_DTD = (byte) 0xeb;

    static final byte ESII_ENTITY = (byte) 0xec;

    static final byte ESII_ATTRI_DECL = (byte) 0xed;

    static final byte ESII_ELEM_DECL = (byte) 0xee;

    static final byte ESII_EXTERNAL_ENTITY_DECL = (byte) 0xef;

    static final byte ESII_INTERNAL_ENTITY_DECL = (byte) 0xf0;

    static final byte ESII_NOTATION_DECL = (byte) 0xf1;

    static final byte ESII_UNPARSED_ENTITY = (byte) 0xf2;

    static final byte ESII_UNKNOWN = (byte) 0xf3;

    static final byte ESII_CONTINUE = (byte) 0xf4;

    static final byte ESII_ERROR = (byte) 0xf5;

    static final byte ESII_SYMBOL = (byte) 0xf6;

    static final byte ESII_SYMBOL_ASCII = (byte) 0xf7;

    static final byte ESII_DG = (byte) 0xf8;

    static final byte ESII_METALINK = (byte) 0xf9;

    static final byte ESII_UNDERFLOW = (byte) 0xfe;

    static final Charset CHARSET = Charset.forName("UTF-8");

    static final byte[] ESII_SIGNATURE = new byte[]{
            'I', 'I', 'S', 'E', 0x09, 0x00, 0x00, 0x00
    };

    static final byte[] ESII_SIGNATURE_DTD = new byte[]{
            'd', 't', 'd'
    };

    static final int MAX_RECORD_LENGTH_LENGTH = VarLong.computeLength(16383);

    /**
     * Layout of the symbol table in atoms: a four-byte signature, records that each start with
     * ESII_SYMBOL_FLAG, and a final ESII_SYMBOL_FLAG_END; a zero byte where a flag should be means
     * the rest of the atom is padding.
     */
    static public class InMemVersion {
        public static final byte[] ESII_SIGNATURE_SYM = new byte[]{
                'L','B','T','S'
        };
        public static final char[] ESII_SIGNATURE_SYM_CHAR = new char[]{
                'L','B','T','S'
        };
        public static final byte ESII_SYMBOL_FLAG = 0x01;
        public static final byte ESII_SYMBOL_FLAG_END = (byte)0xFF;
        public static final int FORWARD_LENGTH_LENGTH = 2;
    }

    static public class StreamingVersion {
        public static final int METALINK_FIELD_LENGTH = 2;
    }


    public static final int START_ELEMENT_SYMBOL_LENGTH = 2;

    private static final Logger LOG = Logger.getLogger(EventStream.class.getName());


    private DTDInfo m_dtdInfo = null;

    /**
     * Zero means no peer; cleanup passes a nonzero handle to destroyNativePeer and then resets it
     * to zero.
     */
    private long m_handle = 0;

    private boolean m_isDestroyed = false;

    private final List m_namespaces = new ArrayList(32);

    /**
     * Null until the first getSymbolId call builds it; a table load sets it back to null so the
     * next lookup rebuilds it.
     */
    private Map m_symbolIds = null;

    /**
     * A symbol's id is the list size at the moment it was added.
     */
    private final List m_symbols = new ArrayList(128);

    /**
     * On a fresh stream the empty string therefore takes id 0 and other symbols start at 1.
     */
    public EventStream() {
        addSymbol(""); //$NON-NLS-1$
    }

    public final void addNamespace(Namespace namespace) {
        m_namespaces.add(namespace);
    }

    public abstract long createNativePeer() throws Exception;

    /**
     * The native peer is destroyed before the Java-side tables are emptied. The finally block
     * zeroes the handle and sets the destroyed flag even if destroyNativePeer throws, so a
     * repeated call finds the handle zero and skips it.
     */
    public void cleanup() throws IOException {
        try {
            if (m_handle != 0) {
                destroyNativePeer(m_handle);
            }
            m_dtdInfo = null;
            m_namespaces.clear();
            if (m_symbolIds != null) {
                m_symbolIds.clear();
            }
            m_symbols.clear();
        } finally {
            m_handle = 0;
            m_isDestroyed = true;
        }
    }

    /**
     * Through this path a string is registered at most once. Example: on a fresh stream,
     * registering "a" twice returns 1 both times.
     */
    public final int findOrRegisterSymbol(String string) {
        final Integer id = getSymbolId(string);

        if (id != null) {
            return id.intValue();
        }

        return addSymbol(string);
    }

    public abstract long getAbsolutePosition();

    public abstract ByteBuffer getCurrentAtom() throws IOException;

    public final Namespace getNamespace(int catalogID) {
        return (Namespace) m_namespaces.get(catalogID);
    }

    public final long getNativePeer() {
        return m_handle;
    }

    /**
     * Any id outside the list, negative ones included, yields null via the caught exception; a
     * stored null symbol, which setSymbolTableU16 registers for zero-length entries, also yields
     * null.
     */
    public final String getSymbol(int symbolId) {
        try {
            return (String) m_symbols.get(symbolId);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * The map is built by walking ids from highest to lowest, so when addSymbol stored the same
     * string twice, the lower id overwrites the higher and wins. Strings added after the map
     * exists are put directly, so a later duplicate replaces the earlier id.
     */
    public final Integer getSymbolId(String symbol) {
        if (m_symbolIds == null) {
            m_symbolIds = new HashMap();

            for (int i = m_symbols.size() - 1; i >= 0; i--) {

                String s = (String) m_symbols.get(i);

                m_symbolIds.put(s, new Integer(i));
            }
        }

        return (Integer) m_symbolIds.get(symbol);
    }

    public final boolean hasNativePeer() throws Exception {
        return m_handle != 0;
    }

    public abstract boolean isRandomAccess();

    public abstract ByteBuffer nextAtom(boolean grow) throws Exception;

    /**
     * Never asks for growth; IOException passes through unchanged and any other exception is
     * wrapped in an IOException that keeps it as the cause.
     */
    public ByteBuffer produce() throws IOException {
        try {
            return nextAtom(false);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            final IOException ioEx = new IOException(ex.getMessage());
            ioEx.initCause(ex);
            throw ioEx;
        }
    }

    public abstract void releaseAtom(ByteBuffer atom) throws Exception;

    public void reset() throws Exception {//reset to beginning of ESII
        seek(0L);
    }

    public abstract ByteBuffer seek(long position) throws IllegalArgumentException, IllegalStateException, Exception;

    protected final void checkDestroyed() throws IllegalStateException {
        if (isDestroyed()) {
            throw new IllegalStateException(Messages.getString("EventStream.checkDestroyed")); //$NON-NLS-1$
        }
    }

    protected abstract void destroyNativePeer(long handle);

    protected final boolean isDestroyed() {
        return m_isDestroyed;
    }

    public final void setNativePeer(long handle) {
        m_handle = handle;
    }

    /**
     * Takes atoms from outputStream with growth allowed and writes each from position 0,
     * little-endian. Each symbol becomes a flag byte, a four-byte length and its UTF-8 bytes, in
     * id order. Any exception is printed and not rethrown, leaving whatever was already written.
     */
    public void serializeSymbolTable(EventStream outputStream) {
        try {
            ByteBuffer output = outputStream.nextAtom(true);
            output.clear();
            output.order(ByteOrder.LITTLE_ENDIAN);

            output.put(InMemVersion.ESII_SIGNATURE_SYM);

            CharsetEncoder encoder = CHARSET.newEncoder();
            byte[] workBuffer = new byte[1024];
            ByteBuffer workByteBuffer = ByteBuffer.wrap(workBuffer);
            byte[] filler = new byte[1024];
            int symCount = m_symbols.size();
            for (int symId = 0; symId < symCount; symId++) {
                String symString = (String)m_symbols.get(symId);
                // The encoder must be reset and the scratch buffer cleared per symbol, or state
                // and bytes from the previous symbol would carry over.
                encoder.reset();
                workByteBuffer.clear();
                CharBuffer chars = CharBuffer.wrap(symString);
                CoderResult result = encoder.encode(chars, workByteBuffer, true);
                //if utf8 encoding can't fit in workBuffer,
                //encode with standard API
                if (result.isUnderflow()) {
                    result = encoder.flush(workByteBuffer);
                }
                if (result.isError()) {
                    throw new Exception(
                        Messages.getString("Symbol.encoding"));//$NON-NLS-1$
                }

                ByteBuffer bytes;
                // Overflow means the symbol needs more than 1024 bytes, and the scratch buffer
                // holds only part of it, so the whole string is encoded again into an exact-size
                // array.
                if (result.isOverflow()) {
                    bytes = ByteBuffer.wrap(symString.getBytes("UTF-8"));
                } else {
                    workByteBuffer.flip();
                    bytes = workByteBuffer;
                }
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("writing symbol: " + StringUtils.toHexString(bytes.array(),bytes.remaining()));
                }

                // flag, int length, bytes, end flag
                int length = 1 + 4 + bytes.remaining() + 1;
                // The extra byte keeps at least one byte free after every record for the next flag
                // or the end flag. Example: a 2-byte symbol needs 1 + 4 + 2 + 1 = 8 bytes. When
                // fewer remain, the atom's tail is filled with zeros, which setSymbolTable reads
                // as a move to the next buffer, and writing resumes in a fresh atom.
                if (output.remaining() < length ){
                    while (output.hasRemaining()) {
                        output.put(filler,0,Math.min(output.remaining(),filler.length));
                    }
                    output.flip();
                    output = outputStream.nextAtom(true);
                    output.clear();
                    output.order(ByteOrder.LITTLE_ENDIAN);
                }

                output.put(InMemVersion.ESII_SYMBOL_FLAG);
                output.putInt(bytes.remaining());
                output.put(bytes);
            }
            if (output.remaining() >= 1) {
                output.put(InMemVersion.ESII_SYMBOL_FLAG_END);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the layout serializeSymbolTable writes, starting at position 0 of each buffer. Ids are
     * reassigned from 0 in read order and the constructor's empty string is not re-added, so id 0
     * is whatever the table stores first.
     */
    public void setSymbolTable(ByteBuffer[] buffers) throws Exception {
         m_symbols.clear();
         if (m_symbolIds != null) {
             m_symbolIds.clear();
             m_symbolIds = null;
         }

        int i = 0;
        ByteBuffer buffer = buffers[i++];
        buffer.clear();


        byte[] temp = new byte[1024];
        String symString;

        // read signature
        byte[] signature = new byte[4];
        try{
            buffer.get(signature, 0, 4);
        } catch (BufferUnderflowException e) {
            //symbol section can't be read fully
            throw new IllegalArgumentException(Messages.getString("InEventStream.setSymbolTable.bufferOverFlow"));
        }
        if (!Arrays.equals(signature, InMemVersion.ESII_SIGNATURE_SYM)) {
            throw new IllegalArgumentException(Messages.getString("InMemEventStream.setSymbolTable.illegalSymStream"));
        }

        ByteOrder oldBOrder = buffer.order();
        // Lengths were written little-endian; the buffer's own order is restored before moving to
        // the next buffer.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte flag = buffer.get();
        int symLen = 0;
        // Any nonzero flag other than the end flag is read as a record. Example: bytes 01, 02 00
        // 00 00 and the two UTF-8 bytes of "ab" give length 2 and the symbol "ab".
        while (flag != InMemVersion.ESII_SYMBOL_FLAG_END) {
            if (flag != 0) {
                symLen = buffer.getInt();
                // Checking before the copy means a corrupt length throws IllegalArgumentException
                // instead of reading past the buffer's limit.
                if (symLen < 0 || symLen > buffer.remaining()) {
                    //symbol section can't be read fully
                    throw new IllegalArgumentException(Messages.getString("InEventStream.setSymbolTable.bufferOverFlow"));
                }
                if (symLen > temp.length) {
                    temp = new byte[symLen];
                }
                buffer.get(temp, 0, symLen);
                // Decoded with CHARSET, the UTF-8 the table is written in.
                symString = new String(temp, 0, symLen, CHARSET);
                addSymbol(symString);
            } else {//flag == 00
                // A zero flag is padding. The reader moves on to the next buffer, and the next
                // flag is that buffer's first byte. Running out of buffers
                // throws ArrayIndexOutOfBoundsException.
                buffer.position(buffer.limit());
                buffer.order(oldBOrder);
                buffer = buffers[i++];
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.clear();
                flag = buffer.get();
                oldBOrder = buffer.order();
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                continue;//flag changed, need to re-enter loop
            }
            flag = buffer.get();
        }
        buffer.position(buffer.limit());
    }


    /**
     * Each unit is one char: a flag in the char's low byte, a one-char length, then that many
     * chars of the symbol. Each buffer's backing array is read from index 0 whatever its position,
     * and a zero length registers null rather than an empty string.
     */
    public void setSymbolTableU16(CharBuffer[] buffers) throws Exception {
        m_symbols.clear();
        if (m_symbolIds != null) {
            m_symbolIds.clear();
            m_symbolIds = null;
        }

       int i = 0;
       char[] buffer = buffers[i++].array();
       int position = 0;

       // read signature
       char[] signature = new char[4];
       for (int j = 0; j < 4;j++,position++){
          signature[j] = buffer[position];
       }

       // The cast keeps only the low byte, so any char whose low byte is 0xFF ends the table.
       byte flag = (byte)buffer[position++];
       int symLen = 0;
       while (flag != InMemVersion.ESII_SYMBOL_FLAG_END) {
           if (flag != 0) {
               symLen = buffer[position++];
               String symString = symLen == 0 ? null : new String(buffer,position,symLen);
               position+=symLen;
               addSymbol(symString);
           } else {//flag == 00
               // The read position starts again at the beginning of the next buffer.
               buffer = buffers[i++].array();
               position = 0;
               flag = (byte)buffer[position++];
               continue;//flag changed, need to re-enter loop
           }

           flag = (byte)buffer[position++];
       }
   }


    /**
     * The slices share bb's content, and each starts at position 0 with capacity BUFFER_ATOM_SIZE.
     * A tail shorter than one atom is left unused. Example: 40960 bytes give 2 atoms and leave
     * 8192 bytes. bb ends cleared, with position 0 and limit at capacity.
     */
    protected ByteBuffer [] sliceBufferIntoAtoms(ByteBuffer bb) throws IllegalArgumentException {
        bb.clear();
        if (bb.remaining() < BUFFER_ATOM_SIZE){
            throw new IllegalArgumentException(Messages.getString("EventStream.allocateByteBuffer.tooSmall", new Integer(bb.remaining())));
        }
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("number of atoms in buffer: " + bb.remaining() / BUFFER_ATOM_SIZE);
        }
        int limit = 0;
        int numberOfAtoms = bb.remaining() / BUFFER_ATOM_SIZE;
        ByteBuffer [] atoms = new ByteBuffer[numberOfAtoms];
        for (int i=0; i < numberOfAtoms; i++) {
            limit += BUFFER_ATOM_SIZE;
            bb.limit(limit);
            atoms[i] = bb.slice();
            bb.position(limit);
        }
        bb.clear();
        return atoms;
    }

    /**
     * Appends after any atoms already in the list and returns how many were added, letting a
     * stream grow its atom list one backing buffer at a time.
     */
    protected final int sliceBufferIntoAtoms(ByteBuffer bb, List atoms) throws IllegalArgumentException {
        bb.clear();
        if (bb.remaining() < BUFFER_ATOM_SIZE){
            throw new IllegalArgumentException(Messages.getString("EventStream.allocateByteBuffer.tooSmall", new Integer(bb.remaining())));
        }
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("number of atoms in buffer: " + bb.remaining() / BUFFER_ATOM_SIZE);
        }
        int limit = 0;
        int numberOfAtoms = bb.remaining() / BUFFER_ATOM_SIZE;
        for (int i=numberOfAtoms; i > 0; i--) {
            limit += BUFFER_ATOM_SIZE;
            bb.limit(limit);
            atoms.add(bb.slice());
            bb.position(limit);
        }
        bb.clear(); //reset
        return numberOfAtoms;
    }

    /**
     * No duplicate check is made. The map is updated only if it already exists, because the first
     * getSymbolId call builds it from the whole list.
     */
    protected final int addSymbol(String symbol) {
        final int symbolId = m_symbols.size();

        m_symbols.add(symbol);

        if (m_symbolIds != null) {
            m_symbolIds.put(symbol, new Integer(symbolId));
        }

        return symbolId;
    }

    public DTDInfo getDTDInfo() {
	      return m_dtdInfo;
    }

    public void setDTDInfo(DTDInfo dtd) {
    	  m_dtdInfo = dtd;
    }
    
}
