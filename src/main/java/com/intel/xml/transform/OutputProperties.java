package com.intel.xml.transform;

import com.intel.xml.XMLToolkit;
import com.intel.xml.util.impl.IOUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

/**
 * Helper class to return XSLT stylesheet parser output properties
 * if they are set or default properties if custom one have not been set.
 */
class OutputProperties implements Cloneable {
    /**
     * Static constant for index of METHOD property
     */
    private static final int PR_METHOD = 0;

    /**
     * Static constant for index of VERSION property
     */
    private static final int PR_VERSION = 1;

    /**
     * Static constant for index of OUTPUT property
     */
    private static final int PR_OUTPUT = 2;

    /**
     * Static constant for index of OMIT-XML-DECLARATION property
     */
    private static final int PR_OMIT_XML_DECL = 3;

    /**
     * Static constant for index of STANDALONE property
     */
    private static final int PR_STANDALONE = 4;

    /**
     * Static constant for index of DOCTYPE-PUBLIC property
     */
    private static final int PR_DOCTYPE_PUBLIC = 5;

    /**
     * Static constant for index of DOCTYPE-SYSTEM property
     */
    private static final int PR_DOCTYPE_SYSTEM = 6;

    /**
     * Static constant for index of CDATA-SECTION-ELEMENTS property
     */
    private static final int PR_CDATA_ELEMENTS = 7;

    /**
     * Static constant for index of INDENT property
     */
    private static final int PR_INDENT = 8;

    /**
     * Static constant for index of MEDIA-TYPE property
     */
    private static final int PR_MEDIA_TYPE = 9;

    /**
     * Private HashMap for mapping properties indexes
     */
    private static HashMap prop_index = new HashMap();

    /**
     * Static constant used to map property METHOD value
     * to converter type
     */
    private static String[] PR_METHOD_VALUES = new String[]{
        "xml", "xml", "html", "text"};

    /**
     * List of properties to be returned
     */
    private Properties m_props;

    /**
     *  List of changed properties to be returned
     */
    private Properties m_changedProps;


    /**
     * Returns property index from it's name
     */
    private static int getPropIndex(String name) {
        // An unknown name, or null, maps to -1. isSupported and setProperty both treat -1 as
        // unsupported.
        Object ind = prop_index.get(name);
        return ind == null ? -1 : ((Integer) ind).intValue();
    }

    /**
     * Return true if output property with specified name is supported
     */
    static boolean isSupported(String name) {
        return getPropIndex(name) != -1;
    }

    /**
     * Handle of template output properties structure in C++ code.
     * This is native peer of this class.
     */
    private long m_handle = 0;

    /**
     * Initialize internal structures and load library.
     */
    static {
        // The native library must be ready before getTemplateProperties or any other native call
        // in this class.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                XMLToolkit.loadNativeLibrary();

                XMLToolkit.initNapaLibrary();

                return null;
            }
        });
        prop_index.put(OutputKeys.METHOD,
                new Integer(PR_METHOD));
        prop_index.put(OutputKeys.VERSION,
                new Integer(PR_VERSION));
        // ENCODING is stored under index PR_OUTPUT. These indexes are passed directly to the
        // native getters and setters.
        prop_index.put(OutputKeys.ENCODING,
                new Integer(PR_OUTPUT));
        prop_index.put(OutputKeys.OMIT_XML_DECLARATION,
                new Integer(PR_OMIT_XML_DECL));
        prop_index.put(OutputKeys.STANDALONE,
                new Integer(PR_STANDALONE));
        prop_index.put(OutputKeys.DOCTYPE_PUBLIC,
                new Integer(PR_DOCTYPE_PUBLIC));
        prop_index.put(OutputKeys.DOCTYPE_SYSTEM,
                new Integer(PR_DOCTYPE_SYSTEM));
        prop_index.put(OutputKeys.CDATA_SECTION_ELEMENTS,
                new Integer(PR_CDATA_ELEMENTS));
        prop_index.put(OutputKeys.INDENT,
                new Integer(PR_INDENT));
        prop_index.put(OutputKeys.MEDIA_TYPE,
                new Integer(PR_MEDIA_TYPE));
    }

    /**
     * Helper method to load transform output properties
     * from current loaded stylesheet to initialize it.
     */
    private void loadPropsFromTemplate(long template) {
        m_handle = getTemplateProperties(template);

        // The native METHOD code indexes PR_METHOD_VALUES: 1 gives "xml", 2 "html", 3 "text", and
        // 0 also gives "xml". A code outside 0..3 throws ArrayIndexOutOfBoundsException.
        String method =
                PR_METHOD_VALUES[getIntProperty(m_handle,
                        getPropIndex(OutputKeys.METHOD))];
        m_props.put(OutputKeys.METHOD, method);
        String version = getStringProperty(m_handle,
                getPropIndex(OutputKeys.VERSION));
        // Null or empty native strings leave the key absent, rather than storing "".
        if (null != version && version.length() != 0) {
            m_props.put(OutputKeys.VERSION, version);
        }
        String encoding = getStringProperty(m_handle,
                getPropIndex(OutputKeys.ENCODING));
        if (null != encoding && encoding.length() != 0) {
            m_props.put(OutputKeys.ENCODING, encoding);
        }
        // For OMIT_XML_DECLARATION and STANDALONE, 0 means "no" and any other code means "yes".
        // For INDENT, only 1 means "yes". setProperty writes only 0 or 1, so both rules agree on
        // its values.
        String omit = getIntProperty(m_handle,
                getPropIndex(OutputKeys.OMIT_XML_DECLARATION)) == 0 ?
                "no" : "yes";
        m_props.put(OutputKeys.OMIT_XML_DECLARATION, omit);
        String standalone = getIntProperty(m_handle,
                getPropIndex(OutputKeys.STANDALONE)) == 0 ? "no" :
                "yes";
        m_props.put(OutputKeys.STANDALONE, standalone);
        String publicid = getStringProperty(m_handle,
                getPropIndex(OutputKeys.DOCTYPE_PUBLIC));
        if (null != publicid && publicid.length() != 0) {
            m_props.put(OutputKeys.DOCTYPE_PUBLIC, publicid);
        }
        String systemid = getStringProperty(m_handle,
                getPropIndex(OutputKeys.DOCTYPE_SYSTEM));
        if (null != systemid && systemid.length() != 0) {
            m_props.put(OutputKeys.DOCTYPE_SYSTEM, systemid);
        }
        String cdata = getStringProperty(m_handle,
                getPropIndex(
                        OutputKeys.CDATA_SECTION_ELEMENTS));
        if (null != cdata && cdata.length() != 0) {
            m_props.put(OutputKeys.CDATA_SECTION_ELEMENTS, cdata);
        }
        String indent = getIntProperty(m_handle,
                getPropIndex(OutputKeys.INDENT)) == 1 ? "yes" :
                "no";
        m_props.put(OutputKeys.INDENT, indent);
        String media = getStringProperty(m_handle,
                getPropIndex(OutputKeys.MEDIA_TYPE));
        if (null != media && media.length() != 0) {
            m_props.put(OutputKeys.MEDIA_TYPE, media);
        } else {
            // When the template gives no media type, "text/xml" is reported.
            m_props.put(OutputKeys.MEDIA_TYPE, "text/xml");
        }
    }

    /**
     * Creates a new OutputProperties object using specified xslt template.
     */
    OutputProperties(long template) {
        m_props = new Properties();
        loadPropsFromTemplate(template);
        // m_props keeps the template values. m_changedProps starts as a copy and receives every
        // setProperty call.
        m_changedProps = (Properties) m_props.clone();
    }

    /**
     * m_handle stays 0 here; clone() assigns it. The copy's Properties start from the source's
     * template values, not from its changed ones.
     */
    OutputProperties(OutputProperties oprops) {
        m_props = (Properties) oprops.m_props.clone();
        m_changedProps = (Properties) m_props.clone();
    }

    /**
     * Get a set of transformation properties.
     * Modifying of Properties explicitly does not change any related
     * <code>Transformer</code> property of <code>Transformer</code>.
     *
     * @return Properties transformation properties.
     */
    public Properties getProperties() {
        return m_changedProps;
    }

    /**
     * Set the property of <code>Transformer</code>.
     *
     * @param  name  property string name.
     * @param  value property value.
     * <p/>
     * @throws IllegalArgumentException thrown when incorrect or not
     * supported <code>name</code> is passed in mehtod.
     */
    public void setProperty(String name, String value) {

        // Properties rejects null keys and values, so nulls are refused before any native call.
        if (null == name) {
            throw new IllegalArgumentException("The property name is null.");
        }

        if (null == value) {
            throw new IllegalArgumentException("The property value is null.");
        }

        // Get index and value of the property name.
        int ind = getPropIndex(name);

        if (ind == -1) {
            throw new IllegalArgumentException(
                    "Unsupported property: '" + name + "'");
        }

        if (ind == PR_METHOD) {

            int vl;
            // Method names match case-insensitively. The codes 1, 2 and 3 line up with positions
            // in PR_METHOD_VALUES, so loadPropsFromTemplate reads back the same name.
            if ("xml".equalsIgnoreCase(value)) {
                vl = 1;
            } else if ("html".equalsIgnoreCase(value)) {
                vl = 2;
            } else if ("text".equalsIgnoreCase(value)) {
                vl = 3;
            } else {
                throw new IllegalArgumentException(
                        "METHOD '" + value + "' not supported");
            }

            setIntProperty(m_handle, ind, vl);

        } else if (ind == PR_OUTPUT) {
            // Update OUTPUT substructures.
            if (IOUtils.isASCIICharsetName(value)) {
                // Encoding codes: ASCII is 0, UTF-16 or UTF-16LE is 1, UTF-8 is 2 and ISO-8859-1
                // is 3. Any other encoding is passed by its name.
                setIntProperty(m_handle, ind, 0);
            } else if ("UTF-16".equalsIgnoreCase(value) ||
                    "UTF-16LE".equalsIgnoreCase(value)) {
                setIntProperty(m_handle, ind, 1);
            } else if ("UTF-8".equalsIgnoreCase(value)) {
                setIntProperty(m_handle, ind, 2);
            } else if (IOUtils.isISO8859_1CharsetName(value)) {
                setIntProperty(m_handle, ind, 3);
            } else {
                setStringProperty(m_handle, ind, value);
            }
        } else if (ind == PR_OMIT_XML_DECL ||
                ind == PR_STANDALONE ||
                ind == PR_INDENT) {
            int vl;
            // Any value other than "no" (case-insensitive) is stored as 1, so "false" also means
            // yes.
            if ("no".equalsIgnoreCase(value)) {
                vl = 0;
            } else {
                vl = 1;
            }
            setIntProperty(m_handle, ind, vl);
        } else {
            // ind equals getPropIndex(name) here. The remaining string properties are passed
            // through unchanged.
            setStringProperty(m_handle, getPropIndex(name), value);
        }

        // The change is recorded only after the native update. An exception above leaves
        // m_changedProps untouched.
        m_changedProps.put(name, value);
    }

    /**
     * Clones this object together with its native peer.
     */
    public synchronized Object clone() {
        // The native structure is copied, so the two objects never share a handle and each
        // finalize destroys its own.
        OutputProperties prop = new OutputProperties(this);
        prop.m_handle = cloneProperties(m_handle);
        return prop;
    }

    /**
     * Get native peer of this object
     */
    long getHandle() {
        return m_handle;
    }
        
    protected void finalize() throws Throwable {
        // Zeroing the handle lets destroy run at most once. An object made only by the copy
        // constructor has handle 0 and skips it.
        if (0 != m_handle) {
            destroy(m_handle);
            m_handle = 0;
        }
    }    

    ////////////////////////////////////////////////////////////////////////////////////////
    // native methods

    /**
     * Destroys the native output properties structure
     */
    private static native void destroy(long dptr);
    
    /**
     * Get template properties
     */
    private native int getIntProperty(long dptr, int index);

    /**
     * Get template properties
     */
    private native String getStringProperty(long dptr, int index);

    /**
     * Get template properties
     */
    private native long getTemplateProperties(long dptr);

    /**
     * Clone array of template properties
     */
    private native long cloneProperties(long dptr);

    /**
     * Set template properties
     */
    private native void setIntProperty(long dptr, int index, int value);

    /**
     * Set template properties
     */
    private native void setStringProperty(
            long dptr,
            int index, String value);
}
