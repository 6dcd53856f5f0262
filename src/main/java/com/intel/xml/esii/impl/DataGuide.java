package com.intel.xml.esii.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DataGuide data guide} for an <link>EventStream</link>. It manages
 * that data guide by allowing lookup of existing entries and by allowing the
 * creation of new entries.
 */
final class DataGuide {

	/** The list of entries. The first entry is the root. */
	private final List/* <DataGuideEntry> */m_entries = new ArrayList(128);

	/**
	 * Constructs a new data guide containing only the root entry.
	 */
	public DataGuide() {
		// Index 0 is reserved for the root, so newEntry ids start at 1 and match list positions.
		m_entries.add(0, new DataGuideEntry(null, 0, DataGuideEntry.DG_ROOT, 0, null, 0, null));
	}

	/**
	 * Gets a <link>DataGuideEntry</link> containing the data associated with
	 * the requested id. This will return <link>null</link> if no such entry
	 * exists.
	 * 
	 * @param id
	 *            The id for the requested data.
	 * @return the entry or <link>null</link> if no entry for this data.
	 */
	public DataGuideEntry getEntry(int id) {
		// Ids are list indices; a negative id throws IndexOutOfBoundsException rather than
		// returning null.
		return m_entries.size() > id ? (DataGuideEntry) m_entries.get(id) : null;
	}

	/**
	 * Creates a new entry for the data guide with the specified data.
	 * 
	 * @param parent
	 *            The parent of the new data.
	 * @param type
	 *            The type for the new data.
	 * @param uriId
	 *            The uri id for the new data.
	 * @param uri
	 *            The uri for the new data.
	 * @param nameId
	 *            The name id for the new data.
	 * @param name
	 *            The name for the new data.
	 * @return The resultant <link>DataGuideEntry</link>.
	 */
	public DataGuideEntry newEntry(final DataGuideEntry parent, final byte type,
			final int uriId, final String uri, final int nameId, final String name) {
		// The id is the next list index, so ids are dense and follow creation order; entries are
		// never removed.
		final int id = m_entries.size();
		final DataGuideEntry entry = new DataGuideEntry(parent, id, type, uriId, uri,
				nameId, name);
		// No need to add the entry to its parent. This will be done by the entry
		// constructor.
		m_entries.add(id, entry);
		return entry;
	}
}
