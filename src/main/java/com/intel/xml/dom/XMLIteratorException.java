package com.intel.xml.dom;

/**
 * Thrown when an {@link XMLIterator} fails to read or move through its document.
 */
public class XMLIteratorException extends RuntimeException {

    /**
     * It extends RuntimeException, so methods that throw it need not declare it, and callers need
     * not catch it.
     */
    private static final long serialVersionUID = 1L;

    public XMLIteratorException(String message) {
        super(message);
    }

    public XMLIteratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
