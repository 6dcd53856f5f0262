package com.intel.xml;

/**
 * 
 * Loads the native core library, once for the whole process.
 *
 */
public final class XMLToolkit {
    /**
     * The name of the native core library, looked up in java.library.path.
     */
    private final static String LIBRARY_NAME = "xmlcore";

    /**
     * Both flags are guarded by the class lock, since every method that reads or sets them is
     * static synchronized.
     */
    private static boolean m_loaded = false;

    private static boolean m_napaInitialized = false;

    private XMLToolkit() {
    }

    /**
     * Loads the native library; later calls return at once.
     */
    public static synchronized void loadNativeLibrary() {
        if (m_loaded) {
            return;
        }
        try {
            System.loadLibrary(LIBRARY_NAME);
        } catch (UnsatisfiedLinkError e) {
            // The new error names the platform file name from mapLibraryName and the search path;
            // initCause keeps the first error as its cause.
            UnsatisfiedLinkError error = new UnsatisfiedLinkError("Can not load the native library "
                    + System.mapLibraryName(LIBRARY_NAME) + " from java.library.path="
                    + System.getProperty("java.library.path"));
            error.initCause(e);
            throw error;
        }
        // Set only after loadLibrary returns, so a failed load leaves the flag false and a later
        // call tries again.
        m_loaded = true;
    }

    /**
     * Loads the native library, then sets the transform engine up once.
     */
    public static synchronized void initNapaLibrary() {
        // initNapa is native, so the library must be loaded before it runs.
        loadNativeLibrary();
        if (!m_napaInitialized) {
            initNapa();
            // Set only after initNapa returns, so it runs at most once per process unless it
            // throws.
            m_napaInitialized = true;
        }
    }

    private static native void initNapa();
}
