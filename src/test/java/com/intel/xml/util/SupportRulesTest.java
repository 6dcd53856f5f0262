package com.intel.xml.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.intel.xml.XMLToolkit;
import com.intel.xml.dom.impl.XMLNameValidator;
import com.intel.xml.util.impl.EncodingFinder;
import com.intel.xml.util.nio.ByteBufferPool;

/** The rules of the support classes that the parse, XPath and transform jobs rest on. */
public class SupportRulesTest {

    @Test
    public void nativeLibraryLoadsOnce() {
        XMLToolkit.loadNativeLibrary();
        XMLToolkit.initNapaLibrary();
        XMLToolkit.loadNativeLibrary();
    }

    @Test
    public void poolsAreSharedNeverRunDryAndClearReturnedBuffers() throws Exception {
        ByteBufferPool pool = ByteBufferPool.getPool(16384, false);
        assertSame(pool, ByteBufferPool.getPool(16384, false));
        assertNotSame(pool, ByteBufferPool.getPool(16384, true));
        assertTrue(ByteBufferPool.getPool(16384, true).allocateByteBuffer().isDirect());

        ByteBuffer first = pool.allocateByteBuffer();
        ByteBuffer second = pool.allocateByteBuffer();
        assertNotSame(first, second);
        assertEquals(16384, first.capacity());
        assertEquals(0, first.arrayOffset());

        first.put((byte) 1).flip();
        pool.releaseByteBuffer(first);
        ByteBuffer again = pool.allocateByteBuffer();
        assertEquals(0, again.position());
        assertEquals(again.capacity(), again.limit());
    }

    private static String guess(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.put(bytes).flip();
        String encoding = EncodingFinder.guessEncoding(buffer);
        assertEquals(0, buffer.position());
        assertEquals(bytes.length, buffer.limit());
        return encoding;
    }

    @Test
    public void encodingFromMarkFirstBytesOrDeclaration() {
        assertEquals("UTF-8", guess(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '<', 'a'}));
        assertEquals("UTF-16LE", guess(new byte[] {(byte) 0xFF, (byte) 0xFE, '<', 0}));
        assertEquals("UTF-16BE", guess(new byte[] {0, '<', 0, '?', 0, 'x', 0, 'm'}));
        assertEquals("ISO-8859-1",
                guess("<?xml version='1.0' encoding='ISO-8859-1'?><a/>".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("UTF-8", guess("<?xml version='1.0'?><a/>".getBytes(StandardCharsets.US_ASCII)));
        assertNull(guess("hello".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void xmlNames() {
        XMLNameValidator validator = XMLNameValidator.getInstance();
        assertTrue(validator.isXMLName("p:local-name.1"));
        assertTrue(validator.isXMLName("_\u00e9l\u00e8ve"));
        assertFalse(validator.isXMLName("1abc"));
        assertFalse(validator.isXMLName("a b"));
        assertFalse(validator.isXMLName(""));
        assertFalse(validator.isXMLName(null));
    }
}
