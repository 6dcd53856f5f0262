package com.intel.xml.validation.impl;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.validation.Schema;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Hands the native parser the grammar to validate with, as a one-element array holding a native
 * grammar handle. A grammar compiled here from a schema source belongs to the caller, who frees
 * it with SchemaImpl.releaseExtractedGrammar; one taken from a Schema object belongs to that
 * Schema.
 */
public class NativeSchemaAcquire {

    private static final String XSD_LANGUAGE = "http://www.w3.org/2001/XMLSchema";
    private static final String DTD_LANGUAGE = "http://www.w3.org/TR/REC-xml";

    // One grammar per Schema object, for as long as that Schema lives.
    private static final Map<Schema, long[]> schemaGrammars = new WeakHashMap<Schema, long[]>();

    /**
     * In order: a Schema object gives its own grammar; the XML Schema language gives a new grammar
     * compiled from the source, or null without a source; the DTD language, or validation with no
     * language, throws "ERROR:Do not support DTD validation"; any other language throws. With no
     * language and no validation there is no grammar.
     *
     * The source is one of, or an Object[] of: a String system id, a File, an InputStream, an
     * InputSource. The resolver, if any, serves the schema's includes and imports.
     */
    public static long[] getNativeSchema(String schemaLanguage, Object schemaSource, boolean isValidating,
            Schema schema, EntityResolver resolver) throws SAXException {
        // A given Schema wins: language, source and the validating flag are then ignored.
        if (schema != null) {
            // Locked so that threads using the same Schema share one grammar and acquire it
            // natively only once. The map holds the Schema weakly and the array does not refer
            // back to it, so the entry goes when the Schema is collected.
            synchronized (schemaGrammars) {
                long[] grammar = schemaGrammars.get(schema);
                if (grammar == null) {
                    grammar = new long[] { acquireSchemaGrammar(schema) };
                    schemaGrammars.put(schema, grammar);
                }
                // The same array comes back on every call for this Schema. It belongs to the
                // Schema and must not be passed to releaseExtractedGrammar.
                return grammar;
            }
        }

        // An empty string counts the same as no language.
        boolean noLanguage = schemaLanguage == null || schemaLanguage.length() == 0;
        if (XSD_LANGUAGE.equals(schemaLanguage)) {
            // XML Schema without a source returns null, the same as no grammar.
            if (schemaSource == null) {
                return null;
            }
            // A single source is wrapped so that both forms go through one loop. An empty Object[]
            // is passed on with zero sources.
            Object[] sources = (schemaSource instanceof Object[]) ? (Object[]) schemaSource
                    : new Object[] { schemaSource };
            Object[] contents = new Object[sources.length];
            String[] systemIds = new String[sources.length];
            for (int i = 0; i < sources.length; i++) {
                // Every source is read before compiling, so a bad source throws before any native
                // grammar exists.
                readSource(sources[i], contents, systemIds, i);
            }
            return new long[] { acquireGrammar(schemaLanguage, contents, systemIds, resolver) };
        } else if (DTD_LANGUAGE.equals(schemaLanguage) || (noLanguage && isValidating)) {
            throw new SAXException("ERROR:Do not support DTD validation");
        } else if (!noLanguage) {
            throw new SAXException("ERROR:Do not support the schema language " + schemaLanguage);
        }
        return null;
    }

    /**
     * Stores the source's content (byte[] or char[]) and system id at index i. A source given only
     * by its system id has null content.
     */
    private static void readSource(Object source, Object[] contents, String[] systemIds, int i)
            throws SAXException {
        try {
            if (source instanceof String) {
                // A String or File gives only a system id. Its content stays null, so the document
                // at that id is read when compiling.
                systemIds[i] = (String) source;
            } else if (source instanceof File) {
                systemIds[i] = ((File) source).toURI().toString();
            } else if (source instanceof InputStream) {
                // Read to the end and not closed. No system id is set, so this source has no base
                // URI for relative includes.
                contents[i] = ((InputStream) source).readAllBytes();
            } else if (source instanceof InputSource) {
                InputSource is = (InputSource) source;
                systemIds[i] = is.getSystemId();
                // A character stream wins over a byte stream and its encoding. With neither
                // stream, the source is read from its system id.
                if (is.getCharacterStream() != null) {
                    contents[i] = readChars(is.getCharacterStream());
                } else if (is.getByteStream() != null) {
                    // With an encoding the bytes are decoded here to chars; without one the raw
                    // bytes are passed on as byte[].
                    if (is.getEncoding() != null) {
                        contents[i] = readChars(new InputStreamReader(is.getByteStream(), is.getEncoding()));
                    } else {
                        contents[i] = is.getByteStream().readAllBytes();
                    }
                }
            } else {
                // Any other type, null included, is rejected.
                throw new SAXException("ERROR:Unsupported schema source " + source);
            }
        } catch (IOException e) {
            // An IO failure reaches the caller as the SAXException's cause.
            throw new SAXException(e);
        }
    }

    private static char[] readChars(Reader reader) throws IOException {
        CharArrayWriter writer = new CharArrayWriter();
        // Reads to the end; the reader is not closed.
        reader.transferTo(writer);
        return writer.toCharArray();
    }

    /**
     * Compiles a grammar of the given language from its sources and returns its handle. Each
     * source is contents[i], a byte[] or char[], or, when that is null, the document at
     * systemIds[i]; systemIds[i] is also its base URI. A compile error is thrown.
     */
    private static native long acquireGrammar(String schemaLanguage, Object[] contents, String[] systemIds,
            EntityResolver resolver) throws SAXException;

    /**
     * Returns a grammar handle for a Schema object. The core holds the Schema no longer than the
     * caller does.
     */
    private static native long acquireSchemaGrammar(Schema schema) throws SAXException;

    /**
     * Frees a grammar handle; 0 or an unknown handle is ignored.
     */
    static native void releaseGrammar(long grammar);
}
