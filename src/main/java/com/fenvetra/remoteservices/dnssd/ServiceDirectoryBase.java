package com.fenvetra.remoteservices.dnssd;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.dnssd.event.ServiceDirectoryListener;
import com.fenvetra.remoteservices.dnssd.event.ServiceFoundEvent;
import com.fenvetra.remoteservices.dnssd.event.ServiceLostEvent;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 *  Common functionality for classes that implement the ServiceDirectory interface.
 */
public abstract class ServiceDirectoryBase
    implements ServiceDirectory
{
  protected Logger m_logger = LogbackFactory.getLogger( this.getClass() );

  /**
   * Keyed by the service URL exactly as returned, so URLs differing only in case are separate
   * entries here, while the URL index lowercases them.
   */
  protected TreeMap m_services = new TreeMap();
  /**
   * Services registered through addStatic; removeDynamic leaves these in place, so only
   * removeStatic can take one out.
   */
  protected HashSet m_statics = new HashSet();

  protected ServiceIndex m_hostIndex = new ServiceIndex();
  protected ServiceIndex m_localhostnameIndex = new ServiceIndex();
  protected ServiceIndex m_ipaddrIndex = new ServiceIndex();
  protected ServiceIndex m_serviceNameIndex = new ServiceIndex();
  protected ServiceIndex m_urlIndex = new ServiceIndex();

  /**
   * Guarded by its own monitor rather than the directory's, so listener changes do not wait on
   * directory updates.
   */
  protected HashSet m_listeners = new HashSet();

    /**
     *  Returns a snapshot of the DiscoveredService objects in the pool.
     *  The objects are ordered by their URL.
     */
  @Override
  public synchronized DiscoveredService[] get()
  {
    int numservices = m_services.size();
    DiscoveredService[] services = new DiscoveredService[numservices];

    // The TreeMap iterates in key order, so the array comes out sorted by URL string.
    Iterator it = m_services.values().iterator();
    for ( int i = 0; i < numservices; i++ )
    {
      services[i] = (DiscoveredService) it.next();
    }
    return services;
  }

  /**
   *  Returns the DiscoveredService in the pool that corresponds to the
   *  specified hostname and port, URL or service name.
   */
  @Override
  public synchronized DiscoveredService find( String agent )
  {
    if ( agent == null )
    {
        return null;
    } // if

    // Every index key is stored lowercased, so lookups must lowercase too or mixed-case input
    // would miss.
    agent = agent.toLowerCase();

    // A trailing ":port" selects among several services on one host; with no usable port, 0 means
    // only a unique match counts.
    int port = getPort( agent );
    // The host part alone is looked up in the host, address and local host name indexes.
    String host = ( port == 0 ) ? agent : agent.substring( 0, agent.lastIndexOf( ':' ) );

    // Try for exact hostname match
    DiscoveredService svc = m_hostIndex.getUnique( host, port );
    if ( svc == null )
    {
            // Try for exact ip address match
        svc = m_ipaddrIndex.getUnique( host, port );
    }
    if ( svc == null )
    {
            // Try for exact local hostname match
        svc = m_localhostnameIndex.getUnique( host, port );
    }

    // Covers a fully qualified name given for a service indexed by its short name, e.g.
    // "box.example.com" is also tried as "box".
    String localhostname = getLocalHostname( host );
    if ( svc == null )
    {
            // Try for exact local hostname match
        svc = m_localhostnameIndex.getUnique( localhostname, port );
    }

    if ( svc == null )
    {
            // Try for exact url match
        svc = m_urlIndex.getUnique( agent );
    }

    if ( svc == null )
    {
            // Try for exact simple service name match
        svc = m_serviceNameIndex.getUnique( agent );
    }

    // Otherwise, fail
    return svc;
  }

      /**
       *  Returns the DiscoveredService in the pool matching the specified service name,
       *  registration type and domain.
       */
  @Override
  public synchronized DiscoveredService find( String serviceName, String regType, String domain )
  {
    ServiceKey key = getServiceKey( serviceName, regType, domain );
    DiscoveredService svc = m_serviceNameIndex.getUnique( key );
    return svc;
  }

  /**
   * Returns 0 for null, no colon, or a non-numeric tail; e.g. "host:8080" gives 8080 and "host:x"
   * gives 0.
   */
  private int getPort( String server )
  {
    if ( server == null )
    {
      return 0;
    }

    int colonIdx = server.lastIndexOf( ':' );
    if ( colonIdx < 0 )
    {
      return 0;
    }

    String portPortion = server.substring( colonIdx + 1 );
    try
    {
      int port = Integer.parseInt( portPortion );
      return port;
    }
    catch( NumberFormatException nfexn )
    {
      return 0;
    }
  }

  protected synchronized void addDynamic( DiscoveredService svc )
  {
    add( svc );
  }

  private synchronized void add( DiscoveredService svc )
  {
    if ( svc == null )
    {
      return;
    }

    Object key = getKey( svc );
    DiscoveredService oldsvc = null;

    // Replacing an entry with the same URL must also drop the old object from every index, or
    // stale hosts and addresses would keep matching.
    Object previousEntry = m_services.get( key );
    if ( previousEntry instanceof DiscoveredService )
    {
      oldsvc = (DiscoveredService) previousEntry;
    }
    m_services.put( key, svc );

    boolean wasAdded = oldsvc == null;
    // When the same object is re-added, it stays indexed and listeners are still told it was found
    // again.
    if ( !wasAdded && svc != oldsvc )
    {
      removeFromIndexes( oldsvc );
    }

    m_logger.debug( this + " Added " + svc );

    addToIndexes( svc );

    // Listeners are called while this directory is locked, so a listener that blocks stalls every
    // other directory call.
    ServiceDirectoryListener[] listeners = getListenerSnapshot();
    ServiceFoundEvent event = new ServiceFoundEvent( this, svc );
    for ( int i = 0; i < listeners.length; i++ )
    {
      ServiceDirectoryListener listener = listeners[i];
      listener.serviceFound( event );
    }
  }

  // note: not synchronized
  private void addToIndexes( DiscoveredService svc )
  {
    String hostname = svc.getHostname().toLowerCase();
    m_hostIndex.put( hostname, svc );

    // Keys by the short name before the first dot, so lookups by either short or full name can
    // succeed.
    String localhostname = getLocalHostname( hostname ).toLowerCase();
    m_localhostnameIndex.put( localhostname, svc );

    m_ipaddrIndex.put( svc.getIpAddress(), svc );

    ServiceKey svcKey = getServiceKey( svc );
    m_serviceNameIndex.put( svcKey, svc );
    m_serviceNameIndex.put( svc.getServiceName().toLowerCase(), svc );

    String url = svc.getUrl().toLowerCase();
    m_urlIndex.put( url, svc );
  }

  private ServiceKey getServiceKey( DiscoveredService svc )
  {
    ServiceKey key = getServiceKey( svc.getServiceName(), svc.getRegtype(), svc.getDomain() );
    return key;
  }

  private ServiceKey getServiceKey( String name, String type, String domain )
  {
    ServiceKey key = new ServiceKey( name, type, domain );
    return key;
  }

    /**
     *  Removes the specified DiscoveredService from the pool,
     *  unless it was added as a static service.
     */

  protected synchronized void removeDynamic( DiscoveredService svc )
  {
    if ( !m_statics.contains( svc ) )
    {
      remove( svc );
    }
  }

    /**
     *  Removes the specified DiscoveredService from the pool.
     *  Does nothing if there was no equivalent object in the pool.
     */

  private synchronized void remove( DiscoveredService svc )
  {
    Object key = getKey( svc );

    if ( key == null )
    {
      return;
    }

    // Removal goes by URL, so an equal-URL object other than the one stored still removes the
    // entry, and the indexes are then cleaned using the object passed in.
    Object previousEntry = m_services.remove( key );

    boolean wasFound = previousEntry != null;
    if ( !wasFound )
    {
      return;
    }

    m_logger.debug( "Removed " + svc );

    removeFromIndexes( svc );

    ServiceLostEvent event = new ServiceLostEvent( this, svc );
    ServiceDirectoryListener[] listeners = getListenerSnapshot();
    for ( int i = 0; i < listeners.length; i++ )
    {
      ServiceDirectoryListener listener = listeners[i];
      listener.serviceLost( event );
    }
  }

  private Object getKey( DiscoveredService svc )
  {
    if ( svc == null )
    {
      return null;
    }

    String key = svc.getUrl();
    return key;
  }

  /**
   * Must derive keys exactly as addToIndexes does, or entries are left behind in an index.
   */
  private void removeFromIndexes( DiscoveredService svc )
  {
    String hostname = svc.getHostname().toLowerCase();
    m_hostIndex.remove( hostname, svc );

    String localhostname = getLocalHostname( hostname ).toLowerCase();
    m_localhostnameIndex.remove( localhostname, svc );

    m_ipaddrIndex.remove( svc.getIpAddress(), svc );

    ServiceKey svcKey = getServiceKey( svc );
    m_serviceNameIndex.remove( svcKey, svc );
    m_serviceNameIndex.remove( svc.getServiceName().toLowerCase(), svc );

    String url = svc.getUrl().toLowerCase();
    m_urlIndex.remove( url, svc );
  }

  @Override
  public void addStatic( DiscoveredService svc )
  {
    if ( svc == null )
    {
      return;
    }
    // Locks m_statics first and the directory second; taking these two locks in the other order
    // could deadlock.
    synchronized ( m_statics )
    {
      m_statics.add( svc );

      add( svc );
    } // synchronized
  }

  @Override
  public void removeStatic( DiscoveredService svc )
  {
    synchronized ( m_statics )
    {
      m_statics.remove( svc );

      remove( svc );
    } // synchronized
  }

  /**
   *  Given a hostname, return a possibly abbreviated localname.
   *  If the supplied hostname is null, return null.
   *  If the supplied hostname looks like an ip address (multi-numberic substrings separated by dots, e.g. 127.0.0.1),
   *      then return the complete supplied hostame.
   *  If the supplied hostname contains no dot, return it unchanged.  Otherwise,
   *      return the substring before the first dot (which may be empty).
   */
  public static String getLocalHostname( String hostname )
  {
    if ( hostname == null )
    {
      return null;
    }

    String ipAddrPattern = "^[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+$";
    boolean isIpAddr =  hostname.matches( ipAddrPattern );
    if ( isIpAddr )
    {
      return hostname;
    }

    int dotIndex = hostname.indexOf( '.' );
    if ( dotIndex < 0 )
    {
      return hostname;
    }

    String localhostname = hostname.substring( 0, dotIndex );
    return localhostname;
  }


    /**
     *  Attaches the specified ServiceDirectoryListener to the set.
     */
  @Override
  public void addServiceDirectoryListener( ServiceDirectoryListener listener )
  {
    // The snapshot is taken before registering, so a service added in between may be reported
    // twice or reported only by the live event.
    DiscoveredService[] svcs = get();
    synchronized ( m_listeners )
    {
      m_listeners.add( listener );
    } // synchronized

    for ( int i = 0; i < svcs.length; i++ )
    {
      DiscoveredService svc = svcs[i];
      ServiceFoundEvent event = new ServiceFoundEvent( this, svc );
      listener.serviceFound( event );
    }
  }

    /**
     *  Detaches the specified ServiceDirectoryListener from the set.
     */
  @Override
  public void removeServiceDirectoryListener( ServiceDirectoryListener listener )
  {
    synchronized ( m_listeners )
    {
      m_listeners.remove( listener );
    } // synchronized
  }

  // note: not synchronized
  private ServiceDirectoryListener[] getListenerSnapshot()
  {
    ServiceDirectoryListener[] listeners;
    synchronized ( m_listeners )
    {
      listeners = new ServiceDirectoryListener[m_listeners.size()];
      Iterator it = m_listeners.iterator();
      for ( int i = 0; i < listeners.length; i++ )
      {
        listeners[i] = (ServiceDirectoryListener) it.next();
      } // for
    } // synchronized

    return listeners;
  }

  /**
   * Static services survive a clear, since each entry goes through removeDynamic.
   */
  public synchronized void clear()
  {
    DiscoveredService[] svcs = get();
    for ( int i = 0; i < svcs.length; i++ )
    {
      DiscoveredService svc = svcs[i];
      removeDynamic( svc );
    } // for
  }

}
