package com.intel.xml.validation.test;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Prints warnings and goes on; errors and fatal errors stop the validation, so a test fails on
 * an invalid instance.
 */
public class TestErrorHandler implements ErrorHandler {

    public void warning(SAXParseException exception) throws SAXException {
        // Warnings only print, so a test still passes with them.
        System.out.println("Warning: " + exception.getMessage());
    }

    public void error(SAXParseException exception) throws SAXException {
        // Rethrowing the same exception ends the parse at the first error.
        throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }

}
