/*
 * Checks, one class at a time, the support code under the parsers: loading the native library more
 * than once, the shared buffer pools, encoding detection from a byte buffer, the draining of
 * registered native resources, localhost file URIs and XML name checks. Each test calls its class
 * directly, with no parser in between. The drain test works on the cleaning manager's process-wide
 * state. It keeps the cleaning thread inside one blocking close until its finally block lets go,
 * so later tests find that thread free again.
 */
package com.intel.xml.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.intel.xml.XMLToolkit;
import com.intel.xml.dom.impl.XMLNameValidator;
import com.intel.xml.util.impl.EncodingFinder;
import com.intel.xml.util.impl.InternalResolver;
import com.intel.xml.util.nio.ByteBufferPool;

/** The rules of the support classes that the parse, XPath and transform jobs rest on. */
public class SupportRulesTest {

    /**
     * Passes when none of the three calls throws, so loading a second time, after initNapaLibrary,
     * must be harmless.
     */
    @Test
    public void nativeLibraryLoadsOnce() {
        XMLToolkit.loadNativeLibrary();
        XMLToolkit.initNapaLibrary();
        XMLToolkit.loadNativeLibrary();
    }

    @Test
    public void poolsAreSharedNeverRunDryAndClearReturnedBuffers() throws Exception {
        // Pools are looked up by buffer size and by whether their buffers are direct. The same
        // pair gives back the same pool, and a different directness gives a separate pool whose
        // buffers are direct.
        ByteBufferPool pool = ByteBufferPool.getPool(16384, false);
        assertSame(pool, ByteBufferPool.getPool(16384, false));
        assertNotSame(pool, ByteBufferPool.getPool(16384, true));
        assertTrue(ByteBufferPool.getPool(16384, true).allocateByteBuffer().isDirect());

        // Two allocations without a release hand out distinct buffers. Each has the full
        // 16384-byte capacity and is backed by an array starting at offset 0.
        ByteBuffer first = pool.allocateByteBuffer();
        ByteBuffer second = pool.allocateByteBuffer();
        assertNotSame(first, second);
        assertEquals(16384, first.capacity());
        assertEquals(0, first.arrayOffset());

        // After the put and flip the buffer has position 0 and limit 1. Whatever buffer the next
        // allocation returns must have position 0 and limit equal to capacity, so a released
        // buffer's flipped limit cannot reach the next user.
        first.put((byte) 1).flip();
        pool.releaseByteBuffer(first);
        ByteBuffer again = pool.allocateByteBuffer();
        assertEquals(0, again.position());
        assertEquals(again.capacity(), again.limit());
    }

    /**
     * Copies the bytes into a 64-byte heap buffer and flips it, then asks for the encoding. It
     * checks that position 0 and limit bytes.length are as they were, so detection only peeks at
     * the bytes. Inputs over 64 bytes would overflow the put.
     */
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
        // The cases go from a byte order mark, through the zero pattern of the first bytes with no
        // mark, to the encoding named in the declaration. A declaration without an encoding gives
        // UTF-8, and bytes that match no rule give null.
        assertEquals("UTF-8", guess(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '<', 'a'}));
        assertEquals("UTF-16LE", guess(new byte[] {(byte) 0xFF, (byte) 0xFE, '<', 0}));
        assertEquals("UTF-16BE", guess(new byte[] {0, '<', 0, '?', 0, 'x', 0, 'm'}));
        assertEquals("ISO-8859-1",
                guess("<?xml version='1.0' encoding='ISO-8859-1'?><a/>".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("UTF-8", guess("<?xml version='1.0'?><a/>".getBytes(StandardCharsets.US_ASCII)));
        assertNull(guess("hello".getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * The key is a fresh Object that nothing else references, so it is unreachable at once and a
     * collection can let the manager close the resource.
     */
    private static void register(NativeResource resource) {
        DrainCleaningManager.registerNativeResource(new Object(), resource);
    }

    @Test
    public void registeringGoesOnAfterADrainWhoseCloseFailed() throws Exception {
        // the cleaning thread is held in one close, so the drain itself meets the failing one
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // release is counted down only in the finally block, so this close keeps its thread
        // waiting for the rest of the test. An interrupt also ends the wait.
        register(() -> {
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // ends the hold
            }
        });
        try {
            // Collects again and again, up to 100 tries of 20 ms each (about two seconds), until
            // the cleaning thread has entered the blocking close.
            for (int i = 0; i < 100 && !entered.await(20, TimeUnit.MILLISECONDS); i++) {
                System.gc();
            }
            assertEquals(0, entered.getCount());
            // This close throws. drain is retried up to 100 times because the failing resource
            // only becomes due once the collector has found its key unreachable, and its exception
            // reaches this caller.
            register(() -> {
                throw new IllegalStateException("close failed");
            });
            IllegalStateException failed = null;
            for (int i = 0; i < 100 && failed == null; i++) {
                try {
                    DrainCleaningManager.drain();
                } catch (IllegalStateException e) {
                    failed = e;
                }
            }
            assertNotNull(failed);

            // Registering from a new daemon thread must finish within 5 seconds. If the failed
            // drain had left the manager stuck, the thread would still be alive, and as a daemon
            // it would not keep the JVM from exiting.
            Thread later = new Thread(() -> register(() -> { }));
            later.setDaemon(true);
            later.start();
            later.join(5000);
            assertFalse(later.isAlive());
        } finally {
            // Runs even when an assertion above failed, so the cleaning thread leaves the first
            // close.
            release.countDown();
        }
    }

    @Test
    public void fileUrisWithLocalhostNameLocalFiles(@TempDir Path dir) throws Exception {
        String uri = "file://localhost" + dir.resolve("out.txt").toUri().getRawPath();
        try (OutputStream out = InternalResolver.getOutputStream(uri)) {
            out.write('x');
        }
        assertEquals("x", Files.readString(dir.resolve("out.txt")));
        try (InputStream in = InternalResolver.getInputStream(uri)) {
            assertEquals('x', in.read());
        }
    }

    @Test
    public void xmlNames() {
        // Covers a prefixed name with a hyphen, a dot and a digit, non-ASCII letters after an
        // underscore, a leading digit and an embedded space. The empty string and null return
        // false rather than throwing.
        XMLNameValidator validator = XMLNameValidator.getInstance();
        assertTrue(validator.isXMLName("p:local-name.1"));
        assertTrue(validator.isXMLName("_\u00e9l\u00e8ve"));
        assertFalse(validator.isXMLName("1abc"));
        assertFalse(validator.isXMLName("a b"));
        assertFalse(validator.isXMLName(""));
        assertFalse(validator.isXMLName(null));
    }
}
