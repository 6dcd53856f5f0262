/*
 * Implements both the SAX1 Parser and SAX2 XMLReader interfaces over a native parser loaded once
 * per class, with all feature flags, handlers and schema settings held in one SAXEventGenerator. A
 * parse reads the input in chunks through an InputSourceReader, passes each chunk and a bit mask
 * of settings to native methods, and lets the generator turn the native output buffer into handler
 * events. Native code calls back into resolveExternalEntity for external entities; that callback
 * never throws but stores any failure, which parse rethrows after each native call returns. A
 * reader is reusable: parse restores per-parse state in its finally block, and reset clears the
 * rest.
 */
package com.intel.xml.sax;

import com.intel.xml.ses.SAXEventGenerator;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.xml.validation.Schema;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public final class XMLReaderImpl implements org.xml.sax.Parser,
        org.xml.sax.XMLReader {

    
    /**
     * Shared state for the whole reader: every feature getter and setter, the handler accessors
     * and the parse loop read or write fields of this one generator, so two readers only share
     * settings through copyFeature.
     */
    SAXEventGenerator saxGenerator = SAXEventGenerator.newInstance();
    /**
     * Created on the first parse and reinitialised with init on later ones, so one reader object
     * serves every parse of this XMLReaderImpl.
     */
    InputSourceReader m_srcReader;
    /**
     * Native handle returned by startParsing; it is passed back into startParsing on the next
     * parse and used by the chunk, size and buffer calls within a parse.
     */
    private long m_nativeParser;
    /**
     * Grammar handle obtained at the start of each parse and set back to null in its finally
     * block.
     */
    private long[] nativeSchema;
    Object m_schemaSource; //Save the schema source specified from setProperty
    private org.xml.sax.EntityResolver m_entityResolver;
    private boolean m_isDefaultResolver;
    /**
     * Failure recorded by resolveExternalEntity while native code is running; parse checks it
     * after every native call and rethrows it, and clears it in finally.
     */
    private Exception m_pendingException;

    static {
        // Runs the library load with this class's own permissions rather than those of whatever
        // code first touches the class.
        java.security.AccessController.doPrivileged(new java.security.PrivilegedAction<Void>() {

            public Void run() {
                com.intel.xml.XMLToolkit.loadNativeLibrary();
                return null;
            }
        });
    }
    
    
    public XMLReaderImpl() {

    }
   
    /**
     * Copies the parsing flags, the validation settings and the Schema from another reader's
     * generator. Handlers, the schema language, the schema source and the entity resolver are not
     * copied. A null reference leaves this reader unchanged.
     */
    public void copyFeature(XMLReaderImpl ref){
    	if(ref==null)
    		return;
    	saxGenerator.m_fNamespaces=ref.saxGenerator.m_fNamespaces;
        saxGenerator.m_fNamespacePrefixes=ref.saxGenerator.m_fNamespacePrefixes;
        saxGenerator.m_stringInterning=ref.saxGenerator.m_stringInterning;
        saxGenerator.m_fResolveDTDURIs=ref.saxGenerator.m_fResolveDTDURIs;
        saxGenerator.m_fExternalGeneralEntities=ref.saxGenerator.m_fExternalGeneralEntities;
        saxGenerator.m_fExternalParameterEntities=ref.saxGenerator.m_fExternalParameterEntities;
        saxGenerator.m_reportValidatError = ref.saxGenerator.m_reportValidatError;
        saxGenerator.m_attributes2=ref.saxGenerator.m_attributes2;
        saxGenerator.m_standalone=ref.saxGenerator.m_standalone;
        saxGenerator.m_useLocator2=ref.saxGenerator.m_useLocator2;
        saxGenerator.m_isValidating=ref.saxGenerator.m_isValidating;
        saxGenerator.m_schema=ref.saxGenerator.m_schema;
    }
    
    /**
     * Prepare parser for re-use
     * 
     */
    public void reset() {

        // Clears generator state, then the input reader if one has been created; the entity
        // resolver is dropped as well, so it must be set again after reset.
        saxGenerator.reset();
        if (m_srcReader != null) {
            m_srcReader.reset();
        }
        m_entityResolver = null;
        m_isDefaultResolver = false;
        m_pendingException = null;
    }
    
    public boolean isNamespaceAware() {
        return saxGenerator.m_fNamespaces;
    }

    public boolean isValidating() {
        return saxGenerator.m_isValidating;
    }

    public void setValidating(boolean isValidation) {
        saxGenerator.m_isValidating = isValidation;
    }

    public void setSchema(Schema schema) {
        saxGenerator.m_schema = schema;
    }

    public Schema getSchema() {
        return saxGenerator.m_schema;
    }

    public boolean getFeature(String name) throws SAXNotRecognizedException,
            SAXNotSupportedException {

        if (name == null) {
            throw new SAXNotRecognizedException(name);
        }

        // Each recognised name maps straight to one generator flag; there is no validation of
        // state here, so features can be read during a parse.
        if (name.equals("http://xml.org/sax/features/namespaces")) {
            return saxGenerator.m_fNamespaces;
        }

        else if (name.equals("http://xml.org/sax/features/namespace-prefixes")) {
            return saxGenerator.m_fNamespacePrefixes;
        } else if (name.equals("http://xml.org/sax/features/external-general-entities")) {
            return saxGenerator.m_fExternalGeneralEntities;
        } else if (name.equals("http://xml.org/sax/features/external-parameter-entities")) {
            return saxGenerator.m_fExternalParameterEntities;
        } else if(name.equals("http://xml.org/sax/features/string-interning")) {
            return saxGenerator.m_stringInterning;
        } else if (name.equals("http://xml.org/sax/features/is-standalone")) {
            return saxGenerator.m_standalone;
        } else if (name.equals("http://xml.org/sax/features/resolve-dtd-uris")) {
            return saxGenerator.m_fResolveDTDURIs;
        } else if (name.equals("http://xml.org/sax/features/validation")){
            // The validation feature reports the error-reporting flag, not m_isValidating, which
            // is set only through setValidating.
            return saxGenerator.m_reportValidatError;
        }else if (name.equals("http://xml.org/sax/features/use-attributes2")) {
            return saxGenerator.m_attributes2;
        } else if (name.equals("http://xml.org/sax/features/use-locator2")) {
            return saxGenerator.m_useLocator2;
        } else if (name.equals("http://xml.org/sax/features/xml-1.1")) {
            // These two answers are fixed: XML 1.1 is always reported off and the xmlns-uris name,
            // spelled here with "feature", is always reported on.
            return false;
        } else if (name.equals("http://xml.org/sax/feature/xmlns-uris")) {
            return true;
        } else if(name.equals("http://xml.org/sax/features/use-entity-resolver2") || 
                       name.equals("http://xml.org/sax/features/unicode-normalization-checking") ||
                       name.equals("http://xml.org/sax/features/lexical-handler/parameter-entities")){
            // Names the reader knows but cannot support give SAXNotSupportedException; all other
            // names give SAXNotRecognizedException, as SAX expects.
            throw new SAXNotSupportedException(name);            
        }
        else {
            throw new SAXNotRecognizedException(name);
        }
    }

    public void setFeature(String name, boolean value)
            throws SAXNotRecognizedException, SAXNotSupportedException {

        if (name == null) {
            throw new SAXNotRecognizedException(name);
        }

        // No feature may change once parsing has started, because the native parse attributes are
        // computed from these flags at its start.
        if (saxGenerator.m_parsingInProgress)
            throw new SAXNotSupportedException(
                    "[ERROR]:Can't change namespace settings while parsing");
        if (name.equals("http://xml.org/sax/features/namespaces")) {
            // The flag is written before the check, so turning namespaces off stores false and
            // then fails with SAXNotSupportedException.
            saxGenerator.m_fNamespaces = value;
            if (!value)
                throw new SAXNotSupportedException(
                        "[ERROR]: Do not support namespace unawareness!!");
        } else if (name.equals("http://xml.org/sax/features/namespace-prefixes")) {
            saxGenerator.m_fNamespacePrefixes = value;
        } else if (name.equals("http://xml.org/sax/features/external-general-entities")) {
            saxGenerator.m_fExternalGeneralEntities = value;
        } else if (name.equals("http://xml.org/sax/features/external-parameter-entities")) {
            saxGenerator.m_fExternalParameterEntities = value;
        } else if (name.equals("http://xml.org/sax/features/resolve-dtd-uris")) {
            saxGenerator.m_fResolveDTDURIs = value;
        } else if(name.equals("http://xml.org/sax/features/validation")){
            saxGenerator.m_reportValidatError = value;
        }else if(name.equals("http://xml.org/sax/features/string-interning")) {
            saxGenerator.m_stringInterning = value;
        }
         else if (name.equals("http://xml.org/sax/features/use-locator2")) {
            saxGenerator.m_useLocator2 = value;
        }else if(name.equals("http://xml.org/sax/features/is-standalone"))
        {
            // is-standalone and xmlns-uris are accepted and ignored, so getFeature keeps returning
            // the generator value and true respectively.
            return;
        }else if(name.equals("http://xml.org/sax/feature/xmlns-uris"))
        {
            return;
        }else if(name.equals("http://xml.org/sax/features/use-entity-resolver2") || 
                       name.equals("http://xml.org/sax/features/unicode-normalization-checking") ||
                       name.equals("http://xml.org/sax/features/lexical-handler/parameter-entities")){
            // For the unsupported features, setting false is allowed as a no-op and only true is
            // rejected.
            if(value)
                throw new SAXNotSupportedException(name);
        }else {            
            throw new SAXNotRecognizedException(name);
        }
    }

    public Object getProperty(String name) throws SAXNotRecognizedException,
            SAXNotSupportedException {

        if (name == null) {
            throw new SAXNotRecognizedException(name);
        }
        if (name.equals("http://xml.org/sax/properties/declaration-handler")) {
            return saxGenerator.m_declHandler;
        } else if (name.equals("http://xml.org/sax/properties/lexical-handler")) {
            return saxGenerator.m_lexicalHandler;
        } else if (name.equals("http://xml.org/sax/properties/document-xml-version")) {
            // The document version is always reported as 1.0, whatever the input declares.
            return new String("1.0");
        } else if (name.equals("http://xml.org/sax/properties/xml-string")
                || name.equals("http://xml.org/sax/properties/dom-node")) {
            throw new SAXNotSupportedException(name);
        }  else if (name.equals("http://java.sun.com/xml/jaxp/properties/schemaLanguage")) {
            return saxGenerator.m_schemaLang ;
        } else if (name.equals("http://java.sun.com/xml/jaxp/properties/schemaSource")) {
            return m_schemaSource;
        } else {
            throw new SAXNotRecognizedException(name);
        }
    }

    public void setProperty(String name, Object value)
            throws SAXNotSupportedException, SAXNotRecognizedException {

        if (name == null) {
            throw new SAXNotRecognizedException(name);
        }
        if (name.equals("http://xml.org/sax/properties/declaration-handler")) {
            try {
                // A null value passes the cast, so passing null removes the handler; only an
                // object of the wrong type raises SAXNotSupportedException.
                saxGenerator.m_declHandler = (org.xml.sax.ext.DeclHandler) value;
            } catch (ClassCastException e) {
                throw new SAXNotSupportedException(
                        "ERROR:Property value is not a DeclHandler");
            }
        } else if (name.equals("http://xml.org/sax/properties/lexical-handler")) {
            try {
                saxGenerator.m_lexicalHandler = (org.xml.sax.ext.LexicalHandler) value;
            } catch (ClassCastException e) {
                throw new SAXNotSupportedException(
                        "ERROR:Property value is not a LexicalHandler");
            }
        } else if (name.equals("http://java.sun.com/xml/jaxp/properties/schemaLanguage")) {
            try {
                saxGenerator.m_schemaLang = (String) value;
            } catch (ClassCastException e) {
                throw new SAXNotSupportedException(
                        "ERROR:Property value is not a String");
            }
        } else if (name.equals("http://java.sun.com/xml/jaxp/properties/schemaSource")) {
            // The schema source is accepted only after a non-empty schema language, so the order
            // of the two setProperty calls matters; the source itself is kept as given and
            // interpreted only at parse time.
            if (saxGenerator.m_schemaLang != null && !saxGenerator.m_schemaLang.equals("")) {
                m_schemaSource = value;
            } else {
                throw new SAXNotSupportedException(
                        "Property 'http://java.sun.com/xml/jaxp/properties/schemaLanguage' must be" +
                        " set before setting property 'http://java.sun.com/xml/jaxp/properties/schemaSource'.");
            }            
        } else if (name.equals("http://xml.org/sax/properties/xml-string")
                || name.equals("http://xml.org/sax/properties/dom-node")) {
            throw new SAXNotSupportedException(name);
        } else {
            throw new SAXNotRecognizedException(name);
        }
    }

    public void setEntityResolver(org.xml.sax.EntityResolver resolver) {
        // The resolver must be non-null, since getClass is called on it at once.
        String resolverName = resolver.getClass().getName();
        java.lang.Class resolverClass = resolver.getClass();
        java.lang.Class[] cList = new java.lang.Class[2];
        // Both parameter types come from a String's class, so the lookup targets
        // resolveEntity(String, String).
        cList[0] = resolverName.getClass();
        cList[1] = resolverName.getClass();

        try {
            // call getDeclaringClass to make sure the method resolveEntity()
            // is overridden by the resolver class. If the method is not
            // overridden,
            // m is the method defined in org.xml.sax.helpers.DefaultHandler
            java.lang.reflect.Method m = resolverClass.getMethod(
                    "resolveEntity", cList);
            String s = m.getDeclaringClass().getName();
            // If the public resolveEntity found is declared by one of the SAX default handler
            // classes, the resolver does not override it and is marked as the default.
            if (s.equals("org.xml.sax.helpers.DefaultHandler")
                    || s.equals("org.xml.sax.helpers.DefaultHandler2")
                    || s.equals("org.xml.sax.HandlerBase")) {
                m_isDefaultResolver = true;
            }
        } catch (java.lang.SecurityException e) {
            m_isDefaultResolver = false;
        } catch (NoSuchMethodException e) {
            m_isDefaultResolver = false;
        }
        // The resolver is stored even when the reflection lookup fails; the lookup only decides
        // the default-resolver flag.
        m_entityResolver = resolver;
    }

    public org.xml.sax.EntityResolver getEntityResolver() {

        return m_entityResolver;
    }

    public void setDTDHandler(org.xml.sax.DTDHandler handler) {

        saxGenerator.m_dtdHandler = handler;
    }

    public org.xml.sax.DTDHandler getDTDHandler() {
        return saxGenerator.m_dtdHandler;
    }

    public void setContentHandler(org.xml.sax.ContentHandler handler) {

        // Installing a non-null handler switches to SAX2 dispatch; coming from SAX1 it also
        // restores namespaces on and prefixes off, which setDocumentHandler had flipped.
        saxGenerator.m_contentHandler = handler;
        if (handler != null) {
            if (saxGenerator.m_saxVersion == 1) {
                saxGenerator.m_fNamespaces = true;
                saxGenerator.m_fNamespacePrefixes = false;
            }
            saxGenerator.m_saxVersion = 2;
        } else {
            // Version 0 means parse dispatches no content events, even if a document handler was
            // set earlier.
            saxGenerator.m_saxVersion = 0;
        }

    }

    public org.xml.sax.ContentHandler getContentHandler() {
        return saxGenerator.m_contentHandler;
    }

    public void setErrorHandler(org.xml.sax.ErrorHandler handler) {
        saxGenerator.m_errorHandler = handler;
    }

    public org.xml.sax.ErrorHandler getErrorHandler() {

        return saxGenerator.m_errorHandler;
    }

    public org.xml.sax.helpers.LocatorImpl getLocator() {
        return saxGenerator.m_locator;
    }

    /**
     * Resolve external entity. This method will be invoked by native code if
     * parser encounter external entity. Note: The external entity can only be
     * file system entity, for example, external dtd and external parameter
     * entity.
     */
    public byte[] resolveExternalEntity(String publicId, String systemId) {
        // The result is the whole entity as UTF-8 bytes, or null after recording the error in
        // m_pendingException, since failures are not thrown back into native code.
        InputSource input = null;
        java.io.File f;

        try {
            if (m_entityResolver != null) {
                // The user resolver is asked first; a null answer falls back to opening systemId
                // as a plain file path.
                input = m_entityResolver.resolveEntity(publicId, systemId);

            }
            if (input == null) {
                f = new java.io.File(systemId);
                if (f.canRead() && f.exists()) {
                    input = new org.xml.sax.InputSource(
                            new java.io.FileInputStream(f));
                }
            }
            // We get inputSource from default resolver or EntityResolver
            ByteBuffer bb;
            if (input != null) {
                java.io.ByteArrayOutputStream outputBuffer = new java.io.ByteArrayOutputStream();
                InputSourceReader reader = InputSourceReader
                        .newInstance(input);
                // for the input from inputsource always use utf-8 
                // because parser detect byte from inputstrem without
                // encoding info
                reader.m_convertToUTF8 = true;
                // Chunks are appended until the reader returns null; bb.limit gives the valid
                // length of each chunk's backing array.
                while ((bb = reader.readToByteBuffer()) != null) {
                    outputBuffer.write(bb.array(), 0, bb.limit());
                }
                reader.release();
                byte[] b = outputBuffer.toByteArray();
                // An empty result for a file that exists returns a one-byte array holding zero
                // rather than null, so an existing but empty entity does not count as a failure.
                if (b == null || outputBuffer.size() == 0) {
                    f = new java.io.File(systemId);
                    if (f.exists()) {
                        b = new byte[1];
                        b[0] = 0;
                        return b;
                    }
                    else
                        throw new SAXException(
                                "[ERROR]:can't open external entity!");
                }
                return b;
            } else {
                throw new SAXException(
                        "[ERROR]:can't open external entity!");
            }
        } catch (SAXException e) {
            // The catches run from specific to general: SAX and I/O exceptions, including a
            // SAXParseException from the resolver, are kept as they are, and anything else becomes
            // a generic SAXException.
            m_pendingException = e;
        } catch (IOException e) {
            m_pendingException = e;
        } catch (Exception e) {
            m_pendingException = new SAXException(
                    "[ERROR]:can't open external entity!");
        }
        return null;
    }
    
    public void parse(InputSource input) throws IOException, SAXException {

        // For now, when we parse, we open native schmea here.
        // m_isValidating can suggest that user just don't intent to parse document validated.
        if(input == null){
            // A null input is rejected before any state changes, so the reader stays usable.
            throw new IllegalArgumentException("InputSource cannot be null");
        }
        
        // Parsing is not reentrant: a handler that calls parse on the same reader gets a
        // SAXException.
        if (saxGenerator.m_parsingInProgress) {
            throw new SAXException("ERROR:The parser is working!");
        }

        if (m_srcReader == null) {
            m_srcReader = InputSourceReader.newInstance(input);
        } else {
            m_srcReader.init(input);
        }

        saxGenerator.init();
        saxGenerator.m_parsingInProgress = true;

        // A grammar built for this parse from the schema-source settings, not from a Schema
        // object, is owned by this parse and released in finally.
        boolean releaseGrammar = saxGenerator.m_schema == null ;
        try {

            Object inputDataBuf = m_srcReader.readToArray();
            saxGenerator.m_encoding = input.getEncoding();
            // An input with no data is reported as fatal to the error handler, if any, and then
            // thrown even when the handler returns normally.
            if (inputDataBuf == null) {
                // There is no data read from the InputSource
                // either it's an premature end of document
                // or think it as not well-formed
                SAXParseException parseException = new SAXParseException(
                        "Premature end of file", "", "", 0, 0);
                if (saxGenerator.m_errorHandler != null) {
                    saxGenerator.m_errorHandler.fatalError(parseException);
                }
                throw parseException;
            }

            char[] outputDataBuf = saxGenerator.getDataBuffer();

            // bit flags passed to the native parser
            int parseAttr = 0;
            // Bit mask for startParsing: 1 external general entities off, 2 external parameter
            // entities off, 4 report validation errors, 8 last chunk, 16 schema, 32 UTF-16 input,
            // 64 DTD. For example, general entities off, validation on and a single-chunk input
            // give 1 + 4 + 8 = 13.
            if (!saxGenerator.m_fExternalGeneralEntities) {
                parseAttr = 1;
            }
            if (!saxGenerator.m_fExternalParameterEntities) {
                parseAttr += 2;
            }
            if (saxGenerator.m_reportValidatError) {
                parseAttr += 4;
            }
            if (m_srcReader.m_isLast) {
                parseAttr += 8;
            }
            
            boolean enableSchema = false;
            boolean enableDTD = false;
            
            try{                
                // Obtains the native grammar from the schema language and source, the validating
                // flag, the Schema and the entity resolver; the resolver lets schema loading use
                // the same entity lookup as the document.
                nativeSchema = com.intel.xml.validation.impl.NativeSchemaAcquire.getNativeSchema(
                                   saxGenerator.m_schemaLang,
                                   m_schemaSource, 
                                   saxGenerator.m_isValidating, 
                                   saxGenerator.m_schema, 
                                   m_entityResolver);
            }catch(SAXException sex){
                // Only the exact DTD-validation message turns into DTD mode; any other
                // SAXException is wrapped and rethrown.
                if(sex.getMessage()!=null && sex.getMessage().equals("ERROR:Do not support DTD validation"))
                    enableDTD = true;
                else 
                    throw new SAXException(sex);
            }
            
            // Equivalent to a non-null grammar or m_isValidating being set, so validation
            // requested without any grammar still enables schema mode.
            if(nativeSchema==null && saxGenerator.m_isValidating || nativeSchema!=null)
                 enableSchema = true;
            
            if (enableSchema) {
                parseAttr += 16;
            }
            
            if(m_srcReader.m_isUTF16) {
                parseAttr += 32;
            }
            
            if(enableDTD){
                parseAttr += 64;
            }

            // Parses the first chunk and returns the native handle that later chunk and buffer
            // calls use.
            m_nativeParser = startParsing(inputDataBuf, m_srcReader.m_readSize,
                    outputDataBuf, outputDataBuf.length,
                    parseAttr, m_nativeParser, m_srcReader.m_sysId, m_srcReader.m_baseUri);

            // There are 3 type of m_pendingException
            // SAXParseException if throw by entityResolver
            // IOException if throw by InputSourceReader
            // SAXException for others.
            if (m_pendingException != null) {
                // Failures raised inside callbacks during the native call surface here, keeping
                // their type so callers see the same exceptions the resolver or reader threw.
                if (m_pendingException instanceof SAXException) {
                    throw (SAXException) m_pendingException;
                } else if (m_pendingException instanceof IOException) {
                    throw (IOException) m_pendingException;
                } else {
                    throw new SAXException();
                }
            }
            // The first output slot is a flag from native code: 1 means its output did not fit in
            // the Java buffer.
            int overflow = outputDataBuf[0];

            if (overflow == 1) {
                // On overflow the buffer grows to the size native code reports and the pending
                // output is copied into it before any events are dispatched.
                int bufferSize = getNativeBufferSize(m_nativeParser);
                outputDataBuf = saxGenerator.expandDataBuffer(bufferSize);
                getNativeBuffer(m_nativeParser, outputDataBuf,
                        outputDataBuf.length, m_srcReader.m_isLast);
                // set flag to indicate there is more than one segment
                saxGenerator.m_overFlow = true;
            }
            // The locator and startDocument come after the first chunk is parsed, so any failure
            // in that chunk is raised before any event.
            saxGenerator.generateLocator();
            saxGenerator.generateStartDocumentEvent();
            // Version 2 sends events to the ContentHandler, version 1 to the DocumentHandler;
            // version 0 parses with no content events.
            if (saxGenerator.m_saxVersion == 2) {
                saxGenerator.processDataByContentHandler();
            } else if (saxGenerator.m_saxVersion == 1) {
                saxGenerator.processDataByDocHandler();
            }

            // Later chunks are read and fed until the reader marks the last one; each native call
            // is followed by the same pending-exception and overflow checks as the first chunk.
            while (!m_srcReader.m_isLast) {
                inputDataBuf = m_srcReader.readToArray();
                parse(m_nativeParser, inputDataBuf, m_srcReader.m_readSize,
                        outputDataBuf, outputDataBuf.length, m_srcReader.m_isLast);
                // There are 3 type of m_pendingException
                // SAXParseException if throw by entityResolver
                // IOException if throw by InputSourceReader
                // SAXException for others.
                if (m_pendingException != null) {
                    if (m_pendingException instanceof SAXException) {
                        throw (SAXException) m_pendingException;
                    } else if (m_pendingException instanceof IOException) {
                        throw (IOException) m_pendingException;
                    } else {
                        throw new SAXException();
                    }
                }
                overflow = outputDataBuf[0];
                if (overflow == 1) {
                    int bufferSize = getNativeBufferSize(m_nativeParser);
                    outputDataBuf = saxGenerator.expandDataBuffer(bufferSize);
                    getNativeBuffer(m_nativeParser, outputDataBuf,
                            outputDataBuf.length, m_srcReader.m_isLast);
                    saxGenerator.m_overFlow = true;
                }

                if (saxGenerator.m_saxVersion == 2) {
                    saxGenerator.processDataByContentHandler();
                } else if (saxGenerator.m_saxVersion == 1) {
                    saxGenerator.processDataByDocHandler();
                }
            }
            // endDocument is sent only when every chunk finished without an exception.
            saxGenerator.generateEndDocumentEvent();
        } finally {
            if (m_srcReader != null) {
                // The finally block runs on success and on any failure, so the input reader and
                // generator are always restored and m_parsingInProgress no longer blocks the next
                // parse.
                m_srcReader.reset();
            }
            
            // The native schema should be released for One-Paser-Per-Schema
            if (releaseGrammar && nativeSchema != null ) {
                // A grammar obtained from a Schema is left alone because the Schema still holds
                // it.
                com.intel.xml.validation.impl.SchemaImpl.releaseExtractedGrammar(nativeSchema);
            }
            // No grammar outlives its parse, so a later parse never uses or releases it again.
            nativeSchema = null;

            // Clear flag and internal buffer
            m_pendingException = null;
            // Releases the generator's per-parse buffers and the parsing-in-progress state.
            saxGenerator.resetResource();
        }
    }

    public void parse(String systemId) throws IOException, SAXException {

        // A system ID is wrapped in an InputSource, so both entry points share the same checks and
        // cleanup.
        parse(new org.xml.sax.InputSource(systemId));
    }

    // This method is used for handle data that can't be parsed in one time.
    private native void parse(long nativeParser, Object inputDataBuf,
            int inputDataSize, char[] outputDataBuf, int outputsize,
            boolean isLast) throws SAXException;

    /**
     * Parses the first chunk with the given attribute bits; it takes the previous handle so native
     * code can reuse it.
     */
    private native long startParsing(Object inputDataBuf, int inputDataSize,
            char[] outputDataBuf, int output_size, int parseAttr, long pNativePar, String sysId, String baseUri)
            throws SAXException;

    /**
     * Reports how many chars the pending native output needs, used to size the expanded buffer
     * after an overflow.
     */
    private native int getNativeBufferSize(long npar);

    /**
     * Copies the pending native output into a buffer large enough to hold it.
     */
    private native int getNativeBuffer(long npar, char[] outputbuffer,
            int output_buffer_size, boolean isLast) throws SAXException;

    //
    // SAX v1 API
    //
    public void setLocale(java.util.Locale locale) throws SAXException {
    }

    /**
     * A document handler selects SAX1 dispatch and sets namespaces off with prefixes on;
     * setContentHandler reverses this when a content handler is installed later.
     */
    public void setDocumentHandler(org.xml.sax.DocumentHandler handler) {
        saxGenerator.m_documentHandler = handler;
        if (handler != null) {
            saxGenerator.m_saxVersion = 1;
            saxGenerator.m_fNamespaces = false;
            saxGenerator.m_fNamespacePrefixes = true;
        } else {
            saxGenerator.m_saxVersion = 0;
        }
    }
}
