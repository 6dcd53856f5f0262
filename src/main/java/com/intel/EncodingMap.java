package com.intel;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Maps IANA encoding names to Java charset names.
 */
public final class EncodingMap {

    private EncodingMap() {
    }

    /**
     * Returns the Java charset name for an IANA encoding name.
     * 
     * @param ianaName the IANA encoding name, in upper case
     * @return the Java charset name, or <code>null</code> if Java has no such charset
     */
    public static String getIANA2JavaMapping(String ianaName) {
        // Charset.isSupported throws IllegalCharsetNameException for a name with characters no
        // charset name may have; such a name is treated like an unknown one.
        try {
            // name() gives the canonical name, so an alias maps to it: "LATIN1" gives
            // "ISO-8859-1".
            return Charset.isSupported(ianaName) ? Charset.forName(ianaName).name() : null;
        } catch (IllegalCharsetNameException e) {
            return null;
        }
    }
}
