package com.intel.xml.transform;

/**
 * Gives the texts of this package's messages, from its messages.properties bundle.
 */
final class Messages {

    private static final String BUNDLE_NAME = "com.intel.xml.transform.messages"; //$NON-NLS-1$

    private Messages() {
    }

    /**
     * @param key the message key
     * @return the message text, or the key itself when there is none
     */
    static String getString(String key) {
        // Lookup and fallback are shared in util.impl.Messages; only the bundle name differs from
        // package to package.
        return com.intel.xml.util.impl.Messages.getBundleString(BUNDLE_NAME, key);
    }

    /**
     * @param key the message key
     * @param arg the value for {0}, written with String.valueOf
     * @return the formatted message text, or the key itself when there is none
     */
    static String getString(String key, Object arg) {
        return com.intel.xml.util.impl.Messages.getBundleString(BUNDLE_NAME, key, arg);
    }
}
