package com.intel.xml.util.impl;

import com.intel.xml.util.nio.BufferedXMLDeclSymbolReader;
import com.intel.xml.util.nio.ByteBufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the symbols of an XML declaration from UTF-8 (or ASCII-compatible)
 * bytes. The declaration itself is ASCII, so each byte is one symbol.
 */
public class XMLDeclSymbolReader_UTF8 extends BufferedXMLDeclSymbolReader {

    /**
     * @param is the stream the first buffer was read from
     * @param first the first bytes of the stream, flipped
     * @param pool the pool to take more buffers from
     */
    public XMLDeclSymbolReader_UTF8(InputStream is, ByteBuffer first, ByteBufferPool pool) {
        super(is, first, pool);
    }

    public int read() throws IOException {
        // Bytes above 0x7F come back as values 128 to 255 and are not decoded. The symbols a
        // declaration needs are all ASCII.
        return readByte();
    }
}
