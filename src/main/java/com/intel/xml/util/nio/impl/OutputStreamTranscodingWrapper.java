package com.intel.xml.util.nio.impl;

import com.intel.xml.util.nio.CharArrayConsumer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;

/**
 * Writes the chars filled into its array to an output stream, encoded with
 * Java IO in an encoding the native serializer does not write itself.
 */
public class OutputStreamTranscodingWrapper implements CharArrayConsumer {

    /**
     * Created here, not allocated from StreamWrapperPool, so this inner wrapper is never reset or
     * released.
     */
    private final CharBufferWriterWrapper m_writerWrapper = new CharBufferWriterWrapper();

    /**
     * Writes the XML declaration, naming the given encoding, if the
     * transformer's output properties ask for one, because the native
     * declaration is turned off for this output.
     * 
     * @param os the stream to write to
     * @param encoding the encoding name
     * @param transformer the transformer whose output properties are used
     * @throws UnsupportedEncodingException if Java does not support the
     *         encoding
     * @throws IOException if writing the declaration fails
     */
    public OutputStreamTranscodingWrapper(OutputStream os, String encoding, Transformer transformer)
            throws UnsupportedEncodingException, IOException {
        // The writer is built first, so an unknown encoding throws before any byte reaches the
        // stream.
        m_writerWrapper.setWriter(new OutputStreamWriter(os, encoding));
        // Any other method, or an omit value other than "no", writes no declaration.
        if ("xml".equals(transformer.getOutputProperty(OutputKeys.METHOD))
                && "no".equals(transformer.getOutputProperty(OutputKeys.OMIT_XML_DECLARATION))) {
            String version = transformer.getOutputProperty(OutputKeys.VERSION);
            if (version == null) {
                // 1.0 is the version when the transformer gives none.
                version = "1.0";
            }
            // The declaration names the encoding string exactly as passed in, the one the
            // OutputStreamWriter uses.
            m_writerWrapper.writeXmlDecl(version, encoding,
                    transformer.getOutputProperty(OutputKeys.STANDALONE));
        }
    }

    public char[] getCharArray() {
        return m_writerWrapper.getCharArray();
    }

    public void consume(int n) throws IOException {
        m_writerWrapper.consume(n);
    }

    /**
     * Flushes the encoded output; the stream is not closed.
     */
    public void cleanup() throws IOException {
        m_writerWrapper.cleanup();
    }
}
