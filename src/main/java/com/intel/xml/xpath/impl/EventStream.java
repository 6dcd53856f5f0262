package com.intel.xml.xpath.impl;

import com.intel.xml.esii.impl.DTDInfo;
import com.intel.xml.esii.impl.Namespace;
import com.intel.xml.esii.impl.VarLong;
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
 * This class encapsulates the base features common to all event stream
 * producers, including the symbol and namespace tables.
 */
public abstract class EventStream implements ByteBufferProducer {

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

    public static class InMemVersion {

        public static final byte[] ESII_SIGNATURE_SYM = {'L', 'B', 'T', 'S'};

        public static final char[] ESII_SIGNATURE_SYM_CHAR = {'L', 'B', 'T', 'S'};

        public static final byte ESII_SYMBOL_FLAG = 1;
        public static final byte ESII_SYMBOL_FLAG_END = -1;
        public static final int FORWARD_LENGTH_LENGTH = 2;
    }

    public static class StreamingVersion {

        public static final int METALINK_FIELD_LENGTH = 2;
    }

    /* internal types */
    static final byte ESII_STARTDOCUMENT = -32;
    static final byte ESII_ENDDOCUMENT = -31;
    static final byte ESII_STARTELEMENT = -30;
    static final byte ESII_ENDELEMENT = -29;
    static final byte ESII_NAMESPACE = -28;
    static final byte ESII_ATTRIBUTE = -27;
    static final byte ESII_TEXT = -26;
    static final byte ESII_TEXT_ASCII = -25;
    static final byte ESII_PI = -24;
    static final byte ESII_COMMENT = -23;
    static final byte ESII_START_DTD = -22;
    static final byte ESII_END_DTD = -21;
    static final byte ESII_ENTITY = -20;
    static final byte ESII_ATTRI_DECL = -19;
    static final byte ESII_ELEM_DECL = -18;
    static final byte ESII_EXTERNAL_ENTITY_DECL = -17;
    static final byte ESII_INTERNAL_ENTITY_DECL = -16;
    static final byte ESII_NOTATION_DECL = -15;
    static final byte ESII_UNPARSED_ENTITY = -14;
    static final byte ESII_UNKNOWN = -13;
    static final byte ESII_CONTINUE = -12;
    static final byte ESII_ERROR = -11;
    static final byte ESII_SYMBOL = -10;
    static final byte ESII_SYMBOL_ASCII = -9;
    static final byte ESII_DG = -8;
    static final byte ESII_METALINK = -7;
    static final byte ESII_UNDERFLOW = -2;

    /**
     * Text, ASCII text and continuation records all map to one characters event. Types that are
     * not events throw.
     */
    public static int getEventCode(byte type) {
        switch (type) {
            case ESII_STARTDOCUMENT:
                return EVENT_START_DOCUMENT;
            case ESII_ENDDOCUMENT:
                return EVENT_END_DOCUMENT;
            case ESII_STARTELEMENT:
                return EVENT_START_ELEMENT;
            case ESII_NAMESPACE:
                return EVENT_NAMESPACE;
            case ESII_ATTRIBUTE:
                return EVENT_ATTRIBUTE;
            case ESII_ENDELEMENT:
                return EVENT_END_ELEMENT;
            case ESII_TEXT:
            case ESII_TEXT_ASCII:
            case ESII_CONTINUE:
                return EVENT_CHARACTERS;
            case ESII_COMMENT:
                return EVENT_COMMENT;
            case ESII_PI:
                return EVENT_PI;
            default:
                throw new RuntimeException("unknown event type: " + type);
        }
    }

    public static String getEventString(int type) {
        switch (type) {
            case EVENT_START_ELEMENT:
                return "StartElement";
            case EVENT_END_ELEMENT:
                return "EndElement";
            case EVENT_START_DOCUMENT:
                return "StartDocument";
            case EVENT_END_DOCUMENT:
                return "EndDocument";
            case EVENT_CHARACTERS:
                return "Text";
            case EVENT_ATTRIBUTE:
                return "Attribute";
            case EVENT_NAMESPACE:
                return "Namespace";
            case EVENT_COMMENT:
                return "Comment";
            case EVENT_PI:
                return "PI";
            default:
                throw new IllegalArgumentException(Messages.getString("InMemEventStream.getEventString.invalid", new Integer(type)));
        }
    }

    static String getESIITypeString(byte type) {
        switch (type) {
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
            case ESII_TEXT:
                return "ESII_TEXT";
            case ESII_TEXT_ASCII:
                return "ESII_TEXT_ASCII";
            case ESII_CONTINUE:
                return "ESII_CONTINUE";
            case ESII_COMMENT:
                return "ESII_COMMENT";
            case ESII_PI:
                return "ESII_PI";
            case ESII_SYMBOL:
                return "ESII_SYMBOL";
            case ESII_DG:
                return "ESII_DG";
            case ESII_METALINK:
                return "ESII_METALINK";
            case ESII_UNKNOWN:
                return "ESII_UNKNOWN";
            case ESII_ERROR:
                return "ESII_ERROR";
            case ESII_UNDERFLOW:
                return "ESII_UNDERFLOW";
            default:
                throw new RuntimeException("unknown event type: " + type);
        }
    }
    public static final int START_ELEMENT_SYMBOL_LENGTH = 2;
    private static final Logger LOG =
            Logger.getLogger(EventStream.class.getName());
    static final int MAX_RECORD_LENGTH_LENGTH;
    static final Charset CHARSET;
    static final byte[] ESII_SIGNATURE;
    static final byte[] ESII_SIGNATURE_DTD = {'d', 't', 'd'};

    static {
        CHARSET = Charset.forName("UTF-8");
        ESII_SIGNATURE = new byte[]{'I', 'I', 'S', 'E', 0x9, 0, 0, 0};
        // Size of the VarLong encoding of the largest length allowed.
        MAX_RECORD_LENGTH_LENGTH = VarLong.computeLength(16383L);
    }
    private DTDInfo m_dtdInfo = null;
    private long m_handle = 0;
    private boolean m_isDestroyed = false;
    private final List m_namespaces = new ArrayList(32);
    private Map m_symbolIds = null;
    private final List m_symbols = new ArrayList(128);

    public EventStream() {
        // Id 0 is always the empty string, because this is the first symbol added.
        addSymbol("");
    }

    /**
     * Add the specified namespace to this stream's set of known namespaces.
     *
     * @param ns the namespace to add
     */
    public final void addNamespace(Namespace ns) {
        m_namespaces.add(ns);
    }

    /**
     * Allocate a native peer with the configured parameters.
     *
     * @return the newly created native peer, or <code>0</code> if no native peer
     * is used
     * @throws Exception if there was an error creating this stream's native
     * peer
     */
    public abstract long createNativePeer() throws Exception;

    /**
     * Calls {@link #destroyNativePeer(long)} if a native peer handle is set,
     * releases any references to the working objects used by this stream and
     * marks the stream as destroyed.
     *
     * @throws IOException if there was an error cleaning up the stream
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
            // This runs even if destroyNativePeer throws, so the stream always ends up marked
            // destroyed and its handle is cleared.
            m_handle = 0;
            m_isDestroyed = true;
        }
    }

    /**
     * Looks up the id for the specified symbol. If it does not yet exist, adds
     * it to the symbol table and returns the new id.
     *
     * @param symbol the symbol to find or add
     * @return the symbol id, if found, otherwise a newly assigned id
     */
    public final int findOrRegisterSymbol(String symbol) {
        Integer id = getSymbolId(symbol);
        if (id != null) {
            return id.intValue();
        }

        return addSymbol(symbol);
    }

    /**
     * Returns the current absolute position in the stream.
     *
     * @return the absolute offset in the stream
     */
    public abstract long getAbsolutePosition();

    /**
     * Get the current atom in the stream.
     *
     * @return the current atom in the stream
     * @throws IOException if there was an internal error getting the current
     * atom
     */
    public abstract ByteBuffer getCurrentAtom() throws IOException;

    /**
     * Returns the namespace for the specified index.
     *
     * @param id the namespace index within this stream's namespace table
     * @return the namespace at the specified index
     * @throws IndexOutOfBoundsException if the index is out of range (<tt>id
     * &lt; 0 || id &gt;= this.namespaces.length</tt>)
     */
    public final Namespace getNamespace(int id) {
        return (Namespace) m_namespaces.get(id);
    }

    /**
     * Returns the native peer's memory handle for this stream.
     *
     * @return the stored native peer handle, or <code>0</code> if this stream
     * does not employ a native peer
     * @see #destroyNativePeer(long)
     */
    public final long getNativePeer() {
        return m_handle;
    }

    /**
     * Returns the SII symbol for the specified id.
     *
     * @param id the symbol id to look up
     * @return the looked-up symbol, or <code>null</code> if the id was not
     * valid for this stream
     */
    public final String getSymbol(int id) {
        try {
            return (String) m_symbols.get(id);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Looks up the id of the specified symbol.
     *
     * @param symbol the symbol whose id to look up
     * @return the symbol's id, or <code>null</code> if it is not in this
     * stream's symbol table
     */
    public final Integer getSymbolId(String symbol) {
        // The reverse map is built lazily on first lookup. Walking from the highest id down means
        // that for a duplicate symbol the lowest id wins.
        if (m_symbolIds == null) {
            m_symbolIds = new HashMap();
            for (int i = m_symbols.size() - 1; i >= 0; i--) {
                String s = (String) m_symbols.get(i);
                m_symbolIds.put(s, new Integer(i));
            }
        }
        return (Integer) m_symbolIds.get(symbol);
    }

    /**
     * Returns whether this stream has a native peer handle set.
     *
     * @return <code>true</code> if a native peer is being used (and {@link
     * #getNativePeer()} will return a usable value), otherwise <code>false</code>
     * @throws Exception never thrown by this implementation
     * @see #getNativePeer()
     */
    public final boolean hasNativePeer() throws Exception {
        return m_handle != 0;
    }

    /**
     * Returns whether this producer supports random access, which means that
     * {@link #seek(long)} is usable.
     *
     * @return <code>true</code> if random access is supported, otherwise
     * <code>false</code>
     */
    public abstract boolean isRandomAccess();

    /**
     * Advances to the next atom in the stream.
     *
     * @param allocate whether a new atom may be allocated if there is no
     * additional atom to go to
     * @return the new current atom
     * @throws Exception if there was an internal error getting the next atom
     */
    public abstract ByteBuffer nextAtom(boolean allocate) throws Exception;

    public ByteBuffer produce() throws IOException {
        // Adapts nextAtom to the producer contract. It never allocates, and non-IO failures are
        // wrapped as IOException with the cause kept.
        try {
            return nextAtom(false);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException exception = new IOException(e.getMessage());
            exception.initCause(e);
            throw exception;
        }
    }

    public abstract void releaseAtom(ByteBuffer atom) throws Exception;

    /**
     * Resets the stream back to the beginning by seeking to position
     * <code>0</code>.
     *
     * @throws Exception if there was an error resetting the stream
     */
    public void reset() throws Exception {
        seek(0);
    }

    /**
     * Seek to the given offset and return the atom.
     *
     * @param absolutePosition the offset to jump to
     * @return the atom at the specified offset
     * @throws IllegalArgumentException if <code>absolutePosition</code> is less
     * than <code>0</code>
     * @throws IllegalStateException if the stream is destroyed
     * @throws Exception if there was an error seeking on the stream
     */
    public abstract ByteBuffer seek(long absolutePosition) throws IllegalArgumentException, IllegalStateException, Exception;

    /**
     * Throws an exception if {@link #isDestroyed()} returns <code>true</code>.
     *
     * @throws IllegalStateException always thrown when {@link #isDestroyed()}
     * returns <code>true</code>
     */
    protected final void checkDestroyed() throws IllegalStateException {
        if (isDestroyed()) {
            throw new IllegalStateException(Messages.getString("EventStream.checkDestroyed"));
        }
    }

    /**
     * Releases the native peer's resources. Called by {@link #cleanup()} when
     * a native peer handle is set.
     *
     * @param handle the native peer handle
     */
    protected abstract void destroyNativePeer(long handle);

    protected final boolean isDestroyed() {
        return m_isDestroyed;
    }

    /**
     * Stores the specified native peer handle
     *
     * @param handle the handle (aka <code>long</code>) of the native peer
     */
    public final void setNativePeer(long handle) {
        m_handle = handle;
    }

    /**
     * Writes the symbols collected in this stream into atoms of the specified
     * stream.
     */
    public void serializeSymbolTable(EventStream symStream) {
        try {
            ByteBuffer symAtom = symStream.nextAtom(true);
            symAtom.clear();
            symAtom.order(ByteOrder.LITTLE_ENDIAN);
            symAtom.put(InMemVersion.ESII_SIGNATURE_SYM);
            final CharsetEncoder encoder = CHARSET.newEncoder();
            byte workBuffer[] = new byte[1024];
            ByteBuffer workByteBuffer = ByteBuffer.wrap(workBuffer);
            byte filler[] = new byte[1024];
            final int symCount = m_symbols.size();
            // Symbols are written in id order, so reading them back with addSymbol gives each
            // symbol its old id, including the empty symbol at id 0.
            for (int symId = 0; symId < symCount; symId++) {
                final String symString = (String) m_symbols.get(symId);
                ByteBuffer bytes;
                encoder.reset();
                workByteBuffer.clear();
                CharBuffer chars = CharBuffer.wrap(symString);
                CoderResult result = encoder.encode(chars, workByteBuffer, true);
                // Flush is only called after the whole input was consumed; a leftover overflow
                // skips it and is handled by the fallback below.
                if (result.isUnderflow()) {
                    result = encoder.flush(workByteBuffer);
                }
                if (result.isError()) {
                    throw new Exception(Messages.getString("Symbol.encoding"));
                }
                // If the symbol does not fit the 1024-byte work buffer, encode it again into a new
                // array of exactly the right size.
                if (result.isOverflow()) {
                    bytes = ByteBuffer.wrap(symString.getBytes("UTF-8"));
                } else {
                    workByteBuffer.flip();
                    bytes = workByteBuffer;
                }
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("writing symbol: " + StringUtils.toHexString(bytes.array(), bytes.remaining()));
                }
                // Each record needs room for the flag byte, the 4-byte length and the payload; the
                // allocation adds one more byte, so a full atom still has space for the end flag
                // or filler. For a 3-byte symbol, 4 + 1 + 3 + 1 = 9 bytes.
                int length = 4 + 1 + bytes.remaining() + 1;
                if (symAtom.remaining() < length) {
                    // Pad the rest of the atom with zero bytes; setSymbolTable reads a zero flag
                    // as the end of the atom and moves to the next one.
                    while (symAtom.hasRemaining()) {
                        symAtom.put(filler, 0, Math.min(symAtom.remaining(), filler.length));
                    }
                    symAtom.flip();
                    symAtom = symStream.nextAtom(true);
                    symAtom.clear();
                    symAtom.order(ByteOrder.LITTLE_ENDIAN);
                }
                symAtom.put(InMemVersion.ESII_SYMBOL_FLAG);
                // The length is written little-endian, so readers must use the same order.
                symAtom.putInt(bytes.remaining());
                symAtom.put(bytes);
            }
            // The end flag is written only if a byte is left in the last atom.
            if (symAtom.remaining() >= 1) {
                symAtom.put(InMemVersion.ESII_SYMBOL_FLAG_END);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void setSymbolTable(ByteBuffer[] symAtoms) throws Exception {
        // The table is replaced as a whole. The map is dropped so that the next lookup rebuilds it
        // from the new list.
        m_symbols.clear();
        if (m_symbolIds != null) {
            m_symbolIds.clear();
            m_symbolIds = null;
        }
        int i = 0;
        ByteBuffer symAtom = symAtoms[i++];
        symAtom.clear();
        byte[] temp = new byte[1024];
        byte[] header = new byte[InMemVersion.ESII_SIGNATURE_SYM.length];
        try {
            // A buffer shorter than the signature is reported as a bad argument instead of an
            // underflow.
            symAtom.get(header, 0, InMemVersion.ESII_SIGNATURE_SYM.length);
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException(Messages.getString("InEventStream.setSymbolTable.bufferOverFlow"));
        }
        if (!Arrays.equals(header, InMemVersion.ESII_SIGNATURE_SYM)) {
            throw new IllegalArgumentException(Messages.getString("InMemEventStream.setSymbolTable.illegalSymStream"));
        }
        // The caller's byte order is restored on each atom the loop leaves. The last atom stays
        // little-endian.
        ByteOrder oldBOrder = symAtom.order();
        symAtom.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = symAtom.get();
        int symLen = 0;
        while (flag != InMemVersion.ESII_SYMBOL_FLAG_END) {
            if (0 == flag) {
                /* Zero filler ends the atom; continue with the next one. */
                symAtom.position(symAtom.limit());
                symAtom.order(oldBOrder);
                symAtom = symAtoms[i++];
                symAtom.clear();
                oldBOrder = symAtom.order();
                symAtom.order(ByteOrder.LITTLE_ENDIAN);
                flag = symAtom.get();
            } else {
                symLen = symAtom.getInt();
                // The temp buffer grows for symbols longer than 1024 bytes.
                if (symLen > temp.length) {
                    temp = new byte[symLen];
                }
                symAtom.get(temp, 0, symLen);
                // The bytes are decoded with CHARSET, as serializeSymbolTable encoded them.
                String symString = new String(temp, 0, symLen, CHARSET);
                addSymbol(symString);
                flag = symAtom.get();
            }
        }
        // Leave the last atom fully consumed.
        symAtom.position(symAtom.limit());
    }

    public void setSymbolTableU16(CharBuffer[] symAtoms) throws Exception {
        m_symbols.clear();
        if (m_symbolIds != null) {
            m_symbolIds.clear();
            m_symbolIds = null;
        }
        int i = 0;
        char[] symAtom = symAtoms[i++].array();
        int position = 0;
        char[] header = new char[InMemVersion.ESII_SIGNATURE_SYM_CHAR.length];
        for (; position < header.length; position++) {
            header[position] = symAtom[position];
        }
        // The UTF-16 form stores each flag and each length as a single char after the four
        // signature chars.
        byte flag = (byte) symAtom[position++];
        int symLen = 0;
        while (flag != InMemVersion.ESII_SYMBOL_FLAG_END) {
            if (0 == flag) {
                symAtom = symAtoms[i++].array();
                // The read continues at the start of the next array.
                position = 0;
                flag = (byte) symAtom[position++];
            } else {
                symLen = symAtom[position++];
                String symString = new String(symAtom, position, symLen);
                position += symLen;
                addSymbol(symString);
                flag = (byte) symAtom[position++];
            }
        }
    }

    protected ByteBuffer[] sliceBufferIntoAtoms(ByteBuffer buffer) throws IllegalArgumentException {
        buffer.clear();
        if (buffer.remaining() < BUFFER_ATOM_SIZE) {
            throw new IllegalArgumentException(Messages.getString("EventStream.allocateByteBuffer.tooSmall", new Integer(buffer.remaining())));
        }
        int length = 0;
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("number of atoms in buffer: " + (buffer.remaining() / BUFFER_ATOM_SIZE));
        }
        // Any tail shorter than one atom is dropped; a 40 KB buffer gives 2 atoms of 16 KB.
        int numberOfAtoms = buffer.remaining() / BUFFER_ATOM_SIZE;
        ByteBuffer[] atoms = new ByteBuffer[numberOfAtoms];
        for (int i = 0; i < numberOfAtoms; i++) {
            length += BUFFER_ATOM_SIZE;
            buffer.limit(length);
            // Each slice shares content with the buffer and covers exactly BUFFER_ATOM_SIZE bytes.
            atoms[i] = buffer.slice();
            buffer.position(length);
        }
        // The source buffer is cleared again so its own position and limit are left as they were
        // at the start.
        buffer.clear();
        return atoms;
    }

    protected final int sliceBufferIntoAtoms(ByteBuffer buffer, List atoms) throws IllegalArgumentException {
        buffer.clear();
        if (buffer.remaining() < BUFFER_ATOM_SIZE) {
            throw new IllegalArgumentException(Messages.getString("EventStream.allocateByteBuffer.tooSmall", new Integer(buffer.remaining())));
        }
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("number of atoms in buffer: " + (buffer.remaining() / BUFFER_ATOM_SIZE));
        }
        int length = 0;
        int numberOfAtoms = buffer.remaining() / BUFFER_ATOM_SIZE;
        // Atoms are appended, so indexes continue after those already in the list.
        for (int i = numberOfAtoms; i > 0; i--) {
            length += BUFFER_ATOM_SIZE;
            buffer.limit(length);
            atoms.add(buffer.slice());
            buffer.position(length);
        }
        buffer.clear();
        return numberOfAtoms;
    }

    /**
     * Adds the specified symbol to the symbol table and map and returns its
     * index in this stream's symbol table.
     *
     * @param symbol the symbol to add
     * @return the index into this stream's symbol table
     */
    protected final int addSymbol(String symbol) {
        // Ids are list positions, so they are dense and start at 0. Adding the same string again
        // gives it a new id, and the map then points to the newest one.
        final int symbolId = m_symbols.size();
        m_symbols.add(symbol);

        // The map is kept in step only once it exists; until then getSymbolId rebuilds it from the
        // list.
        if (m_symbolIds != null) {
            m_symbolIds.put(symbol, new Integer(symbolId));
        }
        return symbolId;
    }

    public DTDInfo getDTDInfo() {
        return m_dtdInfo;
    }

    public void setDTDInfo(DTDInfo dtdInfo) {
        m_dtdInfo = dtdInfo;
    }
}
// End EventStream
