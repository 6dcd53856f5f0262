package com.intel.xml.util.nio.impl;

import com.intel.xml.util.nio.CharArrayConsumer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the chars filled into its array to a writer.
 */
public class CharBufferWriterWrapper extends StreamWrapper implements CharArrayConsumer {

    /** The length of the wrapper's array. */
    private static final int BUFFER_SIZE = 16384;

    /**
     * Callers fill this array and pass the count to consume. The same array serves every fill, so
     * one fill holds at most 16384 chars.
     */
    private final char[] m_array = new char[BUFFER_SIZE];

    private Writer m_writer;

    public void setWriter(Writer writer) {
        m_writer = writer;
    }

    public char[] getCharArray() {
        return m_array;
    }

    /**
     * Writes an XML declaration to the writer. The encoding is left out when
     * it is null, and the standalone declaration unless it is "yes" ("no" is
     * also what an unset property reads).
     * 
     * @param version the XML version
     * @param encoding the encoding name, or null
     * @param standalone the standalone value, or null
     * @throws IOException
     */
    public void writeXmlDecl(String version, String encoding, String standalone) throws IOException {
        final StringBuilder decl = new StringBuilder("<?xml version=\"").append(version).append('"');
        if (encoding != null) {
            decl.append(" encoding=\"").append(encoding).append('"');
        }
        // Any other value, null included, leaves the attribute out, which reads the same as "no".
        if ("yes".equals(standalone)) {
            decl.append(" standalone=\"yes\"");
        }
        decl.append("?>");
        m_writer.write(decl.toString());
    }

    /**
     * Writes the first <code>n</code> chars of the array to the writer.
     */
    public void consume(int n) throws IOException {
        // n must be from 0 to 16384. Chars past n are left over from earlier fills and are not
        // written.
        m_writer.write(m_array, 0, n);
    }

    /**
     * Flushes the writer; it is not closed.
     */
    public void cleanup() throws IOException {
        m_writer.flush();
    }

    protected void reset() {
        // Only the writer is dropped; the array keeps its old contents for the next user.
        m_writer = null;
    }
}
