package com.intel.xml.util.impl;

import com.intel.xml.util.nio.BufferedXMLDeclSymbolReader;
import com.intel.xml.util.nio.ByteBufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Reads the symbols of an XML declaration from EBCDIC bytes, mapping each
 * byte to its character in code page 037.
 */
public class XMLDeclSymbolReader_EBCDIC extends BufferedXMLDeclSymbolReader {

    /**
     * The characters of the 256 byte values in IBM037, a single-byte charset; also read by
     * {@link EncodingFinder}.
     */
    static final char[] CHARS;

    static {
        // Every byte value is decoded once up front, so reading a symbol is one array lookup.
        final byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        // IBM037 is single-byte, so the string has exactly 256 chars, indexed by byte value. A
        // runtime without this charset fails class initialization.
        CHARS = new String(bytes, Charset.forName("IBM037")).toCharArray();
    }

    /**
     * @param is the stream the first buffer was read from
     * @param first the first bytes of the stream, flipped
     * @param pool the pool to take more buffers from
     */
    public XMLDeclSymbolReader_EBCDIC(InputStream is, ByteBuffer first, ByteBufferPool pool) {
        super(is, first, pool);
    }

    public int read() throws IOException {
        final int b = readByte();
        // readByte gives 0 to 255, always a valid index, or -1, which is passed through.
        return b == -1 ? -1 : CHARS[b];
    }
}
