/*
 * Wraps a native document handle so close passes it to ESIIBuilder.destroyDocument once; the
 * synchronized flag makes later closes do nothing.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.esii.ESIIBuilder;
import com.intel.xml.util.NativeResource;

/**
 * Decorate native resources to allow them to be properly closed
 *
 */
public final class EventStreamResource implements NativeResource {
    private long m_handle = 0;
        
    private boolean isDestoried = false;

    
	public EventStreamResource(long handle) {
		super();
		m_handle = handle;
	}
	
	public synchronized void close() {
		if (!isDestoried) {
			ESIIBuilder.destroyDocument(m_handle);
			isDestoried = true;			
		}
	}
}
