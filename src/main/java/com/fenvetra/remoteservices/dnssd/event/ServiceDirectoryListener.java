package com.fenvetra.remoteservices.dnssd.event;

import java.util.EventListener;

/**
 *  Told when a service enters or leaves a ServiceDirectory.
 */
public interface ServiceDirectoryListener
    extends EventListener
{
  /**
   * Called when a service enters the directory that is the event's source.
   */
  public void serviceFound( ServiceFoundEvent event );

  /**
   * Called when a service leaves that directory.
   */
  public void serviceLost( ServiceLostEvent event );
}
