package com.intel.xml.util.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

/**
 * This class is used to resolve URI.
 * 
 *
 */
public class InternalResolver {
    /** base URI **/
    public static final URI BASE_URI = new File(System.getProperty("user.dir", ".")).toURI();

    /**
     * Returns InputStream which is created from specified systemId.
     * 
     * @param systemId String path to source
     * @return href InputStream
     * @throws MalformedURLException
     * @throws IOException
     */
    public static InputStream getInputStream(String systemId) throws MalformedURLException, IOException {
        InputStream iStream = null;
        if (null != systemId) { 
            try {
                URI uri = new URI(systemId);
                if(!uri.isAbsolute()) {
                    // Relative ids resolve against the working directory, not the caller's
                    // document.
                    uri = BASE_URI.resolve(uri);
                }
                
                if("file".equals(uri.getScheme())) {
                    // Host-style file URIs are rewritten into plain paths because File(URI)
                    // rejects an authority.
                    uri = fileUriWithoutAuthority(uri);
                    iStream = new FileInputStream(new File(uri));
                }
                else {
                    URLConnection connection = uri.toURL().openConnection();
                    if (connection instanceof HttpURLConnection) {
                        // HTTP connections are refused; other URL schemes are opened.
                        throw new IOException("Http protocol is not supported!");
                    }
                    iStream = connection.getInputStream();
                }
            }
            catch(URISyntaxException e) {
                // Unparseable ids fall back to file names with any "file:" prefix stripped.
                iStream = new FileInputStream(IOUtils.systemIdToFileName(systemId));
            }
        }
        // Null when systemId is null.
        return iStream;
    }

    /**
     * Returns OutputStream which is created from specified systemId.
     * 
     * @param systemId String path to target
     * @return OutputStream, or null for a null systemId
     * @throws MalformedURLException
     * @throws IOException
     */
    public static OutputStream getOutputStream(String systemId) throws MalformedURLException, IOException {
        OutputStream oStream = null;
        if (systemId != null) {
            try {
                URI uri = new URI(systemId);
                if(!uri.isAbsolute()) {
                    uri = BASE_URI.resolve(uri);
                }
                
                if("file".equals(uri.getScheme())) {
                    uri = fileUriWithoutAuthority(uri);
                    oStream = new FileOutputStream(new File(uri));
                }
                else {
                    URLConnection connection = uri.toURL().openConnection();                
                    // Required before getOutputStream on a URLConnection.
                    connection.setDoOutput(true);
                    oStream = connection.getOutputStream();
                }
            }            
            catch(URISyntaxException e) {                
                oStream = new FileOutputStream(IOUtils.systemIdToFileName(systemId));
            }
        }
        return oStream;
    }

    /**
     * A file URI with an authority as a plain path URI that File(URI) takes: localhost names a
     * local path, another host the UNC path //host/path (written with an empty authority, as
     * File.toURI does). A URI without an authority is returned as it is.
     */
    public static URI fileUriWithoutAuthority(URI uri) throws URISyntaxException {
        if (uri.getAuthority() == null) {
            return uri;
        }
        String path = "localhost".equalsIgnoreCase(uri.getAuthority()) ? uri.getPath()
                : "////" + uri.getAuthority() + uri.getPath();
        return new URI("file", null, path, null);
    }
}
