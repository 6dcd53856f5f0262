package com.intel.xml.util;

/**
 * 
 * Internal interface that is implemented by
 * objects that need to be destroyed.
 *
 */
public interface Destroyable {
	/**
	 * Releases what the object holds.
	 */
	void destroy();
	/**
	 * True once destroy has run.
	 */
	boolean isDestroyed();		
}
