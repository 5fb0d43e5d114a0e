package com.fenvetra.remoteservices.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Utilities for HTML text manipulation.
 */
public class HtmlHelper
{
    /**
     * Encodes the given URL text to be properly encoded in an HTML page.
     * @param urlText the URL text to encode.
     * @return the given text, encoded for HTML.
     */
    public static String escapeForURL(String urlText)
    {
        if (urlText == null)
        {
            return null;
        }
        String enc = "UTF-8";
        try
        {
            // URLEncoder produces form encoding, so a space becomes '+', not "%20".
            String result = URLEncoder.encode(urlText, enc);
            return result;
        } catch (UnsupportedEncodingException ueexn)
        {
            // UTF-8 support is required on every Java platform, so this exception is not expected
            // in practice.
            throw new RuntimeException("Character encoding " + enc + " not supported for URLEncoder.", ueexn);
        }
    }

    /**
     * @param escapedUrlText HTML-encoded URL text to decode.
     * @return HTML-encoded text converted back to the original text.
     */
    public static String unescapeFromURL(String escapedUrlText)
    {
        if (escapedUrlText == null)
        {
            return null;
        }
        String enc = "UTF-8";
        try
        {
            String result = URLDecoder.decode(escapedUrlText, enc);
            return result;
        } catch (UnsupportedEncodingException ueexn)
        {
            throw new RuntimeException("Character encoding " + enc + " not supported for URLEncoder.", ueexn);
        }
    }

    public static URL checkUrlFormat(String urltext)
    {
        URL url = null;
        try
        {
            // A null argument also ends up as a null result, because the URL constructor reports
            // it as malformed.
            url = new URL(urltext);
        } 
        catch (MalformedURLException e)
        {
            ; // malformed URLs yield null
        }
        return url;
    }

    /**
     * Encodes a value so that it is suitable for including within an HTML element.
     * Note that this does not convert newlines to line breaks.
     * @param value the value to encode.
     * @return the value encoded for HTML page text.
     */
    public static String escapeForHtmlText(String value)
    {
        // A null value throws here. Only '<' and '&' are escaped, which is enough for element text
        // but not for attribute values.
        StringBuffer buff = new StringBuffer(value.length() * 2);
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if (ch == '<')
            {
                buff.append("&lt;");
            } else if (ch == '&')
            {
                buff.append("&amp;");
            } else
            {
                buff.append(ch);
            }
        }
        String retval = buff.toString();
        return retval;
    }

    /**
     * Encodes a value so that it is suitable for including within an HTML attribute value.
     * Note that this does not convert newlines to line breaks.
     * That should be done before calling this method.
     * @param value the value to encode.
     * @return the value encoded for an HTML attribute.
     */
    public static String escapeForHtmlAttribute(String value)
    {
        StringBuffer buff = new StringBuffer(value.length() * 2);
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            // Single quotes and '<' are left as they are, so the result belongs only inside an
            // attribute delimited by double quotes.
            if (ch == '"')
            {
                buff.append("&quot;");
            } else if (ch == '&')
            {
                buff.append("&amp;");
            } else
            {
                buff.append(ch);
            }
        }
        String retval = buff.toString();
        return retval;
    }

    /**
     * Escapes the specified source string for placing in Javascript.
     * Double quotation marks, single quotation marks and backslashes are preceded by a backslash.
     * @param value the string to escape.
     * @return the escaped string.
     */
    public static String escapeForJavascript(String value)
    {
        // Newlines and other control characters are not escaped, so a value containing them would
        // break a Javascript string literal.
        StringBuffer buff = new StringBuffer(value.length() * 2);
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if (ch == '"')
            {
                buff.append("\\\"");
            } 
            else if (ch == '\'')
            {
                buff.append("\\\'");
            }
            else if (ch == '\\')
            {
                buff.append("\\\\");
            }
            else
            {
                buff.append(ch);
            }
        }
        String retval = buff.toString();
        return retval;
    }
    
    /**
     * Escapes the specified source string for placing in a single-quoted Javascript string.
     * Backslashes and single quotation marks are preceded by a backslash.
     * @param src the string to escape.
     * @return the escaped string.
     */
    public static String escapeForJavascriptSingleQuoteString(String src)
    {
        // In the regex, the character class matches a single quote or a backslash; in the
        // replacement, "\\\\$0" puts one backslash before the matched character, so a'b gives
        // a\'b.
        return src.replaceAll("['\\\\]", "\\\\$0");
    }
    
}
