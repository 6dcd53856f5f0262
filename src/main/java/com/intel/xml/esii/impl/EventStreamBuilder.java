/*
 * Serializes a sequence of XML events into binary records packed into fixed atoms (ByteBuffers)
 * supplied by an EventStream. Each record is framed by its length as a VarLong both before and
 * after the body, so it can be stepped over forward or backward. Text, comment, PI and attribute
 * records too long for the current atom are cut to fill it exactly, and the rest follows in
 * continuation records. Symbol, data guide and some continuation records carry a metalink slot
 * that is back-patched with the distance to the next such record, and start elements carry a link
 * patched when the matching end element is written. Calls run writeStartDocument, then balanced
 * start/end element and content calls, then writeEndDocument, which flips the last atom for
 * reading.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.util.impl.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventStreamBuilder {
	/**
	 * Width in bytes of the link slot that a start element reserves and writeEndElement fills.
	 */
	private static final int ELEMENT_LINK_LENGTH = 2;
	/**
	 * Largest distance a link of ELEMENT_LINK_LENGTH bytes can hold; ends farther from their start
	 * get a link of 0.
	 */
	private static final int ELEMENT_LINK_MAX_DIST = (int) VarLong
			.maxValue(ELEMENT_LINK_LENGTH);
	/**
	 * Offset from a record's first byte to its link slot; the constructor also uses it to locate
	 * the metalink field inside METALINK_RECORD.
	 */
	private static final int ELEMENT_LINK_OFFSET = 2;

	/**
	 * Length 1, opcode, length 1: a record with no body.
	 */
	private static final byte[] END_DOCUMENT = { 1, EventStream.ESII_ENDDOCUMENT, 1 };

	/**
	 * Space reserved before an end element record; METALINK_RECORD is also sized to this.
	 */
	private static final int END_ELEMENT_MAX_RECORD_LENGTH = 5;

	/**
	 * Space reserved per namespace record when checking atom capacity.
	 */
	private static final int NAMESPACE_MAX_LENGTH = 13;

	/**
	 * Zeros used to pad the tail of an atom and to write empty link and metalink placeholders.
	 */
	private static final byte[] FILLER = new byte[1024];

	private static final Logger LOG = Logger
			.getLogger(EventStreamBuilder.class.getName());

	/**
	 * Largest distance a metalink field can hold; when the previous slot is farther away it stays
	 * zero.
	 */
	private static final int METALINK_MAX_DIST = (int) VarLong
			.maxValue(EventStream.StreamingVersion.METALINK_FIELD_LENGTH);

	private static final byte[] START_DOCUMENT = { 1, EventStream.ESII_STARTDOCUMENT, 1 };

	private static final byte[] METALINK_RECORD;

	static {
		// Layout: length byte 3, opcode, zero metalink field, then the same length byte as
		// trailer.
		METALINK_RECORD = new byte[END_ELEMENT_MAX_RECORD_LENGTH];
		int pos = 0;
		METALINK_RECORD[pos++] = 3;
		METALINK_RECORD[pos++] = EventStream.ESII_METALINK;
		System.arraycopy(FILLER, 0, METALINK_RECORD, pos, EventStream.StreamingVersion.METALINK_FIELD_LENGTH);

		METALINK_RECORD[METALINK_RECORD.length - 1] = METALINK_RECORD[0];
	}

	/**
	 * Atom currently being filled; its position is the write cursor.
	 */
	private ByteBuffer m_atom = null;

	/**
	 * Last event kind; it is assigned only inside assert statements, so it is tracked only when
	 * assertions are enabled.
	 */
	private int m_currentEvent = -1;

	private final DataGuide m_dataGuide = new DataGuide();

	/**
	 * Current node in the data guide tree; start elements descend to a child entry and end
	 * elements return to the parent.
	 */
	private DataGuideEntry m_dataGuideEntry = m_dataGuide.getEntry(0);

	/**
	 * Keeps track of element starts that have not been matched with an end
	 * element.
	 */
	private final IntStack m_elementLag = new IntStack();

	private final CharsetEncoder m_encoder = EventStream.CHARSET.newEncoder();

	/**
	 * Highest symbol id already emitted; writeSymbolIfNeeded skips any id at or below it.
	 */
	private int m_lastSymbolId = -1;

	/**
	 * Absolute position in the current atom of the metalink field still waiting for its distance,
	 * or -1 when there is none to patch.
	 */
	private int m_metalinkLag = -1;

	/**
	 * Innermost namespace scope; addNamespace opens a child scope and writeEndElement returns to
	 * the parent.
	 */
	private NamespaceScope m_nsScope = new NamespaceScope();

	/**
	 * One entry per open element: the id of the scope it opened, or NS_SCOPE_NONE; the
	 * constructor's entry stands for the root scope.
	 */
	private final IntStack m_nsScopeIds = new IntStack();

	/**
	 * Counter for new scope ids; the pre-increment in addNamespace makes the first opened scope id
	 * 2.
	 */
	private int m_nsScopeIndex = 1;

	private final EventStream m_stream;

	private final byte[] m_workBuffer = new byte[1024];

	/**
	 * Views the same array as m_workBuffer, so bytes built in one must be copied into the atom
	 * before the other is refilled.
	 */
	private final ByteBuffer m_workByteBuffer = ByteBuffer.wrap(m_workBuffer);

	/**
	 * Scratch VarLongs reused across records; each use sets a value before writing, except the
	 * repeated scope id in StartElement.write.
	 */
	private final VarLong m_workId = new VarLong();

	private final VarLong m_workLength = new VarLong();

	private final VarLong m_workLong = new VarLong();

	public EventStreamBuilder(final EventStream stream) throws Exception {
		m_stream = stream;

		// The first atom is set little-endian, matching putShort in attribute records, and cleared
		// before the signature goes in.
		m_atom = m_stream.nextAtom(true);
		m_atom.order(ByteOrder.LITTLE_ENDIAN);
		m_atom.clear();

		m_atom.put(EventStream.ESII_SIGNATURE);

		// reserve space at the beginning of the atom for a metalink,
		// and put a metalink record at the beginning of this atom.
		m_metalinkLag = m_atom.position() + ELEMENT_LINK_OFFSET;
		// The first symbol, data guide or end document record patches the metalink field of this
		// record through writeMetalink.
		m_atom.put(METALINK_RECORD);

		// Bottom entry of the scope stack; end elements only pop entries pushed by start elements.
		m_nsScopeIds.push(m_nsScope.getId());
	}

	/**
	 * Each call returns a new StartElement bound to this builder; reset lets the same instance
	 * describe further elements.
	 */
	public final StartElement newStartElement() {
		return new StartElement();
	}

	public void writeCharacters(final char[] text, final int start,
			final int len) throws Exception {
		// Zero-length text produces no record.
		if (len == 0)
			return;

		if (LOG.isLoggable(Level.FINER))
			LOG.finer("write length =" + len);

		writeText(EventStream.ESII_TEXT, CharBuffer.wrap(text, start, len));
	}

	public void writeCharacters(final CharBuffer text) throws Exception {
		if (!text.hasRemaining())
			return;

		writeText(EventStream.ESII_TEXT, text);
	}

	public void writeCharacters(final String text) throws Exception {
		if (text.length() == 0)
			return;

		writeText(EventStream.ESII_TEXT, CharBuffer.wrap(text));
	}

	/**
	 * Unlike writeCharacters, an empty comment still produces a record with an empty body.
	 */
	public void writeComment(final String data) throws Exception {
		writeText(EventStream.ESII_COMMENT, CharBuffer.wrap(data));
	}

	public void writeEndDocument() throws Exception {
		assert m_currentEvent == EventStream.EVENT_END_ELEMENT
				|| m_currentEvent == EventStream.EVENT_CHARACTERS
				|| m_currentEvent == EventStream.EVENT_COMMENT;

		// The event is recorded through an assignment inside assert, so tracking, like the checks,
		// happens only with assertions enabled.
		assert (m_currentEvent = EventStream.EVENT_END_DOCUMENT) == EventStream.EVENT_END_DOCUMENT;

		// Room is secured first so the metalink patch and the final record land in the same atom.
		ensureCapacity(END_DOCUMENT.length, true);
		// Patches the previous slot to point at this record; the slot position it computes is
		// discarded on the next line because END_DOCUMENT has no metalink field.
		writeMetalink(1);
		m_metalinkLag = -1;
		m_atom.put(END_DOCUMENT);
		// Setting the limit then flipping leaves the atom readable from 0 to the last written
		// byte.
		m_atom.limit(m_atom.position());
		m_atom.flip();
	}

	public void writeEndElement() throws Exception {
		assert m_currentEvent != -1 && m_currentEvent != EventStream.EVENT_END_DOCUMENT;

		assert (m_currentEvent = EventStream.EVENT_END_ELEMENT) == EventStream.EVENT_END_ELEMENT;

		// Capacity is secured before the distance is computed: if this moves to a new atom the lag
		// stack is cleared and the link becomes 0 rather than pointing into the previous atom.
		ensureCapacity(END_ELEMENT_MAX_RECORD_LENGTH, true);

		if (m_elementLag.size() > 0) {
			final int elementLag = m_elementLag.pop();
			// Distance from the start record's first byte to this end record's first byte; it goes
			// both into the start element's slot and into this record.
			final int dist = m_atom.position() - elementLag;

			if (dist <= ELEMENT_LINK_MAX_DIST) {
				m_workLong.value(dist);

				// Write the element link to the lag position
				if (LOG.isLoggable(Level.FINEST))
					LOG.finest("distance between start and end element =" + dist);

				final int pos = m_atom.position();
				// Moves back to the zero placeholder reserved by StartElement.write; the cursor is
				// restored after writing.
				m_atom.position(elementLag + ELEMENT_LINK_OFFSET);
				if (LOG.isLoggable(Level.FINEST)) {
					final byte[] buffer1 = new byte[ELEMENT_LINK_LENGTH];
					m_atom.get(m_workBuffer, 0, buffer1.length);
					LOG.finest("elementlink overwriting: "
							+ StringUtils.toHexString(buffer1, buffer1.length));
					m_atom.position(elementLag + ELEMENT_LINK_OFFSET);
					for (int i = 0; i < buffer1.length; i++) {
						if (buffer1[i] != 0) {
							throw new RuntimeException("");
						}
					}

				}
				m_workLong.write(m_atom);
				m_atom.position(pos);
			} else {
				// A link of 0 marks an end whose start is out of reach, either too far back or in
				// an earlier atom.
				m_workLong.value(0);
			}
		} else {
			m_workLong.value(0);
		}

		// Body is the opcode plus the link VarLong; e.g. a one-byte link gives length 2 and, with
		// one-byte length fields, a 4-byte record.
		m_workLength.value(1 + m_workLong.length());

		int pos = 0;
		// Write the record length
		pos += m_workLength.write(m_workBuffer, pos);
		m_workBuffer[pos++] = EventStream.ESII_ENDELEMENT;
		pos += m_workLong.write(m_workBuffer, pos);
		pos += m_workLength.write(m_workBuffer, pos);
		m_atom.put(m_workBuffer, 0, pos);

		// Only elements that opened a scope pushed a non-negative id, so only their end restores
		// the parent scope.
		if (m_nsScopeIds.pop() >= 0) { // means we exiting a scope at this
										// point
			m_nsScope = m_nsScope.getParent();
		}

		// Returns the data guide cursor to the enclosing element's entry.
		m_dataGuideEntry = m_dataGuideEntry.getParent();
	}

	public void writeProcessingInstruction(final String target,
			final String data) throws Exception {
		// The target symbol record, if not yet written, is emitted before the PI record that
		// refers to its id.
		int targetId = m_stream.findOrRegisterSymbol(target);

		writeSymbolIfNeeded(targetId, target);

		m_encoder.reset();
		m_workByteBuffer.clear();

		final CharBuffer chars = CharBuffer.wrap(data);
		// Encodes into the 1024-byte work buffer; on overflow the unencoded characters stay in
		// chars for writeContinuation.
		CoderResult result = m_encoder.encode(chars, m_workByteBuffer, true);

		if (result.isError()) {
			throw new Exception("Failed to encode data into UTF-8: "
					+ result.toString());
		}

		m_workByteBuffer.flip();

		final int limit = m_workByteBuffer.limit();
		m_workId.value(targetId);
		// Body: opcode, target id VarLong, data bytes and a zero terminator.
		m_workLength.value(1 + m_workId.length()
				+ m_workByteBuffer.remaining() + 1);
		int available = m_atom.remaining();
		// Total size is the body plus a leading and a trailing length field.
		int numBytesToWrite = 2 * m_workLength.length()
				+ (int) m_workLength.value();

		// We need to get space from a new atom
		if (available < numBytesToWrite
				&& available < 16) {
			// The atom is abandoned only when fewer than 16 bytes remain; with more, the record is
			// cut to fill it.
			advanceAtom(true);
			available = m_atom.remaining();
		}

		if (available < numBytesToWrite) {
			// Keeps just the data that makes the record fill the atom exactly; e.g. available 40
			// with one-byte lengths and id keeps 40 - 2 - 2 - 1 = 35 bytes, length 38, record size
			// 40.
			final int n = VarLong.computeLength(available);
			m_workByteBuffer.limit(m_workByteBuffer.position()
					+ (available - 2 * n - 2 - m_workId.length()));
			m_workLength.value(available - 2 * n);
		}

		m_workLength.write(m_atom); // write length bytecode
		m_atom.put(EventStream.ESII_PI);
		m_workId.value(targetId).write(m_atom);
		m_atom.put(m_workByteBuffer);
		m_atom.put((byte) 0x0);
		m_workLength.write(m_atom); // write length bytecode
		// Restores the full limit so the unwritten tail stays available to writeContinuation.
		m_workByteBuffer.limit(limit);

		// Emits leftover bytes, then any characters that did not fit the work buffer, as
		// continuation records.
		writeContinuation(m_workByteBuffer, chars, m_encoder);
	}

	public void writeStartDocument() throws Exception {
		assert m_currentEvent == -1;

		assert (m_currentEvent = EventStream.EVENT_START_DOCUMENT) == EventStream.EVENT_START_DOCUMENT;

		// Written without a capacity check, directly after the constructor's records.
		m_atom.put(START_DOCUMENT);

		// Preload xml symbols
		writeSymbolIfNeeded(m_stream.findOrRegisterSymbol("xml"), "xml");
		// Preloading makes these ids at most m_lastSymbolId, so StartElement.write can use them
		// for the implicit xml declaration without emitting symbol records.
		writeSymbolIfNeeded(
				m_stream.findOrRegisterSymbol("http://www.w3.org/XML/1998/namespace"),
				"http://www.w3.org/XML/1998/namespace");
	}

	public void writeStartElement(final StartElement event) throws Exception {
		assert m_currentEvent != -1 && m_currentEvent != EventStream.EVENT_END_DOCUMENT;

		assert (m_currentEvent = EventStream.EVENT_START_ELEMENT) == EventStream.EVENT_START_ELEMENT;

		// Emits symbols, data guide entry, element header, namespace records and attributes, in
		// that order.
		event.write();
	}

	private void advanceAtom(final boolean writeMetaLinkOnNewArom)
			throws Exception {
		// the rest of the atom is filled with zeros
		while (m_atom.hasRemaining())
			m_atom.put(FILLER, 0, Math.min(m_atom.remaining(), FILLER.length));

		// Flipping makes the finished, zero-padded atom readable from its start.
		m_atom.flip();

		m_atom = m_stream.nextAtom(true);
		m_atom.clear();
		m_atom.order(ByteOrder.LITTLE_ENDIAN);

		// Open elements cannot span atoms.
		m_elementLag.clear();

		// When true, the new atom starts with METALINK_RECORD and position 2, past its length byte
		// and opcode, becomes the slot; when false, no slot is pending and the caller must supply
		// one.
		if (writeMetaLinkOnNewArom) {
			// reserve a metalink at the start of the new atom.
			m_metalinkLag = 2;
			m_atom.put(METALINK_RECORD);
		} else {
			m_metalinkLag = -1;
		}
	}

	private void ensureCapacity(final int length,
			final boolean writeMetaLinkOnNewArom) throws Exception {
		// Moves to a new atom when fewer than length bytes remain; the old atom's tail becomes
		// zero padding, so records checked this way are never split.
		if (m_atom.remaining() < length)
			// make sure we do not overwrite a metalink, if we cannot fit the
			// next record
			advanceAtom(writeMetaLinkOnNewArom);
	}

	/**
	 * write continuation record(s) and splitting the data on atom boundaries,
	 * if needed
	 */
	private void writeContinuation(final ByteBuffer bytes) throws Exception {
		// The caller's limit is kept; each pass narrows it to what fits and then restores it, so
		// position walks through the data until none remains.
		int limit = bytes.limit();

		while (bytes.hasRemaining()) {
			// Body: continuation opcode, data and zero terminator.
			m_workLength.value(1 + bytes.remaining() + 1);

			int numBytesToWrite = 2 * m_workLength.length()
					+ (int) m_workLength.value();
			int available = m_atom.remaining();
			boolean needToWriteMetalink = false;

			// we need to get space from a new atom
			if (available < numBytesToWrite
					&& available < 16) {
				// A continuation at the start of an atom carries that atom's metalink slot itself,
				// since advanceAtom was told not to write METALINK_RECORD.
				advanceAtom(false); // i.e. there are no new elements starting
									// at the beginning of this atom.
				available = m_atom.remaining();
				needToWriteMetalink = true;
			}

			assert available != 0;

			if (needToWriteMetalink) {
				// The body grows by the metalink field placed after the opcode.
				m_workLength.value(1 + bytes.remaining() + 1 + EventStream.StreamingVersion.METALINK_FIELD_LENGTH);
				numBytesToWrite = 2 * m_workLength.length()
						+ (int) m_workLength.value();
			}

			if (available < numBytesToWrite) {
				// Same exact-fill cut as writeText; e.g. available 50 with one-byte lengths keeps
				// 46 data bytes, or 46 minus the field width when a metalink is added.
				final int n = VarLong.computeLength(available);
				bytes.limit(bytes.position()
						+ (available - 2 * n - 2));

				if (needToWriteMetalink)
					bytes.limit(bytes.limit() - EventStream.StreamingVersion.METALINK_FIELD_LENGTH);

				m_workLength.value(available - 2 * n);
			}

			m_workLength.write(m_atom);
			m_atom.put(EventStream.ESII_CONTINUE); // Text continuation
			if (needToWriteMetalink) {
				// Marks this slot so the next symbol, data guide or end document record patches
				// it.
				m_metalinkLag = m_atom.position();
				m_atom.put(FILLER, 0, EventStream.StreamingVersion.METALINK_FIELD_LENGTH); // metalink placeholder
			}
			m_atom.put(bytes);
			m_atom.put((byte) 0x0); // write end of text opcode
			m_workLength.write(m_atom);

			// Restores the limit; position now sits after the written bytes, so the loop continues
			// with the remainder.
			bytes.limit(limit);
		}
	}

	private void flushEncoder(final ByteBuffer bytes,
			final CharsetEncoder encoder) throws Exception {
		// Repeats flush while the encoder reports overflow, emitting each batch as continuation
		// records; bytes is cleared on every pass.
		CoderResult result = CoderResult.OVERFLOW;

		while (result == CoderResult.OVERFLOW) {
			bytes.clear();
			result = encoder.flush(bytes);

			bytes.flip();

			if (bytes.hasRemaining()) {
				writeContinuation(bytes);
			}
		}
	}

	private void writeContinuation(final ByteBuffer bytes,
			final CharBuffer chars, final CharsetEncoder encoder)
			throws Exception {
		// we have bytes left from previously prepared bytes
		if (bytes.hasRemaining()) {
			// Bytes encoded earlier but cut off by the first record are written before anything
			// else.
			writeContinuation(bytes);
		}

		// Legal here because the first encode was called with end of input set.
		flushEncoder(bytes, encoder);

		// we have more characters
		if (chars.hasRemaining()) {
			// Each chunk is encoded as a complete input after reset, so chars is consumed one
			// work-buffer load at a time.
			while (chars.hasRemaining()) {
				encoder.reset();
				bytes.clear();

				final CoderResult result = encoder.encode(chars, bytes, true);

				if (result.isError()) {
					throw new Exception("Failed to encode data into UTF-8: "
							+ result.toString());
				}

				bytes.flip();

				if (bytes.hasRemaining()) {
					writeContinuation(bytes);
				}
			}

			// Emits any bytes the encoder still holds after the last chunk.
			flushEncoder(bytes, encoder);
		}
	}

	private void writeDataGuideEntry(final DataGuideEntry dg) throws Exception {
		// The body is built in m_workBuffer first so its size is known before the length field is
		// written.
		int pos = 0;

		// Data guide entry opcode
		m_workBuffer[pos++] = EventStream.ESII_DG;

		// Metalink placeholder
		System.arraycopy(FILLER, 0, m_workBuffer, pos, EventStream.StreamingVersion.METALINK_FIELD_LENGTH);
		pos += EventStream.StreamingVersion.METALINK_FIELD_LENGTH;

		// Id
		pos += m_workId.value(dg.getId()).write(m_workBuffer, pos);

		// Parent id
		pos += m_workId.value(dg.getParent().getId()).write(m_workBuffer, pos);

		// Entry type byte, such as DG_ELEMENT or DG_ATTRIBUTE.
		m_workBuffer[pos++] = dg.getType();

		// Namespace
		pos += m_workId.value(dg.getUriId()).write(m_workBuffer, pos);

		// Name
		pos += m_workId.value(dg.getNameId()).write(m_workBuffer, pos);

		// The length counts opcode, metalink field, the four VarLongs and the type byte.
		m_workLength.value(pos);

		final int length = pos + 2 * m_workLength.length();

		// Capacity is secured before writeMetalink, so the patched distance and the new slot lie
		// in the same atom.
		ensureCapacity(length, true);
		// This record's slot sits after its length field and opcode, which is what the
		// length-field size argument accounts for.
		writeMetalink(m_workLength.length());
		m_workLength.write(m_atom);
		m_atom.put(m_workBuffer, 0, pos);
		m_workLength.write(m_atom);
	}

	private void writeMetalink(final int length) {
		final int pos = m_atom.position();

		// Only a pending slot is patched, and only when the distance to this record's first byte
		// fits; otherwise it stays zero.
		if (m_metalinkLag >= 0) {
			final int distance = pos - m_metalinkLag;

			if (distance <= METALINK_MAX_DIST) {
				// E.g. pos 120 and lag 100 give distance 20; with a one-byte length field the next
				// slot becomes 120 + 1 + 1 = 122.
				m_workLong.value(distance);
				m_atom.position(m_metalinkLag);

				// With FINEST logging on, the slot's old bytes are read back and any non-zero byte
				// raises an exception, so a slot patched twice is caught.
				if (LOG.isLoggable(Level.FINEST)) {
					if ((pos - m_metalinkLag) != distance)
						throw new RuntimeException("pos[" + pos
								+ "] - m_metalinkLag[" + m_metalinkLag
								+ "] != distance[" + distance + "]");

					LOG.finest("distance=" + distance);
					final byte[] buffer1 = new byte[EventStream.StreamingVersion.METALINK_FIELD_LENGTH];
					m_atom.get(buffer1, 0, buffer1.length);
					LOG.finest("metalink overwriting: "
							+ StringUtils.toHexString(buffer1, buffer1.length));
					m_atom.position(m_metalinkLag);
					for (int i = 0; i < buffer1.length; i++) {
						if (buffer1[i] != 0) {
							throw new RuntimeException("");
						}
					}
				}

				m_workLong.write(m_atom);
				m_atom.position(pos);
			}
		}

		// the next metalink slot follows the length field and the opcode byte
		m_metalinkLag = pos + 1 + length;
	}

	private void writeNamespace(final int uriId, final int prefixId)
			throws Exception {
		m_workLong.value(prefixId);
		// Body: opcode, 16-bit uri id and prefix VarLong; there is no capacity check here because
		// StartElement.write reserves NAMESPACE_MAX_LENGTH per declaration beforehand.
		m_workLength.value(1 + 2 + m_workLong.length());

		int pos = 0;

		// Write the record length
		pos += m_workLength.write(m_workBuffer, pos);
		m_workBuffer[pos++] = EventStream.ESII_NAMESPACE;
		// The uri id always takes two bytes, whatever its value.
		write16(uriId, m_workBuffer, pos);
		pos += 2;
		pos += m_workLong.write(m_workBuffer, pos);
		pos += m_workLength.write(m_workBuffer, pos);

		m_atom.put(m_workBuffer, 0, pos);
	}

	private void writeSymbolIfNeeded(final int id, final String symbol)
			throws Exception {
		// Each id is written at most once; an id lower than the last written one is skipped as
		// well.
		if (id <= m_lastSymbolId)
			return;

		m_encoder.reset();
		m_workByteBuffer.clear();

		final CharBuffer chars = CharBuffer.wrap(symbol);
		CoderResult result = m_encoder.encode(chars, m_workByteBuffer, true);

		// Flush follows only a complete encode; an overflow result skips it and falls through to
		// the fallback below.
		if (result.isUnderflow()) {
			result = m_encoder.flush(m_workByteBuffer);
		}

		if (result.isError()) {
			throw new Exception(Messages.getString("Symbol.encoding")); //$NON-NLS-1$
		}

		ByteBuffer bytes = null;

		// When the 1024-byte work buffer is too small, the symbol is encoded again into its own
		// array through getBytes.
		if (result.isOverflow()) {
			bytes = ByteBuffer.wrap(symbol.getBytes("UTF-8"));
		} else {
			m_workByteBuffer.flip();
			bytes = m_workByteBuffer;
		}

		if (LOG.isLoggable(Level.FINEST))
			LOG.finest("writing symbol: "
					+ StringUtils.toHexString(bytes.array(), bytes.remaining()));

		m_workId.value(id);

		// opcode + id + metalink + data
		final int length = 1 + m_workId.length() + EventStream.StreamingVersion.METALINK_FIELD_LENGTH
				+ bytes.remaining();

		// Two length fields of computeLength(length) bytes each are added; symbol records are
		// never split across atoms.
		ensureCapacity(length + 2 * VarLong.computeLength(length), true);

		m_workLength.value(length);

		// Patches the previous slot, then names this record's field, written as zeros below, as
		// the next slot.
		writeMetalink(m_workLength.length());

		m_workLength.write(m_atom);
		m_atom.put(EventStream.ESII_SYMBOL);
		m_atom.put(FILLER, 0, EventStream.StreamingVersion.METALINK_FIELD_LENGTH); // for metalinks
		m_workId.write(m_atom);
		m_atom.put(bytes);
		m_workLength.write(m_atom);

		// Raises the high-water mark so this id is not written again.
		m_lastSymbolId = id;
	}

	private void writeText(final byte type, final ByteBuffer bytes)
			throws Exception {
		final int limit = bytes.limit();

		// Text symbol + Text end symbol
		m_workLength.value(1 + bytes.remaining() + 1);

		// Total size is the body plus a leading and a trailing length field.
		int numBytesToWrite = 2 * m_workLength.length()
				+ (int) m_workLength.value();
		int available = m_atom.remaining();

		// A nearly full atom, under 16 bytes, is abandoned and the record starts a new atom behind
		// its METALINK_RECORD; otherwise a too-long record is cut to fill the atom.
		if (available < numBytesToWrite
				&& available < 16) {
			advanceAtom(true);
			available = m_atom.remaining();
		}

		if (available < numBytesToWrite) {
			// E.g. available 30 with one-byte lengths keeps 26 bytes of text, length 28, record
			// size 30.
			final int n = VarLong.computeLength(available);
			bytes.limit(bytes.position()
					+ (available - 2 * n - 2));
			m_workLength.value(available - 2 * n);
		}

		m_workLength.write(m_atom);
		m_atom.put(type);
		m_atom.put(bytes);
		m_atom.put((byte) 0x0);
		m_workLength.write(m_atom);

		// Restoring the limit leaves the unwritten bytes after position for the continuation
		// records.
		bytes.limit(limit);
	}

	private void writeText(final byte type, final CharBuffer chars)
			throws Exception {
		m_encoder.reset();
		m_workByteBuffer.clear();

		// Encodes as much as the work buffer holds; remaining characters stay in chars.
		CoderResult result = m_encoder.encode(chars, m_workByteBuffer, true);

		if (result.isError()) {
			throw new Exception("Failed to encode data into UTF-8: "
					+ result.toString());
		}

		m_workByteBuffer.flip();
		writeText(type, m_workByteBuffer);
		writeContinuation(m_workByteBuffer, chars, m_encoder);
	}

	/**
	 * Write 16-bit number in little endian byte order.
	 */
	private static void write16(final int value, final byte[] buffer,
			final int offset) {
		// E.g. 0x0102 stores 0x02 then 0x01; the zero branch gives the same bytes as the general
		// case.
		byte b0 = 0;
		byte b1 = 0;

		if (value != 0) {
			b0 = (byte) value;
			b1 = (byte) (value >> 8);
		}

		buffer[offset] = b0;
		buffer[offset + 1] = b1;
	}

	/**
	 * Holds one attribute's name, prefix, uri and value and writes it as an attribute record along
	 * with its symbols and data guide entry; StartElement reuses instances across elements.
	 */
	private final class Attribute {
		private CharBuffer m_chars = null;
		private String m_name = null;
		private String m_prefix = null;
		private String m_uri = null;

		private Attribute(String prefix, String uri, String name, String value) {
			reset(prefix, uri, name, value);
		}

		private void reset(String prefix, String uri, String name, String value) {
			// write registers uri and prefix as symbols unconditionally, so both are given the
			// empty string as default here.
			m_uri = StringUtils.defaultString(uri, "");
			m_prefix = StringUtils.defaultString(prefix, "");

			// uri and prefix have already been replaced when an empty name is rejected.
			if (StringUtils.isEmpty(name))
				throw new IllegalArgumentException(
						Messages.getString("Attribute.name.empty")); //$NON-NLS-1$

			m_name = name;
			m_chars = CharBuffer.wrap(value);
		}

		private void write() throws Exception {
			LOG.fine("writing attribute");

			// insert attribute name, prefix and namespace symbols if necessary.
			int nameSymbolId = m_stream.findOrRegisterSymbol(m_name);
			writeSymbolIfNeeded(nameSymbolId, m_name);
			int uriId = m_stream.findOrRegisterSymbol(m_uri);
			writeSymbolIfNeeded(uriId, m_uri);
			int prefixId = m_stream.findOrRegisterSymbol(m_prefix);
			writeSymbolIfNeeded(prefixId, m_prefix);
			// Looks up the attribute's child entry under the current element's entry, keyed by uri
			// id and name id.
			DataGuideEntry dge = m_dataGuideEntry.getChild(
					DataGuideEntry.DG_ATTRIBUTE, uriId, nameSymbolId);

			// add a new data guide entry if necessary
			if (dge == null) {
				dge = m_dataGuide.newEntry(m_dataGuideEntry,
						DataGuideEntry.DG_ATTRIBUTE, uriId, m_uri, nameSymbolId,
						m_name);
				writeDataGuideEntry(dge);
			}

			m_workId.value(dge.getId());
			m_workLong.value(prefixId);

			m_encoder.reset();
			m_workByteBuffer.clear();

			CoderResult result = m_encoder.encode(m_chars, m_workByteBuffer,
					true);

			if (result.isError()) {
				throw new Exception("Failed to encode data into UTF-8: "
						+ result.toString());
			}

			m_workByteBuffer.flip();

			final int limit = m_workByteBuffer.limit();
			// The 5 covers the opcode and the two 16-bit ids, followed by data guide id, prefix
			// id, value bytes and terminator.
			m_workLength.value(5 + m_workId.length() + m_workLong.length()
					+ m_workByteBuffer.remaining() + 1);
			int available = m_atom.remaining();
			int numBytesToWrite = 2 * m_workLength.length()
					+ (int) m_workLength.value();

			// We need to get space from a new atom.
			if (available < numBytesToWrite
					&& available < 16) {
				advanceAtom(true);
				available = m_atom.remaining();
			}

			if (available < numBytesToWrite) {
				final int n = VarLong.computeLength(available);
				// The 6 removed is those 5 fixed bytes plus the terminator; e.g. available 60 with
				// one-byte lengths and ids keeps 60 - 2 - 6 - 1 - 1 = 50 value bytes, length 58.
				m_workByteBuffer.limit(m_workByteBuffer.position()
						+ (available - 2 * n - 6 - m_workId.length() - m_workLong
								.length()));
				m_workLength.value(available - 2 * n);
			}

			m_workLength.write(m_atom);
			m_atom.put(EventStream.ESII_ATTRIBUTE);
			// putShort follows the atom's little-endian order, as write16 does in element records;
			// the ids are cast to 16 bits.
			m_atom.putShort((short) nameSymbolId);
			m_atom.putShort((short) uriId);
			m_workId.write(m_atom); // write data guide entry link
			m_workLong.value(prefixId).write(m_atom);
			m_atom.put(m_workByteBuffer);
			m_atom.put((byte) 0);
			m_workLength.write(m_atom);
			m_workByteBuffer.limit(limit);

			// Remaining value bytes and characters continue in continuation records.
			writeContinuation(m_workByteBuffer, m_chars, m_encoder);
		}
	}

	/**
	 * Collects one element's name, namespace declarations and attributes, then writes them through
	 * the enclosing builder; reset lets the same instance describe the next element.
	 */
	public final class StartElement {
		private static final int NS_SCOPE_NONE = -1;

		/**
		 * Index of the last attribute in use; list entries past it are kept for reuse.
		 */
		private int m_attributeIndex = -1;
		private final List m_attributes = new ArrayList(10);
		private boolean m_isNewNSScope = false;
		private String m_localName = null;
		private String m_namespaceURI = null;

		private String m_prefix = null;

		public void addAttribute(final String uri, final String prefix,
				final String name, final String value) {
			try {
				// Reuses the Attribute at the next index; when the list is not that long yet, get
				// throws and a new one is appended at that index, which equals the list size.
				Attribute attr = (Attribute) m_attributes.get(++m_attributeIndex);
				attr.reset(prefix, uri, name, value);
			} catch (IndexOutOfBoundsException e) {
				// no reusable attribute at this index yet
				m_attributes.add(m_attributeIndex, new Attribute(prefix, uri,
						name, value));
			}
		}

		public void addNamespace(final String uri, final String prefix) {
			// Only the first declaration on an element opens a scope, and it becomes the builder's
			// current scope at once rather than at write.
			if (!m_isNewNSScope) {
				m_isNewNSScope = true;
				m_nsScope = new NamespaceScope(m_nsScope,
						++m_nsScopeIndex);
			}

			m_nsScope.add(new Namespace(uri, prefix));
		}

		/**
		 * The attribute list is not emptied; its objects are overwritten by later addAttribute
		 * calls.
		 */
		public void reset() {
			m_localName = null;
			m_namespaceURI = null;
			m_prefix = null;
			m_attributeIndex = -1;
			m_isNewNSScope = false;
		}

		public void setName(final String uri, final String prefix,
				final String name) {
			m_localName = name;
			// write uses id 0 for a prefix or uri that is null after this.
			m_namespaceURI = StringUtils.defaultString(uri, null);
			m_prefix = StringUtils.defaultString(prefix, null);
		}

		private void write() throws Exception {
			// Id 0 stands for no prefix; the uri below uses the same convention.
			int prefixId = 0;
			if (m_prefix != null) {
				prefixId = m_stream.findOrRegisterSymbol(m_prefix);
				writeSymbolIfNeeded(prefixId, m_prefix);
			}

			int uriId = 0;
			if (m_namespaceURI != null) {
				uriId = m_stream.findOrRegisterSymbol(m_namespaceURI);
				writeSymbolIfNeeded(uriId, m_namespaceURI);
			}

			final int nameSymbolId = m_stream.findOrRegisterSymbol(m_localName);
			writeSymbolIfNeeded(nameSymbolId, m_localName);

			int[] nsUriIds = null;
			int[] nsPrefixIds = null;

			if (m_isNewNSScope) {
				// The first scope below the root scope also declares the xml
				// namespace
				boolean isDefaultToo = m_nsScope.getParent().getParent() == null;
				nsUriIds = new int[isDefaultToo ? m_nsScope.size() + 1
						: m_nsScope.size()];
				nsPrefixIds = new int[isDefaultToo ? m_nsScope.size() + 1
						: m_nsScope.size()];

				int i = 0;

				if (isDefaultToo) {
					nsPrefixIds[i] = m_stream.findOrRegisterSymbol("xml");

					// We also need to add xml namespace symbol
					nsUriIds[i++] = m_stream
							.findOrRegisterSymbol("http://www.w3.org/XML/1998/namespace");
				}

				final Iterator namespaces = m_nsScope.iterator();

				// Fills the remaining slots from the scope's declarations in iteration order.
				while (i < nsUriIds.length) {
					final Namespace ns = (Namespace) namespaces.next();
					nsUriIds[i] = m_stream.findOrRegisterSymbol(ns.getUri());
					writeSymbolIfNeeded(nsUriIds[i], ns.getUri());
					nsPrefixIds[i] = m_stream.findOrRegisterSymbol(ns
							.getPrefix());
					writeSymbolIfNeeded(nsPrefixIds[i], ns.getPrefix());
					++i;
				}

				// writeEndElement pops this entry to decide whether to leave the scope.
				m_nsScopeIds.push(m_nsScope.getId());
			} else {
				m_nsScopeIds.push(NS_SCOPE_NONE);
			}

			DataGuideEntry dge = m_dataGuideEntry.getChild(
					DataGuideEntry.DG_ELEMENT, uriId, nameSymbolId);

			// add a new data guide entry if necessary
			if (dge == null) {
				dge = m_dataGuide.newEntry(m_dataGuideEntry,
						DataGuideEntry.DG_ELEMENT, uriId, m_namespaceURI,
						nameSymbolId, m_localName);
				writeDataGuideEntry(dge);
			}

			// Descends into the element's entry; writeEndElement returns to its parent.
			m_dataGuideEntry = dge;

			int pos = 0;

			// Start element opcode
			m_workBuffer[pos++] = EventStream.ESII_STARTELEMENT;

			// Write placeholder for the element link
			for (int i = 1; i >= 0; i--)
				m_workBuffer[pos++] = 0;

			// After the two zero link bytes, the name and uri ids take a fixed two bytes each,
			// little endian.
			write16(nameSymbolId, m_workBuffer, pos);
			pos += 2;
			write16(uriId, m_workBuffer, pos);
			pos += 2;

			pos += m_workId.value(dge.getId()).write(m_workBuffer, pos);
			pos += m_workId.value(prefixId).write(m_workBuffer, pos);
			// Scope id, then parent scope id; without a new scope m_workId still holds the current
			// scope id, so it is written twice.
			pos += m_workId.value(m_nsScope.getId()).write(m_workBuffer, pos);
			if (m_isNewNSScope)
				pos += m_workId.value(m_nsScope.getParent().getId()).write(m_workBuffer,
						pos);
			else
				pos += m_workId.write(m_workBuffer, pos);
			
			m_workLength.value(pos);

			// Header plus the leading and trailing length fields.
			int capacity = pos + m_workLength.length() * 2;

			if (nsUriIds != null) {
				// Namespace records must fit the same atom as the header since writeNamespace
				// never checks capacity; attributes are not counted because they split or change
				// atoms themselves.
				capacity += NAMESPACE_MAX_LENGTH * nsUriIds.length;
			}

			// After this, the pushed position is the record's first byte, from which
			// writeEndElement measures the link distance.
			ensureCapacity(capacity, true);

			// Remember element link position
			m_elementLag.push(m_atom.position());

			// Write record length in the beginning of the record
			m_workLength.write(m_atom);

			// Write element header
			m_atom.put(m_workBuffer, 0, pos);

			// Write record length at the end of the record
			m_workLength.write(m_atom);

			// Write new namespace declarations.
			if (nsUriIds != null) {
				// Namespace records follow the header directly, before any attribute record.
				for (int i = 0; i < nsUriIds.length; i++)
					writeNamespace(nsUriIds[i], nsPrefixIds[i]);
			}

			// Write attributes
			for (int i = 0; i <= m_attributeIndex; i++) {
				// Only entries up to m_attributeIndex belong to this element; later ones are left
				// from an earlier element with more attributes.
				Attribute attr = (Attribute) m_attributes.get(i);
				attr.write();
			}
		}
	}
}
