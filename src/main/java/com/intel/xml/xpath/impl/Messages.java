package com.intel.xml.xpath.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the texts of this package's messages, from its messages.properties bundle.
 */
final class Messages {

    private static final String BUNDLE_NAME = "com.intel.xml.xpath.impl.messages"; //$NON-NLS-1$

    private Messages() {
    }

    /**
     * @param key the message key
     * @return the message text, or the key itself when there is none
     */
    static String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * @param key the message key
     * @param arg the value for {0}, written with String.valueOf
     * @return the formatted message text, or the key itself when there is none
     */
    static String getString(String key, Object arg) {
        return MessageFormat.format(getString(key), new Object[] { String.valueOf(arg) });
    }
}
