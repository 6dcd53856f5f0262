/*
 * Turns SAX content and lexical callbacks into writes on an EventStreamBuilder bound to the given
 * EventStream. A start element is not written at once: it is filled into one reused StartElement
 * and committed only when the next event arrives, so its attributes and namespace declarations,
 * including those from startPrefixMapping, can be attached first. With coalescing on, adjacent
 * character runs gather in a buffer that is flushed before other markup events. A NamespaceSupport
 * stack is pushed once per element, by startPrefixMapping or startElement, and popped in
 * endElement. Builder exceptions reach the parser wrapped in SAXException.
 */
package com.intel.xml.esii.impl;

import com.intel.xml.util.impl.GrowableCharSequence;

import java.nio.CharBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Receives SAX-2 events from a well-formed XML document, and put
 * corresponding XML events into the buffer chain specified when the
 * handler object is constructed.
 *
 */
public class SAXHandler implements ContentHandler, LexicalHandler {
   // 
   // Private data
   //

   private static final Logger LOG =
      Logger.getLogger(SAXHandler.class.getName());

   /**
    * Coalescing limit: once buffered plus incoming characters reach this count, the buffer is
    * flushed and the new run is written directly.
    */
   private static final int MAX_CHARS = 1024;
   
   // Writes the events into m_stream
   private final EventStreamBuilder m_builder; 
   
   // Temp buffer for coalescing SAX characters() events
   private final GrowableCharSequence m_chars;

   /**
    * True from startElement until the next event commits the buffered start element.
    */
   private boolean m_isStartElementPending = false;
   
   // Reused on each startElement 
   private final EventStreamBuilder.StartElement m_startElement;
   
   // Output stream for event buffers
   private final EventStream m_stream;

   /**
    * Prefix-to-URI bindings in scope, used to resolve prefixes when the parser gives no namespace
    * URI.
    */
   private final NamespaceSupport m_namespaces;

   /**
    * False only between a startPrefixMapping that already pushed a context and the startElement it
    * precedes, so each element gets exactly one pushed context.
    */
   private boolean m_startNewNsContext;

   //
   // Public constructor
   //

   /**
    * Constructor.
    * 
    * The EventStream is a list of buffers that this handler will write
    * into.
    * @param stream The stream the events are written to.
    * @param isCoalescing Whether adjacent character events are merged
    *                     before they are written.
    * 
    * @throws SAXException If the event builder cannot be created.
    */
   public SAXHandler( final EventStream stream, final boolean isCoalescing )
      throws SAXException
   {
      m_stream = stream;
      // A null buffer means coalescing is off; every null check on m_chars selects the
      // direct-write path.
      m_chars = isCoalescing ? new GrowableCharSequence () : null;
      
      try {
         m_builder = new EventStreamBuilder( m_stream );
         // Inner-class instance bound to the builder and reused for every element, so it must be
         // reset after each commit.
         m_startElement = m_builder.new StartElement();
      } catch (Exception e) {
         throw wrap(e);
      }
      m_namespaces = new NamespaceSupport();
      m_startNewNsContext = true;
   }
   
   //
   // Content handler interface
   //

   public void characters( final char[] ch,
                           final int start,
                           final int length )
      throws SAXException
   {
      // Empty runs are dropped before they can commit a pending start element.
      if (length <=0 )
         return;
      if ( m_isStartElementPending ) {
         commitStartElement ();
      }
      try {
         if (m_chars == null)
            m_builder.writeCharacters (ch, start, length);
         else if (m_chars.length() + length >= MAX_CHARS) {
            // For example, 1000 buffered plus 30 incoming gives 1030 >= 1024, so the 1000 are
            // flushed and the 30 go out directly, leaving the buffer empty.
            commitCharacters ();
            m_builder.writeCharacters (ch, start, length);
         }
         else {
            m_chars.append( ch, start, length);
         }
      }
      catch ( final Exception e ) {
         throw wrap( e );
      }
   }
   
   public void endDocument()
      throws SAXException
   {
      try {
         m_builder.writeEndDocument();
      }
      catch ( final Exception e ) {
         throw wrap( e );
      }
   }
   
   public void endElement( final String uri,
                           final String localName,
                           final String qName )
      throws SAXException
   {
      // Close the namespace context opened for this element
      // in startElement or startPrefixMapping.
      m_namespaces.popContext();
      // Committing here gives a start event immediately followed by an end event for an element
      // without content.
      if ( m_isStartElementPending ) {
         commitStartElement();
      }
      if (m_chars != null)
         commitCharacters ();
      try {
         m_builder.writeEndElement();
      }
      catch ( final Exception e ) {
         throw wrap( e );
      }
   }
   
   public void endPrefixMapping( final String prefix )
      throws SAXException
   {
   }
   
   public void ignorableWhitespace( final char[] ch,
                                    final int start,
                                    final int length )
      throws SAXException
   {
      // Treated as ordinary text, so with coalescing on it merges with neighbouring characters.
      characters( ch, start, length );
   }
   
   public void processingInstruction( final String target,
                                      final String data )
      throws SAXException
   {
      if ( m_isStartElementPending ) {
         commitStartElement();
      }
      if (m_chars != null)
         commitCharacters ();
      try {
         m_builder.writeProcessingInstruction( target, data );
      }
      catch ( final Exception e ) {
         throw wrap( e );
      }
   }
   
   public void setDocumentLocator( final Locator locator )
   {
      // do nothing
   }
   
   public void skippedEntity( final String name )
      throws SAXException
   {
      // Do nothing; skipped entities are ignored.
   }
   
   public void startDocument()
      throws SAXException
   {
      LOG.fine( "startDocument()" );
      try {
         m_builder.writeStartDocument();
      }
      catch ( final Exception e ) {
         throw wrap( e );
      }
   }
   
   public void startElement( String uri,
                             String localName,
                             final String qName,
                             final Attributes attributes )
      throws SAXException
   {
      // Open a new namespace context unless startPrefixMapping
      // has already opened one for this element.
      if ( m_startNewNsContext )
         m_namespaces.pushContext();
      // Reset so the next element pushes its own context unless another startPrefixMapping
      // intervenes.
      m_startNewNsContext = true;
      if ( LOG.isLoggable( Level.FINE )) {
         LOG.fine("startElement(\"" + uri + "\", \"" + localName + "\", " +
                  "\"" + qName + "\", " + attributes );
      }
      // The previous element must be written before m_startElement is refilled, because the object
      // is shared.
      if ( m_isStartElementPending ) {
         commitStartElement();
      }
      if (m_chars != null)
         commitCharacters ();
      try {
         final int n = attributes.getLength();
         for ( int i = 0; i < n; ++i ) {
            String attrPrefix;
            String attrNsURI = attributes.getURI( i );
            String attrLocalName = attributes.getLocalName( i );
            String attrQName = attributes.getQName( i );
            final String attrValue = attributes.getValue( i );
            // An empty URI means no namespace processing or an unprefixed attribute, so the prefix
            // and local name are split from the qName by hand: "a:href" gives prefix "a", local
            // name "href", and a URI from the bindings in scope.
            if ( attrNsURI.length() == 0 ) {
               
               // Namespace declarations do not produce attribute events.
               // They are filtered out here, but their prefixes are
               // still declared.
               
               if ( "xmlns".equals( attrQName )) {
                  declareNamespaceIfNeeded( "", attrValue );
                  continue;
               } else if ( attrQName.startsWith( "xmlns:" )
                           && attrQName.length() > 6 ) {
                  attrLocalName = attrQName.substring(6);
                  declareNamespaceIfNeeded( attrLocalName, attrValue );
                  continue;
               }
               attrPrefix = getPrefixFromQName(attrQName);
               final int attrPrefixLen = attrPrefix.length();
               attrLocalName = attrQName;
               if ( attrPrefixLen != 0 ) {
                  attrLocalName = attrQName.substring( attrPrefixLen+1 );
                  attrNsURI = m_namespaces.getURI(attrPrefix);
               }
            }
            else {
               // see comment above for non-prefixed attributes
               if ( "xmlns".equals( attrLocalName )) {
                  declareNamespaceIfNeeded( "", attrValue );
                  continue;
               } else if ( XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attrNsURI)) {
                  declareNamespaceIfNeeded( attrLocalName, attrValue );
                  continue;
               }
               // Prefix comes from the qName, and a binding not yet in scope is declared and
               // recorded on the element.
               attrPrefix = getPrefixAndDeclare( attrNsURI, attrQName );
            }

            m_startElement.addAttribute( attrNsURI, attrPrefix, attrLocalName, attrValue );
            if ( LOG.isLoggable( Level.FINE ) ) {
               LOG.fine( "attr " + i + ": " +
                         "uri-\"" + attrNsURI + "\" " +
                         "prefix=\"" + attrPrefix + "\" " +
                         "name=\"" + attrLocalName + "\" " +
                         "value=\"" + attrValue + "\"" );
            }
         }

         String prefix;
         // Without an element URI, the prefix is split from the qName and resolved through
         // bindings collected from earlier xmlns attributes.
         if ( uri.length() == 0 ) {
            prefix = getPrefixFromQName(qName);
            final int prefixLen = prefix.length();
            localName = qName;
            if ( prefixLen != 0 ) {
               localName = qName.substring( prefixLen+1 );
            }
            uri = m_namespaces.getURI(prefix);
         } else {
            prefix = getPrefixAndDeclare( uri, qName );
         }
         if ( LOG.isLoggable( Level.FINE ) ) {
            LOG.fine( "prefix=\"" + prefix + "\", localName=\"" +
                      localName + "\", uri\"" + uri + "\"");
         }
         m_startElement.setName( uri, prefix, localName );
         // Nothing is written yet; the next event or endElement commits this element.
         m_isStartElementPending = true;
      }
      catch ( final Exception e ) {
         throw wrap( e );
      }
   }
   
   /**
    * Declares a binding only when the prefix is unbound or bound to another URI, so repeating an
    * in-scope declaration adds nothing to the event; the built-in prefixes are never recorded.
    */
   private void declareNamespaceIfNeeded( final String prefix, final String uri )
   {
      // skip prefixes recognized as built-in
      if ( "xml".equals(prefix) || "xmlns".equals(prefix))
         return;
      final String declaredURI = m_namespaces.getURI( prefix );
      if ( null == declaredURI || !uri.equals(declaredURI))
      {
         // new URI or new prefix: declare it and record it
         // on the pending start element
         m_namespaces.declarePrefix( prefix, uri );
         m_startElement.addNamespace( uri, prefix );
      }
   }
   
   public void startPrefixMapping( final String prefix, final String uri )
      throws SAXException
   {
      if ( LOG.isLoggable( Level.FINE )) {
         LOG.fine( "startPrefixMapping(\"" + prefix + "\", \"" +
                   uri + "\")");
      }
      // The pending element is committed first, because the mapping belongs to the element that
      // follows and is recorded on the freshly reset StartElement.
      if ( m_isStartElementPending ) {
         commitStartElement();
      }
      // Only the first mapping before an element pushes a context; later mappings for the same
      // element declare into it.
      if ( m_startNewNsContext )
      {
         m_namespaces.pushContext();
         m_startNewNsContext = false;
      }
      declareNamespaceIfNeeded( prefix, uri );
   }
   
   // 
   // Lexical handler interface
   //
   
   public void comment( char ch[], int start, int length )
      throws SAXException
   {
      if ( m_isStartElementPending ) {
         commitStartElement();
      }
      if (m_chars != null)
         commitCharacters ();
      try {
         // Pending start and buffered text are flushed first so the comment keeps its place in
         // document order.
         m_builder.writeComment( new String(ch, start, length));
      }
      catch ( final Exception e ) {
         throw wrap( e );
      }
   }
   
   /**
    * CDATA, DTD and entity boundaries produce no events; CDATA content still arrives through
    * characters and joins the surrounding text.
    */
   public void endCDATA()
      throws SAXException
   {
   }
   
   public void endDTD()
      throws SAXException
   {
   }
   
   public void endEntity( final String name )
      throws SAXException
   {
   }
   
   public void startCDATA()
      throws SAXException
   {
   }
   
   public void startDTD( final String name,
                         final String publicId,
                         final String systemId)
      throws SAXException
   {
   }
   
   public void startEntity( final String name )
      throws SAXException
   {
   }
   
   //=========================================================================
   // Private methods
   //

   private void commitCharacters ()
      throws SAXException
   {
      // An empty buffer writes nothing, so back-to-back flushes are harmless.
      if (m_chars.length() > 0) {
         try {
            m_builder.writeCharacters (CharBuffer.wrap(m_chars));
         }
         catch ( final Exception e ) {
            throw wrap( e );
         }
         finally {
            // Cleared even when the write fails, so stale text is never written twice.
            m_chars.setLength(0);
         }
      }
   }
   
   private void commitStartElement()
      throws SAXException
   {
      try {
         m_builder.writeStartElement( m_startElement );
      }
      catch ( final Exception e ) {
         throw wrap( e );
      }
      finally {
         // Reset in finally so a failed write cannot carry attributes or namespaces into the next
         // element.
         m_startElement.reset();
         m_isStartElementPending = false;
      }
   }

   private String getPrefixFromQName( final String qName )
   {
      // Splits at the first colon: "a:b" gives "a", "b" gives "".
      final int ix = qName.indexOf(':');
      return (ix == -1) ? "" : qName.substring(0,ix);
   }
   
   private String getPrefixAndDeclare( final String uri,
                                       final String qName )
      throws SAXException
   {
      String prefix = null;
      assert uri.length() != 0;
      // With a qName the prefix is taken from it and declared if new.
      if ( qName.length() != 0 )
      {
         prefix = getPrefixFromQName(qName);
         declareNamespaceIfNeeded( prefix, uri );
      } else {
         prefix = m_namespaces.getPrefix( uri );
         // without a qName only the default namespace is accepted
         if (null != prefix || !uri.equals(m_namespaces.getURI(""))) {
            throw new SAXException("Undeclared namespace: " + uri);
         }
         prefix = "";
      }
      return prefix;
   }

   /**
    * Utility method for wrapping an exception into a SAX exception.
    * 
    * @param e The original exception.
    * @return The wrapper exception.
    */
   private SAXException wrap( final Exception e )
   {
      // Keeps the original message and the exception as cause.
      return new SAXException( e.getMessage(), e );
   }
}
