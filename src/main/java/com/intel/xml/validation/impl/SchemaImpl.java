package com.intel.xml.validation.impl;

/**
 * Releases the native grammars that parsers extract from a schema source for one parse.
 */
public class SchemaImpl {

    /**
     * Frees a grammar that NativeSchemaAcquire compiled from a schema source for one parse.
     */
    public static void releaseExtractedGrammar(long[] grammar) {
        // Only element 0 holds the handle. A grammar taken from a Schema object must not come
        // here, because that Schema owns it.
        NativeSchemaAcquire.releaseGrammar(grammar[0]);
    }
}
