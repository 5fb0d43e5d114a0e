package com.fenvetra.remoteservices;

import com.fenvetra.remoteservices.dnssd.DiscoveredService;

/**
 * A list of services found through DNS-SD, either by this machine or, in the reply to a
 *  ListKnownDnssdServices request, by an agent.
 */
public class DiscoveredServiceListResult extends Result  {

	/**
	 * Starts with an empty list; the error code is as Result leaves it.
	 */
	public DiscoveredServiceListResult() { }

	/**
	 * A successful result holding the given services; a null array counts as empty.
	 */
	public DiscoveredServiceListResult(DiscoveredService[] discoveredServices)  {
		setDiscoveredService(discoveredServices);
		setErrorCode(SUCCESS);
	}


	/**
	 * Never null.
	 */
	public DiscoveredService[] getDiscoveredService()  {  return m_discoveredServices;  }

	public void setDiscoveredService(DiscoveredService[] discoveredServices)  {
		// Null becomes an empty array, so the getter never returns null. A given array is kept,
		// not copied.
		if (discoveredServices == null) discoveredServices = new DiscoveredService[0];
		m_discoveredServices = discoveredServices;
	}

	protected DiscoveredService[] m_discoveredServices = new DiscoveredService[0];

}
