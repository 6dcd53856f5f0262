package com.intel.xml.esii.impl;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Handles variable length encoding and decoding of longs.
 *
 */
public final class VarLong {
   /**
    * Computes the length of a variable length long.
    *
    * @param value The value to encode.
    * @return The length the variable length encoding of the given value.
    */
   public static int computeLength( long value ) {
      int i = 0;
      do {
         ++i;
         // The loop runs at least once, so zero still takes one byte.
         value >>>= 7;
      } while ( value != 0 );
      return i;
   }
   
   /**
    * @param length The length of the encoding in bytes.
    * @return The maximum value that can be encoded in the given
    *         number of bytes.
    */
   public static long maxValue( int length ) {
      // For example, 2 bytes hold at most 2^14-1 = 16383.
      return (1L<<(length*7))-1;
   }

   //
   // Instance data
   //
	
   private byte[] m_bytes;
   
   private boolean m_isEncoded;
   
   private int m_length;
   
   private long m_value;
   
   //
   // Constructors
   //
   
   public VarLong() {
      m_bytes = new byte[16];
      m_isEncoded = false;
      m_length = 1;
      m_value = 0;
   }
   
   public VarLong( long value ) {
      m_bytes = new byte[16];
      m_isEncoded = false;
      m_length = 1;
      value( value );
   }
   
   //
   // Public methods
   //
   
   public int length() {
      return m_length;
   }
   
   public int read( byte[] buffer, int offset ) {
      int pos = offset;
      byte b = buffer[pos];
      // A single-byte value has its high bit clear. A multi-byte value starts with a flagged byte
      // and continues until the next flagged byte, which ends it.
      if ( (b&0xFFFFFF80) == 0 ) {
         m_length = 1;
         m_value = b;
      } else {
         long l = b&0x7f;
         int p = 1;
         do {
            b = buffer[++pos];
            // Each continuation byte adds 7 higher bits. For example, bytes 0x81 0x82 give 1 |
            // (2<<7) = 257 with length 2.
            l |= ( ((long)(b&0x7f)) << 7*p++ );
         } while ( (b&0x80) == 0 );
         m_length = p;
         m_value = l;         
      }
      m_isEncoded = false;
      return m_length;
   }
   
   /**
    * Reads a VarLong from the current position of the given buffer.
    *
    * @param buffer The buffer to read from.
    * @return This object.
    * @throws BufferUnderflowException If the buffer ends inside the value.
    */
   public VarLong read( ByteBuffer buffer )
      throws BufferUnderflowException
   {
      byte b = buffer.get();
      if ( (b&0xFFFFFF80) == 0 ) {
         m_length = 1;
         m_value = b;
      } else {
         long l = b&0x7f;
         int p = 1;
         do {
            b = buffer.get();
            l |= ( ((long)(b&0x7f)) << 7*p++ );
         } while ( (b&0x80) == 0 );
         m_length = p;
         m_value = l;         
      }
      m_isEncoded = false;
      return this;
   }
   
   /**
    * Reads a VarLong from the given buffer.
    * 
    * @param buffer A byte array to read from.
    * 
    * @param offset An offset marking the end of a VarLong in the
    *               buffer.
    * 
    * @return The length of the VarLong in bytes.
    */
   public int readBackwards( byte[] buffer, int offset ) {
      int pos = offset-1;
      if ( (buffer[pos]&0xFFFFFF80) == 0 ) {
         return read( buffer, pos );
      } else {
         do {
            --pos;
         } while ( (buffer[pos]&0xFFFFFF80) == 0 );
         return read( buffer, pos );
      }
   }

   public String toString() {
      return "length(of the value)=" + m_length + " value=" + m_value;
   }
   
   public long value() {
      return m_value;
   }
   
   public VarLong value( long value ) {
      // Negative values are rejected because the unsigned shift would need 10 bytes and the top
      // byte would not fit in 7 bits.
      if ( value < 0 ) {
         throw new IllegalArgumentException(
            Messages.getString( "VarLong.setValue.invalid", new Long(value) ));
      }
      m_value = value;
      m_length = computeLength( value );
      m_isEncoded = false;
      return this;
   }
   
   public int write( byte[] buffer, int offset ) {
      if ( !m_isEncoded )
         encode();
      System.arraycopy( m_bytes, 0, buffer, offset, m_length );
      return m_length;
   }
   
   /**
    * Writes the bytes of this VarLong value to the buffer.
    * @param buffer The buffer to write to.
    */
   public void write( ByteBuffer buffer ) {
      if ( !m_isEncoded)
         encode();
      buffer.put( m_bytes, 0, m_length );
   }

   // Little-endian groups of 7 bits; in a multi-byte encoding the first
   // and the last byte carry the high bit.
   private void encode() {
      if ( m_length == 1 ) { // special case, just one byte
    	  m_bytes[ 0 ] = (byte)m_value;
      }
      else {
         for ( int i = 0; i < m_length; ++i ) {
            m_bytes[ i ] = (byte)((m_value>>>(7*i)) & 0x7FL );
         }
         // Flagging both ends lets a reader parse the value forward or backward. Because of this,
         // the value must be at least 2 bytes long whenever it is 128 or more.
         m_bytes[ 0 ] |= 0x80;
         m_bytes[ m_length-1 ] |= 0x80;
      }
      m_isEncoded = true;
   }
}
