/*
 * Links each native resource to a phantom reference on its owner, so the resource is closed once
 * the owner becomes unreachable. A daemon thread started in the static initializer blocks on the
 * shared queue, while drain() forces a collection and empties the queue on the caller's thread.
 * Registration, removal and both cleaning paths update the list and the identity map together
 * under the m_refs lock.
 */
package com.intel.xml.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.IdentityHashMap;
import java.util.LinkedList;

/**
 * 
 * Cleans native resources of reclaimed owners and allows
 * draining the reference queue on demand.
 *
 */
public final class DrainCleaningManager {	
	private final static ReferenceQueue m_queue = new ReferenceQueue();
	private final static LinkedList m_refs = new LinkedList();
	/**
	 * Keyed by identity, so resources that are equal() still get separate entries; registering one
	 * resource twice replaces its map entry while the list keeps both references.
	 */
	private final static IdentityHashMap m_res2refs = new IdentityHashMap(128);
	
	private final static Thread m_cleaningThread;

	/**
	 * Volatile so registering threads see drain() start and end without taking a lock.
	 */
	private static volatile boolean m_draining = false;
	
	private DrainCleaningManager() {
		Runtime.getRuntime().addShutdownHook(
			new Thread(new Runnable() { 
				public void run() {
					synchronized(m_refs) {
						CleaningReference ref;
						while ((m_refs.size() != 0) && ((ref = (CleaningReference)m_refs.removeLast()) != null)) {
							ref.cleanup();
						}
						m_res2refs.clear();
					}
				}
			}, "Cleaning - Shutdown")
		);
	}
	
	static {
		m_cleaningThread = new Thread(
			new Runnable() {
				public void run() {
					try {
						while (true) {
							CleaningReference ref = (CleaningReference)m_queue.remove();
							try{
								synchronized(m_refs) {
									m_refs.remove(ref);
									// Must run before cleanup(), which nulls m_nativeResource;
									// otherwise the map lookup key would be null and the entry
									// would stay.
									m_res2refs.remove(ref.m_nativeResource);
								}
								// Closed outside the lock so a slow close() does not block
								// registration; clear() still runs if close() throws.
								ref.cleanup();
							} finally {
								ref.clear();
							}
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}, 
			"Cleaning"
		);
		m_cleaningThread.setDaemon(true);
		m_cleaningThread.start();		
	}	
	
	public static void drain() {
		m_draining = true;
		try {
			System.gc();
			System.runFinalization();
			
			// poll() does not block, so the loop ends once the queue is empty; references the
			// daemon thread takes first are not seen here.
			CleaningReference ref = (CleaningReference)m_queue.poll();
			
			while (ref != null) { 		
				try{
					synchronized (m_refs) {
						m_refs.remove(ref);
						m_res2refs.remove(ref.m_nativeResource);
					}
					ref.cleanup();
				} finally {
					ref.clear();
				}
				ref = (CleaningReference)m_queue.poll();
			}
		} finally {
			m_draining = false;
		}
	}
	
	public static void registerNativeResource(Object resourceOwner, NativeResource resource) {		
		// Waits in 2 ms sleeps and swallows interrupts until drain() resets the flag.
		while (m_draining) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				// ignore
			}
		}
		
		final CleaningReference ref = new CleaningReference(resourceOwner, resource, m_queue);
		
		synchronized (m_refs) {			
			m_res2refs.put(resource, ref);
			m_refs.add(ref);
		}
	}
	
	public static void removeNativeResource(NativeResource resource) {		
		CleaningReference ref;
		// Looked up and removed under the lock, as every change of the maps is made.
		synchronized (m_refs) {
			ref = (CleaningReference)m_res2refs.remove(resource);
			if (ref != null) {
				m_refs.remove(ref);
			}
		}
		
		// Null when the resource was never registered or was already removed, so nothing is
		// closed.
		if (ref != null) {
			try {
				ref.cleanup();
			} finally {
				ref.clear();
			}
		}
	}
	
	private final static class CleaningReference extends PhantomReference {
		private NativeResource m_nativeResource;
		
		public CleaningReference(Object resourceOwner, NativeResource nativeResource, ReferenceQueue queue) {
			super(resourceOwner, queue);
			m_nativeResource = nativeResource;								
		}
		
		public void cleanup() {
			if (m_nativeResource != null) {
				m_nativeResource.close();
				m_nativeResource = null;
			}
		}
		
	}
}
