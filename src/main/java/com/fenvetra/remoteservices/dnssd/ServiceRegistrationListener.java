package com.fenvetra.remoteservices.dnssd;

/**
 *  Told the outcome of a ServiceRegistrar.register call, once it is known.
 */
public interface ServiceRegistrationListener
{
    /**
     *  The service has been registered.
     */
  public void serviceRegistered();

    /**
     *  The service could not be registered.
     *  @param errorDetails what went wrong.
     */
  public void serviceRegistrationFailed( String errorDetails );
}
