package com.fenvetra.remoteservices.dnssd.event;

import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDirectory;

import java.util.EventObject;

/**
 *  A service has entered a ServiceDirectory, which is the source of the event.
 */
public class ServiceFoundEvent
    extends EventObject
{
  /**
   * The service that entered; the directory itself is the event source.
   */
  private DiscoveredService m_service;

  public ServiceFoundEvent( ServiceDirectory source, DiscoveredService service )
  {
    // Makes the directory the event source, so getSource() returns it.
    super( source );
    m_service = service;
  }

  /**
   *  Returns the service that was found.
   */
  public DiscoveredService getService()
  {
    return m_service;
  }
}
