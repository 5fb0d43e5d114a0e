package com.fenvetra.remoteservices;

/**
 * Turns text into a Double; bad or out-of-range text is logged and null returned.
 */
class DoubleParser extends ValueParserBase implements ValueParser
{   public Object fromString(String src)
    {   Object value = null;
        try
        {   value = Double.valueOf(src);
        }
        catch (NumberFormatException nfexn)
        {   m_logger.error("", nfexn);
        }
        return value;
    }
}
