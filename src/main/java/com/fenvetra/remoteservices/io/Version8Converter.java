package com.fenvetra.remoteservices.io;

import com.fenvetra.remoteservices.ServerProperties;
import com.fenvetra.remoteservices.ServerPropertiesResult;

/** FormatVersionConverter sub-class providing format-version revisions
  * that account for the 8.0 application revision which added new info.
  */

public class Version8Converter extends FormatVersionConverter {

    public Version8Converter() {
    }

    public String reviseMarshalledObjectForRecipient(Object src, String xmlText, String recipientVersion) {
        String retval = null;
        if (recipientVersion != null) {
            // Only recipients whose version starts with "7." get revised; a null version or any
            // other one passes through the base converter.
            if (recipientVersion.startsWith("7.")) {
                retval = reviseForVersion7(src, xmlText, recipientVersion);
            }
        }
        if (retval == null) {
           // Null from reviseForVersion7 means no change was needed, so the unrevised text is
           // returned.
           retval = super.reviseMarshalledObjectForRecipient(src,xmlText,recipientVersion);
        }
        return retval;
    }

    /** Remove the processor-count attribute, if present, and if the src
      * is either a ServerPropertiesResult or a ServerProperties.
      * @return null if there is nothing to do
      */
    private String reviseForVersion7(Object src, String xmlText, String recipientVersion) {
        if (!(src instanceof ServerPropertiesResult) && !(src instanceof ServerProperties)) {
            return null;
        }
        String processorCountAttrName = "processor-count";
        int processorCountStart = xmlText.indexOf(processorCountAttrName);
        if (processorCountStart < 0) {
            return null;
        }
        // Assume '=' followed directly by the open quote
        int startOfValue = processorCountStart+processorCountAttrName.length()+2;
        int endOfValue = xmlText.indexOf('\"',startOfValue);
        if (endOfValue < 0) {
            return null;
        }
        // Removes from the name through the closing quote, leaving any preceding space; only the
        // first occurrence anywhere in the text is removed, even if it sits inside another value.
        String retval = xmlText.substring(0,processorCountStart) + xmlText.substring(endOfValue+1);
        return retval;
    }
}
