/*
 * Holds whitespace-stripping rules and answers whether an element's whitespace is stripped. load
 * fills three tables from paired arrays: exact (uri, name) rules, per-namespace wildcards keyed by
 * URI, and one global wildcard. matchElement gathers the candidates for an element and keeps the
 * one with the smallest precedence number, then reports its strip flag.
 */
package com.intel.xml.esii.impl;

import java.util.Hashtable;

public final class WSStripInfo {
	
	private Hashtable<StripInfoKey,StripInfoValue> m_map;
	private Hashtable<String,StripInfoValue> m_wildcardmap;
	public StripInfoValue m_wildcard;
	public boolean m_empty;

	public boolean hasWildCard() {
		return (m_wildcard != null); }
	public boolean empty() { return m_empty; }
	
	/** Constructor */
	public WSStripInfo() {
		m_map = new Hashtable<StripInfoKey,StripInfoValue>();
		m_wildcardmap = new Hashtable<String,StripInfoValue>();
		m_wildcard = null;
		m_empty = true;
	}
	
	/** Initializes the map of bits if multiple ones: pairs: bit# and precedence number */
	public boolean load(String[] qnames, long[] strips) {
		// Arrays must be non-empty, even-length and equal in length; qnames holds (uri, name)
		// pairs and strips holds (strip flag, precedence) pairs.
		if (qnames.length == 0 || ((qnames.length%2) == 1) || qnames.length != strips.length)
			return false;
		for (int i = 0; i < qnames.length/2; i++) {
			StripInfoValue value = new StripInfoValue(strips[2*i], strips[2*i+1]);
			if (qnames[2*i+1].compareTo("*") == 0) {
				// A "*" name with an empty URI is the global wildcard; a later one replaces an
				// earlier one.
				if (qnames[2*i].length() != 0)
					m_wildcardmap.put(qnames[2*i], value);
				else
					m_wildcard = value;
			} else {
				StripInfoKey key = new StripInfoKey(qnames[2*i], qnames[2*i+1]);
				m_map.put(key, value);
				
				StripInfoValue val = m_map.get(key);
				int x = 0;
			}
			m_empty = false;
		}
		//scaffolding
		StripInfoKey key = new StripInfoKey("", "book");
		StripInfoValue val = m_map.get(key);
		return true;
	}
	
	/** Tells whether whitespace is stripped for the element */
	public boolean matchElement(String uri, String name) {
		if (uri == null) uri = "";
		StripInfoKey key = new StripInfoKey(uri, name);
		return matchElement(key);
	}

	public boolean matchElement(StripInfoKey key) {
		if (key == null) return false;
		StripInfoValue value = m_map.get(key);
		StripInfoValue wildcardvalue = m_wildcardmap.get(key.m_uri);
		StripInfoValue result = null;
		if (value != null)
			result = value;
		// Strict less-than keeps the more specific rule on equal precedence. For example, with
		// exact rule (strip 0, precedence 2) and wildcard (strip 1, precedence 5), 5 < 2 fails, so
		// the exact rule wins and the result is false.
		if (wildcardvalue != null) {
			if (result != null) {
				// precedence of the namespace wildcard against the exact name
				if (wildcardvalue.m_ipred < result.m_ipred)
					result = wildcardvalue;
			} else
				result = wildcardvalue;
		}
		if (m_wildcard != null) {
			if (result != null) {
				// comparison with *
				if (m_wildcard.m_ipred < result.m_ipred)
					result = m_wildcard;
			} else
				result = m_wildcard;
		}
		// True if the selected rule HAD a positive strip indicator
		if (result != null && result.m_isStrip != 0) return true;
		return false;
	}
	public final class StripInfoKey {
		public String m_uri;
		public String m_name;
		public StripInfoKey(String uri, String name){
			m_uri = uri;
			m_name = name;
		}
		/**
		 * Hashes on the name alone; equals also compares the URI, so same-named keys in different
		 * namespaces stay distinct.
		 */
		public int hashCode() {
			return m_name.hashCode();
		}
		public boolean equals(Object obj) {
			if (!(obj instanceof StripInfoKey)) return false;
			StripInfoKey key = (StripInfoKey) obj;
			if (m_name.compareTo(key.m_name) == 0 && m_uri.compareTo(key.m_uri) == 0) return true;
			return false;
		}
	}
	public final class StripInfoValue {
		public long m_isStrip; //nonzero when whitespace is stripped
		public long m_ipred; //predecence level of the rule
		StripInfoValue(long strip, long ipred) {
			m_isStrip = strip;
			m_ipred = ipred;
		}
	}
}
