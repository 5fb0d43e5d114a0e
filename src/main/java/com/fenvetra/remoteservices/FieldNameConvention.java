package com.fenvetra.remoteservices;

/**
 * How a configuration's field names are made: gives the field name without its prefix, from which
 * PropertyField makes the property name.
 */
public interface FieldNameConvention
{
	/**
	 * Must cope with a name lacking the prefix; MUnderscoreFieldnameConvention returns such names
	 * unchanged.
	 */
	public String
	stripPrefix(String fieldName);
}
