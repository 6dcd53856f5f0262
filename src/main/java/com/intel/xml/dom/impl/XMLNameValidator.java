/*
 * Tests a string one code point at a time. The first code point must fall in the start-character
 * ranges, and each later one in the wider name-character ranges. The single shared instance holds
 * no state, so all callers can use it.
 */
package com.intel.xml.dom.impl;

/**
 * Checks names against the XML 1.0 (fifth edition) Name production; colons are allowed.
 */
public final class XMLNameValidator {

    private static final XMLNameValidator instance = new XMLNameValidator();

    private XMLNameValidator() {
    }

    public static XMLNameValidator getInstance() {
        return instance;
    }

    /**
     * Null and the empty string are not names.
     */
    public boolean isXMLName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        int c = name.codePointAt(0);
        if (!isNameStartChar(c)) {
            return false;
        }
        // The index advances by Character.charCount of the code point just read, so a
        // supplementary character counts as one. For "a" followed by U+10000 (three chars), i goes
        // 1 then 3 and the loop ends.
        for (int i = Character.charCount(c); i < name.length(); i += Character.charCount(c)) {
            c = name.codePointAt(i);
            if (!isNameChar(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNameStartChar(int c) {
        return c == ':' || (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z')
                || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6)
                || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
                || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
                || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF)
                || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
                || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    private static boolean isNameChar(int c) {
        // This adds '-', '.', digits, U+00B7 and the combining ranges to the start set. So "a1"
        // and "a-b" pass, while "1a" and "-a" fail on their first character.
        return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9')
                || c == 0xB7 || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }

}
