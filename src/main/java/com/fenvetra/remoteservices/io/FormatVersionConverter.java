package com.fenvetra.remoteservices.io;

/** Class used to tweak automatically-marshalled XML depending upon
  * the format version of the recipient. This default implementation 
  * does nothing.
  */

public class FormatVersionConverter {

        /** Called by XmlBinding.toXml() to do any necessary post-processing on a marshalled object 
          * to convert it to be suitable for the application-format version of the objects recipient.
          * <p>
          * This is distinct from a 'marhsalling version', which is the version of the XmlBindingCastorMapping.xml
          * mapping resource file. Example: marshaling-version="1.9" appfmt="7.2"
          * 
          * <p>
          * @param src object src being marshalled
          * @param xmlText XML text to be tweaked
          * @param recipientVersion version string identifying the recipient 
          * @return result text, which could be the original xmlText, or could be different
          */
        public String reviseMarshalledObjectForRecipient(Object src, String xmlText, String recipientVersion) {
            // Returns the input unchanged, so a converter of this class is a pass-through;
            // sub-classes return revised text and may fall back to this for cases they do not
            // handle.
            return xmlText;
        }
}
