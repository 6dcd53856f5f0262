package com.intel.xml.util.nio;

import java.io.IOException;

/**
 * A sink for data written into one array of primitives.
 * 
 * The producer fills the array from index 0; when it is full, or at the end,
 * it calls {@link #consume(int)}, which handles the first <code>n</code>
 * elements before it returns, and then starts again at index 0.
 */
public interface PrimitiveArrayConsumer {

    /**
     * Consumes the first <code>n</code> elements of the array.
     * 
     * @param n the number of elements filled
     * @throws IOException
     */
    public void consume(int n) throws IOException;

    /**
     * Flushes what has been consumed; the underlying stream is not closed.
     * @throws IOException
     */
    public void cleanup() throws IOException;
}
