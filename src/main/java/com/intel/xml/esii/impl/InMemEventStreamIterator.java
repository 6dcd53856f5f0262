/*
 * Walks a binary, record-per-event encoding of an XML document that an EventStream holds in one or
 * more byte buffers (atoms), and exposes the current event and its fields. Forward steps read each
 * record's little-endian length and event byte, then skip by that length, moving to the next atom
 * when the current one runs out. decode parses the current record's fields lazily into member
 * fields and puts the cursor back, and getText turns the text bytes of a record plus any
 * continuation records into a String. Backward and structural moves use a trailing length field on
 * every record and the element and parent distances stored in element records; these moves require
 * a random-access stream. Namespace scopes are built up as start elements are decoded and kept in
 * a list indexed by scope id.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.dom.XMLIteratorException;
import com.intel.xml.namespace.NamespaceContext;
import com.intel.xml.util.impl.GrowableCharSequence;
import com.intel.xml.util.impl.StringUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In-memory iterator over the event records of an {@link EventStream}.
 * 
 * Each record starts with a little-endian short length field followed by a one byte event code.
 */
public final class InMemEventStreamIterator implements InteroperableXMLIterator {

	private static final Logger LOG = Logger.getLogger (InMemEventStreamIterator.class.getName ());

	/**
	 * Static, so one root scope object is shared by every iterator instance, and namespaces added
	 * while it is current go into that shared object.
	 */
	private static final NamespaceScope NS_SCOPE_ROOT = new NamespaceScope ();

	/**
	 * Buffer of the atom holding the current record; between calls its position sits just after
	 * the current record's 3-byte header (2-byte length, 1-byte event code), which every relative
	 * skip in this class relies on.
	 */
	private ByteBuffer m_atom = null;
	/**
	 * Trailing length field of the current record, filled by getBackFieldValue; the handlers
	 * derive text lengths from it.
	 */
	private final VarLong m_backLength = new VarLong ();
	/**
	 * Scratch space for trailing length fields and for the variable part of a start element
	 * record, which must fit into its 1024 bytes.
	 */
	private final byte [] m_bytes = new byte [1024];
	private CharsetDecoder m_decoder = null;
	/**
	 * Byte distance from a start element's record start to its matching end element's record
	 * start, used in both directions; 0 means unknown and forces a depth-counting scan.
	 */
	private int m_elementDistance = 0;
	/**
	 * Value of the current header's length field; it counts the event byte and the rest of the
	 * record, so skip(m_forwardLength - 1) from just after the header reaches the next record.
	 */
	private int m_forwardLength = 0;
	/**
	 * Set when advanceToNextAtom obtained a new atom.
	 */
	private boolean m_isChangedAtom = false;
	private int m_localName = 0;
	private NamespaceScope m_namespaceScopeCurrent = NS_SCOPE_ROOT;
	/**
	 * Namespace scopes indexed by the scope ids found in start element records.
	 */
	private final List m_namespaceScopes = new ArrayList (16);
	/**
	 * Distance from a start element's record start back to its parent's record start.
	 */
	private int m_parentDistance = 0;
	private int m_prefix = 0;
	/**
	 * Absolute stream position captured just before the atom is switched.
	 */
	private long m_previousPos = 0L;
	private final EventStream m_stream;
	private ByteBuffer m_text = null;
	private String m_textString = null;
	private int m_uri = 0;
	/**
	 * m_userEvent is the event reported to callers, m_recordEvent the record under the cursor;
	 * they differ once collectContinuedChars has moved into a continuation record while the text
	 * event stays current.
	 */
	private byte m_userEvent = EventStream.ESII_STARTDOCUMENT;
	private byte m_recordEvent = EventStream.ESII_STARTDOCUMENT;
	private final VarLong m_workLong = new VarLong ();
	/**
	 * Reused by getText and throwESIIError; created lazily together with m_decoder.
	 */
	private GrowableCharSequence m_builder = null;
	/**
	 * True once decode ran for the current record; leaveEvent uses it so that fields are cleared
	 * only if they were filled.
	 */
	private boolean m_isDecoded = false;
	/**
	 * Only the first atom starts with the signature, so only there is it skipped.
	 */
	private boolean m_isFirstAtom = true;
	/**
	 * Looked at only when next or nextWithoutDecode find m_atom null and the first atom has
	 * already been read.
	 */
	private boolean m_isEventPending = false;
	
	public InMemEventStreamIterator(EventStream stream) throws IOException {
		m_stream = stream;
		m_namespaceScopes.add (null);	// namespace scope id 0 is unused
		m_namespaceScopes.add (m_namespaceScopeCurrent);	// namespace scope id 1 is the root scope
	}
	
	public int current () {
		// Translates the raw record byte into the public event code.
		return EventStream.getEventCode (m_userEvent);
	}

	public int getAttributeCount () throws IllegalStateException {
		throw new RuntimeException ("not supported");
	}

	/**
	 * Reads the trailing length field of the current record into m_backLength without moving the position.
	 */
	 private void getBackFieldValue () {
		 int pos = m_atom.position ();
		 // The skip lands MAX_RECORD_LENGTH_LENGTH bytes before the next record start, so the read
		 // covers the record's final bytes, which VarLong parses from their end.
		 skip (m_forwardLength - 1 - EventStream.MAX_RECORD_LENGTH_LENGTH);
		 m_atom.get (m_bytes, 0, EventStream.MAX_RECORD_LENGTH_LENGTH);
		 m_backLength.readBackwards (m_bytes, EventStream.MAX_RECORD_LENGTH_LENGTH);
		 m_atom.position (pos);
	 }

	public long getHandle () {
		return 0;
	}

	 // getter for local name of element, namespace, attribute or processing instruction
	public String getLocalName () {
		// The name fields are set only by decode, so after nextWithoutDecode or a goto method this
		// returns the name of the last decoded record.
		switch (m_userEvent) {
			case EventStream.ESII_ATTRIBUTE:
			case EventStream.ESII_STARTELEMENT:
			case EventStream.ESII_NAMESPACE:
			case EventStream.ESII_PI:
				return m_stream.getSymbol (m_localName);
			default:
				throw new IllegalStateException (Messages.getString ("EventStreamInMemIterator.getLocalName.state", EventStream.getESIITypeString (m_userEvent)));
		} 
	}

	public NamespaceContext getNamespaceContext () throws IllegalStateException {
		// Returns the scope chosen by the last decoded start element; leaveEvent sets it to null
		// when a decoded start element is left.
		return m_namespaceScopeCurrent;
	}

	public NamespaceScope getNamespaceScope () {
		switch (m_userEvent) {
			case EventStream.ESII_STARTELEMENT:
				return m_namespaceScopeCurrent;
			default:
				throw new IllegalStateException (Messages.getString ("EventStreamInMemIterator.getNamespaceURI.state", EventStream.getESIITypeString (m_userEvent)));
		} 
	}

	 // getter for namespace URI of element, attribute or namespace
	public String getNamespaceURI () {
		switch (m_userEvent) {
			case EventStream.ESII_STARTELEMENT:
			case EventStream.ESII_ATTRIBUTE:
			case EventStream.ESII_NAMESPACE:
				// For a namespace event m_uri holds the declared URI read by handleNamespace.
				return m_stream.getSymbol (m_uri);
			default:
				throw new IllegalStateException (Messages.getString ("EventStreamInMemIterator.getNamespaceURI.state", EventStream.getESIITypeString (m_userEvent)));
		} 
	}

	 // getter for namespace prefix of element, attribute or namespace
	public String getPrefix () {
		switch (m_userEvent) {
			case EventStream.ESII_ATTRIBUTE:
			case EventStream.ESII_STARTELEMENT:
			case EventStream.ESII_NAMESPACE:
				return m_stream.getSymbol (m_prefix);
			default:
				throw new IllegalStateException (Messages.getString ("EventStreamInMemIterator.getPrefix.state", EventStream.getESIITypeString (m_userEvent)));
		} 
	}

	public int getStart () {
		// Records begin right after the signature, so its length is the offset of the start
		// document record.
		return EventStream.ESII_SIGNATURE.length;
	}

	public String getText () throws IllegalStateException, XMLIteratorException {
		switch (m_userEvent) {
			case EventStream.ESII_ATTRIBUTE:
			case EventStream.ESII_PI:
			case EventStream.ESII_TEXT:
			case EventStream.ESII_TEXT_ASCII:
			case EventStream.ESII_COMMENT: {
				// Cached until leaveEvent clears it, because decoding consumes the text buffers
				// and may move the cursor into continuation records.
				if (m_textString != null) {
					return m_textString;
				}
				CoderResult result = null;
				ByteBuffer text = null;
				// First use creates the decoder and builder; later calls reuse them after a reset.
				if (m_builder == null) {
					m_decoder = EventStream.CHARSET.newDecoder ();
					// m_builder must be "big enough" to avoid allocations.
					m_builder = new GrowableCharSequence (1024, 1.5f);
				} else {
					m_decoder.reset ();
					m_builder.setLength (0);
				}
				boolean isDecoded = false;
				// Each pass takes one buffer: first the current record's text, then the text of
				// each directly following continuation record; getNextTextBuffer returns null when
				// no continuation follows.
				while ((text = getNextTextBuffer ()) != null) {
					do {
						// Requests room for at least as many chars as bytes remain; an overflow
						// result repeats the decode with a fresh writable region.
						CharBuffer chars = m_builder.getWritableBuffer (text.remaining ());
						result = m_decoder.decode (text, chars, m_text == null ? true : false);
						if (result.isError ()) {
							throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.text.decoding"));
						}
						isDecoded = true;
						m_builder.setLength (chars.flip ().remaining ());
					} while (result.isOverflow ());
				}
				// all input is consumed at this point, only the decoder needs flushing
				if (isDecoded) {
					do {
						CharBuffer chars = m_builder.getWritableBuffer (16);
						result = m_decoder.flush (chars);
						if ((result.isError ())) {
							throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.text.decoding"));
						}
					} while ((result.isOverflow ()));
				}
				// Once continuations were read the cursor sits inside the last one, and the next
				// forward step continues from there.
				m_textString = m_builder.toString ();
				return m_textString;
			}
			default:
				throw new IllegalStateException (Messages.getString ("EventStreamInMemIterator.getText.state", EventStream.getESIITypeString (m_userEvent)));
		} 
	}

	/**
	 * Hands out the current record's text once, then on each further call the text of the next
	 * continuation record; reading a continuation moves the cursor into it.
	 */
	public ByteBuffer getNextTextBuffer () throws IllegalStateException, XMLIteratorException  {
		switch (m_userEvent) {
			case EventStream.ESII_ATTRIBUTE: 
			case EventStream.ESII_PI:
			case EventStream.ESII_TEXT:
			case EventStream.ESII_TEXT_ASCII:
			case EventStream.ESII_COMMENT:
				if (m_text != null) {
					try {
						return m_text;
					} finally {
						m_text = null;	// the buffer of the current record is handed out only once
					}
				}
				return collectContinuedChars ();
			default:
				throw new IllegalStateException (Messages.getString ("EventStreamInMemIterator.getText.state", EventStream.getESIITypeString (m_userEvent)));
		} 
	}

	public boolean gotoAttributeChild () throws IllegalStateException, XMLIteratorException {
		checkRandomAccess ();
		leaveEvent ();
		// Only a start element can have attributes; any other event returns false without moving.
		if (EventStream.ESII_STARTELEMENT != m_userEvent) {
			return false;
		}
		// Namespace records come before attributes after a start element, so they are stepped
		// over; any other record ends the search with the cursor left on that record.
		while (true) {
			nextWithoutDecode ();
			switch (m_userEvent) {
				case EventStream.ESII_NAMESPACE:
					continue;
				case EventStream.ESII_ATTRIBUTE:
					return true;
				default:
					return false;
			}	
		}
	}
		
	public boolean gotoChild () throws IllegalStateException, XMLIteratorException {
		checkRandomAccess ();
		leaveEvent ();
		// Only the document or an element can have children; from a start element the attributes
		// and namespaces after it fall into the default branch below.
		if (EventStream.ESII_STARTDOCUMENT != m_userEvent && EventStream.ESII_STARTELEMENT != m_userEvent) {
			return false;
		}
		while (true) {
			nextWithoutDecode ();
			switch (m_userEvent) {
				case EventStream.ESII_ENDELEMENT:
				case EventStream.ESII_ENDDOCUMENT:
					return false;
				case EventStream.ESII_STARTELEMENT:
				case EventStream.ESII_TEXT:
				case EventStream.ESII_TEXT_ASCII:
				case EventStream.ESII_PI:
				case EventStream.ESII_COMMENT:
					return true;
				default:
					// Everything else is not interesting.
					// Continue search for additional nodes.
			} 
		}
	}

	public void gotoMarker (XMLIterator.Marker marker) throws IllegalArgumentException, IllegalStateException, XMLIteratorException {
		checkRandomAccess ();
		leaveEvent ();
		// The marker value is a record start, as produced by mark(), so the header is read right
		// after the jump.
		jumpAbsolutePosition (((MarkerImpl) marker).getValue ());
		// Logs the first 10 bytes at the target and puts the position back.
		if ((LOG.isLoggable(Level.FINEST))) {
			int pos = m_atom.position ();
			try {
				m_atom.get (m_bytes, 0, 10);
				LOG.finest(StringUtils.toHexString(m_bytes, 10));
			} finally {
				m_atom.position (pos);
			}
		}
		m_userEvent = m_recordEvent = readLengthAndType ();
	}

	public boolean gotoNamespace () throws IllegalStateException, XMLIteratorException {
		checkRandomAccess ();
		leaveEvent ();
		// On a namespace record, step back: another namespace before it is the previous
		// declaration of the same element; otherwise the cursor is on the owning start element and
		// the search goes on from its parent.
		if (EventStream.ESII_NAMESPACE == m_userEvent) {
			m_userEvent = m_recordEvent = jumpPreviousRecord (m_workLong);
			if (EventStream.ESII_NAMESPACE == m_userEvent) {
				return true;
			}
			gotoParent ();
		}
		if (EventStream.ESII_STARTDOCUMENT == m_userEvent) {
			return false;
		}
		while (EventStream.ESII_STARTDOCUMENT != m_userEvent) {
			if (EventStream.ESII_STARTDOCUMENT == m_userEvent) {
				throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.getText.state", EventStream.getESIITypeString (m_userEvent)));
			}
			boolean ns = false;
			// Remember this record, then step over any namespace records that follow it.
			XMLIterator.Marker cur = mark ();
			do {
				nextWithoutDecode ();
				ns |= (EventStream.ESII_NAMESPACE == m_userEvent);
			} while (EventStream.ESII_NAMESPACE == m_userEvent);
			// Step back onto the last namespace record just passed, so repeated calls walk an
			// element's declarations backwards and then continue with ancestors.
			if (ns) {
				m_userEvent = m_recordEvent = jumpPreviousRecord (m_workLong);
				return true;
			}
			// No declarations here: return to the remembered record and continue with its parent.
			gotoMarker (cur);
			gotoParent ();
		}
		return false;
	}
	
	/**
	 * Moves back over preceding siblings until the enclosing start element is reached, or a
	 * sibling's start element whose parent distance leads to the parent element.
	 *   
	 * @return false when the iterator is before the first or after the last event, true otherwise.
	 */
	public boolean gotoParent () throws IllegalStateException, XMLIteratorException {
		checkRandomAccess ();
		boolean hasPreviousSibling = true;
		leaveEvent ();
		if (EventStream.ESII_STARTDOCUMENT == m_userEvent || EventStream.ESII_ENDDOCUMENT == m_userEvent) {
			return false;
		}
		while (hasPreviousSibling) {
			// A start element uses its own parent distance; an end element first jumps to its
			// start; any other record walks back over previous siblings, ending on a sibling's
			// start element or, when none precedes, on the enclosing start element, an attribute
			// or a namespace record.
			switch (m_userEvent) {
				case EventStream.ESII_STARTELEMENT:
					break;
				case EventStream.ESII_ENDELEMENT:
					jumpStartElement ();
					break;
				default:
					hasPreviousSibling = jumpPreviousSibling ();
					continue;
			}
			// get PARENT_DISTANCE field, which follows the element distance and the two name
			// fields; the start element here need not have been decoded.
			ByteOrder oldBOrder = m_atom.order ();
			m_atom.order (ByteOrder.LITTLE_ENDIAN);
			// Absolute getInt at position + 8 reads the field without moving the cursor.
			m_parentDistance = m_atom.getInt (m_atom.position () + 8);
			m_atom.order (oldBOrder);
			if (m_parentDistance > 0) {
				// The parent distance is measured from the start of this start element's record,
				// which lies 3 header bytes before the current absolute position.
				jumpAbsolutePosition (m_stream.getAbsolutePosition () - (3 + m_parentDistance));
				// Example: a header ending at absolute 503 with parent distance 400 gives 503 -
				// 403 = 100, the parent's record start, whose header is read here.
				m_userEvent = m_recordEvent = readLengthAndType ();
				return true;
			}
		}
		// Attributes and namespaces have their owning element as parent, so walk back record by
		// record until its start element is reached.
		if (EventStream.ESII_ATTRIBUTE == m_userEvent || EventStream.ESII_NAMESPACE == m_userEvent) {
			while ((m_userEvent = m_recordEvent = jumpPreviousRecord (m_workLong)) != EventStream.ESII_STARTELEMENT);
		}
		return true;
	}

	public boolean gotoPreviousSibling () throws IllegalStateException, XMLIteratorException {
		return jumpPreviousSibling ();
	}

	public boolean hasNativePeer () {
		return false;
	}

	public boolean hasNext () {
		// False only once the end document record is current.
		return m_userEvent != EventStream.ESII_ENDDOCUMENT;
	}

	public XMLIterator.Marker mark () {
		checkRandomAccess ();
		// The position is just after the 2-byte length and 1-byte event code, so subtracting 3
		// gives the record start that gotoMarker expects; example: absolute 503 gives marker 500.
		long currentPos = m_stream.getAbsolutePosition () - 1L - 2;
		return new MarkerImpl (this, m_stream, currentPos);
	}

	public XMLIterator.Marker mark (long value) throws IllegalArgumentException {
		checkRandomAccess ();
		// The value is taken as given; gotoMarker treats it as a record start.
		return new MarkerImpl(this, m_stream, value);
	}

	public int next () throws IllegalStateException, XMLIteratorException {
		try {
			// After the end document every further call throws.
			if (EventStream.ESII_ENDDOCUMENT == m_userEvent) {
				throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.next.eof"));
			}
			// A null atom means nothing has been read yet or the last advance found no next atom;
			// the stream's current atom is fetched again.
			if (m_atom == null) {
				m_atom = m_stream.getCurrentAtom ();
				if (m_atom == null) {
					return EventStream.EVENT_UNDERFLOW;	// Stream contains no tokens.
				}
				if (m_isFirstAtom) {
					// Skipping the signature and reading the start document header puts the cursor
					// in the state each later step expects, so the first call returns the event
					// after the start document.
					skip (EventStream.ESII_SIGNATURE.length);
					readLengthAndType ();	// the start document record, left below like any current record
					m_isFirstAtom = false;
				} else if (m_isEventPending) {
					m_isEventPending = false;
					return current ();
				}
			}
			// Clear fields of the decoded record before the cursor moves on.
			leaveEvent ();
			skip (m_forwardLength - 1);
			while (true) {
				// Fewer than 4 bytes or a zero length field ends the atom's records; with no
				// further atom the caller gets EVENT_UNDERFLOW.
				if (isEoA () && !advanceToNextAtom ()) {
					return EventStream.EVENT_UNDERFLOW;
				}
				m_userEvent = m_recordEvent = readLengthAndType ();
				switch (m_userEvent) {
					case EventStream.ESII_STARTDOCUMENT:
					case EventStream.ESII_ENDDOCUMENT:
					case EventStream.ESII_STARTELEMENT:
					case EventStream.ESII_ENDELEMENT:
					case EventStream.ESII_NAMESPACE:
					case EventStream.ESII_ATTRIBUTE:
					case EventStream.ESII_TEXT:
					case EventStream.ESII_TEXT_ASCII:
					case EventStream.ESII_PI:
					case EventStream.ESII_COMMENT:
						// decode fills the fields and returns the cursor to just after the header.
						if (decode ()) {
							return current ();
						}
						return EventStream.EVENT_UNDERFLOW;
					case EventStream.ESII_ERROR:
						// An error record carries text: it is collected like characters, decoded
						// and thrown as an XMLIteratorException with that text, which the catch
						// below wraps again with the same message.
						handleCharacters ();
						throwESIIError ();
						continue;
					default:
						// Other record types, such as continuation records, are skipped whole.
						skip (m_forwardLength - 1);
				}
			}
		} 
		catch (Exception e) {
			// Every exception, including those thrown above, leaves as XMLIteratorException
			// carrying the original message and cause.
			throw new XMLIteratorException (e.getMessage (), e);	
		} 
	}

	/**
	 * Same walk as next but without decode, so name and text fields are not refreshed; the
	 * navigation methods use it because they only need event types.
	 */
	public int nextWithoutDecode () throws IllegalStateException, XMLIteratorException {
		try {
			if (EventStream.ESII_ENDDOCUMENT == m_userEvent) {
				throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.next.eof"));
			}
			if (m_atom == null) {
				m_atom = m_stream.getCurrentAtom ();
				if (m_atom == null) {
					return EventStream.EVENT_UNDERFLOW;	// Stream contains no tokens.
				}
				if (m_isFirstAtom) {
					skip (EventStream.ESII_SIGNATURE.length);
					readLengthAndType ();	// the start document record, left below like any current record
					m_isFirstAtom = false;
				} else if (m_isEventPending) {
					m_isEventPending = false;
					return current ();
				}
			}
			leaveEvent ();
			skip (m_forwardLength - 1);
			while (true) {
				if (isEoA () && !advanceToNextAtom ()) {
					return EventStream.EVENT_UNDERFLOW;
				}
				m_userEvent = m_recordEvent = readLengthAndType ();
				switch (m_userEvent) {
					case EventStream.ESII_STARTDOCUMENT:
					case EventStream.ESII_ENDDOCUMENT:
					case EventStream.ESII_STARTELEMENT:
					case EventStream.ESII_ENDELEMENT:
					case EventStream.ESII_NAMESPACE:
					case EventStream.ESII_ATTRIBUTE:
					case EventStream.ESII_TEXT:
					case EventStream.ESII_TEXT_ASCII:
					case EventStream.ESII_PI:
					case EventStream.ESII_COMMENT:
						return current ();
					case EventStream.ESII_ERROR:
						handleCharacters ();
						throwESIIError ();
						continue;
					default:
						skip (m_forwardLength - 1);
				}
			}
		} 
		catch (Exception e) {
			throw new XMLIteratorException (e.getMessage (), e);	
		} 
	}

	/**
	 * Decodes the fields of the current event record.
	 */
	public boolean decode () throws IllegalStateException, XMLIteratorException {
		// A second call for the same record returns at once; leaveEvent resets the flag.
		if (m_isDecoded) {
			return true;
		}
		// Handlers read ahead, handleStartElement even past the following namespace records, so
		// the position is saved here and restored in finally.
		int pos = m_atom.position ();
		try {
			switch (m_userEvent) {
				case EventStream.ESII_STARTELEMENT:
					handleStartElement ();
					return true;
				case EventStream.ESII_ENDELEMENT:
					handleEndElement ();
					return true;
				case EventStream.ESII_PI:
					handleProcessingInstruction ();
					return true;
				case EventStream.ESII_TEXT:
				case EventStream.ESII_TEXT_ASCII:
				case EventStream.ESII_COMMENT:
					handleCharacters ();
					return true;
				case EventStream.ESII_ATTRIBUTE:
					handleAttribute ();
					return true;
				case EventStream.ESII_NAMESPACE:
					handleNamespace (true, false);
					return true;
				// Records without fields to decode.
				default:
					return true;
			}
		} 
		catch (Exception e) {
			throw new XMLIteratorException (e.getMessage (), e);	
		} 
		finally {
			// The flag is set even when a handler throws.
			m_isDecoded = true;
			m_atom.position (pos);
		}
	}

	/**
	 * Replaces m_text by a read-only copy of its content.
	 */
	private void makeTextCopy () {
		// The copy holds the bytes from m_text's position to its limit in a new heap buffer, so it
		// no longer shares the atom's memory.
		ByteBuffer copy = ByteBuffer.allocate (m_text.limit ());
		copy.put  (m_text);
		copy.rewind ();
		m_text = copy.asReadOnlyBuffer ();
	}

	private boolean isEoA () {
		int pos = m_atom.position ();
		// Example: bytes 00 00 at the position read as a zero length field, which is taken as the
		// end of the atom's records.
		return (m_atom.remaining() < 4) || (m_atom.get (pos) == 0 && m_atom.get (pos + 1) == 0);
	}

	public boolean nextElement () {
		checkRandomAccess ();
		switch (m_userEvent) {
			// Returns false without moving at either document boundary.
			case EventStream.ESII_STARTDOCUMENT:
			case EventStream.ESII_ENDDOCUMENT:
				return false;
		}
		// Steps forward through all records, nested ones included, until a start element or the
		// end document.
		do {
			nextWithoutDecode ();
			switch (m_userEvent) {
				case EventStream.ESII_ENDDOCUMENT:
					return false;
				case EventStream.ESII_STARTELEMENT:
					return true;
			}
		} while (true);
	}

	public boolean nextSibling () {
		return jumpNextSibling ();
	}
	
	/**
	 * Releases the current atom and fetches the next one from the stream.
	 * @return true when a next atom is available.
	 */
	private boolean advanceToNextAtom() throws XMLIteratorException  {
		try {
			// Absolute position of the old atom is captured before it is released.
			m_previousPos = m_stream.getAbsolutePosition ();
			m_stream.releaseAtom (m_atom);
			m_atom = m_stream.nextAtom (true);
			// m_atom becomes null when the stream has no next atom; next then refetches through
			// getCurrentAtom.
			m_isChangedAtom = m_atom != null;
			return m_isChangedAtom;
		} 
		catch (Exception e) {
			throw (new XMLIteratorException (e.getMessage (), e));
		} 
	}

	private void checkRandomAccess () throws XMLIteratorException {
		// Backward, marker and structural moves need a random-access stream.
		if (!m_stream.isRandomAccess ()) {
			throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.randomaccess"));
		}
	}

	private ByteBuffer collectCharacters (int textLength) throws XMLIteratorException {		
		// Read-only view from the current position with limit textLength, sharing the atom's
		// bytes; the atom's own position does not move.
		ByteBuffer text = m_atom.slice ().asReadOnlyBuffer ();
		text.limit (textLength);
		// no decoding at this point, merely calculating.
		return text;
	}

	/**
	 * Returns the text of a directly following continuation record, or null if there is none.
	 */
	private ByteBuffer collectContinuedChars () throws XMLIteratorException {		
		// Remember the cursor so it can return when no continuation follows.
		long pos = m_stream.getAbsolutePosition ();
		int forwardLength = m_forwardLength;
		// Move to the next record start, crossing into the next atom if this one is exhausted.
		skip (m_forwardLength - 1);
		if (isEoA ()) {
			advanceToNextAtom ();
		}
		m_recordEvent = readLengthAndType ();
		
		switch (m_recordEvent) {
			case EventStream.ESII_CONTINUE:
				break;
			default:
				// if no continuation, return to previous position
				jumpAbsolutePosition (pos);
				m_forwardLength = forwardLength;
				return null;
		}
		// On a continuation the cursor stays after its header, so it becomes the current record
		// for later skips while m_userEvent keeps the text event.
		getBackFieldValue ();
		// Text length is the trailing value minus 2; example: 52 gives 50 bytes.
		int textLength = (int) m_backLength.value() - 1 -1;
		// no decoding at this point, merely calculating.
		return collectCharacters (textLength);
	}


	private void handleAttribute () throws XMLIteratorException {
		getBackFieldValue ();
		ByteOrder oldBOrder = m_atom.order ();
		m_atom.order (ByteOrder.LITTLE_ENDIAN);
		int textLength = (int) m_backLength.value() - 2;
		textLength -= 4;	// the short fields for localName and uri

		// Payload after the header: little-endian shorts for local name and URI, then a
		// variable-length prefix, then the text.
		m_localName = m_atom.getShort ();
		m_uri = m_atom.getShort ();
		m_prefix = (int) (m_workLong.read (m_atom).value ());

		// minus the variable length prefix field
		textLength -= m_workLong.length();

		// Example: trailing value 20 and a one-byte prefix give 20 - 2 - 4 - 1 = 13 text bytes.
		m_text = collectCharacters (textLength);
		m_atom.order (oldBOrder);
	}

	private void handleCharacters () throws XMLIteratorException {
		getBackFieldValue ();
		ByteOrder oldBOrder = m_atom.order ();
		m_atom.order (ByteOrder.LITTLE_ENDIAN);
		// Text starts right after the header; example: trailing value 12 gives 10 text bytes.
		int textLength = (int) (m_backLength.value ()) - 2;
		m_text = collectCharacters (textLength);
		m_atom.order (oldBOrder);
		if (LOG.isLoggable (Level.FINEST)) {
			LOG.finest ("m_backLength.value() = " + m_backLength.value () + " m_atom.position()=" + m_atom.position ());
		}
	}

	private void handleEndElement () throws XMLIteratorException {
		ByteOrder oldBOrder = m_atom.order ();
		m_atom.order (ByteOrder.LITTLE_ENDIAN);
		// The element distance is the first field after the header.
		m_elementDistance = m_atom.getInt ();
		m_atom.order (oldBOrder);
	}

	private void handleProcessingInstruction () throws XMLIteratorException {
		getBackFieldValue ();
		ByteOrder oldBOrder = m_atom.order ();
		m_atom.order (ByteOrder.LITTLE_ENDIAN);
		// The name is a variable-length field directly after the header; the text follows it.
		m_localName = (int) m_workLong.read (m_atom).value ();
		// Example: trailing value 15 with a one-byte name field gives 15 - 1 - 1 - 1 = 12 text
		// bytes.
		int textLength = (int) (m_backLength.value ()) - 1 - m_workLong.length () - 1;
		m_text = collectCharacters (textLength);
		m_atom.order (oldBOrder);
	}

	private void handleNamespace (boolean decode, boolean addNS) throws XMLIteratorException {
		ByteOrder oldBOrder = m_atom.order ();
		m_atom.order (ByteOrder.LITTLE_ENDIAN);
		int uri = m_atom.getShort ();
		if (decode) {
			// The URI symbol doubles as local name, so getLocalName on a namespace event returns
			// the URI.
			m_uri = uri;
			m_localName = uri;
		}
		m_atom.order (oldBOrder);
		// The prefix is a variable-length field directly after the URI short.
		int prefix = (int) m_workLong.read (m_atom).value ();
		if (decode) {
			m_prefix = prefix;
		}
		int prefixLen = m_workLong.length();
		
		// Set only while a start element is decoded: the declaration is registered with the stream
		// and the element's current scope.
		if (addNS) {
			Namespace ns = new Namespace (m_stream.getSymbol (uri), m_stream.getSymbol (prefix));
			m_stream.addNamespace (ns);
			m_namespaceScopeCurrent.add (ns);
		}
		// don't assign m_text.
		skip (m_forwardLength - 1 - 2 - prefixLen);
	}
	
	private void handleStartElement () throws XMLIteratorException {
		// Saved because reading the following namespace headers overwrites m_forwardLength;
		// restored at the end so later skips start from this record's length.
		int forwardLen = m_forwardLength;
		ByteOrder oldBOrder = m_atom.order ();
		m_atom.order (ByteOrder.LITTLE_ENDIAN);
		m_elementDistance = m_atom.getInt ();
		// Logging only; mark and reset put the position back.
		if (LOG.isLoggable (Level.FINE) && m_elementDistance != 0L) {
			m_atom.mark ();
			byte [] bytes = new byte [m_bytes.length];
			int p = (int) (m_atom.position () - 4 - 2 + m_workLong.value ());
			for (int i = 0; i < bytes.length && p < m_atom.limit (); i ++) {
				bytes [i] = m_atom.get (p ++);
			}
			LOG.fine ("what should be the end element: " + StringUtils.toHexString (bytes, 5));
			m_atom.reset ();
		}

		m_localName = m_atom.getShort ();
		m_uri = m_atom.getShort ();

		m_parentDistance = m_atom.getInt ();
		m_atom.order (oldBOrder);
		int pos = 0;
		// -1 for event type.
		int len = m_forwardLength - 8 - 4 - 1;
		m_atom.get (m_bytes, pos, len);	// Prefix, Namespace Scope ID, Parent's Namespace Scope ID
		
		// Three variable-length values follow one another; each read returns its size, which
		// advances pos.
		pos += m_workLong.read (m_bytes, pos);
		m_prefix = (int) m_workLong.value ();

		pos += m_workLong.read (m_bytes, pos);
		int nsScopeId = (int) m_workLong.value ();

		pos += m_workLong.read (m_bytes, pos);
		int parentNSScopeId = (int) m_workLong.value ();

		if (nsScopeId != parentNSScopeId) {
			// found new namespace scope. create scope and append it to m_namespaceScopes.
			if (LOG.isLoggable (Level.FINEST)) {
				LOG.finest ("encountered new namespace scope: " + nsScopeId + " parent=" + parentNSScopeId);
			}
			// A scope id already in the list reuses that scope.
			if (nsScopeId < m_namespaceScopes.size ()) {
				m_namespaceScopeCurrent = (NamespaceScope) m_namespaceScopes.get (nsScopeId);
			} else {
				// A new scope is chained to its parent's scope and inserted at index nsScopeId;
				// ArrayList.add throws for an index past the size, so ids must reach the list in
				// increasing order without gaps.
				m_namespaceScopeCurrent = new NamespaceScope ((NamespaceScope) m_namespaceScopes.get (parentNSScopeId), nsScopeId);
				m_namespaceScopes.add (nsScopeId, m_namespaceScopeCurrent);
			}
		} else if (nsScopeId < m_namespaceScopes.size ()) {
			m_namespaceScopeCurrent = (NamespaceScope) m_namespaceScopes.get (nsScopeId);
		} else {
			m_namespaceScopeCurrent = NS_SCOPE_ROOT;
		}
		// read all namespace declarations following the StartElement token.
		while (!this.isEoA() && this.readLengthAndType() == EventStream.ESII_NAMESPACE) {
			// Logs each namespace record in full, then returns to just after its header.
			if (LOG.isLoggable(Level.FINE)) {
				try {
					pos = m_atom.position();
					// +2 for record length field.
					int size = m_forwardLength + 2;
					byte[] bytes = new byte[size];
					m_atom.position(pos - 2 - 1);	// back to the start of the record
					m_atom.get(bytes);
					LOG.fine(EventStream.getESIITypeString(EventStream.ESII_NAMESPACE) + "(" + m_stream.getAbsolutePosition() + "): " + StringUtils.toHexString(bytes, bytes.length));
					m_atom.position(pos);
				} catch (IllegalStateException e) {
					throw e;
				} catch (XMLIteratorException e) {
					throw e;
				} catch (Exception e) {
					throw (new XMLIteratorException(e.getMessage(), e));
				}
			}
			// decode is false so the element's own name fields are kept.
			this.handleNamespace(false, true);
		}
		m_forwardLength = forwardLen;
	}

	private void jumpAbsolutePosition (long position) throws IllegalArgumentException, XMLIteratorException {
		try {
			// Only the low 32 bits of the position are used.
			long offset = position & 0x00000000FFFFFFFFL;
			// The returned atom becomes current, and the following reads take it as positioned at
			// that offset.
			m_atom = m_stream.seek (offset);
		} 
		catch (IllegalArgumentException e) {
			throw (e);
		} 
		catch (IllegalStateException e) {
			throw (e);
		} 
		catch (Exception e) {
			throw (new XMLIteratorException (e.getMessage (), e));
		} 
	}

	/**
	 * Moves forward to the end element matching the current start element.
	 * @return true when the end element was reached.
	 * @throws XMLIteratorException
	 */
	private boolean jumpEndElement () throws XMLIteratorException {
		switch (m_userEvent) {
			case EventStream.ESII_STARTDOCUMENT:
			case EventStream.ESII_ENDDOCUMENT:
				return false;
			case EventStream.ESII_ENDELEMENT:
				return true;
		}
		// From just after the start element's header go back 3 to its record start and forward by
		// the distance; example: start at 100 with distance 250 gives the end element at 350.
		if (m_elementDistance > 0) {
			skip (m_elementDistance - 1 - 2);
			m_userEvent = m_recordEvent = readLengthAndType ();
			return true;
		}
		// Without a distance, scan forward counting nesting depth; nested elements with a known
		// distance are passed whole by recursion.
		int depth = 1;
		while (true) {
			nextWithoutDecode ();
			switch (m_userEvent) {
				case EventStream.ESII_STARTELEMENT:
					if (m_elementDistance > 0) {
						jumpEndElement ();	// recurse on internal element
						break;
					}
					depth ++;
					break;
				case EventStream.ESII_ENDELEMENT:
					if (-- depth == 0) {
						return true;
					}
					break;
				case EventStream.ESII_ENDDOCUMENT:
					return false;
				// Underflow means the rest of the element is not yet in the stream.
				case EventStream.ESII_UNDERFLOW:
					throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.randomaccess.underflow"));
			}
		}
	}

	/**
	 * For a start element the whole element is skipped before moving to the next sibling.
	 * 
	 * @return true when a next sibling was found.
	 */
	public boolean jumpNextSibling () throws IllegalStateException, XMLIteratorException {
		checkRandomAccess ();
		leaveEvent ();
		// A start element is passed whole, so the step below starts from its end element.
		if (EventStream.ESII_STARTELEMENT == m_userEvent) {
			jumpEndElement ();
		}
		switch (m_userEvent) {
			case EventStream.ESII_ENDDOCUMENT:
			case EventStream.ESII_STARTDOCUMENT:
				return false;
			// Attributes are siblings only of attributes, namespaces only of namespaces.
			case EventStream.ESII_ATTRIBUTE:
				nextWithoutDecode ();
				if (EventStream.ESII_ATTRIBUTE != m_userEvent) {
					return false; 
				}
				break;
			case EventStream.ESII_NAMESPACE:
				nextWithoutDecode ();
				if (EventStream.ESII_NAMESPACE != m_userEvent) {
					return false; 
				}
				break;
			case EventStream.ESII_ENDELEMENT:
			case EventStream.ESII_TEXT:
			case EventStream.ESII_TEXT_ASCII:
			case EventStream.ESII_PI:
			case EventStream.ESII_COMMENT:
				nextWithoutDecode ();
				// After a child node the next record counts as sibling only if it is itself a
				// child-node type; an end element there is the parent's end.
				if (EventStream.ESII_TEXT != m_userEvent && EventStream.ESII_TEXT_ASCII != m_userEvent 
	                    && EventStream.ESII_COMMENT != m_userEvent && EventStream.ESII_PI != m_userEvent 
							&& EventStream.ESII_STARTELEMENT != m_userEvent) {
					return false; 
				}
				break;
			default:
				// Any other record type is rejected.
				throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.gotoNextSibling", EventStream.getESIITypeString (m_userEvent)));
		}
		return true;
	}

	/**
	 * Moves to the previous sibling record.
	 * @return boolean success
	 * @throws IllegalStateException
	 * @throws XMLIteratorException
	 */
	public boolean jumpPreviousSibling () throws IllegalStateException, XMLIteratorException {
		checkRandomAccess ();
		leaveEvent ();
		// From an end element move to its start first, so the record before it is the one before
		// the whole element.
		if (EventStream.ESII_ENDELEMENT == m_userEvent) {
			jumpStartElement ();
		}
		switch (m_userEvent) {
			case EventStream.ESII_ENDDOCUMENT:
			case EventStream.ESII_STARTDOCUMENT:
				return false;
			case EventStream.ESII_STARTELEMENT:
			case EventStream.ESII_TEXT:
			case EventStream.ESII_TEXT_ASCII:
			case EventStream.ESII_PI:
			case EventStream.ESII_COMMENT:
				m_userEvent = m_recordEvent = jumpPreviousRecord (m_workLong);
				// Namespaces, attributes and the parent's start end the search.
				if (EventStream.ESII_ATTRIBUTE == m_userEvent || EventStream.ESII_NAMESPACE == m_userEvent || EventStream.ESII_STARTELEMENT == m_userEvent) {
					return false;	// namespaces, attributes and the parent's start are no siblings of child nodes
				}
				// A previous sibling element is entered at its start element.
				if (EventStream.ESII_ENDELEMENT == m_userEvent) {
					jumpStartElement ();
					break;
				}
				if (EventStream.ESII_TEXT != m_userEvent && EventStream.ESII_TEXT_ASCII != m_userEvent 
	                    && EventStream.ESII_COMMENT != m_userEvent && EventStream.ESII_PI != m_userEvent 
							&& EventStream.ESII_STARTELEMENT != m_userEvent) {
					return false; 
				}
				break;
			case EventStream.ESII_ATTRIBUTE:
				m_userEvent = m_recordEvent = jumpPreviousRecord (m_workLong);
				if (EventStream.ESII_ATTRIBUTE != m_userEvent) {
					return false; 
				}
				break;
			case EventStream.ESII_NAMESPACE:
				m_userEvent = m_recordEvent = jumpPreviousRecord (m_workLong);
				if (EventStream.ESII_NAMESPACE != m_userEvent) {
					return false; 
				}
				break;
			default:
				throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.gotoPreviousSibling", EventStream.getESIITypeString (m_userEvent)));
		}
		return true;
	}

	/**
	 * Moves from the current record back to the previous record and reads its header.
	 * @param length - receives the trailing length field of the previous record.
	 * @return event type of the previous record.
	 */
	public byte jumpPreviousRecord (VarLong length) {
		skip (-3);	// back to the start of the current record
		// Bytes available before the record start in this atom, capped at the trailing field size.
		int toGet = Math.min (EventStream.MAX_RECORD_LENGTH_LENGTH, m_atom.position ());
		// At the very start of an atom, seek into the preceding atom and pass its trailing zero
		// bytes backwards.
		if (toGet <= 0) {
			try {
				m_atom = m_stream.seek (m_stream.getAbsolutePosition () - m_atom.position () - 1);
				int pos = m_atom.position ();
				while (m_atom.get (pos --) == 0);
				m_atom.position (pos);
			} 
			catch (Exception e) {
				throw (new XMLIteratorException (e.getMessage (), e));
			} 
		} else {
			skip (-EventStream.MAX_RECORD_LENGTH_LENGTH);
		}
		// Reads the field bytes ending at the current record start, which are the previous
		// record's trailing length.
		m_atom.get (m_bytes, 0, EventStream.MAX_RECORD_LENGTH_LENGTH);
		length.readBackwards (m_bytes, EventStream.MAX_RECORD_LENGTH_LENGTH);

		// The previous record spans its 2-byte length, the trailing value and the trailing field's
		// own length() bytes; example: value 12 stored in one byte gives 15, and going back 15
		// from the current record start lands on the previous record's length field.
		int distanceToPrevRecord = (int) length.value () + length.length() + 2;	

		skip (-(distanceToPrevRecord));
		// Reading the header puts the cursor again just after a header.
		return readLengthAndType ();
	}

	/**
	 * jumpStartElement jumps back to the START_ELEMENT record matching the current end element.
	 * @return true when a START_ELEMENT record was found.
	 * @throws XMLIteratorException
	 */
	private boolean jumpStartElement () throws XMLIteratorException {
		if (m_elementDistance > 0) {
			// Example: end element record at absolute 350, header read to 353, distance 250: going
			// back 253 reaches the start element at 100.
			skip (-(3 + m_elementDistance));	// back to Start Element
			m_userEvent = m_recordEvent = readLengthAndType ();
			return true;
		}
		// Without a distance, scan backward counting nesting depth until the matching start
		// element.
		int depth = 1;
		do {
			m_userEvent = m_recordEvent = jumpPreviousRecord (m_workLong);
			switch (m_userEvent) {
				case EventStream.ESII_STARTELEMENT:
					-- depth;
					break;
				case EventStream.ESII_ENDELEMENT: {
					// get ELEMENT_DISTANCE field
					ByteOrder oldBOrder = m_atom.order ();
					m_atom.order (ByteOrder.LITTLE_ENDIAN);
					m_elementDistance = m_atom.getInt ();
					m_atom.order (oldBOrder);
					// getInt advanced 4 bytes; going back keeps the cursor just after the header.
					skip (-4);
					// A nested element with a known distance is passed in one jump to its start.
					if (m_elementDistance > 0) {
						jumpStartElement ();
						m_elementDistance = 0;	// that distance belongs to the nested element
						break;
					}
					depth ++;
					break;
				}
				// Reaching the start document means no matching start element exists.
				case EventStream.ESII_STARTDOCUMENT:
					return false;
			}
		} while (depth != 0); 
		return true;
	}
	
	/**
	 * <em>Leave</em> the current event.
	 * Clears the members that were filled when the event was decoded.
	 *@throws XMLIteratorException
	 */
	private void leaveEvent () throws XMLIteratorException {
		if (!m_isDecoded) {
			return;
		}
		// Only fields of the current event type are reset; name fields stay as they are.
		switch (m_userEvent) {
			case EventStream.ESII_STARTELEMENT: 
				// A later decoded start element sets the scope again.
				m_namespaceScopeCurrent = null;
				m_elementDistance = 0;
				break;
	
			case EventStream.ESII_ENDELEMENT: 
				m_elementDistance = 0;
				break;

			case EventStream.ESII_ATTRIBUTE:
			case EventStream.ESII_PI:
			case EventStream.ESII_TEXT: 
			case EventStream.ESII_TEXT_ASCII:
			case EventStream.ESII_COMMENT: 
				m_text = null;
				m_textString = null;
				break;
		}
		m_isDecoded = false;
	}
	
	private byte peekLengthAndType (int length) throws XMLIteratorException, BufferUnderflowException {
		int pos = m_atom.position ();
		try {
			if (isEoA ()) {
				// Returns -1 when the atom has no further record.
				return -1;
			} 
			skip (m_forwardLength - 1);
			ByteOrder oldBOrder = m_atom.order ();
			m_atom.order (ByteOrder.LITTLE_ENDIAN);
			length = m_atom.getShort ();
			m_atom.order (oldBOrder);
			return m_atom.get ();
		} 
		catch (Exception e) {
			throw new RuntimeException ("PP: " + pos);
		} 
		finally {
			// The position is restored on every path.
			m_atom.position (pos);
		} 
	}


	/**
	 * Reads up to <code>length</code> bytes of the current atom into <code>buffer</code>.
	 * @param buffer - content is altered
	 * @param offset - start offset in buffer
	 * @param length - number of bytes to read into buffer
	 * 
	 * @return number of bytes read (not higher than length)
	 */
	private int readBytes (byte [] buffer, int offset, int length) throws XMLIteratorException {
		// Capped at the whole buffer length, not the room after offset; example: a 1024-byte
		// buffer with length 2000 reads at most 1024.
		int lengthToGet = Math.min (buffer.length, length);
		if (m_atom.remaining () >= lengthToGet) {
			m_atom.get (buffer, offset, lengthToGet);
			return lengthToGet;
		}
		// read to end-of-atom
		int remaining = m_atom.remaining ();
		m_atom.get (buffer, offset, remaining);
		readBytes (buffer, offset + remaining, lengthToGet - remaining);
		return lengthToGet;
	} 

	 /**
	  * Reads the record length into m_forwardLength and returns the event code.
	  * @throws XMLIteratorException
	  * @throws BufferUnderflowException
	  */
	private byte readLengthAndType () throws XMLIteratorException, BufferUnderflowException {
		try {
			ByteOrder oldBOrder = m_atom.order ();
			m_atom.order (ByteOrder.LITTLE_ENDIAN);
			// The length is a signed little-endian short; the byte order is switched only for this
			// read and then restored.
			m_forwardLength = m_atom.getShort ();
			m_atom.order (oldBOrder);
			return m_atom.get ();
		} 
		catch (Exception e) {
			// Any failure becomes a RuntimeException naming the position.
			throw new RuntimeException ("POS: " +m_atom.position ());
		} 
	}

	private void skip (long distance) throws XMLIteratorException {
		// Relative move, negative distances go back; a target outside 0..limit makes
		// ByteBuffer.position throw IllegalArgumentException.
		m_atom.position (m_atom.position () + (int) distance);
	}

	/**
	 * @throws XMLIteratorException
	 */
	private void throwESIIError () throws XMLIteratorException {
		if (m_builder == null) {
			m_decoder = EventStream.CHARSET.newDecoder ();
			m_builder = new GrowableCharSequence (1024, 1.5f);
		} else {
			m_decoder.reset ();
			m_builder.setLength (0);
		}
		m_builder.setLength (0);
		CoderResult result = null;
		ByteBuffer text = null;
		// Same decode loop as getText, over the error record's text and its continuations.
		while ((text = getNextTextBuffer ()) != null) {
			do {
				CharBuffer chars = m_builder.getWritableBuffer (text.remaining ());
				result = m_decoder.decode (text, chars, m_text == null ? true : false);
				if (result.isError ()) {
					throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.text.decoding"));
				}
				// As in getText, remaining() after the flip is the builder's new total length.
				m_builder.setLength (chars.flip ().remaining ());
			} while (result.isOverflow ());
		}
		// all input is consumed at this point, only the decoder needs flushing
		do {
			CharBuffer chars = m_builder.getWritableBuffer (16);
			result = m_decoder.flush (chars);
			if ((result.isError ())) {
				throw new XMLIteratorException (Messages.getString ("EventStreamInMemIterator.text.decoding"));
			}
		} while ((result.isOverflow ()));
		// Always throws; the decoded error text becomes the message.
		throw new XMLIteratorException (m_builder.toString ());
	}

	private static int read16 (byte [] buffer, int offset) {
		// Takes the byte at offset + 1 shifted left by 8, ORs it with the byte at offset and keeps
		// the low 16 bits.
		return ((buffer [offset + 1] << 8) | buffer [offset]) & 0x0000FFFF;
	}

}
