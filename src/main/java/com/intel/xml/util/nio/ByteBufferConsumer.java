package com.intel.xml.util.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A sink of data chunks: the caller fills the buffer it was given, hands it
 * over with {@link #consume(ByteBuffer, boolean)} and goes on with the buffer
 * returned.
 */
public interface ByteBufferConsumer {

    /**
     * @return the first buffer to be filled
     * @throws IOException
     */
    public ByteBuffer allocateByteBuffer() throws IOException;

    /**
     * Consumes a filled buffer.
     * 
     * @param buffer the filled buffer
     * @param isLast <code>true</code> if no more data follows
     * @return the next buffer to be filled, or null at the end of the document
     * @throws IOException
     */
    public ByteBuffer consume(ByteBuffer buffer, boolean isLast) throws IOException;

    /**
     * Releases the resources held by this consumer.
     */
    public void cleanup();
}
