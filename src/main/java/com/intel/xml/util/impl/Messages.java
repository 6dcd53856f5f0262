package com.intel.xml.util.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the texts of this package's messages, from its messages.properties bundle, and those of
 * any other package's bundle for that package's own Messages class.
 */
public final class Messages {

    /**
     * The base name resolves to messages.properties in this package, found through the class
     * loader.
     */
    private static final String BUNDLE_NAME = "com.intel.xml.util.impl.messages"; //$NON-NLS-1$

    private Messages() {
    }

    /**
     * @param bundleName the base name of the bundle
     * @param key the message key
     * @return the message text, or the key itself when there is none
     */
    public static String getBundleString(String bundleName, String key) {
        try {
            // getBundle and getString both throw MissingResourceException, for a missing bundle or
            // a missing key, so either case falls back to the key.
            return ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * @param bundleName the base name of the bundle
     * @param key the message key
     * @param arg the value for {0}, written with String.valueOf
     * @return the formatted message text, or the key itself when there is none
     */
    public static String getBundleString(String bundleName, String key, Object arg) {
        // The text goes through MessageFormat, so a single quote in bundle text must be doubled to
        // show up literally.
        return MessageFormat.format(getBundleString(bundleName, key), new Object[] { String.valueOf(arg) });
    }

    /**
     * @param key the message key
     * @return the message text, or the key itself when there is none
     */
    static String getString(String key) {
        return getBundleString(BUNDLE_NAME, key);
    }

    /**
     * @param key the message key
     * @param arg the value for {0}, written with String.valueOf
     * @return the formatted message text, or the key itself when there is none
     */
    static String getString(String key, Object arg) {
        return getBundleString(BUNDLE_NAME, key, arg);
    }
}
