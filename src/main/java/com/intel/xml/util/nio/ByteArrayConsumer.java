package com.intel.xml.util.nio;

/**
 * A {@link PrimitiveArrayConsumer} of bytes.
 */
public interface ByteArrayConsumer extends PrimitiveArrayConsumer {

    /**
     * @return the array to be filled; the same array on every call
     */
    public byte[] getByteArray();
}
