package com.intel.xml.transform;

import com.intel.EncodingMap;
import com.intel.xml.XMLToolkit;
import com.intel.xml.esii.impl.EventStream;
import com.intel.xml.util.impl.EncodingDeclScanner;
import com.intel.xml.util.impl.IOUtils;
import com.intel.xml.util.impl.InternalResolver;
import com.intel.xml.util.impl.XMLDeclSymbolReader_EBCDIC;
import com.intel.xml.util.impl.XMLDeclSymbolReader_UTF8;
import com.intel.xml.util.nio.BufferProducer;
import com.intel.xml.util.nio.BufferedXMLDeclSymbolReader;
import com.intel.xml.util.nio.ByteBufferPool;
import com.intel.xml.util.nio.impl.ByteBufferInputStreamWrapper;
import com.intel.xml.util.nio.impl.ByteBufferReaderWrapper;
import com.intel.xml.util.nio.impl.ByteBuffersInputStream;
import com.intel.xml.util.nio.impl.CharBufferReaderWrapper;
import com.intel.xml.util.nio.impl.StreamWrapper;
import com.intel.xml.util.nio.impl.StreamWrapperPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <code>DocumentBuilder</code> is an internal class for reading
 * XML documents.<br/>
 *
 * This class is responsible for the construction of a native document
 * out of {@link javax.xml.transform.Source Source} object.
 */
final class DocumentBuilder {
    static {
        // Loading the native library and initialising it run in a privileged block so that callers
        // without file or library permissions can still trigger class initialisation; every native
        // method below depends on this having run first.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                XMLToolkit.loadNativeLibrary();
                XMLToolkit.initNapaLibrary();
                return null;
            }
        });
    }
    /** Constant indicating the unsupported encoding of XML file. */
    public static final int UNKNOWN_ENCODING=-1;
    /** Constant indicating the UTF-8 encoding of XML file. */
    public static final int UTF_8_ENCODING=2;
    /** Constant indicating the EBCDIC encoding of XML file. */
    public static final int EBCDIC_ENCODING=3;
    /** Constant indicating the UTF-16 big endian encoding of XML file. */
    public static final int UTF_16BE_ENCODING=7;
    /** Constant indicating the UTF-16 little endian encoding of XML file. */
    public static final int UTF_16LE_ENCODING=8;

    /**
     * Pool the encoding-declaration readers draw their extra buffers from, and which the Java-IO
     * fallback reader wrapper also uses.
     */
    private ByteBufferPool m_indirectBBufferPool;

    /**
     * The stream wrapper to keep currently parsed input stream or reader.
     */
    private StreamWrapper m_wrapper;
    
    /** The current system ID (for exception reporting) */
    private String m_systemId;
    /** The currently used stylesheet. */
    private TemplatesImpl m_stylesheet;
    /** <code>true</code> iff the document encoding specified in the
     * input file should be ignored. In this case an external reader
     * will be used to supply symbols for the native lexer.
     */
    private boolean m_ignoreDeclaredEncoding;
    /** The size in bytes above which a document is considered to be a large document. */
    private static final int LARGE_FILE_THRESHOLD = 100*1024*1024;
    /** The file used to page to disk when handling large documents */
    private File m_pagingFile = null;


    /******************************************************************
     * Section: constructors.                                         *
     ******************************************************************/

    /**
     * Constructor for DocumentBuilder.
     *
     * @param stylesheet the stylesheet the documents are built for
     * @param indirectBBufferPool the pool of indirect byte buffers
     */
    public DocumentBuilder(TemplatesImpl stylesheet, ByteBufferPool indirectBBufferPool)
          throws IOException {

        // Only references are stored here; the pool and stylesheet are used for every document
        // this builder parses.
        m_indirectBBufferPool = indirectBBufferPool;
        m_systemId = null;
        m_stylesheet = stylesheet;
        m_ignoreDeclaredEncoding = false;

    }

    /**
     * Clears per-document state so the builder can be reused; m_ignoreDeclaredEncoding must be
     * reset or a previous reader-based or non-native-encoding parse would leak into the next one.
     */
    public void reset() throws IOException{
        m_ignoreDeclaredEncoding = false;
        m_systemId = null;
    }

    /**
     * Parses the given source, dispatching to the parsing method
     * matching the kind of the source.
     *
     * @param source the source to parse
     * @return the document representing the given source
     * @throws SAXException if a SAX source has no input source or parsing fails
     * @throws IOException if an I/O error occurs or the source is of unknown type
     */
    public NativeXmlDocument parse(Source source) throws SAXException, IOException {
        /* Save the base URI */
        m_systemId = source.getSystemId();
        // An absent system ID becomes an empty string, so the native calls never receive null for
        // it.
        if( null==m_systemId) m_systemId = "";

        // A SAX source without its own reader is reduced to a stream source, so the native stream
        // path is used; a source with a reader stays a SAXSource and is parsed by that reader.
        if (source instanceof SAXSource) {
            // see if we can use SAX directly
            final XMLReader iReader = ((SAXSource) source).getXMLReader();
            String iSystemId = null;

            final InputSource iSource = ((SAXSource) source).getInputSource();
            // Without an input source there is nothing to read, whatever reader is attached.
            if (iSource == null) {
                throw new SAXException(
                    "SAXSException: cannot identify input source");
            }
            // Without a reader, the system ID wins over any stream held by the input source: the
            // document is re-opened from that ID and the byte or character stream is not used.
            if (iReader != null) {
                // parsed by its reader
            } else if ((iSystemId = source.getSystemId()) != null) {
                source = new StreamSource(iSystemId);
                m_systemId = iSystemId;
            } else if ((iSystemId = iSource.getSystemId()) != null) {
                source = new StreamSource(iSystemId);
                ((StreamSource)source).setPublicId(iSource.getPublicId());
                m_systemId = iSystemId;
            } else {
                // must convert SAX Source into a StreamSource...
                source = Utils.convertSAXSourceToStreamSource((SAXSource) source);
            }
        }
        // A DOM source without a node cannot be walked, so it is read from its system ID instead;
        // this yields a stream source with a null ID if none was set.
        if(source instanceof DOMSource && ((DOMSource) source).getNode()==null ){
            // a DOM source without a node is read from its system ID
            source = new StreamSource(source.getSystemId());
        }
        // The checks run after the conversions above, so the source may now be of a different kind
        // than the one passed in.
        if (source instanceof StreamSource) {
            return parse((StreamSource) source);
        } else if (source instanceof DOMSource) {
            return parse((DOMSource) source);
        } else if (source instanceof SAXSource) {
            return parse((SAXSource)source);
        } else {
            throw new IOException(Messages.getString("source.class.unsupported",
                source.getClass().getName()));
        }
    }

    /**
     * Parses the given <code>SAXSource</code>.
     *
     * @param source the source to parse
     * @return the resulted XML document
     * @throws IOException if an I/O error occurs
     * @throws SAXException if parsing fails
     */
    public NativeXmlDocument parse(SAXSource source)
            throws SAXException, IOException {
        // The builder is released in the finally block even when parsing fails; the returned
        // document keeps only the handle and streams obtained before release.
        ESIIDocumentBuilder builder = ESIIDocumentBuilder.newInstance();
        try {
        	long handle = builder.parse(source, m_stylesheet.getHandle(), m_stylesheet.getStripInfo());
        	return new NativeXmlDocument(handle, builder.getStream(), builder.getSymbolTable());
        } finally {
        	builder.release();
        }
    }

    public void cleanup() throws IOException {
    }

    /**
     * Main parsing method for reading XML data from streams
     * contained in the specified <code>StreamSource</code>.
     *
     * @param source the stream source to read XML from
     * @return the document with XML structure
     * @throws SAXException if unrecoverable XML error occurs
     * @throws IOException if an I/O error occurs
     */
    private NativeXmlDocument parse(StreamSource source)
        throws SAXException, IOException {

        // Zero means no native document; it is what the result wraps if the input yields nothing
        // to parse.
        long documentContext = 0; 
        BufferProducer bufferProducer = null;
        // Cleared before anything is allocated so the finally block never releases a wrapper from
        // an earlier call.
        m_wrapper = null;

        try {
            InputStream is = source.getInputStream();

            /*
             * Take the first available stream and
             * proceed with a single pass.
             */
            if(is != null) {
                // Wrapper kind 0 is cast to a byte-stream wrapper below, and kind 2 to a
                // character-reader wrapper; the kind and the cast must match.
                m_wrapper = StreamWrapperPool.allocateWrapper(0);
                bufferProducer = createProducerForInputStream(is, (ByteBufferInputStreamWrapper)m_wrapper);
            } else if (source.getReader() != null) {
                m_wrapper = StreamWrapperPool.allocateWrapper(2);
                ((CharBufferReaderWrapper)m_wrapper).setReader(source.getReader());
                bufferProducer = ((CharBufferReaderWrapper)m_wrapper);
                // Characters from a reader are already decoded, so the lexer must not re-decode
                // them by the declared encoding.
                m_ignoreDeclaredEncoding = true;
            } else if (source.getSystemId() != null) {
                is = InternalResolver.getInputStream(m_systemId);

                m_wrapper = StreamWrapperPool.allocateWrapper(0);
                bufferProducer = createProducerForInputStream(is, (ByteBufferInputStreamWrapper)m_wrapper);
            } else {
                // no stream to read from
                throw new IOException("The specified StreamSource contains no streams to read from.");
            }
            // Exactly one of these is set, depending on whether the producer yields char or byte
            // buffers; all later chunks are assumed to be of the same kind.
            ByteBuffer byteBuffer = null;
            CharBuffer charBuffer = null;
            Buffer buf = bufferProducer.produce();
            boolean isLast = false;
            if(null == buf) {
               throw new IOException(Messages.getString("error.source.empty",
                     bufferProducer.getClass().getName()));
            }
            // A buffer that was not filled to capacity is taken as the final chunk, so the first
            // native call can finish the document at once. A producer that returns a full buffer
            // exactly at end of stream still works, since the loop below then sees null and sends
            // the end marker.
            isLast = (buf.limit() < buf.capacity()); // if we did not fill the buffer, then there is no more data.
            if(buf instanceof CharBuffer) {
               charBuffer = (CharBuffer) buf;
            } else {
               byteBuffer = (ByteBuffer) buf;
            }
            boolean isCharBuffer = charBuffer != null;

            if (isCharBuffer) {
               documentContext = createDocumentFromCharBuffer(m_stylesheet.getHandle(), 
                     m_systemId, charBuffer.array(), buf.limit(), m_ignoreDeclaredEncoding,
                     isLast);
            } else {
               documentContext = createDocumentFromByteBuffer(m_stylesheet.getHandle(), 
                     m_systemId, byteBuffer.array(), buf.limit(), m_ignoreDeclaredEncoding,
                     isLast);
            }
            // Remaining chunks are fed in order until the producer returns null; each is marked
            // not last, and an empty byte call then signals the end.
            if(!isLast) {
               buf = bufferProducer.produce();
               while(buf != null) {
                  if(isCharBuffer) {
                     documentContext = parseCharBuffer(documentContext, ((CharBuffer) buf).array(), buf.limit(), false);
                  } else {
                     documentContext = parseByteBuffer(documentContext, ((ByteBuffer) buf).array(), buf.limit(), false);
                  }
                  buf = bufferProducer.produce();
               }
               // The end marker is always sent through the byte entry point, even for character
               // input.
               documentContext = parseByteBuffer(documentContext, null, 0, true);
            }
           // Inputs are closed only after a successful parse; on an exception they are left to the
           // caller.
           try {
              if(is != null) {
                 is.close();
              }
              if(source.getReader() != null) {
                 source.getReader().close();
              }
           } catch (IOException e) {
              // failures on closing the input are ignored
           }
        } finally {
           // When the producer is the pooled wrapper itself, it is returned to the pool below
           // instead of being cleaned up here, so it is never handled twice.
           if(null!=bufferProducer && bufferProducer != m_wrapper) {
              bufferProducer.cleanup();
           }
           if(null != m_wrapper) {
              StreamWrapperPool.releaseWrapper(m_wrapper);
              m_wrapper = null;
           }
        }
        return new NativeXmlDocument(documentContext);
    }

    public NativeXmlDocument parse(DOMSource domSource) throws SAXException, IOException {
    	ESIIDocumentBuilder builder = ESIIDocumentBuilder.newInstance();
        try {
        	long handle = builder.parse(domSource, m_stylesheet.getHandle(), m_stylesheet.getStripInfo());
        	return new NativeXmlDocument(handle, builder.getStream(), builder.getSymbolTable());
        } finally {
        	builder.release();
        }
    }

    /**
     * Initialize paging file and return its name.
     */
    public String createPagingFile() throws IOException, SecurityException {
        try {
            // A temporary file that is also scheduled for deletion when the JVM exits.
            m_pagingFile = File.createTempFile("intelJ_xslt1_tmp", ".swp");
            m_pagingFile.deleteOnExit();
            return m_pagingFile.getAbsolutePath();
        } catch (IOException e) {
            // The original exception is replaced, so its message and cause are not kept.
            throw new IOException("Failed to initialize large file support");
        } catch (SecurityException e) {
            throw new SecurityException("Failed to initialize large file support, probably you don't have to permission to write the temp dir");
        }
    }

    private void deletePagingFile() {
    }


    /**
     * Returns detected encoding with the use of BOM (byte-order signature records)
     *
     * @param buffer the stream's buffer
     *
     * @return one of the encoding constants representing the detected encoding.
     * @throws IOException if the buffer has less than 3 bytes
     */
    private static int detectEncodingWithBOM(byte[] buffer) throws IOException {
        // The whole array length is checked, not the number of bytes read, so a short document in
        // a larger buffer passes and the tests may look at stale bytes.
        if(buffer.length < 3) {
            throw new IOException("The specified buffer has less than 3 bytes. This is not enough data to detect encoding.");
        }
        // Only a full three-byte mark counts for UTF-8; UTF-16 needs two bytes. A UTF-16 stream
        // without a mark falls through to UNKNOWN_ENCODING.
        if(buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
            return UTF_8_ENCODING;
        } else if (buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF) {
            return UTF_16BE_ENCODING;
        } else if (buffer[0] == (byte) 0xFF &&
                   buffer[1] == (byte) 0xFE) {
            return UTF_16LE_ENCODING;
        }
        return UNKNOWN_ENCODING;
    }

    /**
     * Returns detected encoding without the use of BOM.
     *
     * @param buffer the stream's buffer
     *
     * @return one of the encoding constants representing the detected encoding.
     * @throws IOException if the buffer has less than 4 bytes
     */
    private static int detectPossibleEncoding (byte[] buffer) throws IOException {
        if(buffer.length< 4) {
            throw new IOException("The specified buffer has less than 4 bytes. This is not enough data to detect encoding.");
        }
         // These patterns match the start of an XML declaration, so a match also means the
         // declaration is present and its encoding attribute can be scanned.
         if(buffer[0]==(byte)0x0 && buffer[1]==(byte)0x3C &&
            buffer[2]==(byte)0x0 && (byte)0x3f==buffer[3]){
             return UTF_16BE_ENCODING;
         }
         else if((byte)0x3C==buffer[0] && (byte)0x0==buffer[1] &&
                 (byte)0x3F==buffer[2] && (byte)0x0==buffer[3]){
             return UTF_16LE_ENCODING;
         }
         else if((byte)0x3C==buffer[0] && (byte)0x3F==buffer[1] &&
                    (byte)0x78==buffer[2] && (byte)0x6D==buffer[3]){
             return UTF_8_ENCODING;
         }
         else if((byte)0x4C==buffer[0] && (byte)0x6F==buffer[1] &&
                    (byte)0xA7==buffer[2] && (byte)0x94==buffer[3]){
             return EBCDIC_ENCODING;
         }
         else{
             return UNKNOWN_ENCODING;
         }
    }

    /**
     * Returns detected encoding without the use of BOM and XML declaration.
     *
     * @param buffer the stream's buffer
     *
     * @return one of the encoding constants representing the detected encoding.
     * @throws IOException if the buffer has less than 2 bytes
     */
    private static int detectPossibleEncodingWithoutXmlDecl (ByteBuffer buffer) throws IOException {
        // Unlike the two checks above, this one uses the buffer limit, which is the number of
        // bytes actually read after the flip.
        if(buffer.limit()< 2) {
            throw new IOException("The specified buffer has less than 2 bytes. This is not enough data to detect encoding.");
        }
        byte[] buf = buffer.array();
        if(buf[0]==(byte)0x0 && buf[1]==(byte)0x3C){
             return UTF_16BE_ENCODING;
         }else if((byte)0x3C==buf[0] && (byte)0x0==buf[1]){
             return UTF_16LE_ENCODING;
         }else if((byte)0x3C==buf[0]){
             return UTF_8_ENCODING;
         }else if((byte)0x4C==buf[0]){
             return EBCDIC_ENCODING;
         }else {
             return UNKNOWN_ENCODING;
         }
     }

 /**
  * Creates a buffer producer based on the capabilities of the specified input stream.
  * 
  * @param is the input stream to analyze
  * @param wrapper the wrapper to read the stream with
  * @return a buffer producer which can be used to access the input 
  * @throws IOException if the stream is empty or cannot be read
  * @throws SAXException if the encoding declaration cannot be scanned
  */
 private BufferProducer createProducerForInputStream(InputStream is, 
       ByteBufferInputStreamWrapper wrapper)
       throws IOException, SAXException {
    ArrayList<ByteBuffer> usedBufferList;
    ByteBuffer buf = wrapper.getByteBuffer();
    // The first chunk is read in full and then flipped for reading; an empty stream is an error
    // rather than an empty document.
    if(IOUtils.readIntoIndirectBufferAMAP(is, buf) == -1) {
       throw new IOException("Expected input data, but no data was read because the " +
             "end of the stream was reached.");
    }
    buf.flip();
    byte[] bufferArray = buf.array();
    usedBufferList = new ArrayList<ByteBuffer>();
    usedBufferList.add(buf);
    // Detection order is a byte-order mark, then an XML declaration, then the first bytes alone;
    // anything still unknown defaults to UTF-8.
    int encType = detectEncodingWithBOM(bufferArray);
    boolean hasXmlDecl = true;
    if(encType == UNKNOWN_ENCODING) {
       encType = detectPossibleEncoding(bufferArray);
       if(encType == UNKNOWN_ENCODING){
         hasXmlDecl = false;
         encType=detectPossibleEncodingWithoutXmlDecl(buf);
      }
      if(encType == UNKNOWN_ENCODING){
         encType = UTF_8_ENCODING;
      }
      // Only UTF-8-like and EBCDIC input is checked for a declared encoding; UTF-16 input always
      // goes to the native lexer as is.
      if(encType == UTF_8_ENCODING || 
            encType == EBCDIC_ENCODING) {
          //Extracting the value of the encoding attribute
          //to find whether the input must be decoded with Java IO.
          BufferedXMLDeclSymbolReader bufReader = null;
          try {
               String encName=null;
            // Scanning the declaration may read more of the stream, so the buffers used are taken
            // from the reader to make sure no bytes are lost.
            if(hasXmlDecl){
               if( encType == UTF_8_ENCODING)
                  bufReader= new XMLDeclSymbolReader_UTF8(is,buf,m_indirectBBufferPool);
               else
                  bufReader = new XMLDeclSymbolReader_EBCDIC(is,buf,m_indirectBBufferPool);

               EncodingDeclScanner scn = new EncodingDeclScanner(bufReader);
                 encName =scn.scan();
               usedBufferList = bufReader.getUsedBuffers();
            }
              // EBCDIC input with no declared encoding is decoded as Cp037.
              if(encName == null && encType == EBCDIC_ENCODING ){
                  encName="Cp037";
              }
            // A declared encoding the native lexer cannot handle switches to Java decoding; the
            // bytes already read are replayed first, then the rest of the stream, in that order.
            if(encName!=null && !isLexerSupportedEncoding(encName)){
                m_ignoreDeclaredEncoding = true;
                // use Java IO for the detected encoding

                  String javaName = EncodingMap.getIANA2JavaMapping(encName.
                              toUpperCase(Locale.ENGLISH));
                // An IANA name with no Java mapping is passed to the reader as is; an unknown name
                // then fails when the reader is created.
                javaName = (javaName == null) ? encName : javaName;

                // prepare the buffer list to be used an input in the java wrappers
                  return new ByteBufferReaderWrapper(
                     new Reader[] {
                        new InputStreamReader(new SequenceInputStream(
                              new ByteBuffersInputStream(usedBufferList), is),
                              javaName)
                     }, 
                     m_indirectBBufferPool);
            } 
          } finally {
            // The declaration reader is cleaned up on both paths, including after its buffers have
            // been handed to the Java reader wrapper.
            if(null != bufReader) bufReader.cleanup();
        }
      }
    }
    // Bytes read ahead are handed to the wrapper, so the native lexer sees the document from its
    // first byte.
    wrapper.setInputStream(is);
    wrapper.setPrereadBuffers(usedBufferList);
    return wrapper;
 }

  /**
   * Used to determine whether the native lexer supports the specified encoding.
   * @param encodingName the name of the encoding
   * @return <code>true</code> iff the native lexer supports the encoding
   */
  private static boolean isLexerSupportedEncoding(String encodingName) {
     // Only UTF-8, ASCII and ISO-8859-1 names are decoded natively; every other name goes through
     // Java IO.
     return "utf-8".equalsIgnoreCase(encodingName) ||
     IOUtils.isASCIICharsetName(encodingName) ||
     IOUtils.isISO8859_1CharsetName(encodingName);
  }


    /****************************
     * Section: native methods. *
     ****************************/

    /**
     * Create a new document handle from given parameters and
     * parse a first chunk of a document.
     *
     * @param stylesheetHandle the analyzed stylesheet's handle
     * @param systemId the system ID of the document
     * @param buf the byte[] containing the first chunk to be parsed
     * @param size the size of the data to be parsed
     * @param ignoreDeclaredEncoding if <code>true</code>, the encoding
     * declared in the document is ignored
     * @param buffersLast is this the last chunk to be parsed?
     *
     * @return the handle of the parsed XML document
     * @throws SAXException if an unrecoverable XML error occurs
     */
   private native long createDocumentFromByteBuffer(long stylesheetHandle,
         String systemId,
         byte[] buf,
         int size,
         boolean ignoreDeclaredEncoding,
         boolean buffersLast)
         throws SAXException;

   /**
    * Create a new document handle from given parameters and
    * parse a first chunk of a document.
    *
    * @param stylesheetHandle the analyzed stylesheet's handle
    * @param systemId the system ID of the document
    * @param buf the char[] containing the first chunk to be parsed
    * @param size the size of the data to be parsed
    * @param ignoreDeclaredEncoding if <code>true</code>, the encoding
    * declared in the document is ignored
    * @param buffersLast is this the last chunk to be parsed?
    *
    * @return the handle of the parsed XML document
    * @throws SAXException if an unrecoverable XML error occurs
    */
   private native long createDocumentFromCharBuffer(long stylesheetHandle,
         String systemId,
         char[] buf,
         int size,
         boolean ignoreDeclaredEncoding,
         boolean buffersLast)
         throws SAXException;

   /**
    * Parse the buffer using byte buffers as an input
    *
    * @param docHandle document to parse into
    * @param buf a byte[] to be parsed
    * @param size the size of valid data in buf
    * @param lastChunk is this the last chunk to be parsed?
    *
    * @return the possibly changed document handle
    * @throws SAXException if an unrecoverable XML error occurs
    */
    private native long parseByteBuffer(
        long docHandle, byte[] buf, int size,
        boolean lastChunk) throws SAXException;

    /**
     * Parse the buffer using character buffers as an input.
     *
     * @param docHandle document to parse into
     * @param buf a char[] to be parsed
     * @param size the size of valid data in buf
     * @param lastChunk is this the last chunk to be parsed?
     *
     * @return the possibly changed document handle
     * @throws SAXException if an unrecoverable XML error occurs
     */
    private native long parseCharBuffer(
        long docHandle, char[] buf, int size,
        boolean lastChunk) throws SAXException;

    /**
     * Release the native resources allocated for a document.
     *
     * @param handle the doc handle to free
     */
    private native void deleteNativeDocument(long handle);

    /**
     * Inner class, so destroy can reach the builder's paging file; the document keeps its builder
     * alive.
     */
    final class NativeXmlDocument {
        long m_documentHandle;
        EventStream m_stream = null;
      EventStream m_symbol = null;

        /**
         * Create a native document wrapper.
         * @param ptr the NAPA document handle.
         */
        private NativeXmlDocument(long ptr) {
            m_documentHandle = ptr;
        }

        /**
         * Create a native document wrapper.
         * @param ptr the NAPA document handle.
         * @param stream the event stream of the document
         * @param symbol the symbol table stream
         */
        private NativeXmlDocument(long ptr, EventStream stream, EventStream symbol) {
            m_documentHandle = ptr;
            m_stream = stream;
            m_symbol = symbol;
        }

        public long getDocumentHandle() {
            return m_documentHandle;
        }

        /**
         * Releases the resources of this document.
         */
        @Override
        protected void finalize() throws Throwable {
           destroy();
        }

        /**
         * Safe to call more than once: every resource is set to null or zero after release, so a
         * later finalize does nothing again. Errors from the streams are swallowed, so the native
         * document is still freed.
         */
        public void destroy() {
            try {
                if (m_stream != null) {
                    m_stream.cleanup();
                    m_stream = null;
                }
         if (m_symbol != null) {
                   m_symbol.cleanup();
                   m_symbol = null;
                }
            } catch (IOException e) {
                // failures on releasing the streams are ignored
            }
            if (0 != m_documentHandle) {
                deleteNativeDocument(m_documentHandle);
                m_documentHandle = 0;
            }
            if (m_pagingFile != null) {
                deletePagingFile();
            }
        }
    }
    
    
}
