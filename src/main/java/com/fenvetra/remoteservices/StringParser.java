/*
 * Passes text through unchanged, so null stays null.
 */
package com.fenvetra.remoteservices;

class StringParser implements ValueParser
{   public Object fromString(String src)
    {   return src;
    }    
}
