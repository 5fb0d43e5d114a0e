/*
 * Parses text as a Short; text that fails, like "abc" or "40000", is logged and yields null.
 */
package com.fenvetra.remoteservices;

class ShortParser extends ValueParserBase implements ValueParser
{   public Object fromString(String src)
    {   Object value = null;
        try
        {   value = Short.valueOf(src);
        }
        catch (NumberFormatException nfexn)
        {   m_logger.error("", nfexn);
        }
        return value;
    }
}
