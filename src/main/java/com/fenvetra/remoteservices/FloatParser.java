package com.fenvetra.remoteservices;

/**
 * Turns text into a Float; bad or out-of-range text is logged and null returned.
 */
class FloatParser extends ValueParserBase implements ValueParser
{   public Object fromString(String src)
    {   Object value = null;
        try
        {   value = Float.valueOf(src);
        }
        catch (NumberFormatException nfexn)
        {   m_logger.error("", nfexn);
        }
        return value;
    }
}
