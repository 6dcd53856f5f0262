/*
 * Command-line harness that checks one XML instance against one XML Schema through JAXP. It does
 * this once for each way of handing the two documents to the validation API: a parsed DOM tree; a
 * SAXSource built from a system ID, byte stream, character reader or explicit XMLReader; and a
 * StreamSource built from a system ID, File, byte stream or reader. main reads the schema and
 * instance paths plus option flags, builds one testAll holding those paths and a shared error
 * handler, and calls the selected test methods in a fixed order. Each test method runs the same
 * two stages: compile a Schema from m_schema (returning false if that throws), then build a
 * Validator, wrap m_instance in the chosen source type and validate it. A test reports true only
 * when validate returns without throwing; exceptions are printed, not rethrown.
 */
package com.intel.xml.validation.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Holds only the two paths and two helper objects. Each test reopens and reparses both files
 * itself, so no parsed document or Schema carries over from one test to the next.
 */
public class testAll {

    /**
     * Path of the schema file; besides being opened as a file, it is passed as the schema's system
     * ID so that relative include and import locations can be resolved against it.
     */
    private String       m_schema;
    /**
     * Path of the instance document, either opened as a file or passed as a system ID, depending
     * on the test.
     */
    private String       m_instance;
    /**
     * One handler instance is installed on the validator of every test, so if it keeps any state,
     * that state accumulates across all tests run in a single main call.
     */
    private ErrorHandler m_errorHandler;
    private LSResourceResolver m_resourceResolver;

    public testAll( String schema, String instance )
    {
        m_schema        = schema;
        m_instance      = instance;
        m_errorHandler  = new TestErrorHandler();
        m_resourceResolver  = new TestResourceResolver();
    }

    /**
     * Parses both files into DOM Documents with default DocumentBuilders and validates the
     * instance tree through a DOMSource. The schema DOMSource is given m_schema as its system ID
     * because an in-memory tree carries no location of its own. Returns false if either stage
     * throws.
     */
    boolean TestDomViaNativePeer()
    {
        boolean bResult = false;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Schema  xsdSchema = null;
        try {
            File file1 = new File( m_schema );
            DocumentBuilder documentBuilderSchema = factory.newDocumentBuilder();
            Document docSchema = documentBuilderSchema.parse( new FileInputStream( file1 ) );
            DOMSource dSource1 = new DOMSource(docSchema, m_schema );

            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");         
            xsdSchema = schemaFactory.newSchema(dSource1);
        }
        catch(Exception e) {
            // A schema that cannot be read or compiled ends the test here, because xsdSchema would
            // still be null and no validator could be built from it.
            e.printStackTrace();
            return bResult;
        }

        // Reached only after compilation succeeded, so xsdSchema is non-null; each test builds its
        // own Validator from its own Schema.
        Validator validator = xsdSchema.newValidator();
        try {

            DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
            File file1 = new File( m_instance );
            DocumentBuilder documentBuilderInstance = factory1.newDocumentBuilder();
            Document docInstance = documentBuilderInstance.parse( new FileInputStream( file1 ) );
            DOMSource dSource2 = new DOMSource(docInstance);

            // Setting the system ID after construction has the same effect as the two-argument
            // constructor used for the schema, so error locations and relative references refer to
            // the instance path.
            dSource2.setSystemId( m_instance );
            // The handler must be installed before validate so that problems found during this
            // call reach it rather than the validator's default handling.
            validator.setErrorHandler( m_errorHandler );
            validator.validate( dSource2 );
            // Reached only when validate returns normally; whether invalid content throws, and so
            // leaves this false, depends on what m_errorHandler does with the errors reported to
            // it.
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Runs the same steps as TestDomViaNativePeer: default DocumentBuilders for both files, the
     * schema DOMSource tagged with m_schema, and the instance DOMSource given m_instance as its
     * system ID before validation.
     */
    boolean TestDomViaESIIConverter()
    {
        boolean bResult = false;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Schema  xsdSchema = null;
        try {
            File file1 = new File( m_schema );
            DocumentBuilder documentBuilderSchema = factory.newDocumentBuilder();
            Document docSchema = documentBuilderSchema.parse( new FileInputStream( file1 ) );
            DOMSource dSource1 = new DOMSource(docSchema, m_schema );

            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
	 
            xsdSchema =schemaFactory.newSchema(dSource1);
        }
        catch(Exception e) {
            e.printStackTrace();
            return bResult;
        }

        Validator validator = xsdSchema.newValidator();

        try {

            DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
            File file1 = new File( m_instance );
            DocumentBuilder documentBuilderInstance = factory1.newDocumentBuilder();
            Document docInstance = documentBuilderInstance.parse( new FileInputStream( file1 ) );
            DOMSource dSource2 = new DOMSource(docInstance );

            dSource2.setSystemId( m_instance );
            validator.setErrorHandler( m_errorHandler );

            validator.validate( dSource2 );
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Supplies both documents as SAXSource objects that carry an explicit XMLReader, so the schema
     * factory and the validator take parse events from that reader instead of creating their own
     * parser.
     */
    boolean TestSAXViaXMLReader()
    {
        boolean bResult = false;
        Schema  xsdSchema = null;
        try {
            File file = new File(m_schema);
            FileInputStream fis  = new FileInputStream( file );
            InputSource    is = new InputSource( fis );
            // The InputSource wraps a byte stream, so the system ID has to be set separately to
            // give the schema a base location.
            is.setSystemId( m_schema );
            SAXParserFactory factory= SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            SAXSource ss = new SAXSource( reader, is );

            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            xsdSchema =schemaFactory.newSchema(ss);
        }
        catch(Exception e) {
            e.printStackTrace();
            return bResult;
        }

        Validator validator = xsdSchema.newValidator();

        try {

            File file = new File(m_instance);
            FileInputStream fis  = new FileInputStream( file );
            InputSource    is = new InputSource( fis );
            is.setSystemId( m_instance );

            // XMLReaderFactory picks the reader class from its system property or service lookup,
            // so the instance may be read by a different parser than the SAXParserFactory reader
            // used for the schema.
            XMLReader reader = XMLReaderFactory.createXMLReader();

            SAXSource ss = new SAXSource( reader, is );

            validator.setErrorHandler( m_errorHandler );
            validator.validate( ss );
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Passes only identifiers: InputSource(String) records the path as the system ID and opens
     * nothing, so the parser opens each document itself from that identifier.
     */
    boolean TestSAXViaSystemId()
    {
        boolean bResult = false;
        Schema  xsdSchema = null;
        try {
            InputSource is = new InputSource( m_schema );
            SAXSource ss = new SAXSource( is );

            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            xsdSchema =schemaFactory.newSchema(ss);
        }
        catch(Exception e) {
            e.printStackTrace();
            return bResult;
        }

        Validator validator = xsdSchema.newValidator();
        try {

            InputSource is = new InputSource( m_instance );
            SAXSource ss = new SAXSource( is );
            validator.setErrorHandler( m_errorHandler );
            validator.validate( ss );
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Feeds both documents as byte streams wrapped in SAXSource, so the parser detects the
     * encoding from the bytes and the XML declaration. The schema stream gets m_schema as its
     * system ID; the instance source is given none.
     */
    boolean TestSAXViaInputStream()
    {
        boolean bResult = false;
        Schema  xsdSchema = null;
        try {
            File file = new File(m_schema);
            FileInputStream fis  = new FileInputStream( file );
            InputSource    is = new InputSource( fis );
            is.setSystemId( m_schema );
            SAXSource ss = new SAXSource( is );
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            xsdSchema =schemaFactory.newSchema(ss);
        }
        catch(Exception e) {
            e.printStackTrace();
            return bResult;
        }

        Validator validator = xsdSchema.newValidator();
        try {

            File file = new File(m_instance);
            FileInputStream fis  = new FileInputStream( file );
            InputSource    is = new InputSource( fis );
            SAXSource ss = new SAXSource( is );
            validator.setErrorHandler( m_errorHandler );
            validator.validate( ss );
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Like TestSAXViaInputStream, but the bytes go through InputStreamReader with no charset
     * named. They are therefore decoded with the platform default charset before the parser sees
     * them, and an encoding named in the XML declaration does not change that decoding.
     */
    boolean TestSAXViaReader()
    {
        boolean bResult = false;
        Schema  xsdSchema = null;
        try {
            File file = new File(m_schema);
            FileInputStream fis  = new FileInputStream( file );
            InputStreamReader ir  = new InputStreamReader(fis);

            InputSource    is = new InputSource( ir);
            is.setSystemId( m_schema );
            SAXSource ss = new SAXSource( is );
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            xsdSchema =schemaFactory.newSchema(ss);
        }
        catch(Exception e) {
            e.printStackTrace();
            return bResult;
        }

        Validator validator = xsdSchema.newValidator();
        try {

            File file = new File(m_instance);
            FileInputStream fis  = new FileInputStream( file );
            InputStreamReader ir  = new InputStreamReader(fis);
            InputSource    is = new InputSource( ir );
            SAXSource ss = new SAXSource( is );
            validator.setErrorHandler( m_errorHandler );
            validator.validate( ss );
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * StreamSource(String) stores the path only as a system ID; the schema factory and the
     * validator each open their document from it.
     */
    boolean TestStreamViaSystemId()
    {
        boolean bResult = false;
        Schema  xsdSchema = null;
        try {

            StreamSource ss = new StreamSource( m_schema );

            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            xsdSchema =schemaFactory.newSchema(ss);
        }
        catch(Exception e) {
            e.printStackTrace();
            return bResult;
        }

        Validator validator = xsdSchema.newValidator();
        try {


            StreamSource ss = new StreamSource( m_instance );
            validator.setErrorHandler( m_errorHandler );
            validator.validate( ss );
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * StreamSource(File) derives the system ID from the File as a file URI, so both documents get
     * a location without the code setting one.
     */
    boolean TestStreamViaFile()
    {
        boolean bResult = false;
        Schema  xsdSchema = null;
        try {

            File file = new File(m_schema);
            StreamSource ss = new StreamSource( file );
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            xsdSchema =schemaFactory.newSchema(ss);
        }
        catch(Exception e) {
            e.printStackTrace();
            return bResult;
        }

        Validator validator = xsdSchema.newValidator();
        try {

            File file = new File(m_instance);
            StreamSource ss = new StreamSource( file );
            validator.setErrorHandler( m_errorHandler );
            validator.validate( ss );
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Uses byte-stream StreamSources. The schema's system ID is set by hand because a stream has
     * no location, while the instance source is passed without one.
     */
    boolean TestStreamViaInputStream()
    {
        boolean bResult = false;
        Schema  xsdSchema = null;
        try {
            File file = new File(m_schema);
            FileInputStream fis  = new FileInputStream( file );
            StreamSource    ss = new StreamSource( fis );
            ss.setSystemId( m_schema );
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            xsdSchema =schemaFactory.newSchema(ss);
        }
        catch(Exception e) {
            e.printStackTrace();
            return bResult;
        }

        Validator validator = xsdSchema.newValidator();
        try {
            File file = new File(m_instance);
            FileInputStream fis  = new FileInputStream( file );
            StreamSource    ss = new StreamSource( fis ) ;
        
            validator.setErrorHandler( m_errorHandler );
            validator.validate( ss );
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    boolean TestStreamViaReader()
    {
        boolean bResult = false;
        Schema  xsdSchema = null;
        try {
            File file = new File(m_schema);
            FileInputStream fis  = new FileInputStream( file );
					// Decodes with the default charset, as in TestSAXViaReader; the schema source
					// then takes m_schema as its system ID, since a reader carries no location.
					InputStreamReader ir = new InputStreamReader(fis);
            StreamSource    ss = new StreamSource( ir );
            ss.setSystemId( m_schema );
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            xsdSchema =schemaFactory.newSchema(ss);
        }
        catch(Exception e) {
            e.printStackTrace();
            return bResult;
        }

        Validator validator = xsdSchema.newValidator();
        try {

            File file = new File(m_instance);
            FileInputStream fis  = new FileInputStream( file );
            InputStreamReader ir = new InputStreamReader(fis);
            StreamSource    ss = new StreamSource( ir );
        
            validator.setErrorHandler( m_errorHandler );
            validator.validate( ss );
            bResult = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Needs at least the schema and instance paths as the first two arguments; with fewer, it
     * prints the usage text and runs nothing.
     */
    public static void main(String[] args) 
    {
        if(args.length < 2) {
            System.out.println("testAll schema instance [options]");
            System.out.println("options");
            System.out.println("-all default, test all");
            System.out.println("-DOMNative test native dom builder");
            System.out.println("-DOMEsii   test third parth dom builder");
            System.out.println("-SAXXMLReader     test SAXSource with xml reader");
            System.out.println("-SAXInputStream  test SAXSource with inputstream");
            System.out.println("-SAXReader     test SAXSource with reader");
            System.out.println("-SAXSystemId   test SAXSource with SystemId");
            System.out.println("-StreamSystemId  test StreamSource with SystemId");
            System.out.println("-StreamFile  test StreamSource with File");
            System.out.println("-StreamInputStream  test StreamSource with InputStream");
            System.out.println("-StreamReader  test StreamSource with Reader");
            return;
        }

        String schema = null;
        String instance = null;
        boolean  isDOMNative = false;
        boolean  isDOMESii   = false;
        boolean  isSAXInputStream  = false;
        boolean  isSAXReader = false;
        boolean  isSAXXMLReader   = false;
        boolean  isSAXSystemId   = false;
        boolean  isStreamSystemId  = false;
        boolean  isStreamFile  = false;
        boolean  isStreamInputStream = false;
        boolean  isStreamReader   = false;

        schema = args[0];
        instance = args[1];
        // Exactly two arguments means no options were given, which selects every test; once any
        // third argument is present, only the tests it names run.
        if(args.length == 2) {
            isDOMNative = true;
            isDOMESii   = true;
            isSAXInputStream   = true;
            isSAXReader  = true;
            isSAXXMLReader = true;
            isSAXSystemId  = true;
            isStreamSystemId  = true;
            isStreamFile  = true;
            isStreamInputStream = true;
            isStreamReader   = true;
        }
        
        // Options start after the two paths. Each check can only set a flag to true, so repeated
        // or combined options just add tests, and an unrecognized option is skipped silently.
        // Example: a.xsd b.xml -bogus has length 3, so the defaults above are not applied and no
        // test runs.
        for(int i = 2; i < args.length; i++) {
            // -all switches on every test.
            if(args[i].equals("-all")) {
                isDOMNative = true;
                isDOMESii   = true;
                isSAXInputStream   = true;
                isSAXReader  = true;
                isSAXXMLReader = true;
                isSAXSystemId  = true;
                isStreamSystemId  = true;
                isStreamFile  = true;
                isStreamInputStream = true;
                isStreamReader   = true;
            }
            if(args[i].equals("-DOMNative"))
                isDOMNative = true;
            if(args[i].equals("-DOMEsii"))
                isDOMESii = true;
            if(args[i].equals("-SAXInputStream"))
                isSAXInputStream = true;
            if(args[i].equals("-SAXReader"))
                isSAXReader = true;
            if(args[i].equals("-SAXXMLReader"))
                isSAXXMLReader = true;
            if(args[i].equals("-SAXSystemId"))
                isSAXSystemId = true;
            if(args[i].equals("-StreamSystemId"))
                isStreamSystemId = true;
            if(args[i].equals("-StreamFile"))
                isStreamFile = true;
            if(args[i].equals("-StreamInputStream"))
                isStreamInputStream = true;
            if(args[i].equals("-StreamReader"))
                isStreamReader = true;

        }

        // One tester, and with it one error handler, is shared by every selected test.
        testAll tester = new testAll( schema, instance  );
        

        // Tests run in this fixed order whatever the order of options on the command line, and a
        // failing test does not stop the later ones.
        if( isDOMNative ) {
            boolean result = tester.TestDomViaNativePeer();

            // The assert only fires when the JVM runs with assertions enabled; otherwise the
            // result is dropped, and a failure shows only as the stack trace printed inside the
            // test.
            assert result == true;
        }
        
        if( isDOMESii ) {
            boolean result = tester.TestDomViaESIIConverter();
            assert result == true;
        }
                
  
        if( isSAXSystemId ) {
            boolean result = tester.TestSAXViaSystemId();
            assert result == true;
        }
  
        if( isSAXXMLReader ) {
            boolean result = tester.TestSAXViaXMLReader();
            assert result == true;
        }
 
        if( isSAXInputStream ) {
            boolean result = tester.TestSAXViaInputStream();
            assert result == true;
        }

        if( isSAXReader ) {
            boolean result = tester.TestSAXViaReader();
            assert result == true;
        }
        if( isStreamSystemId ) {
            boolean result = tester.TestStreamViaSystemId();
            assert result == true;
        }
        if( isStreamFile ) {
            boolean result = tester.TestStreamViaFile();
            assert result == true;
        }
        if( isStreamInputStream ) {
            boolean result = tester.TestStreamViaInputStream();
            assert result == true;
        }

        if( isStreamReader ) {
            boolean result = tester.TestStreamViaReader();
            assert result == true;
        }

    }

}
