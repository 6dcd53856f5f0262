package xmlcore;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.lang.ref.WeakReference;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the absent native core: the grammars of schema validation. A grammar is a JDK
 * Schema (compiled by SchemaFactory.newDefaultInstance()) behind a handle of the shared registry;
 * one taken from a caller's Schema object is held only weakly.
 */
public final class Grammars {
    private Grammars() {
    }

    public static long acquireGrammar(Class<?> owner, String language, Object[] contents, String[] systemIds,
            final EntityResolver resolver) throws SAXException {
        SchemaFactory factory = SchemaFactory.newDefaultInstance();
        if (resolver != null) {
            factory.setResourceResolver(new LSResourceResolver() {
                public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
                        String baseURI) {
                    try {
                        String absolute = systemId == null || baseURI == null ? systemId
                                : URI.create(baseURI).resolve(systemId).toString();
                        InputSource source = resolver.resolveEntity(publicId, absolute);
                        if (source == null) {
                            return null;
                        }
                        LSInput input = ((DOMImplementationLS) DocumentBuilderFactory.newDefaultInstance()
                                .newDocumentBuilder().getDOMImplementation()).createLSInput();
                        input.setByteStream(source.getByteStream());
                        input.setCharacterStream(source.getCharacterStream());
                        input.setEncoding(source.getEncoding());
                        input.setPublicId(source.getPublicId());
                        input.setSystemId(source.getSystemId() != null ? source.getSystemId() : absolute);
                        return input;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        Source[] sources = new Source[contents.length];
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] instanceof byte[]) {
                sources[i] = new StreamSource(new ByteArrayInputStream((byte[]) contents[i]), systemIds[i]);
            } else if (contents[i] instanceof char[]) {
                sources[i] = new StreamSource(new CharArrayReader((char[]) contents[i]), systemIds[i]);
            } else {
                sources[i] = new StreamSource(systemIds[i]);
            }
        }
        return Handles.put(factory.newSchema(sources));
    }

    public static long acquireSchemaGrammar(Class<?> owner, Schema schema) {
        return Handles.put(new WeakReference<Schema>(schema));
    }

    public static void releaseGrammar(Class<?> owner, long grammar) {
        Handles.remove(grammar);
    }

    /** The Schema behind the first handle of a grammar array, or null for none. */
    public static Schema schema(long[] grammar) {
        Object entry = grammar == null || grammar.length == 0 ? null : Handles.get(grammar[0]);
        return entry instanceof WeakReference ? (Schema) ((WeakReference<?>) entry).get() : (Schema) entry;
    }
}
