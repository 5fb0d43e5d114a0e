package com.fenvetra.remoteservices;

import com.fenvetra.remoteservices.util.HtmlHelper;

/** URL String relevant to an http request, with possible modifications.
 */
public class RequestUrl {


    /** Base-URL as provided at construction time */
    private String m_baseUrl = "";
    /** URL along with any additional parameters specified */
    private String m_urlText = "";



    /**
     *  Construct with the specified base URL.
     *  @param baseUrl URL as a String, without the parameters added by this class
     */
    public RequestUrl(String baseUrl) { m_baseUrl = baseUrl;		m_urlText = baseUrl; }


    /**
     *  Get the final constructed URL text.
     *  @return the final constructed URL text
     */
    public String toString()  {  return  m_urlText;  }


    /**
     *  Append a name/value parameter to the generated url; the value is URL-escaped.
     *  A null name is ignored, and a null value is treated as empty.
     *  @param name the new parameter name
     *  @param value the new parameter value
     *  @return the RequestUrl (this object) for "builder" syntax
     */
    public RequestUrl  addParameter(String name,  String value)  {
        // A null name adds nothing and returns the unchanged builder.
        if (name == null) return this;
        if (value == null) value = "";
        // Capacity guess only: name plus one and a half times the value length, to leave room for
        // escaped characters.
        StringBuffer buff = new StringBuffer(name.length()  +  value.length() * 3/2);

        // Parameters have been added once the text grows past the base URL, so the first uses '?'
        // and later ones '&'. A base URL that already holds a query still gets '?' first.
        boolean urlHasParameters = m_urlText.length() > m_baseUrl.length();
        char parameterSeparator = (urlHasParameters ? '&' : '?');

        buff.append( parameterSeparator );
        buff.append( name );
        buff.append( '=' );
        // Only the value is escaped; the name is appended as given.
        String escapedValue = HtmlHelper.escapeForURL(value);
        buff.append( escapedValue );

        String paramText = buff.toString();

        m_urlText += paramText;
        return this;
    }


    /**  Same as {@link #addParameter(String,String)}, but for boolean values. */
    public RequestUrl addParameter(String name, boolean value) {
        return addParameter(name, String.valueOf(value));
    }



} //end class RequestUrl
