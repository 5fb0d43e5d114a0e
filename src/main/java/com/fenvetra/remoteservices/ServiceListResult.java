package com.fenvetra.remoteservices;

/**
 * The reply to a ListServices request: the names of the services the agent provides.
 */
public class ServiceListResult extends Result  {

	public ServiceListResult() { }

	/**
	 * A successful result holding the given names; a null array counts as empty.
	 */
	public ServiceListResult(String[] serviceNames)  {
		setServiceNames(serviceNames);
		setErrorCode(SUCCESS);
	}


	/**
	 * Never null.
	 */
	public String[] getServiceNames()  {  return m_serviceNames;  }

	public void setServiceNames(String[] serviceNames)  {
		// Null becomes an empty array, so the getter never returns null. A given array is kept,
		// not copied.
		if (serviceNames == null) serviceNames = new String[0];
		m_serviceNames = serviceNames;
	}

	protected String[] m_serviceNames = new String[0];

}
