package com.intel.xml.transform;

import com.intel.xml.util.Destroyable;

/**         
 * Class for transferring parameters from Transformer to Xslt transform
 */
public class TemplateParameters implements Destroyable {
    /**
     * Handle of parameters structure in C++ code.
     * This is native peer of this class.
     */
    private long m_handle;
    
    /**
     * Create parameters from specified size
     */
    TemplateParameters(int size) {
        // This object owns the native structure until destroy() releases it.
        m_handle = createParameters(size);
    }
    
    /**   
     * Get parameters handle
     *    
     * @return parameters handle
     */
    public long getHandle() {
        return m_handle;
    }
    
    /**   
     * Add string parameter
     *    
     * @param key  parameters key
     * @param value parameters value
     */  
    public void addString(String key, String value) {
        // The add methods must not be called after destroy(), because the handle is then 0.
        addStringParameter(m_handle, key, value);
    }
    
    /**   
     * Add number parameter
     *    
     * @param key  parameters key
     * @param value parameters value
     */  
    public void addNumber(String key, double value) {
        addNumberParameter(m_handle, key, value);
    }
    
    /**   
     * Add object parameter
     *    
     * @param key  parameters key
     * @param value parameters value
     */  
    public void addObject(String key, Object value) {
        addObjectParameter(m_handle, key, value);
    }

    /**
     * Destroy handle of parameters
     */
    public void destroy() {
        // Repeated calls are harmless: the handle is zeroed after the first release, so an
        // explicit destroy() followed by finalize frees only once.
        if (0 != m_handle) {
            destroy(m_handle);
            m_handle = 0;
        }
    }

    /**
     * Destroy handle of parameters
     */
    protected void finalize() throws Throwable {
        // Frees the native structure if destroy() was never called.
        destroy();
    }

    /**
     * True once destroy() has run.
     */
    public boolean isDestroyed() {
        return 0 == m_handle;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // native memmbers

    /**   
     * Create parameters from specified size
     *    
     * @param size parameters size
     */  
    private native long createParameters(int size);

    /**   
     * Add number parameter
     *    
     * @param handle  parameters handle
     * @param key parameters key
     * @param value parameters value
     */  
    private native void addNumberParameter(
                    long handle, String key, double value);
    
    /**   
     * Add string parameter
     *    
     * @param handle  parameters handle
     * @param key parameters key
     * @param value parameters value
     */  
    private native void addStringParameter(
                    long handle, String key, String value);

    /**
     * Add object parameter
     *
     * @param handle  parameters handle
     * @param key parameters key
     * @param value parameters value
     */
    private native void addObjectParameter(
            long handle, String key, Object value);

    /**
     * Destroy handle of parameters
     */    
    private native void destroy(long handle);
}
