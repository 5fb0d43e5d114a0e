/*
 * Marshals objects to XML and back with Castor, using one Mapping that starts from the
 * XmlBindingCastorMapping.xml resource in this class's package, plus any mappings added later.
 * Each addMapping call loads a resource and then round-trips an XmlBindingTestBean as a check; a
 * failure discards the mapping and throws. Outgoing text from toXml(Object, String) passes through
 * the converter, a Version8Converter by default, so the recipient's format version can reshape the
 * XML. Incoming text is scanned for its appfmt version, which is only logged against the local id.
 * It is then parsed by a Xerces SAX parser with external entities and external DTD loading turned
 * off, and a LegacyDelegator result is replaced by its legacy target.
 */
package com.fenvetra.remoteservices.io;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Provides XML marshalling/unmarshalling for an object.
  */

public class XmlBinding {

    private static final String WRITING_ERROR_PREFIX       = "Error marshalling to XML: ";
    private static final String READING_ERROR_PREFIX       = "Error reading from XML: ";
    
    private Logger             m_logger = LogbackFactory.getLogger(getClass());
    private Mapping            m_mapping;
    private boolean m_marshallAsDocument;

    /**
     * Read once, when the class is loaded; it is used only to compare against the version of
     * incoming documents.
     */
    private static String      s_appFmtVer = RemoteServicesProperties.instance().getAppFormatId();
    /**
     * Each instance gets its own converter; setConverter(null) turns revision off.
     */
    private FormatVersionConverter m_converter = new Version8Converter();

    /** Provides a test facility for loading Castor mapping files, checking them for syntax errors and 
      * possibly other errors that unmarshalling/marshalling tests might expose.
      */
    public static void main(String args[]) {
        // Each argument is a class-path resource path. The default mapping is loaded first, so a
        // failure there or in any argument prints the exception and its cause and exits with
        // status 1; otherwise the exit status is 0.
        try {
            XmlBinding xmlBinder = new XmlBinding();
            for (int i = 0; i < args.length; i++) {
                xmlBinder.addMapping(args[i]);
            }
        } catch (XmlBinding.XmlBindingMappingException exn) {
            System.out.println(exn);
            System.out.println(exn.getCause());
            System.exit(1);
        }
        System.exit(0);
        
    }

    public XmlBinding() 
        throws XmlBindingMappingException 
    {
        this(false);
    }

    /** Create with an initial mapping of XmlBindingCastorMapping.xml; additional mapping files
      * can be added with the addMapping() API.
      */
    public XmlBinding(boolean marshallAsDocument) 
        throws XmlBindingMappingException 
    {
        // This flag only sets the default used by toXml(Writer, Object) and toXml(Object, ...).
        m_marshallAsDocument = marshallAsDocument;
        m_mapping = new Mapping();
        // Castor's mapping log messages go to standard output.
        m_mapping.setLogWriter(new PrintWriter(System.out));

            // For this class's package the path resolves to
            // com/fenvetra/remoteservices/io/XmlBindingCastorMapping.xml.
            addMapping(this.getClass(), "XmlBindingCastorMapping.xml");
    }

    public class XmlBindingMappingException extends Exception {
        XmlBindingMappingException(String msg) {
            super(msg);
        }
        XmlBindingMappingException(String msg, Throwable cause) {
            super(msg,cause);
        }
    }

    public void addMapping(Class cls, String resourceName) 
        throws XmlBindingMappingException 
    {
        // Example: for a class in package a.b and resource m.xml the path is "a/b/m.xml"; with no
        // package or an empty package name it is just "m.xml".
        Package pkg = cls.getPackage();
        String pkgName = (pkg == null) ? "" : pkg.getName();
        String pkgPath = pkgName.replaceAll("\\.", "/");
        String resPath = (pkgPath.length() == 0) ? "" : pkgPath + "/";
        resPath = resPath + resourceName;
        addMapping(resPath);
    }

    public void addMapping(String mappingResourcePath) 
        throws XmlBindingMappingException 
    {
        // The resource is looked up through XmlBinding's own class loader, not through the loader
        // of the class passed to the other overload.
        ClassLoader cl = getClass().getClassLoader();
        InputStream instream = cl.getResourceAsStream(mappingResourcePath);
        if (instream == null) {
            throw new XmlBindingMappingException("Mapping resource could not be found:" + mappingResourcePath);
        }
        InputSource insrc = new InputSource(instream);
        Throwable th = null;
        try {
            m_mapping.loadMapping(insrc);

            // A sanity test
            StringWriter writer = new StringWriter();
            // xsi:type is written at the root so that the unmarshaller, which is given no target
            // class, can tell from the XML which class to create. An unequal result only logs a
            // warning; it does not fail the call.
            Marshaller marshaller = new Marshaller(writer);
            marshaller.setMapping(m_mapping);
            marshaller.setUseXSITypeAtRoot(true);
            Object testObject = new XmlBindingTestBean("Hello, World");
            marshaller.marshal(testObject);
            String testObjectXml = writer.toString();
            Unmarshaller unmarshaller = new Unmarshaller(m_mapping);
            StringReader in = new StringReader(testObjectXml);
            Object testObject2 = unmarshaller.unmarshal(in);
            if (!testObject.equals(testObject2)) {
                m_logger.warn("testObject [" + testObject + "] with XML text [" + testObjectXml + "] does not equal testObject2 [" + testObject2 + "]");
            }
        } catch (ExceptionInInitializerError initerr) {
            th = initerr;
        } catch (IOException ioexn) {
            th = ioexn;
        } catch (MappingException mapexn) {
            th = mapexn;
        } catch (MarshalException exn) {
            th = exn;
        } catch (ValidationException exn) {
            th = exn;
        }
        if (th != null) {
            String errmsg = "Error in mapping resource " + mappingResourcePath;
            m_logger.error(errmsg, th);
            // With m_mapping null, later toXml and unmarshall calls on this instance run with no
            // mapping at all.
            m_mapping = null;
            throw new XmlBindingMappingException(errmsg, th);
        }
    }

    /** Perform revisions on what the auto-marshalling comes up with.
      * @return the converter, or null if conversion is bypassed
      */
    public FormatVersionConverter getConverter() {
        return m_converter;
    }

    /** Perform revisions on what the auto-marshalling comes up with.
      * @param converter A no-op converter is ok. Set null to bypass conversion.
      */
    public void setConverter(FormatVersionConverter converter) {
        m_converter = converter;
    }
    
    public boolean toXmlFragment(Writer out, Object src) {
        return toXml(out, src, false);
    }

    public boolean toXmlDocument(Writer out, Object src) {
        return toXml(out, src, true);
    }

    public boolean toXml(Writer out, Object src) {
        return toXml(out, src, m_marshallAsDocument);
    }

    /**
     * Any checked Castor or IO failure is logged and gives false; part of the XML may already have
     * been written to out by then.
     */
    public boolean toXml(Writer out, Object src, boolean marshallAsDocument) {
        boolean succeeded = false;
        try {
            Marshaller marshaller = new Marshaller(out);
            if (m_mapping != null) {
                marshaller.setMapping(m_mapping);
            }
            marshaller.setMarshalAsDocument(marshallAsDocument);
            marshaller.marshal(src);
            succeeded = true;
        } catch (IOException ioexn) {
            m_logger.error(WRITING_ERROR_PREFIX + ioexn, ioexn);
        } catch (MappingException mapexn) {
            m_logger.error(WRITING_ERROR_PREFIX + mapexn, mapexn);
        } catch (MarshalException mexn) {
            m_logger.error(WRITING_ERROR_PREFIX + mexn, mexn);
        } catch (ValidationException vexn) {
            m_logger.error(WRITING_ERROR_PREFIX + vexn, vexn);
        }
        return succeeded;
    }

    public String toXml(Object src) 
    {
        // This is the same as a null recipient version, which Version8Converter passes through
        // unchanged.
        return toXml(src,null);
    }

    /** Marshal an object into an XML string (using Castor XML marshalling).
      * @param recipientVersion indicates the app-format of the object's recipient. It is null
      * for most cases, of course, except for objects going to 7.0 RS which only understand 
      * 7.0 app-format.
      */
    public String toXml(Object src, String recipientVersion) 
    {
        StringWriter out = new StringWriter();
        // This overload marshals with the instance's m_marshallAsDocument setting.
        boolean ok = toXml(out, src);
        if (!ok) {
            return null;
        }
        String xmlText = out.toString();
        // Example: with recipientVersion "7.2" and a ServerProperties source, Version8Converter
        // strips the processor-count attribute; for any other version or source the text is passed
        // through as it is.
        if (m_converter != null) {
            xmlText = m_converter.reviseMarshalledObjectForRecipient(src, xmlText, recipientVersion);
        }
        return xmlText;
    }
    
    /** Unmarshal an xmlText string as an object of the given cls.
      */
    public Object fromXml(Class cls, String xmlText) {
        // Null or empty text gives null without scanning or parsing.
        if ((xmlText == null) || (xmlText.length() == 0)) {
            return null;
        }
        
        // The class returned is always cls; scanning the version only chooses which message is
        // logged.
        Class unmarshallingClass = getUnmarshallingClass(cls,xmlText);
        
        Object unmarshalledObj = unmarshall(unmarshallingClass, xmlText);
        Object retval = null;
        // The caller gets the delegator's legacy target rather than the delegator itself.
        if (unmarshalledObj instanceof LegacyDelegator) {
            LegacyDelegator delegator = (LegacyDelegator)unmarshalledObj;
            retval = delegator.getLegacyTarget();
        } else {
            retval = unmarshalledObj;
        }
        return retval;
    }

    private Object unmarshall(Class cls, String xmlText) {
        StringReader in = new StringReader(xmlText);
        Object obj = null;
        try {
            Unmarshaller unmarshaller = new Unmarshaller(cls);
            // Text such as a service's "Name=value" lines keeps its line breaks.
            unmarshaller.setWhitespacePreserve(true);
            if (m_mapping != null) {
                unmarshaller.setMapping(m_mapping);
            }
            // Castor is driven through a handler fed by our own SAX parser rather than by
            // Unmarshaller.unmarshal, so the parser's features can be set first.
            UnmarshalHandler handler = unmarshaller.createHandler();
            SAXParser parser = createUnmarshallingParser();
            parser.setContentHandler(handler);
            parser.setErrorHandler(handler);
            parser.parse(new InputSource(in));
            obj = handler.getObject();
        } catch (MappingException mapexn) {
            m_logger.error(READING_ERROR_PREFIX + mapexn, mapexn);
            System.out.println(mapexn);
        } catch (IOException ioexn) {
            m_logger.error(READING_ERROR_PREFIX + ioexn, ioexn);
            System.out.println(ioexn);
        } catch (SAXException saxexn) {
            m_logger.error(READING_ERROR_PREFIX + saxexn, saxexn);
            System.out.println(saxexn);
        }
        return obj;
    }

    private SAXParser createUnmarshallingParser() throws SAXException {
        // A new parser is created for each call. Any setFeature that the parser rejects throws
        // SAXException, which reaches unmarshall's catch and gives null.
        SAXParser parser = new SAXParser();
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return parser;
    }

    private Class getUnmarshallingClass(Class cls, String xmlText) {
        Class retval = cls;
        String fmtVer = getFormatVersion(xmlText);
        if (fmtVer == null) {
            m_logger.error("Received serialized object with no specified format version, probably from an older version of " + RemoteServicesProperties.instance().getApplicationDisplayName());
        }
        else if (!s_appFmtVer.equals(fmtVer)) {
            m_logger.warn("Received serialized object with differing fmtver: " + fmtVer); 
        }
        return retval;
    }

    private String getFormatVersion(String xmlText) {
        // A new scanner is made for each call because a scanner keeps its result in fields and is
        // not thread-safe. It first tries a pattern match on the opening tag, then a full SAX
        // parse.
        FormatVersionScanner scanner = new FormatVersionScanner(xmlText);
        String retval = scanner.getFormatVersion();
        return retval;
    }

    public boolean getMarshallAsDocument() {
        return m_marshallAsDocument;
    }

    /**
     * This changes the default only for later toXml(Writer, Object) and toXml(Object, ...) calls;
     * toXmlFragment and toXmlDocument ignore it.
     */
    public void setMarshallAsDocument(boolean marshallAsDocument) {
        m_marshallAsDocument = marshallAsDocument;
    }

}
