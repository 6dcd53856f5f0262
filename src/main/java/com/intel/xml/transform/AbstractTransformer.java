package com.intel.xml.transform;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.URIResolver;

/**
 * Common parent of the Transformer implementations in this package, sharing
 * the handling of parameters, output properties, error listener and URI
 * resolver.
 */
abstract class AbstractTransformer extends Transformer {

    /**
     * ErrorListener listener.
     */
    protected ErrorListener m_errorListener =
            TransformerFactoryImpl.DEFAULT_ERROR_LISTENER;

    /**
     * URI resolver.
     */
    protected URIResolver m_uriResolver;
    /**
     * The resolver for resolving names to files, external
     * xpath:document(files), xsl:includes, and xsl:imports. Created lazily
     * from the current URI resolver.
     */
    protected Resolver m_resolver = null;

    /**
     * Created on the first setParameter call and null until then, so readers must allow for null.
     * Values are stored as their toString() form.
     */
    protected Hashtable m_parameters = null;

    /**
     * Output configuration parameters
     */
    protected OutputProperties m_outputprops = null;   
    
    /**
     * Kept so that the lazily created Resolver can be built with the factory that made this
     * transformer.
     */
    protected TransformerFactoryImpl m_parentFactory;
    

    public AbstractTransformer(TransformerFactoryImpl parentFactory)
            throws TransformerConfigurationException {
       
        // set the default URI resolver
        m_uriResolver = parentFactory.getURIResolver();
        m_parentFactory = parentFactory;
    }    

    @Override
    public void clearParameters() {
        if (m_parameters != null) {
            m_parameters.clear();
        }
    }

    @Override
    public ErrorListener getErrorListener() {
        return m_errorListener;
    }

    @Override
    public Properties getOutputProperties() {
        if (null != m_outputprops) {
            // Returns a copy, so a caller that changes the returned Properties leaves this
            // transformer's settings unchanged.
            return (Properties) m_outputprops.getProperties().clone();
        } else {
            return new Properties();
        }
    }

    @Override
    public String getOutputProperty(String name)
            throws IllegalArgumentException {
        // Unsupported names are rejected before lookup; a supported name that was never set gives
        // null.
        if (!OutputProperties.isSupported(name)) {
            throw new IllegalArgumentException(Messages.getString("output.prop.unsupported", name));
        }

        return getOutputProperties().getProperty(name);
    }

    @Override
    public Object getParameter(String name) {
        if (m_parameters == null) {
            return null;
        }
        return m_parameters.get(name);
    }

    @Override
    public URIResolver getURIResolver() {
        return m_uriResolver;
    }

    @Override
    public void setErrorListener(ErrorListener listener)
            throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException(Messages.getString("errorListener.null"));

        }

        m_errorListener = listener;
    }

    @Override
    public void setOutputProperties(Properties oformat)
            throws IllegalArgumentException {
        if (null != oformat) {
            // Each entry goes through setOutputProperty, so a subclass override of it applies to
            // bulk settings too.
            Enumeration e = oformat.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                setOutputProperty(key, (String) oformat.get(key));
            }
        } else {
            // Passing null resets to no output properties; getOutputProperties then returns an
            // empty set.
            m_outputprops = null;
        }

    }

    @Override
    public void setOutputProperty(String name, String value)
            throws IllegalArgumentException {
        // Throws NullPointerException when m_outputprops is null, which includes after
        // setOutputProperties(null).
        m_outputprops.setProperty(name, value);
    }

    @Override
    public void setParameter(String name, Object value) {
        if (value == null) {

            // A null value is refused up front; it would otherwise fail on toString() below.
            throw new NullPointerException(Messages.getString("parameter.value.null", name));
        }
        if (m_parameters == null) {
            m_parameters = new Hashtable();
        }

        m_parameters.put(name, value.toString());
    }

    @Override
    public void setURIResolver(URIResolver resolver) {
        // The resolver is built again on next use, with the new URI resolver.
        m_uriResolver = resolver;
        m_resolver = null;
    }

    /**
     * Get the resolver for resolving names to files, external
     * xpath:document(files), xsl:includes, and xsl:imports. It is created on
     * first use from the current URI resolver.
     *
     * @return The resolver for resolving URI.
     */
    protected Resolver getResolver() {
        // Built on first use, so it takes whichever URI resolver is current at that moment.
        if (null == m_resolver) {
            m_resolver = new Resolver(m_uriResolver, m_parentFactory);
        }
        return m_resolver;

    }
}
