package com.intel.xml.util.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Hands out byte buffers and takes them back.
 */
public interface ByteBufferFactory {

    /**
     * @return a cleared buffer
     * @throws IOException
     */
    public ByteBuffer allocateByteBuffer() throws IOException;

    /**
     * Takes back a buffer obtained from {@link #allocateByteBuffer()}; the
     * caller must not use it afterwards.
     */
    public void releaseByteBuffer(ByteBuffer buffer);
}
