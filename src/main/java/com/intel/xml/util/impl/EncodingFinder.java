package com.intel.xml.util.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.xml.sax.SAXException;

/**
 * Guesses the encoding of an XML document from its first bytes.
 */
public final class EncodingFinder {

    private EncodingFinder() {
    }

    /**
     * Guesses the encoding from a byte-order mark, then from the first bytes and the encoding
     * declared in the XML declaration. The buffer's position and limit are left unchanged.
     * 
     * @param buffer the first bytes of the document, from its position to its limit
     * @return the IANA name of the encoding, or <code>null</code> if it cannot be told
     */
    public static String guessEncoding(ByteBuffer buffer) {
        final int pos = buffer.position();
        final int len = buffer.remaining();
        // At least two bytes are needed for any pattern below, so shorter input gives no guess.
        if (len < 2) {
            return null;
        }
        final byte b0 = buffer.get(pos);
        final byte b1 = buffer.get(pos + 1);
        // byte-order marks
        if (len >= 3 && b0 == (byte) 0xEF && b1 == (byte) 0xBB && buffer.get(pos + 2) == (byte) 0xBF) {
            // Byte-order marks are tested first. The UTF-8 mark needs three bytes, the UTF-16
            // marks two.
            return "UTF-8";
        } else if (b0 == (byte) 0xFE && b1 == (byte) 0xFF) {
            return "UTF-16BE";
        } else if (b0 == (byte) 0xFF && b1 == (byte) 0xFE) {
            return "UTF-16LE";
        }
        // the start of an XML declaration
        if (len >= 4) {
            // Read with absolute get, like the bytes above, so the buffer's position never moves.
            final byte b2 = buffer.get(pos + 2);
            final byte b3 = buffer.get(pos + 3);
            if (b0 == (byte) 0x00 && b1 == (byte) 0x3C && b2 == (byte) 0x00 && b3 == (byte) 0x3F) {
                // "<?" in UTF-16 big-endian; the declaration is not scanned for this form.
                return "UTF-16BE";
            } else if (b0 == (byte) 0x3C && b1 == (byte) 0x00 && b2 == (byte) 0x3F && b3 == (byte) 0x00) {
                return "UTF-16LE";
            } else if (b0 == (byte) 0x3C && b1 == (byte) 0x3F && b2 == (byte) 0x78 && b3 == (byte) 0x6D) {
                // "<?xm" in bytes that read as ASCII, so each byte is its own symbol and UTF-8 is
                // the default when no encoding is declared.
                return scanEncoding(buffer, null, "UTF-8");
            } else if (b0 == (byte) 0x4C && b1 == (byte) 0x6F && b2 == (byte) 0xA7 && b3 == (byte) 0x94) {
                // "<?xm" in EBCDIC; bytes are mapped through the CHARS table, and IBM037 is the
                // default.
                return scanEncoding(buffer, XMLDeclSymbolReader_EBCDIC.CHARS, "IBM037");
            }
        }
        // the first bytes alone, with no XML declaration
        if (b0 == (byte) 0x00 && b1 == (byte) 0x3C) {
            // With no declaration only the first bytes are left: a zero next to '<' means UTF-16,
            // and the zero's side gives the byte order.
            return "UTF-16BE";
        } else if (b0 == (byte) 0x3C && b1 == (byte) 0x00) {
            return "UTF-16LE";
        } else if (b0 == (byte) 0x3C) {
            // Any other document starting with 0x3C is taken as UTF-8.
            return "UTF-8";
        } else if (b0 == (byte) 0x4C) {
            return "IBM037";
        }
        // Anything else, such as a document starting with white space, cannot be told.
        return null;
    }

    /**
     * Returns the encoding declared in the XML declaration, or the specified default if there is
     * none or the declaration cannot be scanned. The buffer's position is left unchanged.
     * 
     * @param buffer the bytes of the declaration, from its position to its limit
     * @param chars the character of each byte value, or null when each byte is its own symbol
     */
    private static String scanEncoding(ByteBuffer buffer, final char[] chars,
            String defaultEncoding) {
        // The duplicate has its own position over the same bytes, so reading it leaves the
        // caller's buffer as it was.
        final ByteBuffer bytes = buffer.duplicate();
        final EncodingDeclScanner.XMLDeclSymbolReader reader = new EncodingDeclScanner.XMLDeclSymbolReader() {
            public int read() {
                if (!bytes.hasRemaining()) {
                    return -1;
                }
                // The mask gives 0 to 255, so a byte of 0x80 or above is a valid table index and
                // not a negative number.
                final int b = bytes.get() & 0xFF;
                return chars == null ? b : chars[b];
            }
        };
        String encoding = null;
        try {
            encoding = new EncodingDeclScanner(reader).scan();
        } catch (SAXException e) {
            // an invalid declaration leaves the encoding to the first bytes
        } catch (IOException e) {
            // the readers above read from memory and do not throw
        }
        // A missing declaration, or one the scanner rejects, gives the default.
        return encoding == null ? defaultEncoding : encoding;
    }
}
