package com.intel.xml.transform;

import com.intel.xml.XMLToolkit;
import com.intel.xml.esii.impl.WSStripInfo;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * The implementation for javax.xml.transform.Templates class: a stylesheet
 * compiled by the native engine. It is not changed after construction, so
 * transformers in several threads may share it.
 */
final class TemplatesImpl implements Templates {
    static {
        // Run privileged, so loading the library and reading system properties do not depend on
        // the permissions of the code that first touches this class.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                // Both calls return at once after the first time, so later classes that need the
                // library pay nothing.
                XMLToolkit.loadNativeLibrary();
                XMLToolkit.initNapaLibrary();
                return null;
            }
        });
    }

    /** The factory that compiled the stylesheet. */
    private final TransformerFactoryImpl m_factory;

    /** The native compiled stylesheet; 0 while the stylesheet document is being built. */
    private long m_handle = 0;

    /** The output properties of the stylesheet; only ever cloned, never changed. */
    OutputProperties m_properties;

    /**
     * Builds the native document of the stylesheet and compiles it. Includes and imports are
     * resolved through {@link #resolve(String, String)}; errors are reported to the factory's
     * error listener.
     */
    TemplatesImpl(TransformerFactoryImpl factory, Source source) throws TransformerConfigurationException {
        m_factory = factory;
        // Declared outside the try so that finally can free it.
        DocumentBuilder.NativeXmlDocument document = null;
        try {
            document = new DocumentBuilder(this, factory.m_bufferPool).parse(source);
            // The native document is freed in finally after compiling, on success and on failure,
            // so the compiled handle has to outlive it.
            m_handle = compileStylesheet(document.getDocumentHandle(), source.getSystemId());
        } catch (TransformerConfigurationException e) {
            // TransformerConfigurationException extends TransformerException, so it is caught
            // first and passed on unwrapped. Other failures are wrapped.
            throw e;
        } catch (TransformerException e) {
            throw new TransformerConfigurationException(e);
        } catch (SAXException e) {
            throw new TransformerConfigurationException(e);
        } catch (IOException e) {
            throw new TransformerConfigurationException(e);
        } finally {
            if (null != document) {
                document.destroy();
            }
        }
        // Only reached when compiling succeeded, so the properties always come from a valid
        // handle.
        m_properties = new OutputProperties(m_handle);
    }

    public Transformer newTransformer() throws TransformerConfigurationException {
        return new TransformerImpl(m_factory, this);
    }

    /**
     * @return a copy of the output properties of the stylesheet
     */
    public Properties getOutputProperties() {
        // Cloned so that callers can change their copy without touching properties shared by every
        // transformer of this stylesheet.
        return (Properties) m_properties.getProperties().clone();
    }

    long getHandle() {
        return m_handle;
    }

    /**
     * The engine strips white space itself, by the stylesheet handle it is given with each
     * document, so the document builders get no strip info.
     */
    WSStripInfo getStripInfo() {
        return null;
    }

    /**
     * Called by the native compiler for xsl:include and xsl:import.
     */
    byte[] resolve(String href, String base) throws TransformerException {
        // The factory's resolver is read at each call, so the resolver set at the time of
        // compiling is the one used.
        return new Resolver(m_factory.getURIResolver(), m_factory).resolve(href, base);
    }

    /**
     * Called by the native compiler to report warnings and errors.
     */
    ErrorListener getErrorListener() {
        return m_factory.getErrorListener();
    }

    protected void finalize() throws Throwable {
        // If the constructor threw before compiling, the handle is still 0 and nothing is freed.
        // Zeroing it after freeing means it is never freed twice.
        if (0 != m_handle) {
            deleteTemplates(m_handle);
            m_handle = 0;
        }
    }

    /**
     * Compiles the stylesheet of a native document.
     *
     * @param docHandle the native document of the stylesheet
     * @param systemId the base for its includes and imports
     * @return the handle of the compiled stylesheet
     * @throws TransformerException if the stylesheet has an error
     */
    private native long compileStylesheet(long docHandle, String systemId) throws TransformerException;

    /**
     * Frees a compiled stylesheet.
     */
    private static native void deleteTemplates(long handle);
}
