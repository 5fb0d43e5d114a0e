package com.fenvetra.remoteservices;

import com.fenvetra.remoteservices.dnssd.DiscoveredService;

/**
 * The reply to a GetDnssdInfo request: the DNS-SD entry under which the agent advertises
 *  itself.
 */
public class DiscoveredServiceResult extends Result  {

	/**
	 * Starts with no service; the error code is as Result leaves it.
	 */
	public DiscoveredServiceResult() { }

	/**
	 * A successful result for the given service.
	 */
	public DiscoveredServiceResult(DiscoveredService discoveredService)  {
		setDiscoveredService(discoveredService);
		setErrorCode(SUCCESS);
	}


	public DiscoveredService getDiscoveredService()  {  return m_discoveredService;  }

	/**
	 * Null is kept as is, so the getter may return null.
	 */
	public void setDiscoveredService(DiscoveredService discoveredService)  {  m_discoveredService = discoveredService;  }

	protected DiscoveredService m_discoveredService;

}
