package com.fenvetra.remoteservices.dnssd;

import com.fenvetra.remoteservices.dnssd.event.ServiceDirectoryListener;

/**
 *  A live pool of the DiscoveredService objects of one registration type and domain, kept up to
 *  date as DNS-SD announcements arrive. Applications obtain one through
 *  ServiceDiscovery.createDirectory; ServiceDirectoryBase holds the common behaviour.
 */
public interface ServiceDirectory
{
    /**
     *  Returns a snapshot of the services in the pool, ordered by their URL.
     */
  public DiscoveredService[] get();

    /**
     *  Returns the service that the agent text names: a host name, IP address, short host name,
     *  any of these with ":port", a URL or a service name. Returns null when no single service
     *  matches.
     */
  public DiscoveredService find( String agent );

    /**
     *  Returns the service with the given service name, registration type and domain,
     *  or null when no single service matches.
     */
  public DiscoveredService find( String serviceName, String regType, String domain );

    /**
     *  Adds a service that stays in the pool until removeStatic is called for it,
     *  whatever the network reports.
     */
  public void addStatic( DiscoveredService svc );

    /**
     *  Removes a service added through addStatic.
     */
  public void removeStatic( DiscoveredService svc );

    /**
     *  Attaches a listener, which is told at once of every service already in the pool.
     */
  public void addServiceDirectoryListener( ServiceDirectoryListener listener );

    /**
     *  Detaches a listener.
     */
  public void removeServiceDirectoryListener( ServiceDirectoryListener listener );

    /**
     *  Asks the network to confirm that the given service is still there, so that a service that
     *  has gone away without saying so is dropped from the pool. Does nothing for null.
     */
  public void reconfirm( DiscoveredService svc );
}
