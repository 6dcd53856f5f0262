package com.intel.xml.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * 
 * Internal class that manages cleaning up of native resources.
 * It cleans native resources whose owners have been reclaimed by
 * the garbage collector, and all remaining ones on shutdown.
 * 
 */
public final class CleaningManager {
	/**
	 * Created eagerly with the class, so the cleaning thread and the shutdown hook exist before
	 * any resource is registered.
	 */
	private static final CleaningManager INSTANCE = new CleaningManager();

	private final ReferenceQueue m_queue = new ReferenceQueue();
	private final List m_refs = new List();
	
	private final Thread m_cleaningThread;
	
	/**
	 * Once this many references are registered, registration asks for a collection and briefly
	 * waits before adding another.
	 */
	private static final int LIMIT = 2048;
	
	private CleaningManager() {
		Runtime.getRuntime().addShutdownHook(
			new Thread(new Runnable() { 
				public void run() { 
					// Runs while holding the list lock, so no registration or queue cleanup can
					// interleave with the final sweep.
					synchronized(m_refs) {
						List.Item item;				
						while ((item = m_refs.removeLast()) != null) {
							item.cleanup();
						}
					}	
				}
			}, "Cleaning - Shutdown")
		);
		
		m_cleaningThread = new Thread(
			new Runnable() {
				public void run() {
					try {
						while (true) {
							// Blocks until the collector enqueues a reference whose owner has
							// become phantom reachable.
							CleaningReference ref = (CleaningReference)m_queue.remove();
							try{
								synchronized(m_refs) {
									// Removed from the list before cleanup so that the shutdown
									// hook can never close the same resource a second time.
									m_refs.remove(ref);
									// wake up a registering thread waiting for the list to shrink
									m_refs.notifyAll();
								}
								ref.cleanup();
							} finally {	
								// Clearing in finally lets the owner's memory be reclaimed even if
								// close throws.
								ref.clear();
							}
						}
					} catch (InterruptedException e) {
						// An interrupt ends the thread; nothing else stops the loop.
						return;
					}
				}
			}, 
			"Cleaning"
		);
		// Daemon, so this thread never keeps the JVM alive.
		m_cleaningThread.setDaemon(true);
		m_cleaningThread.start();
	}
	
	/**
	 * Register native resources for autoclean
	 * @param resourceOwner
	 * @param resource
	 */
	public void registerNativeResource(Object resourceOwner, NativeResource resource) {		
		synchronized (m_refs) {
			// At the limit the list still grows; the wait only gives the cleaning thread a chance
			// to shrink it first.
			if (m_refs.size() >= LIMIT) {
				// ask for a collection so that unreachable owners get enqueued
				System.gc();
				try {
					// The wait releases the lock so the cleaning thread can remove entries and
					// notify.
					m_refs.wait(2);
				} catch (InterruptedException e) {
					// ignore
				}
			}
			// The reference must be held in the list, or it could itself be collected and would
			// never be enqueued.
			m_refs.add(new CleaningReference(resourceOwner, resource, m_queue));
		}				
	}
	
	/**
	 * returns cleaning manager instance
	 * @return
	 */
	public static CleaningManager getInstance() {
		return INSTANCE;
	}
	
	// phantom reference to the owner that also serves as a list item
	private final static class CleaningReference extends PhantomReference
								  				 implements List.Item {
		private NativeResource m_nativeResource;
		private List.Item m_next = null;
		private List.Item m_previous = null;
		
		public CleaningReference(Object resourceOwner, NativeResource nativeResource, ReferenceQueue queue) {
			super(resourceOwner, queue);
			m_nativeResource = nativeResource;								
		}
		
		/**
		 * Idempotent: the resource is closed at most once, and a second call does nothing.
		 */
		public void cleanup() {
			if (m_nativeResource != null) {
				m_nativeResource.close();
				m_nativeResource = null;
			}
		}
		
		public List.Item getNextSibling() {
			return m_next;
		}

		public List.Item getPreviousSibling() {
			return m_previous;
		}

		public void setNextSibling(List.Item next) {
			m_next = next;
		}

		public void setPreviousSibling(List.Item previous) {
			m_previous = previous;
		}
	}
	
	/**
	 * List class specilized for this purpose
	 * 
	 * - supports adding items
	 * - supports polling last element
	 * - supports removing any element (it would be more efficient if
	 *    we had some method to verify if Item already belongs to the
	 *    List) 
	 * 
	 * Callers synchronize on the list.
	 * Class is not visible outside of the class.
	 *
	 */
	private static class List {			
		/**
		 * Doubly linked node; implementations keep their own sibling links.
		 */
		interface Item {
			Item getPreviousSibling();
			void setPreviousSibling(Item next);
			Item getNextSibling();
			void setNextSibling(Item next);
			void cleanup();
		}
		
		private Item m_last;
		
		private int m_size = 0; 
		
		List() {
			// Sentinel head, so m_last is never null and removeLast can always step back to a
			// previous item.
			m_last = new Item() {
				Item m_next = null;
				
				public Item getNextSibling() {
					return m_next;
				}

				public Item getPreviousSibling() {
					return null;
				}

				public void setNextSibling(Item next) {
					m_next = next;
				}

				public void setPreviousSibling(Item next) {		
				}

				public void cleanup() {					
				}				
			};			
		}
		
		void add(Item item) {
			// No duplicate check: adding an item twice corrupts the links and the count.
			m_size++;
			m_last.setNextSibling(item);
			item.setPreviousSibling(m_last);
			m_last = item;			
		}		
		
		void remove(Item item) {
			assert !isEmpty();
			
			m_size--;
			// The tail must move back before unlinking, or m_last would point at a detached item.
			if (item == m_last) {
				assert m_last.getPreviousSibling() != null;
				m_last = m_last.getPreviousSibling();
				m_last.setNextSibling(null);	
			} else {
				Item prv = item.getPreviousSibling();
				Item nxt = item.getNextSibling();
				// A null previous link means the item was already unlinked.
				if (prv != null) {
					prv.setNextSibling(nxt);
				}
				if (nxt != null) {
					nxt.setPreviousSibling(prv);
				}
			}
			item.setNextSibling(null);
		    item.setPreviousSibling(null);
		}
		
		Item removeLast() {
			if (isEmpty()) {
				return null;
			}
			
			m_size--;
			Item item = m_last;
			// Safe on a non-empty list because the sentinel is always before the first real item.
			m_last = m_last.getPreviousSibling();
			m_last.setNextSibling(null);
			item.setPreviousSibling(null);
			
			return item;
		}		
		
		boolean isEmpty() {
			return m_size == 0;
		}
		
		int size() {
			return m_size;
		}
	}
}
