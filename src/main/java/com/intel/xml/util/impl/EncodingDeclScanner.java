package com.intel.xml.util.impl;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * The Scanner to get the encoding name from an XML declaration.
 * 
 * Attention: This scanner only works one way: the symbols it reads are consumed from the underlying reader.
 *          
 */
public final class EncodingDeclScanner {

    public interface XMLDeclSymbolReader {
        /**
         * @return the next symbol or -1 for end of stream
         * @throws IOException
         */
        public int read() throws IOException;
    }

    /**
     * Longest encoding value accepted, in characters.
     */
    private final static int ENCODING_NAME_MAX_LEN = 255;

    // upper bound of the declaration length including the encoding value
    private final static int XML_DECL_MAX_LEN = "<?xml version = 'x.x' encoding = '' standalone = 'yes' ?>"
            .length() + ENCODING_NAME_MAX_LEN;

    private XMLDeclSymbolReader m_reader;

    // states
    private final static int START = 0;
    private final static int L_ANG = 1; // after '<'
    private final static int QMARK = 2; // after '<?'
    /**
     * Any declaration text other than the symbols tracked below.
     */
    private final static int SKP = 3;   // inside the declaration
    private final static int SPC = 4;   // after white space
    /**
     * Reached after white space and then 'e'; stays here until a quote opens the value.
     */
    private final static int SKP2 = 5;  // after 'e', waiting for the opening quote
    private final static int E_VL = 6;  // inside the encoding value
    /**
     * Either the declaration closed with no encoding, or the value's closing quote was read.
     */
    private final static int END = 7;
    private final static int ERR = 8;

    // character classes (columns): '<', '?', white space, 's', 'e',
    // quote, any other character, end of stream
    // T_MATRIX[state][character class] gives the next state
    final private static byte[][] T_MATRIX = { 
                                               { L_ANG, ERR,   ERR,  ERR,  ERR,  ERR,  ERR,  ERR },  // start
                                               { ERR,   QMARK, ERR,  ERR,  ERR,  ERR,  ERR,  ERR },  // <
                                               { ERR,   ERR,   ERR,  SKP,  SKP,  SKP,  SKP,  ERR },  // <?
                                               { ERR,   END,   SPC,  SKP,  SKP,  SKP,  SKP,  ERR },  // inside the declaration
                                               { ERR,   END,   SPC,  END,  SKP2, SKP,  SKP,  ERR },  // after white space
                                               { ERR,   ERR,   SKP2, ERR,  ERR,  E_VL, SKP2, ERR },  // waiting for the opening quote
                                               { ERR,   ERR,   ERR,  E_VL, E_VL, END,  E_VL, ERR }   // encoding value
                                             };

    public EncodingDeclScanner(XMLDeclSymbolReader reader) {
        m_reader = reader;
    }

    /**
     * Maps a symbol to a column of T_MATRIX; -1 (end of stream) maps to the last column.
     */
    private int getCharIndex(int ch) {
        if (ch == -1) {
            // end of stream
            return 7;
        }
        // any other character
        int index = 6;
        // The cast is only valid because -1 is handled above.
        char c = (char) ch;
        if ('<' == c) {
            index = 0;
        } else if ('?' == c) {
            index = 1;            
        } else if (' ' == c || '\t' == c || '\r' == c || '\n' == c ) {
            // space
            index = 2; 
        } else if ('s' == c) {
            // for standalone
        	index = 3; 
        } else if ('e' == c) {
            // for encoding
            index = 4; 
        } else if ('\''==c || '"'==c ) {
        	// Single and double quotes share one class, so mismatched quotes are accepted.
        	index = 5;
        }
        return index;
    }

    public String scan() throws SAXException, IOException {

        // Starts at -1 so the first symbol read makes the count 0.
        int symbolCount = -1;
        int state = START;

        // first stage - skip everything up to the opening quote of the encoding value
        while ((E_VL != state) && END != state && state != ERR && symbolCount <= XML_DECL_MAX_LEN) { 
            ++symbolCount;
            int ch = m_reader.read(); 
            int charIndex = getCharIndex(ch);
            state = T_MATRIX[state][charIndex];
        }

        // A '?' or an 's' after white space ends the search with no encoding found.
        if (END == state) {
            return null;
        } else if (ERR == state) {
            throw new SAXException("Invalid XML declaration.");
        } else if (symbolCount > XML_DECL_MAX_LEN) {
            throw new SAXException("The length of the XML declaration exceeds the maximum " +
                            "allowed length: " + XML_DECL_MAX_LEN);
        }

        // now read the value
        int encodingValueLen = 0;
        // Sized to the maximum length so it normally never grows.
        GrowableCharSequence charSequence = new GrowableCharSequence(ENCODING_NAME_MAX_LEN);
        int ch = m_reader.read();
        int charIndex = getCharIndex(ch);
        state = T_MATRIX[state][charIndex];
        // The value loop does not increment symbolCount, so only encodingValueLen limits it.
        while (E_VL == state && symbolCount <= XML_DECL_MAX_LEN && encodingValueLen <= ENCODING_NAME_MAX_LEN) {            
            charSequence.append((char) ch);
            ++encodingValueLen;
            ch = m_reader.read();
            charIndex = getCharIndex(ch);
            state = T_MATRIX[state][charIndex];
        }

        if (symbolCount > XML_DECL_MAX_LEN) {
            throw new SAXException("The length of the XML declaration exceeds the maximum " +
                            "allowed length: " + XML_DECL_MAX_LEN);
        }

        if (encodingValueLen > ENCODING_NAME_MAX_LEN) {
            throw new SAXException("The length of the encoding declaration exceeds the maximum " +
                            "allowed length: " + ENCODING_NAME_MAX_LEN);
        }

        if (END != state) {
            throw new SAXException("Invalid XML declaration.");
        }

        // An empty quoted value yields null, the same as no encoding.
        return encodingValueLen == 0 ? null : charSequence.toString();
    }

}
