package com.fenvetra.remoteservices;

import java.util.Iterator;
import java.util.Map;

/**
 * The reply to a ListServicesWithProperties or GetLicenseInfo request: for each service name,
 *  that service's properties as name/value text, one "Name=value" line each.
 * The names and the texts are kept as two arrays of the same order, so that the i-th text
 *  belongs to the i-th name.
 */
public class ServicePropertiesMapResult extends ServiceListResult  {

	public ServicePropertiesMapResult() { }

	/**
	 * A successful result holding the given map, in its iteration order; a null map counts as
	 *  empty.
	 * @param servicePropertiesMap service name (String) to its properties text (String)
	 */
	public ServicePropertiesMapResult(Map servicePropertiesMap)  {
		// A null map gives two empty arrays, still a success.
		int size = (servicePropertiesMap == null) ? 0 : servicePropertiesMap.size();
		String[] names = new String[size];
		String[] texts = new String[size];
		if (servicePropertiesMap != null) {
			Iterator it = servicePropertiesMap.entrySet().iterator();
			// One pass fills both arrays at the same index, which keeps each text with its name. A
			// map {a=x, b=y} gives names [a, b] and texts [x, y].
			for (int i = 0; it.hasNext(); i++) {
				Map.Entry entry = (Map.Entry)it.next();
				names[i] = (String)entry.getKey();
				// Keys and values must be Strings; anything else throws ClassCastException here.
				texts[i] = (String)entry.getValue();
			}
		}
		setServiceNames(names);
		setServiceProperties(texts);
		setErrorCode(SUCCESS);
	}


	/**
	 * The properties text of each service, in the order of {@link #getServiceNames()}. Never null.
	 */
	public String[] getServiceProperties()  {  return m_serviceProperties;  }

	public void setServiceProperties(String[] serviceProperties)  {
		// Null becomes an empty array; a mismatched length is not checked against the names.
		if (serviceProperties == null) serviceProperties = new String[0];
		m_serviceProperties = serviceProperties;
	}

	protected String[] m_serviceProperties = new String[0];

}
