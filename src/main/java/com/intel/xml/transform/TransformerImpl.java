/*
 * Runs a compiled stylesheet over one source document through native calls and delivers the output
 * to an output stream, a writer, a file named by a system id, a SAX handler or a DOM tree.
 * transform parses the source with a reusable DocumentBuilder, packs the parameters into a
 * TemplateParameters object, picks an output consumer or a SAX event generator from the result
 * type, and passes the native handles to one of three native methods while holding one of 25
 * permits shared by all instances. Output properties come from the templates until the first
 * change, which makes a per-transformer copy; the consumer factories may override the encoding or
 * the XML declaration setting for one call, and the finally block of transform puts those back,
 * returns the pooled wrapper, destroys native objects and closes any stream opened from a system
 * id. Every error goes through reportFatalError, which lets the error listener throw first.
 */
package com.intel.xml.transform;

import com.intel.xml.util.impl.IOUtils;
import com.intel.xml.util.impl.InternalResolver;
import com.intel.xml.util.nio.ByteArrayConsumer;
import com.intel.xml.util.nio.ByteBufferPool;
import com.intel.xml.util.nio.CharArrayConsumer;
import com.intel.xml.util.nio.PrimitiveArrayConsumer;
import com.intel.xml.util.nio.impl.ByteBufferOutputStreamWrapper;
import com.intel.xml.util.nio.impl.CharBufferWriterWrapper;
import com.intel.xml.util.nio.impl.OutputStreamTranscodingWrapper;
import com.intel.xml.util.nio.impl.StreamWrapper;
import com.intel.xml.util.nio.impl.StreamWrapperPool;
import com.intel.xml.xes.SAXEventGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

/**
 * The implementation for javax.xml.transform.Transformer class.
 */
class TransformerImpl extends AbstractTransformer {
    /**
     * Caps how many threads, across all instances, run a native transform at once; the semaphore
     * is static and fair, so waiting threads get permits in arrival order.
     */
    private static final int THREAD_LIMIT = 25;
    private static final Semaphore PERMIT_TO_TRANSFORM = new Semaphore(THREAD_LIMIT, true);
    /**
     * Set for the length of one transform call so that a second call on the same instance is
     * rejected until the first one's finally block clears it.
     */
    private volatile boolean m_inTransform = false;
    private final TemplatesImpl m_templates;
    /**
     * Taken from the factory in the constructor and handed to the document builder.
     */
    protected ByteBufferPool m_bufferPool = null;
    /**
     * Pooled wrapper taken by the consumer factories; the finally block of transform returns it to
     * StreamWrapperPool and nulls it, so it never outlives one call.
     */
    protected StreamWrapper m_outputStreamWrapper;
    /**
     * When set, the finally block of transform writes the saved old value back, using "UTF-8" for
     * the encoding or "no" for the declaration setting when the saved value is null, and then
     * clears the flag.
     */
    private boolean m_restoreOutputPropertyEncoding = false;
    private boolean m_restoreOutputPropertyOmitXmlDecl = false;
    private String m_oldValueOutputPropertyEncoding = null;
    private String m_oldValueOutputPropertyOmitXmlDecl = null;
    /**
     * Reused for every call; transform resets it before each parse.
     */
    private DocumentBuilder m_documentBuilder;
    /**
     * Holds the stream this call opened from a system id; it is closed after the transform and close
     * failures are ignored.
     */
    private OutputStream m_streamToClose = null;
    
    /**
     * An IOException while building the document builder is rethrown as a
     * TransformerConfigurationException, so a transformer is never created without one.
     */
    TransformerImpl(TransformerFactoryImpl factory, TemplatesImpl templates) throws TransformerConfigurationException {
        super(factory);
        m_templates = templates;
        m_bufferPool = factory.m_bufferPool;
        m_outputStreamWrapper = null;
        try {
            m_documentBuilder = new DocumentBuilder(templates, m_bufferPool);
        } catch (IOException e) {
            throw new TransformerConfigurationException(e);
        }
    }
    
    @Override
    public void transform(Source source, Result result) throws TransformerException {
        // Rejects a nested or concurrent call on this instance; the flag is set only after the
        // null checks below pass.
        if (m_inTransform) {
            throw new TransformerException("Transformer in transformation state.");
        }

            if (source == null) throw new TransformerException("The parameter source is null.");
            if (result == null) throw new TransformerException("The parameter result is null.");
        m_inTransform = true;
            
            // A SAXResult with no handler is treated as a stream result that writes to its system
            // id.
            if ((result instanceof SAXResult) && (((SAXResult)result).getHandler() == null)) { // it is result with output stream (result was created with SystemId)
                result = new StreamResult(result.getSystemId());
            }
            
            // Pass transformation parameters to native code
            TemplateParameters params = null;
            // String values are passed as they are, Integer values as their decimal text (42
            // becomes "42"), and any other value as an object.
            if (m_parameters != null && m_parameters.isEmpty() == false) {
                params = new TemplateParameters(m_parameters.size());
                Enumeration<?> e = m_parameters.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    Object value = m_parameters.get(key);
                    if (value instanceof String) {
                        params.addString(key, (String)value);
                    } else if (value instanceof Integer) {
                        params.addString(key, value.toString());
                    } else {
                        // TODO: log the appropriate warning
                        params.addObject(key, value);
                    }
                }
            }
            // Stays null until parsing succeeds, so the finally block destroys only a document
            // that was built.
            DocumentBuilder.NativeXmlDocument xmlDocument = null;
            
            PrimitiveArrayConsumer consumer = null;
            
            
            // When the result has no system id, or an empty one, the source's system id is passed
            // to the native call as the base instead.
            String resultSystemId = result.getSystemId();
            
            if (resultSystemId == null || resultSystemId.length() == 0) {
                resultSystemId = source.getSystemId();
            }
            
            try {
                // Clears state left by the previous parse before this source is read.
                m_documentBuilder.reset();
                xmlDocument = m_documentBuilder.parse(source);

                if (result instanceof StreamResult) { // TODO: there are quite similar parts in processing Streams and SAX, candidate for refactoring
                    consumer = createConsumerForStreamResult((StreamResult)result);
                    // A zero handle tells the native side there are no per-transformer properties
                    // or no parameters.
                    long propsHandle = (m_outputprops == null) ? 0 : m_outputprops.getHandle();
                    long paramsHandle = (params == null) ? 0 : params.getHandle();
                    int datasize = 0;
                    // Consumers built on an output stream take bytes; the writer-based consumer
                    // takes UTF-16 chars, so the matching native method is chosen here.
                    if (consumer instanceof ByteArrayConsumer) {
                        byte[] buffer = ((ByteArrayConsumer)consumer).getByteArray();
                        // The permit covers only the native call and is released in finally even
                        // when that call throws.
                        PERMIT_TO_TRANSFORM.acquire();
                        try {
                            datasize = transformPreparsedDocToTextData(m_templates.getHandle(),
                                    xmlDocument.getDocumentHandle(), consumer, buffer, buffer.length, propsHandle, paramsHandle, resultSystemId);
                        } finally {
                            PERMIT_TO_TRANSFORM.release();
                        }
                    } else {
                        char[] buffer = ((CharArrayConsumer)consumer).getCharArray();
                        PERMIT_TO_TRANSFORM.acquire();
                        try {
                            datasize = transformPreparsedDocToUTF16TextData(m_templates.getHandle(),
                                    xmlDocument.getDocumentHandle(), consumer, buffer, buffer.length, propsHandle, paramsHandle, resultSystemId);
                        } finally {
                            PERMIT_TO_TRANSFORM.release();
                        }
                    }
                    // Cleared only after the native call returns, so xmlDocument.destroy in the
                    // finally block does not release a document the native side now owns.
                    xmlDocument.m_documentHandle = 0; // reset ownership
                    // The return value is the amount still held in the buffer; consume writes it
                    // out, and nothing is written when it is zero.
                    if (datasize > 0) consumer.consume(datasize);
                } else {
                    SAXResult sax;
                    boolean generateLexicalEvents = false;
                    
                    // DOMResultBuilder receives both content and lexical events, so lexical
                    // generation is always on for a DOM result.
                    if (result instanceof DOMResult) {
                        DOMResultBuilder handler;
                        handler = new DOMResultBuilder((DOMResult)result);
                        sax = new SAXResult(handler);
                        sax.setLexicalHandler(handler);
                        generateLexicalEvents = true;
                    } else if (result instanceof SAXResult) {
                        sax = (SAXResult)result;
                        // For a caller's SAXResult, lexical events are generated only when it has
                        // a lexical handler.
                        generateLexicalEvents = (sax.getLexicalHandler() != null);
                    } else {
                        // Any other Result type is raised here and reaches reportFatalError
                        // through the catch below.
                        throw new TransformerException(Messages.getString("result.class.unsupported", result.getClass().getName()));
                    }
    
                    SAXEventGenerator saxEventGenerator = SAXEventGenerator.newInstance(sax);
                    // Here the permit covers the whole event delivery, including start and end
                    // document, so the caller's handlers run while a permit is held.
                    PERMIT_TO_TRANSFORM.acquire();
                    try {
                        long propsHandle = (m_outputprops == null) ? 0 : m_outputprops.getHandle();
                        long paramsHandle = (params == null) ? 0 : params.getHandle();
                        saxEventGenerator.generateStartDocumentEvent();
                        char[] dataBuffer = saxEventGenerator.getDataBuffer();
                        int dataSize = transformPreparsedDocToSAXEvents(m_templates.getHandle(),
                                xmlDocument.getDocumentHandle(), saxEventGenerator, dataBuffer, dataBuffer.length, propsHandle, paramsHandle, generateLexicalEvents, resultSystemId);
                        // The native side owns the document from here, even if a handler below
                        // throws.
                        xmlDocument.m_documentHandle = 0; // reset ownership
                        // Delivers the dataSize chars left in the generator's buffer after the
                        // native call.
                        saxEventGenerator.processData(dataSize);
                        saxEventGenerator.generateEndDocumentEvent();
                    } finally {
                        PERMIT_TO_TRANSFORM.release();
                        // The generator is released on every path, after the permit.
                        saxEventGenerator.release();
                    }          
                }
                
                // On success a failure while cleaning up the consumer is still reported.
                cleanup(consumer, /* isSuccess = */true);
            } catch (TransformerException e) {
                // Passing false makes cleanup drop its own IOException, so the original error is
                // the one reported.
                cleanup(consumer, /* isSuccess = */ false);
                reportFatalError(e);
                return; // if errorListener won't throw the exception then return without propagation
            } catch (IOException e) {
                cleanup(consumer, /* isSuccess = */false);
                reportFatalError(e);
                return;
            } catch (SAXException e) {
                cleanup(consumer, /* isSuccess = */false);
                reportFatalError(e);
                return;
            } catch (ParserConfigurationException e) {
                cleanup(consumer, false);
                reportFatalError(e);
                return;
            } catch (InterruptedException e) {
                cleanup(consumer, false);
                // An interruption while waiting for a permit is wrapped so it reaches the listener
                // as a TransformerException.
                reportFatalError(new TransformerException("Transformation was interrupted.", e));
                return;
            } finally {
                
                // Runs on every path, including when reportFatalError throws, so native objects
                // and pooled wrappers are freed and overridden properties restored.
                if (null != params) {
                    params.destroy();
                }

                if(null != m_outputStreamWrapper) {
                    StreamWrapperPool.releaseWrapper(m_outputStreamWrapper);
                    m_outputStreamWrapper = null;
                }

                if (null != xmlDocument) {
                    xmlDocument.destroy();
                    xmlDocument = null;
                }
                consumer = null;
                
                // For example, if "x-unknown" was requested and createConsumer fell back to UTF-8,
                // "x-unknown" is set again here for the next call.
                if (m_restoreOutputPropertyEncoding) {
                    String encoding = m_oldValueOutputPropertyEncoding;
                    if (encoding == null) {
                        encoding = "UTF-8";
                    }
                    setOutputProperty(OutputKeys.ENCODING, encoding);
                    m_restoreOutputPropertyEncoding = false;
                }
                
                if (m_restoreOutputPropertyOmitXmlDecl) {
                    String value = m_oldValueOutputPropertyOmitXmlDecl;
                    if (value == null) {
                        value = "no";
                    }
                    setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, value);
                    m_restoreOutputPropertyOmitXmlDecl = false;
                }
                
                if(m_streamToClose != null) {
                    try {
                        m_streamToClose.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    m_streamToClose = null;
                }
                
                // Cleared last so the instance accepts a new transform only after all cleanup is
                // done.
                m_inTransform = false;
            }
    }

    @Override
    public String getOutputProperty(String name)
            throws IllegalArgumentException {
        
        // Reads the per-transformer copy when one exists, otherwise the templates' properties; a
        // name with no value throws only when OutputProperties does not support it, so a known but
        // unset name returns null.
        if (null == name)  throw new IllegalArgumentException(Messages.getString("output.prop.unsupported", name)); 
        
        String value = null;
        if (null == m_outputprops) {
            value = m_templates.m_properties.getProperties().getProperty(name);
        } else {
            value = m_outputprops.getProperties().getProperty(name);
        }
        if (null == value && !OutputProperties.isSupported(name)) throw new IllegalArgumentException(Messages.getString("output.prop.unsupported", name)); 
        return value;
    }

    @Override
    public Properties getOutputProperties() {
        if (null == m_outputprops) {
            // Creates the per-transformer copy if needed, then returns a further clone, so the
            // caller's edits do not change this transformer's output properties.
            m_outputprops = (OutputProperties)m_templates.m_properties.clone();
        }
        return (Properties) m_outputprops.getProperties().clone();
    }

    @Override
    public void setOutputProperty(String name, String value) throws IllegalArgumentException {
        // Copy on first write keeps the templates' properties unchanged for other transformers.
        if (null == m_outputprops) {
            m_outputprops = (OutputProperties) m_templates.m_properties.clone();
        }
        m_outputprops.setProperty(name, value);
    }

    @Override
    public void reset() {
        // Dropping the per-transformer properties makes getOutputProperty fall back to the
        // templates again; the URI resolver and error listener go back to the factory's resolver
        // and the default listener.
        m_parameters = null; 
        m_outputprops = null;
        m_uriResolver = m_parentFactory.getURIResolver();
        m_resolver = null;
        m_errorListener = TransformerFactoryImpl.DEFAULT_ERROR_LISTENER;
    }
    
    /**
     * On the failure paths isSuccess is false and an IOException from the consumer is ignored; on
     * success it goes to reportFatalError, which throws.
     */
    private void cleanup(PrimitiveArrayConsumer consumer, boolean isSuccess) throws TransformerException {
        if (null != consumer) {
            try {
                consumer.cleanup(); // TODO: exception handling; consume and close file if required
            } catch (IOException e) {
                if (isSuccess) {
                    reportFatalError(e);
                }
            }
        }
    }
    
    /**
     * Null, UTF-8, UTF-16, ASCII and ISO-8859-1 names, and utf-16le, go to the pooled byte wrapper
     * (pool type 1) that writes native output as it is. Any other name, for example "UTF-16BE",
     * gets a transcoding wrapper, and the XML declaration is turned off for this call with its old
     * value saved. If that wrapper's constructor throws UnsupportedEncodingException, the byte
     * wrapper is used instead and the encoding is switched to UTF-8 for this call, the requested
     * name being saved for restoring.
     */
    private PrimitiveArrayConsumer createConsumer(OutputStream oStream) throws IOException, TransformerException {
        PrimitiveArrayConsumer consumer = null;
        final String encoding = getOutputProperty(OutputKeys.ENCODING);

        if (encoding == null || isNapaTransformerSupportedEncoding(encoding)) {
            // 1: native byte-buffer output wrapper
            m_outputStreamWrapper = StreamWrapperPool.allocateWrapper(1);
            ((ByteBufferOutputStreamWrapper)m_outputStreamWrapper).setOutputStream(oStream);
            consumer = (ByteBufferOutputStreamWrapper)m_outputStreamWrapper;
        } else if("utf-16le".equalsIgnoreCase(encoding)) {
            m_outputStreamWrapper = StreamWrapperPool.allocateWrapper(1);
            ((ByteBufferOutputStreamWrapper)m_outputStreamWrapper).setOutputStream(oStream);
            consumer = (ByteBufferOutputStreamWrapper)m_outputStreamWrapper;
        } else {
            /// TODO: It's a job of OutputStreamTranscodingWrapper to do something with ByteBufferPool; now - ignored
        	try {
        		consumer = new OutputStreamTranscodingWrapper(oStream, encoding, this);
        		m_oldValueOutputPropertyOmitXmlDecl = getOutputProperty(OutputKeys.OMIT_XML_DECLARATION);
        		m_restoreOutputPropertyOmitXmlDecl = true;
        		setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        	}
        	catch (UnsupportedEncodingException ex ) {
                m_outputStreamWrapper = StreamWrapperPool.allocateWrapper(1);
                ((ByteBufferOutputStreamWrapper)m_outputStreamWrapper).setOutputStream(oStream);
                consumer = (ByteBufferOutputStreamWrapper)m_outputStreamWrapper;
        		// use UTF-8
				m_oldValueOutputPropertyEncoding = encoding;
				m_restoreOutputPropertyEncoding = true;
				setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        	}
        }
        return consumer;
    }

    /**
     * Checks the output stream first, then the writer, then the system id, so the first one set
     * decides where output goes.
     */
    private PrimitiveArrayConsumer createConsumerForStreamResult(StreamResult result) throws IOException, TransformerException {
        PrimitiveArrayConsumer consumer = null;
        

        if (result.getOutputStream() != null) {
            return createConsumer(result.getOutputStream());
        }
        
        if (result.getWriter() != null) {
            // 3: char buffer writer wrapper
            m_outputStreamWrapper = StreamWrapperPool.allocateWrapper(3);
            consumer = (CharBufferWriterWrapper)m_outputStreamWrapper;
            ((CharBufferWriterWrapper)consumer).setWriter(result.getWriter());
            // For the xml method with the declaration not omitted, the wrapper writes the
            // declaration itself and the native side is told to omit it; the setting is restored
            // to "no" after the call.
            if ("xml".equals(getOutputProperty(OutputKeys.METHOD))) {
                if ("no".equals(getOutputProperty(OutputKeys.OMIT_XML_DECLARATION))) {
                    String version = getOutputProperty(OutputKeys.VERSION);
                    if (version == null) {
                        // Falls back to "1.0" when no version is set; standalone and encoding are
                        // passed on even when null.
                        version = "1.0";
                    }
                    String standalone = getOutputProperty(OutputKeys.STANDALONE);
                    String encodingName = getOutputProperty(OutputKeys.ENCODING);
                    setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    m_oldValueOutputPropertyOmitXmlDecl = "no";
                    m_restoreOutputPropertyOmitXmlDecl = true;
                    ((CharBufferWriterWrapper)consumer).writeXmlDecl(version, encodingName, standalone);
                }
            }
            return consumer;
        }
        
        if (result.getSystemId() != null) {
        	// Kept in m_streamToClose so the finally block of transform closes the stream this
        	// call opened.
        	m_streamToClose = InternalResolver.getOutputStream(result.getSystemId());
        	return createConsumer(m_streamToClose);
        }

        // this should never happened, but in case:
        throw new TransformerException("The specified StreamResult contains no streams to write to.");

    }

    /**
     * Names are compared ignoring case, and ASCII and ISO-8859-1 aliases are recognised through
     * IOUtils.
     */
    private static boolean isNapaTransformerSupportedEncoding(String encodingName) {
        return "utf-8".equalsIgnoreCase(encodingName) || "utf-16".equalsIgnoreCase(encodingName)
                || IOUtils.isASCIICharsetName(encodingName) || IOUtils.isISO8859_1CharsetName(encodingName);
    }
    
    /**
     * Delegates to the resolver returned by getResolver.
     */
    byte[] resolve(String href, String base) throws TransformerException {
        return getResolver().resolve(href, base);
    }
    
    /**
     * Wraps any error that is not a TransformerException with its message and cause, and gives it
     * to the error listener when one is set. If the listener throws, that exception propagates;
     * otherwise the exception built here is thrown, so this method always ends by throwing.
     */
    private void reportFatalError(Throwable error) throws TransformerException {
    	
    	TransformerException exception = null;
    	
    	if (error instanceof TransformerException) {
    		exception = (TransformerException) error;
    	} else {
    		// IOException, SAXException, ParserConfigurationException
    		// wrap these exceptions into TransformerException object
    		exception = new TransformerException(error.getMessage(), error);
    	}
    	
    	try {
    		if (m_errorListener != null) {
    			m_errorListener.fatalError(exception);
    		}
    	} 
    	// if custom error listener(ErrorListener, which user set) throws exception forward it to application
    	catch(TransformerException e) {
    		throw e;
    	}
    	// if custom error listener doesn't throw exception throw parsed exception.
    	// here exception == error, if error is TransformerException, 
    	// otherwise exception is TransformerException, which contains error.
    	throw exception;
    }

    /**
     * @return Total size of data written <b>to the buffer</b> (to be compared with bufferSize) 
     */
    private native int transformPreparsedDocToSAXEvents(long templatesHandle, long docHandle, SAXEventGenerator saxEventGenerator, 
            char[] buffer, int bufferSize, long propertiesHandle, long paramsHandle, boolean generateLexicalEvents, String base) throws TransformerException;

    /**
     * @return Total size of data written <b>to the buffer</b> (to be compared with bufferSize) 
     */
    private native int transformPreparsedDocToTextData(long templatesHandle, long docHandle, PrimitiveArrayConsumer consumer,
            byte[] buffer, int bufferSize, long propertiesHandle, long nParamsHandle, String base) throws TransformerException;
    /**
     * Same contract as the byte variant above, but output goes into a char array as UTF-16 and the
     * result counts chars left in the buffer.
     */
    private native int transformPreparsedDocToUTF16TextData(long templatesHandle, long docHandle, PrimitiveArrayConsumer consumer,
            char[] buffer, int bufferSize, long propertiesHandle, long nParamsHandle, String base) throws TransformerException;

}
