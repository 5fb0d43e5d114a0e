package com.fenvetra.remoteservices.dnssd;

/**
 *  The entry point to one DNS-SD implementation, created by ServiceDiscoveryFactory.
 *  It makes registrars, which advertise services, and directories, which collect the services
 *  that others advertise.
 */
public interface ServiceDiscovery
{
    /**
     *  Creates a registrar that advertises on every network interface,
     *  or returns null when this object is no longer running.
     */
  public ServiceRegistrar createRegistrar();

    /**
     *  Creates a registrar that advertises on the named network interface only,
     *  or returns null when this object is no longer running.
     */
  public ServiceRegistrar createRegistrar( String networkInterface );

    /**
     *  Creates a directory of the services of the default registration type
     *  (RemoteServicesProperties.getServiceRegtype) in the default domain.
     */
  public ServiceDirectory createDirectory();

    /**
     *  Creates a directory of the services of the given registration type in the default domain.
     */
  public ServiceDirectory createDirectory( String regType );

    /**
     *  Creates a directory of the services of the given registration type in the given domain.
     */
  public ServiceDirectory createDirectory( String domain, String regType );

    /**
     *  Ends the registrations made through this object; afterwards it creates nothing.
     */
  public void shutdown();

    /**
     *  Restarts the network side, for example after the network interfaces changed: the
     *  directories are emptied and browse again, and registrations are dropped.
     */
  public void renew();
}
