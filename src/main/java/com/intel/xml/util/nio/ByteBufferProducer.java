package com.intel.xml.util.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A {@link BufferProducer} of byte buffers.
 */
public interface ByteBufferProducer extends BufferProducer {

    /**
     * @return the next chunk, or null at the end of the data
     * @throws IOException
     */
    public ByteBuffer produce() throws IOException;
}
