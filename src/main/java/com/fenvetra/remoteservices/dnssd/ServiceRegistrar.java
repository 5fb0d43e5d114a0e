package com.fenvetra.remoteservices.dnssd;

import java.util.Properties;

/**
 *  Advertises services through DNS-SD. Applications obtain one through
 *  ServiceDiscovery.createRegistrar.
 */
public interface ServiceRegistrar
{
    /**
     *  Registers a service in the default domain.
     *  @param regType the service type, such as "_http._tcp".
     *  @param serviceName the name of the service instance.
     *  @param port the port to which clients connect.
     *  @param txtProps the name-value pairs of the TXT record; may be null.
     *  @param listener told out of band whether the registration succeeded.
     *  @return true if the registration was started.
     */
  public boolean register( String regType, String serviceName, int port, Properties txtProps,
      ServiceRegistrationListener listener );

    /**
     *  Registers a service in the given domain; otherwise as the form without a domain.
     */
  public boolean register( String domain, String regType, String serviceName, int port, Properties txtProps,
      ServiceRegistrationListener listener );
}
