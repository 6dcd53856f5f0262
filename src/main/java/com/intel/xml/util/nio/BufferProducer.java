package com.intel.xml.util.nio;

import java.io.IOException;
import java.nio.Buffer;

/**
 * A source of data chunks, handed out one buffer at a time.
 * 
 * Every chunk is a heap buffer with array offset 0 whose data lies in
 * <code>[0, limit)</code>; all chunks of one producer are of the same type.
 * A chunk that is not filled to its capacity is the last one.
 */
public interface BufferProducer {

    /**
     * @return the next chunk, or null at the end of the data
     * @throws IOException
     */
    public Buffer produce() throws IOException;

    /**
     * Releases the resources held by this producer.
     * @throws IOException
     */
    public void cleanup() throws IOException;
}
