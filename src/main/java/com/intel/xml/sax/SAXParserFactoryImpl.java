/*
 * Holds one XMLReaderImpl as a template that collects feature, validation and schema settings, and
 * builds a SAXParserImpl from it on each newSAXParser call. Failures while setting features are
 * stored as a pending ParserConfigurationException instead of being lost; later setFeature and
 * newSAXParser calls rethrow it. Namespace awareness is tracked in its own field, which starts
 * true and is reported by isNamespaceAware.
 */
package com.intel.xml.sax;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class SAXParserFactoryImpl extends SAXParserFactory {
    private XMLReaderImpl myParser;	// Template for creating parsers
    private boolean namespaceAware;	// Set if parser is namespace-aware
    /**
     * Once set, nothing in this class clears it, so every later setFeature and newSAXParser call
     * on this factory throws it.
     */
    private ParserConfigurationException pendingException=null;

    public SAXParserFactoryImpl ()
    {
        myParser = new XMLReaderImpl ();
        // Starts true to match the namespaces feature this factory reports, though the base
        // factory's own flag is not updated here.
        namespaceAware = true;
    }


    public SAXParser newSAXParser ()
        throws javax.xml.parsers.ParserConfigurationException, SAXException
    {
        if (pendingException != null) throw pendingException;
        // The template is passed in; the new parser takes its settings from it at this point.
        return new SAXParserImpl (myParser);
    }

    public void setFeature (String name, boolean value)
        throws ParserConfigurationException,
        org.xml.sax.SAXNotRecognizedException,
        org.xml.sax.SAXNotSupportedException
    {
        // With an error already pending, the feature is no longer forwarded to the template.
        if (pendingException == null) {
            try {
                myParser.setFeature (name, value);
            } catch (SAXNotRecognizedException e) {
                pendingException = new ParserConfigurationException (e.toString());
            } catch (SAXNotSupportedException e) {
                pendingException = new ParserConfigurationException (e.toString());
            }
        }
        // Throws both on the failing call and on any later call.
        if (pendingException != null) throw pendingException;
    }

    public boolean getFeature (String name)
        throws ParserConfigurationException,
        org.xml.sax.SAXNotRecognizedException,
        org.xml.sax.SAXNotSupportedException
    {
        // Reads straight from the template and ignores any pending error.
        return myParser.getFeature (name);
    }

    public void setNamespaceAware( boolean awareness )
    {
        super.setNamespaceAware( awareness );
        namespaceAware = awareness;
        // The method cannot throw checked exceptions, so a failure is stored and surfaces at the
        // next setFeature or newSAXParser call.
        try {
            myParser.setFeature ("http://xml.org/sax/features/namespaces", awareness);
        } catch (SAXNotSupportedException e) {
            pendingException = new ParserConfigurationException ("Error setting namespace feature: " + e.toString());
        } catch (SAXNotRecognizedException e) {
            pendingException = new ParserConfigurationException ("Error setting namespace feature: " + e.toString());
        }
    }

    public void setValidating( boolean validating )
    {
        super.setValidating( validating );
        // Keeps the base flag, read by isValidating, in step with the template.
        myParser.setValidating( validating );
    }

    public void setSchema( Schema schema )
    {
        myParser.setSchema( schema );
    }

    public Schema getSchema()
    {
        // Reads back the schema stored on the template by setSchema.
        return myParser.getSchema();
    }

    public boolean isNamespaceAware()
    {
        return namespaceAware;
    }

    public boolean isValidating()
    {
        return super.isValidating();
    }

    public void setXIncludeAware( boolean state )
    {
        // XInclude is unsupported. The message uses the package's specification title and version,
        // which print as "null" when the manifest gives none.
        throw new UnsupportedOperationException("This parser does not support specification \""
                                                + this.getClass().getPackage().getSpecificationTitle()
                                                + "\" version \""
                                                + this.getClass().getPackage().getSpecificationVersion()
                                                + "\"");
    }
    
    public boolean isXIncludeAware()
    {
        throw new UnsupportedOperationException("This parser does not support specification \"" 
                                                + this.getClass().getPackage().getSpecificationTitle()
                                                + "\" version \"" 
                                                + this.getClass().getPackage().getSpecificationVersion()
                                                + "\"");
    }
}
