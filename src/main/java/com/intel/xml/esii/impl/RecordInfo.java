package com.intel.xml.esii.impl;

/**
 * Data holder for the current node
 *
 */
public final class RecordInfo {
	private String m_localName;
	private String m_prefix;
	private String m_uri;
	private String m_text;
	/**
	 * Scratch char buffer, 1024 chars at first; grow() and growSimple() replace it with a larger
	 * array.
	 */
	public char[] _sb = new char[1024];
	
	public void setLocalName(String localName) {
		m_localName = localName;
	}
	
	public void setPrefix(String prefix) {
		m_prefix = prefix;
	}
	
	public void setUri(String uri) {
		m_uri = uri;
	}
	
	public void setText(String text) {
		m_text = text;
	}
	
	public String getLocalName() {
		return m_localName;
	}
	
	public String getPrefix() {
		return m_prefix;
	}
	
	public String getUri() {
		return m_uri;
	}
	
	public String getText() {
		return m_text;
	}
	
	/**
	 * Doubles the length until it reaches newsize, e.g. 1024 with newsize 3000 gives 4096, then
	 * copies the first copysize chars; copysize must not exceed the old length. Like growSimple,
	 * it never shrinks, and a newsize above what doubling can reach without int overflow would
	 * loop forever.
	 */
	public void grow(int newsize, int copysize) { 
        // Double the buffer size until it is large enough
        int l = _sb.length; 
        
        while (l < newsize) {
            l <<= 1;
        }
        
        char[] temp = new char[l]; 
        System.arraycopy(_sb, 0, temp, 0, copysize);
        _sb = temp; 
    }	
	
	/**
	 * Same sizing as grow() but keeps no old contents, so any data in _sb is lost.
	 */
	public void growSimple(int newsize) { 
        // Double the buffer size until it is large enough
        int l = _sb.length; 
        
        while (l < newsize) {
            l <<= 1;
        }
        
        _sb = new char[l]; 
    }	
}
