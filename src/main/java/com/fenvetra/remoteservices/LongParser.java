package com.fenvetra.remoteservices;

/**
 * Turns text into a Long; bad or out-of-range text is logged and null returned.
 */
class LongParser extends ValueParserBase implements ValueParser
{   public Object fromString(String src)
    {   Object value = null;
        try
        {   value = Long.valueOf(src);
        }
        catch (NumberFormatException nfexn)
        {   m_logger.error("", nfexn);
        }
        return value;
    }
}
