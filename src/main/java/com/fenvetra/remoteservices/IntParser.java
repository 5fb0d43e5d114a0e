package com.fenvetra.remoteservices;

/**
 * Turns text into a Integer; bad or out-of-range text is logged and null returned.
 */
class IntParser extends ValueParserBase implements ValueParser
{   public Object fromString(String src)
    {   Object value = null;
        try
        {   value = Integer.valueOf(src);
        }
        catch (NumberFormatException nfexn)
        {   m_logger.error("", nfexn);
        }
        return value;
    }
}
