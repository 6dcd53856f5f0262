/*
 * Walks and decodes an in-memory binary event stream of length-prefixed records stored in
 * fixed-size byte blocks, handing out one XML event at a time. gotoPosition loads the block
 * holding a given position into the caller's RecordData and reads that record's header.
 * nextWithoutDecode then steps from record to record, skipping block padding and the record types
 * it does not report, and leaves the position, length and event code in RecordData. decode reads
 * the current record's payload into a RecordInfo, resolving names through the stream's symbol
 * table and joining text that is split across continuation chunks. All state lives in the
 * RecordData and RecordInfo passed in, and decode needs rData.buffer to hold the current record's
 * block, as those two calls leave it.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.dom.XMLIteratorException;

import java.nio.ByteBuffer;

public final class InMemEventStreamIteratorFast {
	public static final int INVALID_POSITION = -1;

	/**
	 * The first record starts right after the stream signature, so its offset equals the signature
	 * length.
	 */
	public static int getStart() {
		return EventStream.ESII_SIGNATURE.length;
	}

	// to set file position
	public static void gotoPosition(ByteBufferArrayEventStreamFast es, RecordData rData) throws IllegalArgumentException,
			IllegalStateException, XMLIteratorException {
		// Puts the cursor on the record that starts at rData's position: rData.buffer ends up
		// holding that record's block, and its length and event code are set for nextWithoutDecode
		// and decode to read. The whole header is read with one getInt, so a header must not start
		// in the last three bytes of a block.
		long position = rData.getPosition();
		// load new memory block, including given position as start address,
		// for first time or position beyond the current block
		if (rData.buffer == null || position < rData.nStartAddr
				|| position > rData.nStartAddr + rData.buffer.capacity()-1L) {
			// A block is fetched only when none is loaded or the position falls outside nStartAddr
			// to nStartAddr + capacity - 1; with capacity 4096 and nStartAddr 8192, positions 8192
			// to 12287 reuse the loaded block.
			rData.buffer = es.getBuf(position);
			rData.nStartAddr = es.getCurrentBufStartPos();
		}
		ByteBuffer buffer = rData.buffer;
		// The offset inside the block is the position modulo the capacity, with the long narrowed
		// to int first, so this relies on blocks starting at multiples of the capacity; position
		// 8200 with capacity 4096 gives offset 8.
		int index = (int)position % buffer.capacity();
		int d = buffer.getInt(index);
		// The low 16 bits of the int are the forward length and bits 16 to 23 the raw type byte;
		// for d = 0x0005001C the length is 28 and the type byte is 5.
		int forwardLength = d & 0x0000ffff;
		d >>>= 16;
		byte rectype = (byte) (d & 255);
		rData.setRecLength(forwardLength);
		// The raw byte is mapped through EventStream.getEventCode before it is stored, so rData
		// holds an event code rather than the stored byte.
		rData.setRectype(EventStream.getEventCode(rectype));

	}

	/**
	 * Moves the cursor to the next record whose type is reported, skipping other records and block
	 * padding, and writes that record's start, forward length and event code into rData. rData
	 * must already describe a current record, set by gotoPosition or an earlier call, and the
	 * method refuses to move past the end-document event.
	 */
	public static void nextWithoutDecode(ByteBufferArrayEventStreamFast es,RecordData rData)
			throws IllegalStateException, XMLIteratorException {
		// event code 3: end of stream reached
		if (rData.getRectype() == EventStream.EVENT_END_DOCUMENT) {
			// This check runs before the try, so this exception reaches the caller without being
			// wrapped.
			throw new XMLIteratorException(
					Messages.getString("EventStreamInMemIterator.next.eof"));
		}
		long position = rData.getPosition();
		int recLength = rData.getRecLength();

		// The forward length counts the bytes after the 2-byte length field, so adding it plus 2
		// reaches the next header; a record at 100 with length 28 leads to 130.
		position += recLength + 2;
		ByteBuffer buffer = rData.buffer;
		int index = (int)position % buffer.capacity();
		// Everything inside, including the error-record exception below and any
		// IndexOutOfBoundsException from getInt, is rethrown as an XMLIteratorException that keeps
		// the original message and cause.
		try
		{
			// Each pass reads one header; position tracks the absolute stream offset and index the
			// offset inside buffer, and after a header is read both point at its type byte.
			while (true)
			{
				int d = 0;
				int forwardLength = 0;
				// read record type and record length
				if (index > buffer.capacity() - 4) { // cannot do smoothly, may fall in invalid area
					// load new block, get data at new location
					buffer = es.getBuf(position + 4);
					position = es.getCurrentBufStartPos();
					rData.buffer = buffer;
					rData.nStartAddr = position;
					index = 0;
					d = buffer.getInt(index);
					forwardLength = d & 0x0000ffff;
					d >>>= 16;
					index += 2;
					position += 2;
				} else {
					d = buffer.getInt(index);
					forwardLength = d & 0x0000ffff;
					d >>>= 16;
					index += 2;
					position += 2;
					// A zero length is not a record: it marks padding up to the next atom
					// boundary.
					if (forwardLength == 0) {
						// get address of next buffer
						int start = index;
						// Rounds index up to a multiple of BUFFER_ATOM_SIZE, measuring from the
						// byte before index so that an index already on a boundary stays put; with
						// atom size A, index 2A+5 becomes 3A and index A stays A.
						index = ( (index - 1) / EventStream.BUFFER_ATOM_SIZE + 1) * EventStream.BUFFER_ATOM_SIZE;
						// position takes the same step so the two offsets stay in step.
						position += index - start;
						// When the boundary is the end of the block, the block starting at that
						// position is fetched and becomes rData's current block.
						if (index > buffer.capacity() - 1) {
							buffer = es.getBuf(position);
							position = es.getCurrentBufStartPos();
							rData.buffer = buffer;
							rData.nStartAddr = position;
							index = 0;
						}
						// Only one padding marker is followed per pass; the header found at the
						// boundary is treated as a record header without being checked for zero
						// again.
						d = buffer.getInt(index);
						forwardLength = d & 0x0000ffff;
						d >>>= 16;
						index += 2;
						position += 2; // buffer position updated
					}
				}

				byte rectype = (byte) (d & 255);
				// Reported types end the call, an error record aborts it, and every other type is
				// skipped in place before the loop reads the next header.
				switch (rectype) {
					// record types that are reported to the caller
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
						// position was moved past the 2-byte length, so subtracting 2 stores the
						// header's start, the same form that gotoPosition accepts.
						rData.setPosition(position-2);
						rData.setRecLength(forwardLength);
						rData.setRectype(EventStream.getEventCode(rectype));
						return;
					case EventStream.ESII_ERROR:
						// An error record in the stream ends iteration; the catch below wraps this
						// exception again.
						throw new XMLIteratorException("Error encoded in ESII");
					default:
						// skip all other records
						index += forwardLength;
						position += forwardLength;
				}

			}
		} catch (Exception e) {
			throw new XMLIteratorException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the payload of the record under the cursor into decodeInfo, chosen by rData's event
	 * code: names are looked up with es.getSymbol, and text is decoded from UTF-8 into
	 * decodeInfo._sb and then copied into a String. It reads only rData.buffer and never changes
	 * rData's position, length or type.
	 */
	public static void decode(ByteBufferArrayEventStreamFast es, RecordData rData, RecordInfo decodeInfo)
			throws IllegalStateException, XMLIteratorException {
		// sblen counts the chars written into decodeInfo._sb and keeps growing across continuation
		// chunks.
		int sblen = 0;
		long position = rData.getPosition();
		// skip the 2-byte record length and the record type byte
		position += 3;
		ByteBuffer buffer = rData.buffer;
		int index = (int)position % buffer.capacity();
		// d is a sliding window. It is loaded from the 4-aligned int holding index and shifted
		// right 8 bits for each byte of misalignment, so its low byte is the byte at index, in the
		// same byte order that puts the header's length in the low 16 bits. For index 10, the int
		// at 8 is read and shifted by 16.
		int idx = index & ~3;
		int d = buffer.getInt(idx);
		d >>>= (index & 3) << 3;

		int textLenLen = 0;
		int recLength = rData.getRecLength();
		int recType = rData.getRectype();

		// textLenLen enters the payload arithmetic below as the size of the bytes after the text,
		// of which textLenLen + 1 are skipped; a length of 129 gives 2 and a length of 128 gives
		// 1.
		if (recLength > 128) {
			textLenLen = 2;
		} else {
			textLenLen = 1;
		}

		try {
			switch (recType) {
			case EventStream.EVENT_START_ELEMENT: // start element
			{
				// Every field read follows the same step: advance index, reload d from the buffer
				// when index reaches a 4-byte boundary, and otherwise shift the next byte into the
				// low position. The first field takes four bytes.
				int elementDistance = d & 255;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				for (int i = 0; i < 3; i++) {
					elementDistance |= (d & 255) << 8;
					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}
				}

				// Symbol offsets take two bytes, low byte first, so bytes 0x34 then 0x12 give
				// 0x1234.
				int localNameOffset = d & 255;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				localNameOffset |= (d & 255) << 8;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				int namespaceUriOffset = d & 255;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				namespaceUriOffset |= (d & 255) << 8;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}

				// Four more bytes are read into parentDistance, which brings index to the prefix
				// field.
				int parentDistance = d & 255;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				for (int i = 0; i < 3; i++) {
					parentDistance |= (d & 255) << 8;
					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}
				}

				// Variable-length number: a first byte of at most 127 is the whole value; above
				// 127, its low 7 bits are kept and each further byte adds 7 bits at a higher
				// shift, until a byte above 127 ends the run. Bytes 0x85, 0x02, 0x81 give 5 + (2
				// << 7) + (1 << 14) = 16645 with prefixLen 3.
				int prefixLen = 1;
				int prefixOffset = d & 255;
				if (prefixOffset > 127) {
					prefixOffset &= 127;
					int x;
					do {
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						x = d & 255;
						prefixOffset |= (x & 127) << 7 * prefixLen;
						prefixLen++;
					} while (x <= 127);
				}
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}

				// Both scope ids use the same high-bit layout, and reading them moves index past
				// them.
				int nsScopeIdlen = 1;
				int nsScopeId = d & 255;
				if (nsScopeId > 127) {
					nsScopeId &= 127;
					int x;
					do {
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						x = d & 255;
						nsScopeId |= (x & 127) << 7 * prefixLen;
						nsScopeIdlen++;
					} while (x <= 127);
				}
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}

				int parentNsScopeIdlen = 1;
				int parentNsScopeId = d & 255;
				if (parentNsScopeId > 127) {
					parentNsScopeId &= 127;
					int x;
					do {
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						x = d & 255;
						parentNsScopeId |= (x & 127) << 7 * prefixLen;
						parentNsScopeIdlen++;
					} while (x <= 127);
				}
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}

				// decodeInfo gets the local name, URI and prefix, each looked up by its offset in
				// the stream's symbol table.
				decodeInfo.setLocalName(es.getSymbol(localNameOffset));
				decodeInfo.setUri(es.getSymbol(namespaceUriOffset));
				decodeInfo.setPrefix(es.getSymbol(prefixOffset));
				return;
			}
			case EventStream.EVENT_END_ELEMENT: // end element
			{
				// The end-element payload is a single four-byte field; it is read and nothing is
				// set in decodeInfo.
				int elementDistance = d & 255;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				for (int i = 0; i < 3; i++) {
					elementDistance |= (d & 255) << 8;
					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}
				}
				return;
			}
			case EventStream.EVENT_ATTRIBUTE: // attribute
			{
				// start is the offset of the type byte, one before the first payload byte, so
				// index - start later counts the bytes consumed so far, type byte included.
				int start = index - 1;
				int attrLocalNameOffset = d & 255;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				attrLocalNameOffset |= (d & 255) << 8;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				int attrNamespaceUriOffset = d & 255;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				attrNamespaceUriOffset |= (d & 255) << 8;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}

				int attrPrefixLen = 1;
				int attrPrefixOffset = d & 255;
				if (attrPrefixOffset > 127) {
					attrPrefixOffset &= 127;
					int x;
					do {
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						x = d & 255;
						attrPrefixOffset |= (x & 127) << 7 * attrPrefixLen;
						attrPrefixLen++;
					} while (x <= 127);
				}
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}

				// The text is what is left of the record after the fields already read, the
				// textLenLen bytes and one more byte. With a one-byte prefix, index - start is 6,
				// so recLength 30 with textLenLen 1 leaves 30 - 6 - 1 - 1 = 22 bytes.
				int slen = recLength - (index - start) - 1 - textLenLen;
				// _sb is enlarged only when too small, and growSimple gets just the first chunk's
				// size because nothing has been decoded yet.
				if (decodeInfo._sb.length < slen) {
					decodeInfo.growSimple(slen);
				}
				// Decodes slen UTF-8 bytes into UTF-16 chars; slen counts bytes, so a 3-byte
				// sequence uses 3 of it while adding one char.
				textLoop: while (slen > 0) {
					// If no byte left in the window has its top bit set, those bytes are ASCII and
					// are copied as they are; a shift leaves zero in the vacated high bytes, so
					// the test covers exactly the bytes from index to the next boundary.
					if ((d&0x80808080) == 0) {
						// no multibyte chars in all 4 bytes read
						if ((index & 3) == 0 && slen > 3) {
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							slen -= 4;
							index += 4;
							d = buffer.getInt(index);
							continue;
						}
						// Otherwise bytes are copied one at a time until index reaches a boundary;
						// when slen runs out, the post-decrement leaves it at -1 and the jump back
						// to the loop test ends the loop.
						do {
							if (slen-- <= 0)
								continue textLoop;
							decodeInfo._sb[sblen++] = (char) (d & 255);
							index++;
							d >>>= 8;
						} while ((index & 3) != 0);
						d = buffer.getInt(index);
						continue;
					}
					// Slow path: c is a lead byte, and d is advanced before the branch so that
					// each branch starts with the first continuation byte in its low bits.
					int c = d&255;

					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}

					if (c < 0x80) {
						decodeInfo._sb[sblen++] = (char) c;
						slen--;
					} else if ((c & 0xe0) == 0xc0) {
						c &= 0x1f;
						int n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						decodeInfo._sb[sblen++] = (char) c;
						slen -= 2;
					} else if ((c & 0xf0) == 0xe0) {
						c = c & 0xf;
						int n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						decodeInfo._sb[sblen++] = (char) c;
						slen -= 3;
					} else if ((c & 0xf8) == 0xf0) {
						c = c & 0x7;
						int n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						// split the code point into a UTF-16 surrogate pair
						int cod = (c >> 16) & 0x1f;
						// Bits 16 to 20 minus one, joined with bits 10 to 15, form the high
						// surrogate's payload. For 0x1F600 this is (0 << 6) | 0x3D, giving 0xD83D,
						// and the low ten bits 0x200 give 0xDC00 | 0x200 = 0xDE00.
						cod -= 1;
						int x = (c>>10) &0x3F;
						cod = (cod<<6) | x;
						cod |= 0xd800;
						decodeInfo._sb[sblen++] = (char)cod;
						cod = c & 0x3FF;
						cod |= 0xdc00;
						decodeInfo._sb[sblen++] = (char)cod;
						slen -= 4;
					} else {
						// Any other lead byte, such as 0x80 to 0xBF or 0xF8 and above, stops
						// decoding.
						throw new XMLIteratorException(
								Messages.getString("SAXConsumer.utf8decode"));
					}
				}

				// The record ends recLength bytes after its type byte, which skips the bytes after
				// the text. d is rebuilt for that offset, either from the int that holds it or,
				// when that offset lies in the current word, by shifting the rest of the window.
				int end = start + recLength;
				idx = end & ~3;
				if (idx != (index&~3)) {
					d = buffer.getInt(idx);
					d >>>= (end & 3) << 3;
				} else {
					d >>>= (start+recLength)-index << 3;
				}
				index = end;

				// Each pass reads the next header, low length byte first; a continuation chunk
				// appends its text to _sb, and any other record type ends the attribute.
				while (true) { // loop over continuation chunks
					// read chunk header
					int forwardLength = d&255;
					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}
					forwardLength |= (d&255)<< 8;

					// A nonzero length means a header is in place, and index moves on to its type
					// byte.
					if (forwardLength != 0) {
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						if (forwardLength > 128) {
							textLenLen = 2;
						} else {
							textLenLen = 1;
						}
					} else {
						// get address of next buffer
						index = ( (index) / EventStream.BUFFER_ATOM_SIZE + 1) * EventStream.BUFFER_ATOM_SIZE;
						// A zero length is padding. index, still on the header's second byte, is
						// rounded up to the next atom boundary (2A+1 becomes 3A), and past the
						// block end es.nextAtom(false) supplies the following block from offset 0.
						// rData.buffer and nStartAddr stay as they were.
						if (index > buffer.capacity() - 1) {
							buffer = es.nextAtom(false);
							index = 0;
						}
						d = buffer.getInt(index);
						forwardLength = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						forwardLength |= (d&255)<< 8;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
					}

					// The type byte decides whether the text continues.
					byte rectype = (byte) (d & 255);
					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}
					// -12 marks a continuation chunk
					if (EventStream.ESII_CONTINUE != rectype) {
						// The header just read belongs to the next record, so the collected names
						// and text are stored and the method returns without moving rData onto
						// that record.
						decodeInfo.setLocalName(es.getSymbol(attrLocalNameOffset));
						decodeInfo.setUri(es.getSymbol(attrNamespaceUriOffset));
						decodeInfo.setPrefix(es.getSymbol(attrPrefixOffset));
						decodeInfo.setText(new String(decodeInfo._sb, 0, sblen));
						return;
					}
					if (forwardLength > 128) {
						textLenLen = 2;
					} else {
						textLenLen = 1;
					}
					// A chunk's length counts from its type byte, so its text is the length minus
					// the type byte, one more byte and textLenLen: length 40 with textLenLen 1
					// leaves 37 bytes.
					slen = forwardLength - 2 - textLenLen;
					// grow receives the needed size together with the number of chars already
					// filled.
					if (decodeInfo._sb.length < sblen + slen) {
						decodeInfo.grow(sblen + slen , sblen);
					}
					// This decoding is the same as for the first text and appends after the chars
					// already in _sb.
					textLoop: while (slen > 0) {
						if ((d&0x80808080) == 0) {
							// no multibyte chars in all 4 bytes read
							if ((index & 3) == 0 && slen > 3) {
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								slen -= 4;
								index += 4;
								d = buffer.getInt(index);
								continue;
							}
							do {
								if (slen-- <= 0)
									continue textLoop;
								decodeInfo._sb[sblen++] = (char) (d & 255);
								index++;
								d >>>= 8;
							} while ((index & 3) != 0);
							d = buffer.getInt(index);
							continue;
						}
						int c = d&255;

						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}

						if (c < 0x80) {
							decodeInfo._sb[sblen++] = (char) c;
							slen--;
						} else if ((c & 0xe0) == 0xc0) {
							c &= 0x1f;
							int n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							decodeInfo._sb[sblen++] = (char) c;
							slen -= 2;
						} else if ((c & 0xf0) == 0xe0) {
							c = c & 0xf;
							int n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							decodeInfo._sb[sblen++] = (char) c;
							slen -= 3;
						} else if ((c & 0xf8) == 0xf0) {
							c = c & 0x7;
							int n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							// split the code point into a UTF-16 surrogate pair
							int cod = (c >> 16) & 0x1f;
							cod -= 1;
							int x = (c>>10) &0x3F;
							cod = (cod<<6) | x;
							cod |= 0xd800;
							decodeInfo._sb[sblen++] = (char)cod;
							cod = c & 0x3FF;
							cod |= 0xdc00;
							decodeInfo._sb[sblen++] = (char)cod;
							slen -= 4;
						} else {
							throw new XMLIteratorException(
									Messages.getString("SAXConsumer.utf8decode"));
						}
					}

					// index is at the end of this chunk's text; the textLenLen + 1 bytes after it
					// are skipped to reach the next header, and d is rebuilt the same way as
					// above.
					end = index + textLenLen + 1;
					idx = end & ~3;
					if (idx != (index&~3)) {
						d = buffer.getInt(idx);
						d >>>= (end & 3) << 3;
					} else {
						d >>>= (textLenLen + 1) << 3;
					}
					index = end;
				}
			}
			// Character and comment records share one layout, with the text starting right after
			// the type byte.
			case EventStream.EVENT_CHARACTERS: // characters
			case EventStream.EVENT_COMMENT: // comment
			{
				int start = index-1;
				// recLength counts the type byte, the text, textLenLen bytes and one more byte, so
				// recLength 20 with textLenLen 1 leaves 17 text bytes.
				int slen = recLength - 2 - textLenLen;

				if (decodeInfo._sb.length < slen) {
					decodeInfo.growSimple(slen);
				}
				// This is the same UTF-8 decoding loop as for attribute values.
				textLoop: while (slen > 0) {
					if ((d&0x80808080) == 0) {
						// no multibyte chars in all 4 bytes read
						if ((index & 3) == 0 && slen > 3) {
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							slen -= 4;
							index += 4;
							d = buffer.getInt(index);
							continue;
						}
						do {
							if (slen-- <= 0)
								continue textLoop;
							decodeInfo._sb[sblen++] = (char) (d & 255);
							index++;
							d >>>= 8;
						} while ((index & 3) != 0);
						d = buffer.getInt(index);
						continue;
					}
					int c = d&255;

					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}

					if (c < 0x80) {
						decodeInfo._sb[sblen++] = (char) c;
						slen--;
					} else if ((c & 0xe0) == 0xc0) {
						c &= 0x1f;
						int n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						decodeInfo._sb[sblen++] = (char) c;
						slen -= 2;
					} else if ((c & 0xf0) == 0xe0) {
						c = c & 0xf;
						int n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						decodeInfo._sb[sblen++] = (char) c;
						slen -= 3;
					} else if ((c & 0xf8) == 0xf0) {
						c = c & 0x7;
						int n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						// split the code point into a UTF-16 surrogate pair
						int cod = (c >> 16) & 0x1f;
						cod -= 1;
						int x = (c>>10) &0x3F;
						cod = (cod<<6) | x;
						cod |= 0xd800;
						decodeInfo._sb[sblen++] = (char)cod;
						cod = c & 0x3FF;
						cod |= 0xdc00;
						decodeInfo._sb[sblen++] = (char)cod;
						slen -= 4;
					} else {
						throw new XMLIteratorException(
								Messages.getString("SAXConsumer.utf8decode"));
					}
				}

				// As for attributes, the next header lies recLength bytes after the type byte.
				int end = start+recLength;
				idx = end & ~3;
				if (idx != (index&~3)) {
					d = buffer.getInt(idx);
					d >>>= (end & 3) << 3;
				} else {
					d >>>= (start+recLength)-index << 3;
				}
				index = end;

				while (true) { // loop over continuation chunks
					// read chunk header
					int forwardLength = d&255;

					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}
					forwardLength |= (d&255)<< 8;

					// Chunk handling matches the attribute case, including the padding path that
					// may switch blocks through es.nextAtom.
					if (forwardLength != 0) {
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						if (forwardLength > 128) {
							textLenLen = 2;
						} else {
							textLenLen = 1;
						}
					} else {
						// get address of next buffer
						index = ( (index) / EventStream.BUFFER_ATOM_SIZE + 1) * EventStream.BUFFER_ATOM_SIZE;
						if (index > buffer.capacity() - 1) {
							buffer = es.nextAtom(false);
							index = 0;
						}
						d = buffer.getInt(index);
						forwardLength = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						forwardLength |= (d&255)<< 8;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
					}

					byte rectype = (byte) (d & 255);
					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}
					// -12 marks a continuation chunk
					if (EventStream.ESII_CONTINUE != rectype) {
						// Only the text is set here; decodeInfo's name fields are not touched.
						decodeInfo.setText(new String(decodeInfo._sb, 0, sblen));
						return;
					}
					if (forwardLength > 128) {
						textLenLen = 2;
					} else {
						textLenLen = 1;
					}
					slen = forwardLength - 2 - textLenLen;
					if (decodeInfo._sb.length < sblen + slen) {
						decodeInfo.grow(sblen + slen , sblen);
					}
					// Continuation text is appended after the chars already decoded.
					textLoop: while (slen > 0) {
						if ((d&0x80808080) == 0) {
							// no multibyte chars in all 4 bytes read
							if ((index & 3) == 0 && slen > 3) {
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								slen -= 4;
								index += 4;
								d = buffer.getInt(index);
								continue;
							}
							do {
								if (slen-- <= 0)
									continue textLoop;
								decodeInfo._sb[sblen++] = (char) (d & 255);
								index++;
								d >>>= 8;
							} while ((index & 3) != 0);
							d = buffer.getInt(index);
							continue;
						}
						int c = d&255;

						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}

						if (c < 0x80) {
							decodeInfo._sb[sblen++] = (char) c;
							slen--;
						} else if ((c & 0xe0) == 0xc0) {
							c &= 0x1f;
							int n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							decodeInfo._sb[sblen++] = (char) c;
							slen -= 2;
						} else if ((c & 0xf0) == 0xe0) {
							c = c & 0xf;
							int n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							decodeInfo._sb[sblen++] = (char) c;
							slen -= 3;
						} else if ((c & 0xf8) == 0xf0) {
							c = c & 0x7;
							int n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							// split the code point into a UTF-16 surrogate pair
							int cod = (c >> 16) & 0x1f;
							cod -= 1;
							int x = (c>>10) &0x3F;
							cod = (cod<<6) | x;
							cod |= 0xd800;
							decodeInfo._sb[sblen++] = (char)cod;
							cod = c & 0x3FF;
							cod |= 0xdc00;
							decodeInfo._sb[sblen++] = (char)cod;
							slen -= 4;
						} else {
							throw new XMLIteratorException(
									Messages.getString("SAXConsumer.utf8decode"));
						}
					}

					// The textLenLen + 1 bytes after the chunk's text are skipped to reach the
					// next header.
					end = index + textLenLen + 1;
					idx = end & ~3;
					if (idx != (index&~3)) {
						d = buffer.getInt(idx);
						d >>>= (end & 3) << 3;
					} else {
						d >>>= (textLenLen + 1) << 3;
					}
					index = end;
				}
			}
			case EventStream.EVENT_NAMESPACE: // namespace
			{
				// Namespace payload: a two-byte URI offset, low byte first, then a prefix offset
				// in the high-bit variable-length form.
				int namespaceUriOffset = d&255;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}
				namespaceUriOffset |= (d & 255) << 8 ;
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}

				int prefixLen = 1;
				int prefixOffset = d & 255;
				if (prefixOffset > 127) {
					prefixOffset &= 127;
					int x;
					do {
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						x = d & 255;
						prefixOffset |= (x & 127) << 7 * prefixLen;
						prefixLen++;
					} while (x <= 127);
				}
				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}

				// Only the URI and prefix are set; no text is decoded for this event.
				decodeInfo.setUri(es.getSymbol(namespaceUriOffset));
				decodeInfo.setPrefix(es.getSymbol(prefixOffset));
				return;
			}
			case EventStream.EVENT_PI: // processing instruction
			{
				// The target is a symbol offset in the variable-length form, and targetlen counts
				// its bytes for the text size below.
				int targetlen = 1;
				int target = d&255;
				if (target > 127) {
					target &= 127;
					int x;
					do {
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						x = d & 255;
						target |= (x & 127) << 7 * targetlen;
						targetlen++;
					} while (x <= 127);
				}

				index++;
				if ((index & 3) == 0) {
					d = buffer.getInt(index);
				} else {
					d >>>= 8;
				}

				// The text size is recLength minus the type byte, the target bytes, one more byte
				// and textLenLen; recLength 50 with a two-byte target and textLenLen 1 leaves 45
				// bytes.
				int slen = recLength - 2 - targetlen - textLenLen;

				if (decodeInfo._sb.length < slen) {
					decodeInfo.growSimple(slen);
				}
				// This is the same UTF-8 decoding loop as for attribute values.
				textLoop: while (slen > 0) {
					if ((d&0x80808080) == 0) {
						// no multibyte chars in all 4 bytes read
						if ((index & 3) == 0 && slen > 3) {
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							decodeInfo._sb[sblen++] = (char) (d&255);
							d >>>= 8;
							slen -= 4;
							index += 4;
							d = buffer.getInt(index);
							continue;
						}
						do {
							if (slen-- <= 0)
								continue textLoop;
							decodeInfo._sb[sblen++] = (char) (d & 255);
							index++;
							d >>>= 8;
						} while ((index & 3) != 0);
						d = buffer.getInt(index);
						continue;
					}
					int c = d&255;

					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}

					if (c < 0x80) {
						decodeInfo._sb[sblen++] = (char) c;
						slen--;
					} else if ((c & 0xe0) == 0xc0) {
						c &= 0x1f;
						int n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						decodeInfo._sb[sblen++] = (char) c;
						slen -= 2;
					} else if ((c & 0xf0) == 0xe0) {
						c = c & 0xf;
						int n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						decodeInfo._sb[sblen++] = (char) c;
						slen -= 3;
					} else if ((c & 0xf8) == 0xf0) {
						c = c & 0x7;
						int n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						n = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						c = (c << 6) | (n & 63);
						// split the code point into a UTF-16 surrogate pair
						int cod = (c >> 16) & 0x1f;
						cod -= 1;
						int x = (c>>10) &0x3F;
						cod = (cod<<6) | x;
						cod |= 0xd800;
						decodeInfo._sb[sblen++] = (char)cod;
						cod = c & 0x3FF;
						cod |= 0xdc00;
						decodeInfo._sb[sblen++] = (char)cod;
						slen -= 4;
					} else {
						throw new XMLIteratorException(
								Messages.getString("SAXConsumer.utf8decode"));
					}
				}

				// Unlike the other cases, the end is found from where the text stopped, by
				// skipping the textLenLen + 1 bytes after it.
				int end = index + textLenLen + 1;
				idx = end & ~3;
				if (idx != (index&~3)) {
					d = buffer.getInt(idx);
					d >>>= (end & 3) << 3;
				} else {
					d >>>= (textLenLen + 1) << 3;
				}
				index = end;

				// Continuation chunks are handled the same way as for attributes and character
				// records.
				while (true) { // loop over continuation chunks
					// read chunk header
					int forwardLength = d&255;
					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}
					forwardLength |= (d&255)<< 8;

					if (forwardLength != 0) {
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						if (forwardLength > 128) {
							textLenLen = 2;
						} else {
							textLenLen = 1;
						}
					} else {
						// get address of next buffer
						index = ( (index) / EventStream.BUFFER_ATOM_SIZE + 1) * EventStream.BUFFER_ATOM_SIZE;
						if (index > buffer.capacity() -1) {
							buffer = es.nextAtom(false);
							index = 0;
						}
						d = buffer.getInt(index);
						forwardLength = d&255;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
						forwardLength |= (d&255)<< 8;
						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}
					}

					byte rectype = (byte) (d & 255);
					index++;
					if ((index & 3) == 0) {
						d = buffer.getInt(index);
					} else {
						d >>>= 8;
					}
					// -12 marks a continuation chunk
					if (EventStream.ESII_CONTINUE != rectype) {
						// The target goes into the local-name slot of decodeInfo and the joined
						// text into the text slot.
						decodeInfo.setLocalName(es.getSymbol(target));
						decodeInfo.setText(new String(decodeInfo._sb, 0, sblen));
						return;
					}
					if (forwardLength > 128) {
						textLenLen = 2;
					} else {
						textLenLen = 1;
					}
					slen = forwardLength - 2 - textLenLen;
					if (decodeInfo._sb.length < sblen + slen) {
						decodeInfo.grow(sblen + slen , sblen);
					}
					textLoop: while (slen > 0) {
						if ((d&0x80808080) == 0) {
							// no multibyte chars in all 4 bytes read
							if ((index & 3) == 0 && slen > 3) {
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								decodeInfo._sb[sblen++] = (char) (d&255);
								d >>>= 8;
								slen -= 4;
								index += 4;
								d = buffer.getInt(index);
								continue;
							}
							do {
								if (slen-- <= 0)
									continue textLoop;
								decodeInfo._sb[sblen++] = (char) (d & 255);
								index++;
								d >>>= 8;
							} while ((index & 3) != 0);
							d = buffer.getInt(index);
							continue;
						}
						int c = d&255;

						index++;
						if ((index & 3) == 0) {
							d = buffer.getInt(index);
						} else {
							d >>>= 8;
						}

						if (c < 0x80) {
							decodeInfo._sb[sblen++] = (char) c;
							slen--;
						} else if ((c & 0xe0) == 0xc0) {
							c &= 0x1f;
							int n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							decodeInfo._sb[sblen++] = (char) c;
							slen -= 2;
						} else if ((c & 0xf0) == 0xe0) {
							c = c & 0xf;
							int n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							decodeInfo._sb[sblen++] = (char) c;
							slen -= 3;
						} else if ((c & 0xf8) == 0xf0) {
							c = c & 0x7;
							int n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							n = d&255;
							index++;
							if ((index & 3) == 0) {
								d = buffer.getInt(index);
							} else {
								d >>>= 8;
							}
							c = (c << 6) | (n & 63);
							// split the code point into a UTF-16 surrogate pair
							int cod = (c >> 16) & 0x1f;
							cod -= 1;
							int x = (c>>10) &0x3F;
							cod = (cod<<6) | x;
							cod |= 0xd800;
							decodeInfo._sb[sblen++] = (char)cod;
							cod = c & 0x3FF;
							cod |= 0xdc00;
							decodeInfo._sb[sblen++] = (char)cod;
							slen -= 4;
						} else {
							throw new XMLIteratorException(
									Messages.getString("SAXConsumer.utf8decode"));
						}
					}

					// The textLenLen + 1 bytes after the chunk's text are skipped to reach the
					// next header.
					end = index + textLenLen + 1;
					idx = end & ~3;
					if (idx != (index&~3)) {
						d = buffer.getInt(idx);
						d >>>= (end & 3) << 3;
					} else {
						d >>>= (textLenLen + 1) << 3;
					}
					index = end;
				}
			}
			// Any other event code returns without reading the payload or touching decodeInfo.
			default:
				return;
			}
		}catch (Exception e){
			// Every failure inside, including the UTF-8 error thrown above and index errors from
			// reading past the buffer, surfaces as an XMLIteratorException that has the original
			// as its cause.
			throw new XMLIteratorException(e.getMessage(), e);// to see the root exception, for example 'access beyond file end'
		}
	}
}
