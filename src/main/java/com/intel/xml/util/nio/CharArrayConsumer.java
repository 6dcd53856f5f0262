package com.intel.xml.util.nio;

/**
 * A {@link PrimitiveArrayConsumer} of chars.
 */
public interface CharArrayConsumer extends PrimitiveArrayConsumer {

    /**
     * @return the array to be filled; the same array on every call
     */
    public char[] getCharArray();
}
