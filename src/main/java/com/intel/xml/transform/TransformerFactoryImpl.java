/*
 * Turns each Source into a compiled TemplatesImpl and asks it for a Transformer. Both
 * newTransformer forms go through newTemplates, so every compile failure reaches the error
 * listener in one place. TemplatesImpl reads the URI resolver and error listener back through this
 * factory while it compiles. Set them before newTemplates for them to govern that stylesheet.
 * Feature and attribute setters accept nothing, and getFeature answers from a fixed list.
 */
package com.intel.xml.transform;

import com.intel.xml.util.nio.ByteBufferPool;

import java.io.StringReader;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.XMLFilter;

/**
 * The implementation for javax.xml.transform.TransformerFactory class. It is a
 * SAXTransformerFactory for the sake of {@link #newTemplatesHandler()}; the
 * transformer handlers and XML filters are not supported, and the features
 * {@link SAXTransformerFactory#FEATURE} and
 * {@link SAXTransformerFactory#FEATURE_XMLFILTER} are reported false.
 */
public class TransformerFactoryImpl extends SAXTransformerFactory {

    /**
     * The listener of factories and transformers that were given none: warnings and errors are
     * printed to System.err, fatal errors are thrown.
     */
    static final ErrorListener DEFAULT_ERROR_LISTENER = new ErrorListener() {
        public void warning(TransformerException exception) {
            // The printed text carries the source location along with the message when one is
            // known. Processing then goes on.
            System.err.println(exception.getMessageAndLocation());
        }

        public void error(TransformerException exception) {
            System.err.println(exception.getMessageAndLocation());
        }

        public void fatalError(TransformerException exception) throws TransformerException {
            // Rethrowing makes a fatal error end the compile. With this listener, newTemplates
            // rethrows the very exception it reported.
            throw exception;
        }
    };

    /** The stylesheet of the identity transformation. */
    private static final String IDENTITY_STYLESHEET =
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/>"
            + "</xsl:copy></xsl:template></xsl:stylesheet>";

    /** The Source and Result kinds that transformers of this factory take. */
    private static final String[] SUPPORTED_FEATURES = {
        StreamSource.FEATURE, StreamResult.FEATURE, DOMSource.FEATURE, DOMResult.FEATURE,
        SAXSource.FEATURE, SAXResult.FEATURE };

    /** The pool of heap buffers the document builders read input with. */
    ByteBufferPool m_bufferPool = ByteBufferPool.getPool(Integer.valueOf(16384), false);

    /**
     * Null until set. It is handed as is to the Resolver each stylesheet uses for xsl:include and
     * xsl:import.
     */
    private URIResolver m_uriResolver = null;

    /**
     * Never null, since setErrorListener refuses null. newTemplates can therefore call it without
     * a check.
     */
    private ErrorListener m_errorListener = DEFAULT_ERROR_LISTENER;

    public TransformerFactoryImpl() {
    }

    /**
     * Compiles the stylesheet. A failure is reported to the error listener as a fatal error, then
     * thrown.
     */
    @Override
    public Templates newTemplates(Source source) throws TransformerConfigurationException {
        // Any failure here is first reported, then thrown. A caller always gets an exception,
        // whatever the listener does.
        try {
            return new TemplatesImpl(this, source);
        } catch (TransformerConfigurationException e) {
            try {
                m_errorListener.fatalError(e);
            } catch (TransformerConfigurationException e1) {
                // The default listener ends here, because it rethrows the same configuration
                // exception.
                throw e1;
            } catch (TransformerException e1) {
                // A listener that throws some other TransformerException has it wrapped, so the
                // declared exception type still holds.
                throw new TransformerConfigurationException(e1);
            }
            // A listener that only records the error and returns still leaves the compile failed,
            // so the original exception is thrown.
            throw e;
        }
    }

    @Override
    public Transformer newTransformer(Source source) throws TransformerConfigurationException {
        // Each call compiles the stylesheet anew. Callers needing many transformers should keep
        // one Templates from newTemplates instead.
        return newTemplates(source).newTransformer();
    }

    /**
     * The identity transformer copies the source to the result.
     */
    @Override
    public Transformer newTransformer() throws TransformerConfigurationException {
        // The identity stylesheet is compiled on every call like any other, so each identity
        // transformer costs a full compile.
        return newTemplates(new StreamSource(new StringReader(IDENTITY_STYLESHEET))).newTransformer();
    }

    @Override
    public TemplatesHandler newTemplatesHandler() throws TransformerConfigurationException {
        return new TemplatesHandlerImpl(this);
    }

    @Override
    public TransformerHandler newTransformerHandler() throws TransformerConfigurationException {
        // This form and the next two refuse. This matches getFeature, which reports
        // SAXTransformerFactory.FEATURE false because it is absent from SUPPORTED_FEATURES.
        throw new TransformerConfigurationException("Not supported: " + SAXTransformerFactory.FEATURE);
    }

    @Override
    public TransformerHandler newTransformerHandler(Source source) throws TransformerConfigurationException {
        throw new TransformerConfigurationException("Not supported: " + SAXTransformerFactory.FEATURE);
    }

    @Override
    public TransformerHandler newTransformerHandler(Templates templates) throws TransformerConfigurationException {
        throw new TransformerConfigurationException("Not supported: " + SAXTransformerFactory.FEATURE);
    }

    @Override
    public XMLFilter newXMLFilter(Source source) throws TransformerConfigurationException {
        // Both XMLFilter forms refuse, and getFeature likewise reports FEATURE_XMLFILTER false.
        throw new TransformerConfigurationException("Not supported: " + SAXTransformerFactory.FEATURE_XMLFILTER);
    }

    @Override
    public XMLFilter newXMLFilter(Templates templates) throws TransformerConfigurationException {
        throw new TransformerConfigurationException("Not supported: " + SAXTransformerFactory.FEATURE_XMLFILTER);
    }

    @Override
    public Source getAssociatedStylesheet(Source source, String media, String title, String charset)
            throws TransformerConfigurationException {
        throw new TransformerConfigurationException("Not supported: getAssociatedStylesheet");
    }

    @Override
    public void setURIResolver(URIResolver resolver) {
        m_uriResolver = resolver;
    }

    @Override
    public URIResolver getURIResolver() {
        return m_uriResolver;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        // The message text comes from this package's bundle under the key errorListener.null.
        if (listener == null) {
            throw new IllegalArgumentException(Messages.getString("errorListener.null"));
        }
        m_errorListener = listener;
    }

    @Override
    public ErrorListener getErrorListener() {
        return m_errorListener;
    }

    @Override
    public void setFeature(String name, boolean value) throws TransformerConfigurationException {
        // A null name gets a NullPointerException before the general refusal. Every non-null name
        // is refused, since no feature can be set.
        if (name == null) {
            throw new NullPointerException();
        }
        throw new TransformerConfigurationException("Unsupported feature: " + name);
    }

    @Override
    public boolean getFeature(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        // An exact, case-sensitive match against the six Source and Result kinds. For example,
        // DOMSource.FEATURE gives true and SAXTransformerFactory.FEATURE gives false.
        for (String feature : SUPPORTED_FEATURES) {
            if (feature.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAttribute(String name, Object value) {
        // Every name, null included, is refused; the factory keeps no attributes.
        throw new IllegalArgumentException("Unsupported attribute: " + name);
    }

    @Override
    public Object getAttribute(String name) {
        throw new IllegalArgumentException("Unsupported attribute: " + name);
    }
}
