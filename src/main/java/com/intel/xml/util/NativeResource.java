package com.intel.xml.util;

/**
 * This interface should be implemented by objects that
 * hold native resources
 */
public interface NativeResource {
	/**
	 * Releases the native resource held by the implementer.
	 */
	void close();
}
