package com.intel.xml.util.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

/**
 * This class contains helper methods for IO operations 
 */
public final class IOUtils {
    /** File schema */
    private static final String FILE_SCHEMA = "file:";


    /**
     * Read content from specified InputStream into ByteBuffer.
     * Data are stored from the current ByteBuffer position up to its limit. 
     * Position related thread safety should be provided by caller if necessary.
     * 
     * Reads until the buffer is full or the end of the stream is reached.
     * 
     * @param is
     * @param buffer
     * @return number of bytes successfully acquired from the stream
     *         or -1 if end of the InputStream is reached.
     * @throws IOException
     */
    public static int readIntoIndirectBufferAMAP(InputStream is, ByteBuffer buffer) throws IOException { 

        // Requires a heap buffer with an accessible array.
        final byte []array = buffer.array();
        // The array index is the buffer position shifted by the array offset.
        int pos = buffer.arrayOffset() + buffer.position();
        // Reading is capped at remaining(), so the limit is never passed.
        int capacity = buffer.remaining();

        int n;
        // Keeps reading across short reads until the buffer is full or the stream ends.
        while ((n = is.read(array, pos, capacity)) != -1 ) {            
            capacity -= n;
            pos += n;
            if (capacity == 0)
                break;            
        }

        // Returns -1 only when no bytes were read at all, not merely when the stream ended.
        if ((n = pos - buffer.arrayOffset() - buffer.position()) != 0) {
            // advance the buffer position by the number of bytes read
            buffer.position(pos - buffer.arrayOffset());            
            return n;
        } 

        return -1;
    }

    /**
     * Checks whethre {@code String} contains a name of ASCII charset.
     *  
     * @param encodingName A name of encoding
     * @return {@code true}Ifa name is a name of ASCII, {@code false} - otherwise
     */
    public static boolean isASCIICharsetName(String encodingName) {
        // Case-insensitive match against a fixed list of names for ASCII.
        return "ASCII".equalsIgnoreCase(encodingName) ||
                "US-ASCII".equalsIgnoreCase(encodingName) ||
                "ANSI_X3.4-1968".equalsIgnoreCase(encodingName) ||
                "iso-ir-6".equalsIgnoreCase(encodingName) ||
                "ANSI_X3.4-1986".equalsIgnoreCase(encodingName) ||
                "ISO646-US".equalsIgnoreCase(encodingName) ||
                "us".equalsIgnoreCase(encodingName) ||
                "IBM367".equalsIgnoreCase(encodingName) ||
                "cp367".equalsIgnoreCase(encodingName) ||
                "csASCII".equalsIgnoreCase(encodingName);
    }

    /**
     * Checks whethre {@code String} contains a name of ISO8859_1 charset.
     *  
     * @param encodingName A name of encoding
     * @return {@code true}Ifa name is a name of ISO8859_1, {@code false} - otherwise
     */
    public static boolean isISO8859_1CharsetName(String encodingName) {
        // Case-insensitive match against a fixed list of names for ISO-8859-1.
        return "ISO-8859-1".equalsIgnoreCase(encodingName) ||
                "ISO_8859-1".equalsIgnoreCase(encodingName) ||
                "iso-ir-100".equalsIgnoreCase(encodingName) ||
                "latin1".equalsIgnoreCase(encodingName) ||
                "l1".equalsIgnoreCase(encodingName) ||
                "IBM819".equalsIgnoreCase(encodingName) ||
                "CP819".equalsIgnoreCase(encodingName) ||
                "csISOLatin1".equalsIgnoreCase(encodingName);
    }

    /**
     * Strips the "file:" prefix and extra leading slashes from a system id.
     * 
     * @param systemId
     * @return the file name, or null for a null or empty system id
     */
    public static String systemIdToFileName(String systemId) {

        if (systemId == null || systemId.length() == 0) {
            return null;
        }

        String fileName = systemId;

        if (fileName.startsWith(FILE_SCHEMA)) {
            int offset = FILE_SCHEMA.length();
            // there should be at least three '/' in most cases
            int len = fileName.length();
            while (offset < len && fileName.charAt(offset) == '/')
                ++offset;
            // if we have skipped something and File.separatorChar is '/'
            // let it keep one
            if (offset > FILE_SCHEMA.length() && File.separatorChar == '/') {
                // On '/' systems one slash is kept, giving "/tmp/a.xml".
                offset--;
            }
            fileName = fileName.substring(offset);
        }
        return fileName;
    }

    /**
     * Converts <code>systemId</code> to a base directory URI. If a <code>systemId</code>
     * is a valid URI the base directory is extracted. If the <code>systemId</code> is
     * relative filepath or if it's not a valid URI the base directory is specified relative to 
     * "user.dir" system property: user.dir + "/systemId". 
     *  
     * @param systemId The URI of a resource to use for constructing base directory path
     * @return The absolute path of a directory from which the specified <code>systemId</code> can be accessed
     */
    public static String getBaseDir(String systemId) {
        // The fallback directory for empty ids, non-file schemes and unparseable ids.
        String baseDir = System.getProperty("user.dir", ".");
        File baseDirFile = null;
        if(systemId == null || systemId.length() == 0) {
            baseDirFile = new File(baseDir);
        }
        else {
            try {
                URI uri = new URI(systemId);
                if(!uri.isAbsolute()) {
                    // Relative URIs resolve against the working directory.
                    uri = InternalResolver.BASE_URI.resolve(uri);
                }
                if(!"file".equals(uri.getScheme())) {
                    baseDirFile = new File(baseDir);
                }
                else {
                    uri = InternalResolver.fileUriWithoutAuthority(uri);
                    baseDirFile = new File(uri).getParentFile();
                }
            }
            catch(URISyntaxException e) {
                // Strings that are not valid URIs are treated as plain file paths.
                baseDirFile = new File(systemId);
                if(!baseDirFile.isAbsolute()) {
                    baseDirFile = new File(baseDir, systemId);
                }
                // Parent of a relative path can be null only if the id has no parent.
                baseDirFile = baseDirFile.getParentFile();
            }
        }
        return baseDirFile.getAbsolutePath();
    }
    
    public static void createNewFile(String fileName) throws IOException {
        File file = new File(fileName);
        File parent = file.getParentFile();
        // a name without a parent is placed in the current directory ("user.dir")
        if(parent == null) {
            // A bare name has no parent, so it is rebuilt under the working directory.
            parent = new File(System.getProperty("user.dir", "."));            
            file = new File(parent, fileName);
        }
        if (!parent.exists()) {
            // this creates a parent directory if necessary
            if(!parent.mkdirs()) {
                throw new IOException("Failed to create file: " + parent.getAbsolutePath());
            }
        }
        // The return value is ignored; an existing file is not an error.
        file.createNewFile();
    }
    
}
