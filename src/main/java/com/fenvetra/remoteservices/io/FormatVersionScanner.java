package com.fenvetra.remoteservices.io;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Simplified scanner that looks for the "appfmt" setting of a document, either as an "appfmt"
  * attribute or as the text of an "appfmt" element, and returns it (or an empty string if none
  * is found). Scanning stops as soon as the setting is found.
  * <p>
  * An instance is not thread-safe.
  */
public class FormatVersionScanner extends DefaultHandler {

    // ------------------------------------------------------------------
    // Static
    // ------------------------------------------------------------------

    private Logger m_logger = LogbackFactory.getLogger(FormatVersionScanner.class);

    private String m_xmlText;
    private String m_version = "";

    /**
     * Only matches when the appfmt attribute is the first attribute of the first element and the
     * whole text follows it, because matches() must consume the entire input. Dot does not cross
     * line breaks, so a document with a newline after the first tag never matches here.
     */
    private static Pattern s_simpleFormatPattern = Pattern.compile( "<\\S+\\s+appfmt\\s*=\\s*\"([^\"]*)\".*"); 

    /** Thread safe singleton.
      */
    private static SaxParserPool s_saxParserPool;

    /** Obtains an un-used SAXParser from the SaxParserPool. This method is thread safe.
      */
    private SAXParser obtainSaxParser() {
        // Lazy creation of the shared pool is guarded by the class lock so two scanners cannot
        // each create a pool; the acquire below runs outside the lock.
        synchronized(FormatVersionScanner.class) {
            if (s_saxParserPool == null) {
                s_saxParserPool = new SaxParserPool();
            }
        }

        SAXParser parser = s_saxParserPool.acquire();
        return parser;
    }

    /** Releases the given parser .A SaxParser instance must be released using this method once 
      * the caller finishes using it.
      */
    private void releaseSaxParser(SAXParser parser) {
        // Must be paired with every obtainSaxParser call, or the parser is never returned to the
        // shared pool.
        s_saxParserPool.release(parser);
    }

    // ------------------------------------------------------------------
    // Instance
    // ------------------------------------------------------------------

    public FormatVersionScanner(String xmlText) {
        m_xmlText = xmlText;
    }

    public String getFormatVersion() {
        // The cheap regex check runs first; the full SAX parse only happens when it leaves the
        // version empty, so an empty result means neither method found a setting.
        getFormatVersionBySimplePatternMatch();
        if (!"".equals(m_version)) {
            return m_version;
        }
        getFormatVersionWithXmlParse();
        return m_version;
    }

    /** Fastest way to get the version, but can be 'fooled' by something that looks
      * like the appfmt attr, but isn't, and only finds the attr when it is the first
      * attr of the first element.
      * @return version string
      */
    String getFormatVersionBySimplePatternMatch() {
        if (m_xmlText == null) {
            return m_version;
        }
        Matcher m = s_simpleFormatPattern.matcher(m_xmlText);
        if (m.matches()) {
            m_version = m.group(1);
        }
        return m_version;
    }

    /**
     * Hand-written equivalent of the regex match; it stops at the first mismatch and leaves
     * m_version unchanged, which is empty unless an earlier scan set it. Only plain spaces count
     * as whitespace, so tabs or newlines make it fail.
     */
    String getFormatVersionByManualParsing() {
        if (m_xmlText == null) {
            return m_version;
        }
        // appfmt="1.1" (extra spaces allowed) 
        int matchPos;
        String attrName = "appfmt";
        int pos = 0;

        // Match '<'
        if ((matchPos = matchLiteral("<", pos)) < 0) {
            return m_version;
        }
        pos = matchPos;

        // Match element name
        if ((matchPos = matchEltName(pos)) < 0) {
            return m_version;
        }
        pos = matchPos;

        // Match space(s)
        if ((matchPos = matchOneOrMoreSpaces(pos)) < 0) {
            return m_version;
        }
        pos = matchPos;

        // Match appfmt
        if ((matchPos = matchLiteral(attrName, pos)) < 0) {
            return m_version;
        }
        pos = matchPos;

        // Match space(s)
        pos = matchZeroOrMoreSpaces(pos);

        // Match =
        if ((matchPos = matchLiteral("=", pos)) < 0) {
            return m_version;
        }
        pos = matchPos;

        // Match space(s)
        pos = matchZeroOrMoreSpaces(pos);

        // Match openQuote
        if ((matchPos = matchLiteral("\"", pos)) < 0) {
            return m_version;
        }
        pos = matchPos;

        // Match value
        int valueStart = pos;
        // The value may be empty and may run to the end of text; the close-quote check below
        // rejects an unterminated value.
        pos = matchAttrValue(pos);
        int valueEnd = pos;

        // Match closeQuote
        if ((matchPos = matchLiteral("\"", pos)) < 0) {
            return m_version;
        }
        pos = matchPos;

        String value = m_xmlText.substring(valueStart, valueEnd);
        m_version = value;
        return m_version;
    }

    private int matchLiteral(String txt, int nextPos) {
        if (txt == null || txt.length() == 0) {
            // An empty literal matches without consuming, but the returned position is 0, not
            // nextPos, so callers must never pass an empty literal mid-text.
            return 0;
        }
        if (!m_xmlText.startsWith(txt,nextPos)) {
            return -1;
        }
        int newPos = nextPos + txt.length();
        return newPos;
    }

    /**
     * Returns -1 both at end of text and on a match, so callers treat running out of input like
     * hitting the delimiter.
     */
    private int matchNotLiteral(char literal, int nextPos) {
        if (nextPos >= m_xmlText.length()) {
            return -1;
        }
        char ch = m_xmlText.charAt(nextPos);
        if (ch == literal) {
            return -1;
        }
        int newPos = nextPos + 1; // Consume the char that did not match the given literal
        return newPos;
    }

    /**
     * The name runs up to the first space; it needs at least one character and may include '>' or
     * '/', since only space ends it.
     */
    private int matchEltName(int nextPos) {
        int pos = nextPos;
        int matchPos;

        if ((matchPos = matchNotLiteral(' ',pos)) < 0) {
            return -1;
        }
        pos = matchPos;
        int limit = m_xmlText.length();
        while (pos < limit) {
            if ((matchPos = matchNotLiteral(' ',pos)) < 0) {
                break;
            }
            pos = matchPos;
        }
        return pos;
    }

    private int matchOneOrMoreSpaces(int nextPos) {
        int pos = nextPos;
        int matchPos;

        if ((matchPos = matchLiteral(" ",pos)) < 0) {
            return -1;
        }
        pos = matchPos;
        int limit = m_xmlText.length();
        while (pos < limit) {
            if ((matchPos = matchLiteral(" ",pos)) < 0) {
                break;
            }
            pos = matchPos;
        }
        return pos;
    }

    private int matchZeroOrMoreSpaces(int nextPos) {
        int pos = nextPos;
        int matchPos;

        int limit = m_xmlText.length();
        while (pos < limit) {
            if ((matchPos = matchLiteral(" ",pos)) < 0) {
                break;
            }
            pos = matchPos;
        }
        return pos;
    }

    private int matchAttrValue(int nextPos) {
        int pos = nextPos;
        int matchPos;

        int limit = m_xmlText.length();
        while (pos < limit) {
            if ((matchPos = matchNotLiteral('"',pos)) < 0) {
                break;
            }
            pos = matchPos;
        }
        return pos;
    }

    /** Full parsing method - parses the document using a SAX2 parser.
      * @return version string
      */
    String getFormatVersionWithXmlParse() {
        if (m_xmlText == null) {
            m_logger.info("getFormatVersionWithXmlParse: m_xmlText is null, returning version=[" + m_version + "]");
            return m_version;
        }
        StringReader rdr = new StringReader(m_xmlText);
        SAXParser parser = obtainSaxParser();
        try {
            parser.setContentHandler(this);    
            parser.setErrorHandler(this); 

            try {
                // These features keep the scan from fetching external entities or DTDs named in
                // the received text; a parser that refuses a feature is logged and the scan goes
                // on.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException exn) {
                m_logger.debug(exn.toString(), exn);
            }

            InputSource src = new InputSource(rdr);
            try {    
                parser.parse(src);
            } catch (IOException exn) {
                m_logger.error(exn.toString(), exn);
            } catch (SAXException exn) {
                // startElement and endElement throw FormatVersionFound to cut the parse short once
                // the version is known, so it is the normal exit, not an error.
                if (exn instanceof FormatVersionFound) {
                    // This is okay - it's the signal to give up.
                } else {
                    m_logger.error(exn.toString(), exn);
                }
            }
        } finally {
            // The parser goes back to the pool even when parse throws an unchecked exception.
            releaseSaxParser(parser);
        }
        m_logger.debug("getFormatVersionWithXmlParse returning version=[" + m_version + "]");
        return m_version;
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Examine the XML attributes and save the "appfmt" attribute value (if any)
        String value = attributes.getValue("appfmt");
        if (value == null) {
            // Reset on every element without the attribute, so text is only collected while
            // directly inside an appfmt element before any nested element starts.
            m_appFmtStarted = "appfmt".equals(localName);
            if (m_appFmtStarted) {
                m_appFmtBuff = new StringBuffer();
                m_logger.info("appfmt start tag found");
            }
        } else {
            // The element carries an appfmt attribute with the version
            m_version = value;
            // The first element carrying the attribute wins; later ones are never seen.
            throw new FormatVersionFound();
        }   
    }

    private boolean m_appFmtStarted = false;
    private StringBuffer m_appFmtBuff = null;

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (m_appFmtStarted) {
            // characters may be delivered in several chunks, so the text is accumulated rather
            // than assigned.
            m_appFmtBuff.append(new String(ch, start, length));
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("appfmt".equals(localName)) {
            m_appFmtStarted = false;
            // The buffer is set only when startElement saw an appfmt start tag, which a
            // well-formed document guarantees before its end tag.
            m_version = m_appFmtBuff.toString();
            throw new FormatVersionFound();
        }
    }

    /**
     * A SAXException subclass so it can pass out of parse(); being an inner class, each instance
     * keeps a reference to its scanner.
     */
    class FormatVersionFound extends SAXException {
        public FormatVersionFound() {
            super("FormatVersionFound");
        }
    }
}
