/*
 * Builds a DOM Document from an InputSource by streaming its bytes into a native parser and then
 * filling an ESDocument from what the native side produced. build reads the input in chunks with
 * an InputSourceReader, starts native parsing on the first chunk and feeds any later chunks
 * through parse under the returned context handle. It then fetches the event stream, copies DTD
 * and symbol data into larger Java buffers when the native side reports overflow, and fills the
 * document's skeleton arrays and doctype. The reader, the DTD and symbol buffers and the
 * out-parameter arrays are instance fields that every build call overwrites, so concurrent builds
 * on one instance would share them.
 */
package com.intel.xml.esii;

import com.intel.xml.XMLToolkit;
import com.intel.xml.dom.impl.ESDocument;
import com.intel.xml.dom.impl.ESDocumentBuilder;
import com.intel.xml.dom.impl.ESDocumentType;
import com.intel.xml.esii.impl.ByteBufferArrayEventStreamFast;
import com.intel.xml.esii.impl.DTDInfo;
import com.intel.xml.sax.InputSourceReader;
import com.intel.xml.validation.impl.NativeSchemaAcquire;
import com.intel.xml.validation.impl.SchemaImpl;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ESIIBuilder {
    // the initial buffer size of XML file
    private static final int FILE_SECTION_SIZE = 1024*64;
    // encodings supported by ESII
    private static String []  m_supportEncoding = {"UTF-8", "US-ASCII", "ISO-8859-1", "UTF-16", 
    	"UTF-16LE", "UTF-16BE", "UTF-32", "UTF-32LE", "UTF-32BE"};
    
    //Load the native library
    static {
        // The native library is loaded once, when the class initializes, inside doPrivileged so
        // the load runs with this class's permissions; every native method below depends on it.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                XMLToolkit.loadNativeLibrary();
                return null;
            }
        });
    }
    
    public static ESIIBuilder newInstance () {
    	return new ESIIBuilder();
    }
        
    private ESIIBuilder () {
    
    }
    
	/**
	 * An array because setSymbolTableU16 takes an array of buffers; build places the current
	 * symBuffer in slot 0 before each use.
	 */
	private CharBuffer[] symbolTable = new CharBuffer[1];

	//Receives the skeleton node count and the text count from native parsing
	private int[] nodenumpass = new int[2];
	/**
	 * Out-parameter: startParsing writes the native peer handle to slot 0, and build later gives
	 * it to the event stream as its resource handle.
	 */
	private long[] nativePeerArray = new long[2];
	
	/**
	 * Holds 64K chars and is passed to native code as a raw array; when the native side reports
	 * DTD overflow, build replaces it with a larger buffer, which then stays in place for later
	 * builds.
	 */
	private CharBuffer dtdBuffer = CharBuffer.allocate(1024*64) ;
	/**
	 * Sized and replaced the same way as dtdBuffer, but for symbol data, when the symbol overflow
	 * flag is set.
	 */
	private CharBuffer symBuffer = CharBuffer.allocate(1024*64) ;
	/**
	 * Created on the first build, re-initialized with init on later ones, and reset after every
	 * parse.
	 */
	private InputSourceReader reader = null;
	
	public void reset() {
	}
	
	/**
	 * Out-parameters of getNativeEventStreamEx: the overflow manager handle and the DTD and symbol
	 * overflow flags; a nonzero handle means data must be copied out and the manager destroyed.
	 */
	private long[] memOFManagerArray = new long[1];
	private boolean[] dtdOF = new boolean[1];
	private boolean[] symOF = new boolean[1];
	// The document builder's ErrorHandler, which the native parse reports its errors to
	private ErrorHandler errorHandler;
	
	// Main build entry point
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Document
	build(InputSource is, ESDocumentBuilder docBuilder, HashMap attributes, String xmlFilePath)
	throws java.io.IOException, SAXException, RuntimeException {
	    long parseContextHandle = 0;
	    ByteBufferArrayEventStreamFast eventStream = null;
	    ESDocument document = null;
        
        try {
            // Writing '\0' and rewinding makes the array given to native code begin with a
            // terminator instead of text left over from an earlier build.
            dtdBuffer.put('\0');
            dtdBuffer.rewind();
            
            long nativePeer = 0;
            long memOFManager = 0;
            boolean dtdOverflow = false;
            boolean symOverflow = false;
            is.getSystemId();
            
            //extract the schema object from document builder for native processing
            long[] grammerPoint = null;
            // A grammar extracted here is released after parsing only when the builder holds no
            // Schema object.
            boolean releaseGrammar = docBuilder.getSchema() == null;
            errorHandler = docBuilder.getErrorHandler();
            Object schemaLanguage = docBuilder.getAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage"); 
            grammerPoint  = NativeSchemaAcquire.getNativeSchema(schemaLanguage == null?
            null:((String)schemaLanguage),docBuilder.getAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource"),docBuilder.isValidating(), docBuilder.getSchema(),null);
            
            ByteBuffer[] result = null;
            
            // get all nodes, count the element, attribute, text, pi data
            int skeletonnodenum = 0; 
            int textnum = 0;
            if (reader == null) {
            	reader = InputSourceReader.newInstance(is);
            }
            else {
            	reader.init(is);
            }
            try {
            	// The first chunk starts the native parse; isLast tells native code whether more
            	// input follows, and the last argument is true when the reader could not determine
            	// the encoding.
            	ByteBuffer inputDataBuf = reader.readToByteBuffer();
            	boolean isLast = reader.m_isLast;
            	int inputLen = inputDataBuf.limit();
            	parseContextHandle = startParsing(inputDataBuf.array(), inputLen, isLast, dtdBuffer.array(), xmlFilePath, 
            			grammerPoint, nativePeerArray, !reader.isDeterminedEncoding());
            	nativePeer = nativePeerArray[0];
            	// The remaining chunks are fed in order under the same context handle until the
            	// reader returns null.
            	if(!isLast) {
        			inputDataBuf = reader.readToByteBuffer();
	            	while(null != inputDataBuf) {
		            	 isLast = reader.m_isLast;
		            	 parse(inputDataBuf.array(), inputDataBuf.limit(), isLast, parseContextHandle);
		            	 inputDataBuf = reader.readToByteBuffer();
	            	}
            	}
            	
            	// Called only after all input is fed; nodenumpass receives the skeleton node count
            	// in slot 0 and the text count in slot 1.
            	result = getNativeEventStreamEx(symBuffer.array(), nodenumpass, parseContextHandle, memOFManagerArray,
            	    	dtdOF, symOF);
            	
            	memOFManager = memOFManagerArray[0];
             	dtdOverflow = dtdOF[0];
             	symOverflow = symOF[0];
             	
             	// Copy overflowed DTD and symbol data into larger Java buffers
             	if (0 != memOFManager) {
	            	if (dtdOverflow) {
	            		int dtdBufSize = getNativeDTDBufferSize(memOFManager);
	            		dtdBuffer = CharBuffer.allocate(dtdBufSize);
	            		copyDTDFromNativeBuffer(memOFManager, dtdBuffer.array());
	            	}
	            	if (symOverflow) {
	            		int symBufSize = getNativeSymBufferSize(memOFManager);
	            		symBuffer = CharBuffer.allocate(symBufSize);
	            		copySymFromNativeBuffer(memOFManager, symBuffer.array());
	            	}
	            	destoryMemOverflowInNative(memOFManager);
            	}
            	
            	skeletonnodenum = nodenumpass[0];
            	textnum = nodenumpass[1];
            } finally {
            	// Runs even when native parsing throws, so the reader is ready for the next build
            	// and an extracted grammar is not kept.
            	reader.reset();
            	
        		if (releaseGrammar && grammerPoint != null)
                	SchemaImpl.releaseExtractedGrammar(grammerPoint);
            }
            
           // Construct the EventStream of ESDocument using native buffers 
            
            eventStream = new ByteBufferArrayEventStreamFast();
            result = null; 
            eventStream.setResourceHandle(nativePeer);
            symbolTable[0] = symBuffer;
            
            // Prepare the symbol table
            try {
				// The table is set before the ESDocument is constructed from this stream.
				eventStream.setSymbolTableU16(symbolTable);
			} catch (Exception e) {
				// Any failure here is rethrown as an IOException that carries only the original
				// message.
				throw new IOException("Failed to build symbol table: " + e.getMessage());
			}
            
            // Create ESDocument
            
            document = new ESDocument(eventStream, skeletonnodenum, textnum);
            // The ESDocument was constructed with both counts, and these per-node arrays must be
            // filled before buildDocumentStaticSkeleton runs.
            getSkeleton(parseContextHandle,
            		  document.staticnode2marker, document.staticnode2eventtype, 
					 document.staticnode2prevsibling, 
					 document.staticnode2nextsibling, 
					 document.staticnode2ownernode,
					 document.staticnode2firstchild, 
					 document.staticnode2firstattr,
					 document.staticnode2uri, 
					 document.staticnode2prefix, 
					 document.staticnode2localname, 
					 document.staticnode2text);
            document.buildDocumentStaticSkeleton();
            
            // Build the doctype and add it to the document
            
            DTDInfo dtdInfo = new DTDInfo(dtdBuffer.array(), eventStream);
            if(dtdInfo.isEmpty() == false) {
                ESDocumentType doctype = new ESDocumentType(dtdInfo);
                document.setDocumentType(doctype);
            }
            
        } catch (SAXException e) {
            e.printStackTrace();
            throw e;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new SAXException(e.getMessage());
        } catch (java.io.IOException e) {
            e.printStackTrace();
            throw e;
        }
        
        // The document return to the java level
        
        eventStream = null;
        
        return document;
    }

    /*
     * Destroy the document data in native
     */
	public static void destroyDocument(long uniqueId) {
		// Frees the native data kept for the document identified by uniqueId.
		destoryDoucmentInNative(uniqueId);
	}
    
    public ByteBuffer[] buildNativePeer(String xmlFileSystemId, CharBuffer symBuffer, CharBuffer dtdBuffer, 
    			String xmlFilePath, long[] grammerPoint, long[] parseContextHandle)
    		throws SAXException, RuntimeException {
    	try {
    		int[] nodenumpass = new int[2];
    		long[] memOverflow = new long[1];
    		boolean[] dtdOF = new boolean[1]; 
    		boolean[] symOF = new boolean[1];
    		// Builds the native event stream in one call from the system id; the counts and
    		// overflow outputs go into local arrays and are discarded, and the context handle is
    		// written to parseContextHandle.
    		return buildInNativeEx(xmlFileSystemId, symBuffer.array(), dtdBuffer.array(), xmlFilePath, grammerPoint,
    			nodenumpass, parseContextHandle, false, 
    			memOverflow, dtdOF, symOF);
    	} catch (SAXException e) {
    		throw e;
    	} catch (RuntimeException e) {
    		throw e;
    	}
    }
    
    /*
     * Check if the location of systemId is a valid file
     */
    private boolean isFileExisted(String location) {
    	boolean existed = false;
    	File relateFile = null;
        if (location != null) {
        	// A "file:" location is parsed as a URI, and a malformed one gives false; any other
        	// location is used as a plain path.
        	if (location.startsWith("file:")) {
        		try {
        			URI uri = new URI(location);
        			relateFile = new File(uri);
        			existed = relateFile.isFile();
        		} catch (URISyntaxException e2) {
        			relateFile = null;
        			return false;
        		}
        	} else {
        		relateFile = new File(location);
        		existed = relateFile.isFile();
        		relateFile = null;
        	}
       
        }
        // True only when the location names an existing regular file; a null location gives false.
        return existed;
    }
    
    /*
     * Check if ESII support this encoding
     */
    private boolean isSupportedEncode(String inEncode)
    {
    	boolean result = false;
    	
    	// A null or empty name is never supported.
    	if(inEncode == null || inEncode.length() == 0)
    	{
    		return false;
    	}
    	
    	// Comparison ignores case, so "utf-16le" matches "UTF-16LE"; any name not in
    	// m_supportEncoding gives false.
    	for(int i=0; i< m_supportEncoding.length; i++)
    	{
    		if(m_supportEncoding[i].equalsIgnoreCase(inEncode))
    		{
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    /*
     * Build ESII event stream data in native level
     */
    private native ByteBuffer[] buildInNativeEx(String systemId, char[] symBuffer, char[] dtdBuffer, String xmlFilePath,long[] grammerPoint,
    		   int[] nodenumpass, long[] nativePeer, boolean isLast, long[] memOverflow, 
    		   boolean[] dtdOF, boolean[] symOF)
            throws SAXException, RuntimeException ;
    
    /**
     * Returns the context handle that parse, getNativeEventStreamEx and getSkeleton all use.
     */
    private native long startParsing(byte[] filebytes, int filebytesLen, boolean isLast, 
    		 char[] dtdBuffer, String xmlFilePath, long[] grammerPoint, long[] nativePeer, 
    		 boolean encodingUndetermined) 
    		throws SAXException, RuntimeException;

    private native long parse(byte[] filebytes, int filebytesLen,boolean isLast, long parseContextHandle)
    		throws SAXException, RuntimeException;

    /**
     * Copies the symbol table into symBuffer and writes the node counts and overflow outputs into
     * the given arrays.
     */
    private native ByteBuffer[] getNativeEventStreamEx(char[] symBuffer, int[] nodenumpass, long parseContextHandle, 
    		long[] memOverflowManager, boolean[] dtdOF, boolean[] symOF) throws SAXException, RuntimeException;
    
    private native int getNativeDTDBufferSize(long memOverflowManager) throws SAXException, RuntimeException;
        
    private native void getSkeleton(long parseContextHandle, 
							  				int[] marker, 
							  				byte[] eventType, 
							  				int[] prevSibling, 
							  				int[] nextSibling, 
							  				int[] ownerNode,
							  				int[] firstChild, 
							  				int[] firstAttr,
							  				short[] uri, 
							  				short[] prefix, 
							  				short[] localName, 
							  				char[]  text);
    
    private native int getNativeSymBufferSize(long memOverflowManager) throws SAXException, RuntimeException;
    
    private native int copyDTDFromNativeBuffer(long memOverflowManager, char[] dtdBuffer) throws SAXException, RuntimeException;
    
    private native int copySymFromNativeBuffer(long memOverflowManager, char[] symBuffer) throws SAXException, RuntimeException;

    /**
     * Static because it acts only on the handle it is given and not on any builder's state.
     */
    private static native void destoryDoucmentInNative(long uniqueId);
    
    private static native void destoryMemOverflowInNative(long memOverflowManager);
    
}
