/*
 * Turns an href and base into the bytes of the document they name, for native callers. A
 * configured URIResolver is asked first. If it gives no Source, the href is made absolute and its
 * stream is read raw. A Source it does give is serialized as UTF-8 XML, not indented, through an
 * identity Transformer, which is either the one passed in or made from the factory and then kept
 * for later calls. Streams opened here are closed before returning, and URI, encoding and I/O
 * failures are rethrown as TransformerException.
 */
package com.intel.xml.transform;

import com.intel.xml.util.impl.InternalResolver;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A helper class which implement symbol resolver service
 * for natives
 */
class Resolver {
    /**
     * A field for URI resolver
     */
    private final URIResolver m_uriResolver;

    /**
     * A field identity transfromer used to serialize URIResolver output
     */
    private Transformer m_identityTransformer;

    /**
     * A field which contain transformer factory
     */
    private final TransformerFactory m_transformerFactory;

    /**
     * Cleate reslover for OutputTransformer case
     */
    Resolver(URIResolver resolver, Transformer identity) {
        // The supplied transformer is reset and reused on each resolve call that gets a Source
        // from the resolver.
        m_uriResolver = resolver;
        m_identityTransformer = identity;
        m_transformerFactory = null;
    }

    /**
     * Create resolver for InputTransformer case
     */
    Resolver(URIResolver resolver, TransformerFactory factory) {
        // No transformer yet: the first resolve that gets a Source creates one from the factory
        // and keeps it in m_identityTransformer.
        m_uriResolver = resolver;
        m_identityTransformer = null;
        m_transformerFactory = factory;
    }

    /**
     * Resolving URIS/PUBLICIDS
     */
    byte[] resolve(String href, String base)
        throws TransformerException {

        Source source = null;
        if (m_uriResolver != null) {
            source = m_uriResolver.resolve(href, base);
        }

        InputStream inStream = null;
        try {
            // No Source from the resolver, so the target is read as raw bytes with no XML
            // serialization.
            if (source == null) {
                URI uri = new URI(href);
                // A relative href resolves against base if given, else against
                // InternalResolver.BASE_URI; e.g. href "b.xsl" with base "file:/x/a.xsl" gives
                // "file:/x/b.xsl".
                if (!uri.isAbsolute()) {
                    if (base != null) {
                        uri = (new URI(base)).resolve(uri);
                    } else {
                        uri = InternalResolver.BASE_URI.resolve(href);
                    }
                }
                InputStream is =
                    InternalResolver.getInputStream(uri.toString());
                // A null stream makes the caller get null instead of an exception.
                if (null == is) {
                    return null;
                }
                else {
                    // closed in the finally block
                    inStream = is;
                    ByteArrayOutputStream ostream = new
                        ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while(((len = is.read(buffer)) != -1)) {
                        ostream.write(buffer, 0, len);
                    }
                    return ostream.toByteArray();
                }
            }

            if (source instanceof StreamSource) {
                StreamSource streamSrc = (StreamSource)source;
                inStream = streamSrc.getInputStream();
                // A StreamSource with neither stream nor reader is opened from its system ID. The
                // stream is stored back into the source so the transformer reads it, and inStream
                // keeps it so it is closed in finally.
                if (inStream == null && streamSrc.getReader() == null) {
                    if (streamSrc.getSystemId() != null) {
                        inStream =
                            InternalResolver.
                                getInputStream(source.getSystemId());
                        streamSrc.setInputStream(inStream);
                    }
                }
            }

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(ostream, "UTF-8"));

            if (null != m_identityTransformer) {
                // A reused transformer is reset before each use, so the output properties below
                // are set again every time.
                m_identityTransformer.setParameter(Resolver.class.getName(),"");
                m_identityTransformer.reset();
            } else {
                m_identityTransformer = m_transformerFactory.newTransformer();
            }
            m_identityTransformer.setOutputProperty(OutputKeys.INDENT, "no");
            m_identityTransformer.setOutputProperty(OutputKeys.METHOD, "xml");

            // Closing the writer flushes its buffered characters into ostream before the bytes are
            // taken.
            m_identityTransformer.transform(source, new StreamResult(writer));
            writer.close();
            return ostream.toByteArray();
        } catch (URISyntaxException e) {
            throw new TransformerException(e);
        } catch (UnsupportedEncodingException e) {
            throw new TransformerException(e);
        } catch (IOException e) {
            throw new TransformerException(e);
        } finally {
            if (null != inStream) {
                try {
                    // Close errors are ignored so they neither replace the returned bytes nor mask
                    // an earlier exception.
                    inStream.close();
                } catch (IOException e) {}
            }
        }
    }

}
