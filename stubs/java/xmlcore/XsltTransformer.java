package xmlcore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import com.intel.xml.util.nio.PrimitiveArrayConsumer;
import com.intel.xml.xes.SAXEventGenerator;

/**
 * Stand-in for the absent native core: the transforms of
 * com.intel.xml.transform.TransformerImpl, on the JDK's XSLT engine. The
 * output fills the given array from 0; whenever it is full the consumer takes
 * it, and what is left at the end is returned. The SAX transform writes xes
 * records (XsltEventWriter) for the generator instead. After a transform that
 * succeeds the document is freed.
 */
public final class XsltTransformer {
    private XsltTransformer() {
    }

    public static int transformPreparsedDocToTextData(Object transformer, long templatesHandle, long docHandle,
            final PrimitiveArrayConsumer consumer, final byte[] buffer, final int bufferSize, long propertiesHandle,
            long paramsHandle, String base) throws TransformerException {
        final int[] count = new int[1];
        OutputStream out = new OutputStream() {
            public void write(int b) throws IOException {
                buffer[count[0]++] = (byte) b;
                if (count[0] == bufferSize) {
                    consumer.consume(bufferSize);
                    count[0] = 0;
                }
            }
        };
        transform(transformer, templatesHandle, docHandle, propertiesHandle, paramsHandle, base, new StreamResult(out));
        return count[0];
    }

    public static int transformPreparsedDocToUTF16TextData(Object transformer, long templatesHandle,
            long docHandle, final PrimitiveArrayConsumer consumer, final char[] buffer, final int bufferSize,
            long propertiesHandle, long paramsHandle, String base) throws TransformerException {
        final int[] count = new int[1];
        Writer out = new Writer() {
            public void write(char[] chars, int offset, int length) throws IOException {
                for (int i = offset; i < offset + length; i++) {
                    buffer[count[0]++] = chars[i];
                    if (count[0] == bufferSize) {
                        consumer.consume(bufferSize);
                        count[0] = 0;
                    }
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        transform(transformer, templatesHandle, docHandle, propertiesHandle, paramsHandle, base, new StreamResult(out));
        return count[0];
    }

    public static int transformPreparsedDocToSAXEvents(Object transformer, long templatesHandle, long docHandle,
            SAXEventGenerator generator, char[] buffer, int bufferSize, long propertiesHandle, long paramsHandle,
            boolean generateLexicalEvents, String base) throws TransformerException {
        XsltEventWriter writer = new XsltEventWriter(generator, buffer, bufferSize, generateLexicalEvents);
        SAXResult result = new SAXResult(writer);
        result.setLexicalHandler(writer);
        transform(transformer, templatesHandle, docHandle, propertiesHandle, paramsHandle, base, result);
        return writer.getCount();
    }

    /**
     * Transforms the document with the stylesheet, the parameters and the output properties set
     * by Java; <code>document()</code> goes through the transformer's <code>resolve</code> callback,
     * messages and errors to its error listener.
     */
    private static void transform(Object transformer, long templatesHandle, long docHandle, long propertiesHandle,
            long paramsHandle, String base, Result result) throws TransformerException {
        Transformer jdkTransformer = Handles.<Templates>get(templatesHandle).newTransformer();
        jdkTransformer.setURIResolver(new XsltTemplates.Resolver(transformer));
        jdkTransformer.setErrorListener(XsltTemplates.listener(((Transformer) transformer).getErrorListener()));
        if (paramsHandle != 0) {
            XsltParameters.apply(paramsHandle, jdkTransformer);
        }
        if (propertiesHandle != 0) {
            XsltOutputProperties.apply(propertiesHandle, jdkTransformer);
        }
        XsltDocument document = Handles.get(docHandle);
        String systemId = document.systemId.length() == 0 ? base : document.systemId;
        jdkTransformer.transform(new DOMSource(document.dom, systemId), result);
        Handles.remove(docHandle);
    }
}
