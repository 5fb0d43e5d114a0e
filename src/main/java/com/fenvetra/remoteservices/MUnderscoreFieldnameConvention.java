package com.fenvetra.remoteservices;

/**
 * Field names of the form "m_name": the "m_" prefix is stripped; a name without it is kept as is.
 */
public class MUnderscoreFieldnameConvention implements FieldNameConvention
{
	private static final String PREFIX = "m_";

	public String
	stripPrefix(String fieldName)
	{
		// "m_port" gives "port"; "port" and "mPort" stay as they are.
		if (fieldName.startsWith(PREFIX)){
			return fieldName.substring(PREFIX.length());
		}
		return fieldName;
	}
}
