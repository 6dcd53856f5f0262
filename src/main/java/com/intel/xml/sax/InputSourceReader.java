package com.intel.xml.sax;

import com.intel.EncodingMap;
import com.intel.xml.util.impl.EncodingFinder;
import com.intel.xml.util.impl.InternalResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class wraps InputSource. The class has a character stream input or a byte stream input.
 * If the InputSource has neither, the input stream is opened from its system ID.
 * So this class always has a input stream and its buffer, or has char buffer if the encoding is not supported. 
 * The operations are encapsulated in order to reduce the caller's logic. 
 * The class has a encoding test function. <br>
 * InputSourceReader reads all related information from a InputSource. 
 * If the original InputSource starts with a Reader instead of Input Stream or 
 * if the InputSourceReader finds an encoding outside m_supportEncoding, an internal char array will be used.
 * In order to get a char type data, please use readToArray method to guarantee the correction.
 */
public class InputSourceReader {

	/**
	 * Eight instances are built up front; pooled ones use this size.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 60000;
	private static final int POOL_LIMIT = 16;
	private static ArrayList<InputSourceReader> m_pool = new ArrayList<InputSourceReader>(POOL_LIMIT);
	static {
		for (int i = 0; i< 8; i++) {
			m_pool.add(new InputSourceReader());
		}
	}
	private ByteBuffer m_byteBuffer;
	private CharBuffer m_charBuffer;
	private int m_bufferSize;
	private InputStream m_inputStream;
	private Reader m_inputReader;
	private boolean m_useInputStream;
	public static final String [] m_supportEncoding = new String[]{"UTF-8", "UTF-16", "UTF-16LE",
		"UTF-16BE", "US-ASCII", "ISO-8859-1", "UTF-32", "UTF-32LE", "UTF-32BE"};
	public boolean m_isLast;
	public int m_readSize;
	public boolean m_isUTF16;
	public boolean m_convertToUTF8;
	public String m_sysId;
	public String m_baseUri;
	private String m_encoding;
	private String m_javaEncoding;
	private boolean m_isSupportedEncoding;
	private boolean m_firstRead = true;
	
	
	private InputSourceReader() {
		m_bufferSize = DEFAULT_BUFFER_SIZE;
	}
	
	public InputSourceReader(int size) {
		m_bufferSize = size;
	}
	public static int getBufferSize() {
		return DEFAULT_BUFFER_SIZE;
	}
	public boolean isDeterminedEncoding() {
		if (m_isUTF16) {
			return true;
		}
		return false;
	}
	/**
	 * Sources are tried in order: character stream, byte stream, then system ID. A character
	 * stream or a declared encoding outside m_supportEncoding sends every read through
	 * m_charBuffer; otherwise bytes go through m_byteBuffer and the encoding may be guessed on the
	 * first read.
	 */
	public void init(InputSource is) throws IOException,  SAXException {
		
	    m_sysId = is.getSystemId();
		m_baseUri = getBaseDirFromSysId();
		m_encoding = is.getEncoding();
		
		m_inputReader = is.getCharacterStream();
		if (m_inputReader != null) {
			if (m_charBuffer == null) {
				m_charBuffer = CharBuffer.allocate(m_bufferSize);
			}
			m_isUTF16 = true;
			return ;
		}
		
		m_inputStream = is.getByteStream();
		if (m_inputStream == null) {
			if (m_sysId == null) {
				throw new SAXException("ERROR:NOT find input source");
			}
			if (m_sysId.startsWith("file:") || m_sysId.startsWith("http:")) {
				m_inputStream = InternalResolver.getInputStream(m_sysId);
			} else {
				m_inputStream = new FileInputStream(m_sysId);
			}
		}
		
		if (m_encoding != null) {
			boolean isSupportedEncoding = false;
			for (int i = 0; i < m_supportEncoding.length; i ++) {
				if (m_supportEncoding[i].equalsIgnoreCase(m_encoding)) {
					isSupportedEncoding = true;
					break;
				}
			}
			
			if (!isSupportedEncoding) {
				m_isUTF16 = true;
				m_javaEncoding = EncodingMap.getIANA2JavaMapping(m_encoding.toUpperCase(Locale.ENGLISH));
				if (m_javaEncoding == null) {
					m_javaEncoding = m_encoding;
				}
				Charset cs = Charset.forName(m_javaEncoding);
				m_inputReader = new InputStreamReader(m_inputStream, cs);
				if (m_charBuffer == null) {
					m_charBuffer = CharBuffer.allocate(m_bufferSize);
				}
				return ;
			}
		}
		// Buffers survive reset() and are reused when the instance comes back from the pool.
		if (m_byteBuffer == null) {
			m_byteBuffer = ByteBuffer.allocate(m_bufferSize);
    		m_byteBuffer.order(ByteOrder.nativeOrder());
		}
		m_useInputStream = true;
	}
	
    /**
     * Returns the absolute path of the directory that contains the document
     * named by the system ID, or null if there is no system ID.
     */
    private String getBaseDirFromSysId() {
    	File baseDirFile = null;
        if (m_sysId != null && m_sysId.length() != 0) {
            try {
                URI uri = new URI(m_sysId);
                if (!uri.isAbsolute()) {
                    uri = InternalResolver.BASE_URI.resolve(uri);
                }

                if (!"file".equals(uri.getScheme())) {
                    uri = new URI("file:/" + m_sysId);
                    baseDirFile = new File(uri).getParentFile();
                } else {
                    uri = InternalResolver.fileUriWithoutAuthority(uri);
                    baseDirFile = new File(uri).getParentFile();
                }
            } catch (Exception e) {
                // Fall back to standard File API
                // as for some system id String format, the URI constructor
                // does not work
            	if (m_sysId.startsWith("file:")) {
                    // This changes m_sysId itself for the rest of this instance's use.
                    m_sysId = m_sysId.substring(5);
                }
            	baseDirFile = new File(m_sysId);
                if (!baseDirFile.isAbsolute()) {
                    baseDirFile = new File(InternalResolver.BASE_URI.getPath(), m_sysId);
                }
                baseDirFile = baseDirFile.getParentFile();
            } 
        	return baseDirFile.getAbsolutePath();
        }
        return null;
    }

	/**
	 * Closes the streams but keeps the buffers; a failing close still drops both references.
	 */
	public void reset() {
		m_isLast = false;
		m_isUTF16 = false;
		m_useInputStream = false;
		m_firstRead = true;
		m_convertToUTF8 = false;
		m_isSupportedEncoding = false;
		try {
			if (m_inputStream != null) {
				m_inputStream.close();
				m_inputStream = null;
			}
			if (m_inputReader != null) {
				m_inputReader.close();
				m_inputReader = null;
			}
		} catch (IOException e) {
			m_inputStream = null;
			m_inputReader = null;
		}
		m_sysId = null;
		m_baseUri = null;
		m_encoding = null;
		m_javaEncoding = null;
		if (m_byteBuffer != null) {
			m_byteBuffer.clear();
		}
		if (m_charBuffer != null) {
			m_charBuffer.clear();
		}
	}
	

	public static InputSourceReader newInstance(InputSource is)
			throws IOException, SAXException {
		InputSourceReader reader = null;
		synchronized (m_pool) {
			int size = m_pool.size();
			if (size > 0) {
				reader = m_pool.remove(size - 1);	
			}
		}
		if (null == reader) {
			reader = new InputSourceReader();
		}
		reader.init(is);
		return reader;
	}
	
	/**
	 * An instance is dropped rather than pooled while the pool already holds POOL_LIMIT.
	 */
	private static void release(InputSourceReader reader) {
		reader.reset();
		synchronized (m_pool) {
			if (m_pool.size() < POOL_LIMIT) {
				m_pool.add(reader);
			}

		}
	}

	public void release() {
		release(this);
	}

	private void readInputStream() throws IOException {
		m_byteBuffer.clear();
		m_readSize = 0;
		byte [] bBuffer = m_byteBuffer.array();

		int size = 0;
		// One read may return fewer bytes than asked, so this fills the buffer until full or end
		// of stream.
		while (size != -1 && m_readSize < m_bufferSize) {
			int left = m_bufferSize - m_readSize;
			size = m_inputStream.read(bBuffer, m_readSize, left);
			if (size == -1) {
				break;
			}
			m_readSize += size;
		}
		if (size == -1) {
			m_isLast = true;
			if (m_readSize == 0) {
				return;
			}
		}

		m_byteBuffer.limit(m_readSize);
		
		// what will be encoding ?
		if (m_firstRead && m_encoding == null) {
			// encoding is unkown
			m_encoding = EncodingFinder.guessEncoding(m_byteBuffer);
			
			// not find, return origin buffer
			if (m_encoding == null) {
				return ;
			}
			
			for (int i = 0; i < m_supportEncoding.length; i ++) {
				if (m_supportEncoding[i].equalsIgnoreCase(m_encoding)) {
					m_isSupportedEncoding = true;
					break;
				}
			}
			
			// encoding is unsupported, read this chunk and the rest through a Reader
			if (!m_isSupportedEncoding) {
				m_isUTF16 = true;
				m_javaEncoding = EncodingMap.getIANA2JavaMapping(m_encoding.toUpperCase(Locale.ENGLISH));
				if (m_javaEncoding == null) {
					m_javaEncoding = m_encoding;
				}
				if (!m_isLast) {
					Charset cs = Charset.forName(m_javaEncoding);
					m_inputReader = new InputStreamReader(new SequenceInputStream(
							new ByteArrayInputStream(bBuffer, 0, m_readSize), m_inputStream), cs);
					
					if (m_charBuffer == null) {
						m_charBuffer = CharBuffer.allocate(m_bufferSize);
					}
				}
				m_useInputStream = false;
			} 
		} 
		
	}
	
	/**
	 * Returns a byte[] or, when m_isUTF16 is set, a char[], with m_readSize giving the valid
	 * length; null once input is exhausted.
	 */
	public Object readToArray() throws IOException {
		// is last one, return null
		if (m_isLast) {
			return null;
		}

		// use InputStream way
		if (m_useInputStream) {
			readInputStream();
			if (m_readSize == 0) {
				return null;
			}
			byte [] bBuffer = m_byteBuffer.array();
			if (m_firstRead) {
				m_firstRead = false;

				// need to convert, return char array
				if (m_encoding != null && !m_isSupportedEncoding) {
					if (m_inputReader != null) {
						return readToArray();
					}
					String s = null;
					try {
						s = new String(bBuffer, 0, m_readSize, m_javaEncoding);
					} catch (Exception e) {
						// If decoding fails, the raw bytes are returned and later reads stay in
						// byte mode.
						m_isUTF16 = false;
						m_useInputStream = true;
						return bBuffer;
					}
					m_readSize =  s.length();
					return s.toCharArray();
				}
			} 
			return bBuffer;
		}

		// use Reader way
		if (m_inputReader == null) {
			return null;
		}
		m_charBuffer.clear();
		char [] bBuffer = m_charBuffer.array();
		int size = 0;
		
		// first read
		m_readSize  = m_inputReader.read(bBuffer, 0, m_bufferSize);
		
		size = m_readSize;
		while (size != -1 && m_readSize < m_bufferSize) {
			int left = m_bufferSize - m_readSize;
			size = m_inputReader.read(bBuffer, m_readSize, left);
			// End reached mid-fill: the partial chunk is returned with m_isLast set, so the next
			// call returns null at once.
			if (size == -1) {
				m_isLast = true;
				m_charBuffer.limit(m_readSize);
				return bBuffer;
			}
			m_readSize += size;
		}
		
		
		// if it is last and there is no data remained in the buffer
		// return null
		if (size == -1) {
			m_readSize = 0;
			m_isLast = true;
			return null;
		}
		
		// not last or there  are data remained in the buffer,
		// return it as normal.
		m_charBuffer.limit(m_readSize);
		return bBuffer;
		
	}
	
	public ByteBuffer convertToUtf8(ByteBuffer buffer) throws UnsupportedEncodingException  {
		if (buffer == null) {
			return null;
		}
		
		byte [] b = buffer.array();
		Charset cs = Charset.forName("UTF-8");
		String string = null;
		
		if ( m_encoding != null && !m_encoding.equalsIgnoreCase("UTF-8") ){
			if (m_javaEncoding == null) {
				m_javaEncoding = EncodingMap.getIANA2JavaMapping(m_encoding.toUpperCase(Locale.ENGLISH));
				if (m_javaEncoding == null) {
					m_javaEncoding = m_encoding;
				}	
			}
			try {
				string = new String(b, 0, m_readSize, m_javaEncoding );
			} catch (Exception e) {
				m_isUTF16 = false;
				m_useInputStream = true;
				return buffer;
			}
		} else if ((b[0] == (byte)0xFE && b[1] == (byte)0xFF) ||  
                (b[0] == (byte)0xFF && b[1] == (byte) 0xFE) ||  
                (b[0] == (byte)0x00 && b[1] >= (byte)0x20) || 
                (b[0] >= (byte)0x20 && b[1] == (byte)0x00)) {
			// byte order mark or zero-byte pattern of UTF-16
			string = new String(b, 0, m_readSize, "UTF-16");
		} else {
			// Reached when no encoding is set and the buffer starts with neither a byte order mark
			// (FE FF, FF FE) nor a zero byte beside a byte of at least 0x20; the bytes go back
			// unconverted.
			return buffer;
		}
		
		// The result is a new buffer from Charset.encode, not m_byteBuffer.
		m_isUTF16 = true;
		return cs.encode(string);
		
	}
	
	public ByteBuffer readToByteBuffer() throws IOException {
		// is last one, return null
		if (m_isLast) {
			return null;
		}

		// use InputStream way
		if (m_useInputStream) {
			readInputStream();
			if (m_readSize == 0) {
				return null;
			}
			if (m_firstRead) {
				m_firstRead = false;

				// need to convert, return converted byte buffer
				if (m_encoding != null && !m_isSupportedEncoding) {
					if (m_inputReader != null) {
						return readToByteBuffer();
					}
					return convertToUtf8(m_byteBuffer);
				}
			} 
			// Once the first chunk was converted (m_isUTF16), the later ones are converted too.
			if (m_convertToUTF8 || m_isUTF16) {
				return convertToUtf8(m_byteBuffer);
			} 
			return m_byteBuffer;
		}

		// use Reader way
		if (m_charBuffer == null) {
			return null;
		}
		m_charBuffer.clear();
		char [] bBuffer = m_charBuffer.array();
		int size = 0;
		
		// first read
		m_readSize  = m_inputReader.read(bBuffer, 0, m_bufferSize);
		
		size = m_readSize;
		while (size != -1 && m_readSize < m_bufferSize) {
			int left = m_bufferSize - m_readSize;
			size = m_inputReader.read(bBuffer, m_readSize, left);
			if (size == -1) {
				m_isLast = true;
				m_charBuffer.limit(m_readSize);
				Charset cs = Charset.forName("UTF-8");
				return cs.encode(m_charBuffer);
			}
			m_readSize += size;
		}
		
		
		// if it is last and there is no data remained in the buffer
		// return null
		if (size == -1) {
			m_readSize = 0;
			m_isLast = true;
			return null;
		}
		
		// not last or there  are data remained in the buffer,
		// return it as normal.
		m_charBuffer.limit(m_readSize);
		Charset cs = Charset.forName("UTF-8");
		return cs.encode(m_charBuffer);
	}
	


}
