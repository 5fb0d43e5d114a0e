package com.fenvetra.remoteservices.dnssd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 *  This class is used to index DiscoveredService objects within a ServiceDirectory
 *  for easy access.
 *  The key for the index is either a single atomic value (a String or some other unconstrained
 *  object that provides an equals(Object) and a hashCode method) or a vector of such atomic
 *  values.  Most indexes will add a single DiscoveredService to each corresponding entry,
 *  except the index for the set of DiscoveredService objects with a particular service name.
 *  Multiple DiscoveredService may match any particular service value.  Thus, make no
 *  assumption about the uniqueness of DiscoveredService in indexes.
 */

public class ServiceIndex
{
  private HashMap m_map = new HashMap();

  /**
   * Returns the live set, not a copy, so callers must not change it outside this index's lock.
   */
  public synchronized HashSet get( Object key )
  {
    return (HashSet) m_map.get( key );
  }

    /**
     *  Returns the only DiscoveredService object for the corresponding key.
     *  If there is no unique result, which may mean no result or multiple results,
     *  returns null.
     */
  public synchronized DiscoveredService getUnique( Object key )
  {
    DiscoveredService svc = null;
    HashSet results = get( key );
    // Two or more services under one key count as no answer, same as none.
    if ( results != null && results.size() == 1 )
    {
      svc = (DiscoveredService) results.iterator().next();
    }
    return svc;
  }

    /**
     *  Returns a DiscoveredService object for the corresponding key and port.
     *  If the specified port is 0, it is ignored and only a unique result is returned.
     *  Otherwise, returns the first DiscoveredService for the key with that port.
     *  Returns null if nothing matches.
     */
  public synchronized DiscoveredService getUnique( Object key, int port )
  {
    if ( port == 0 )
    {
      // Port 0 means no port was given, so only an unambiguous single entry is returned.
      return getUnique( key );
    }

    HashSet results = get( key );
    if ( results == null )
    {
      return null;
    }
    // HashSet order is unspecified, so with two services on one port either may be returned.
    Iterator it = results.iterator();
    while ( it.hasNext() )
    {
        DiscoveredService svc = (DiscoveredService) it.next();
        if ( svc.getPort() == port )
        {
            return svc;
        } // if
    } // while
    return null;
  }

  public synchronized boolean put( Object key, DiscoveredService svc )
  {
    HashSet results = get( key );
    if ( results == null )
    {
      results = new HashSet();
      m_map.put( key, results );
    }
    boolean wasAdded = results.add( svc );
    return wasAdded;
  }

  public synchronized void remove( Object key, DiscoveredService svc )
  {
    HashSet results = get( key );
    if ( results == null )
    {
      return;
    }
    results.remove( svc );
    // Empty sets are dropped so get returns null for missing keys and the map does not grow.
    if ( results.size() == 0 )
    {
      m_map.remove( key );
    }
  }


  public synchronized void print()
  {
      int i = 0;
      Iterator it = m_map.entrySet().iterator();
      while ( it.hasNext() )
      {
        Map.Entry entry = (Map.Entry) it.next();
        Object key = entry.getKey();
        String keyText;
        // ServiceKey is a Vector, not a String[], so it takes the String.valueOf branch.
        if ( key instanceof String[] )
        {
            String[] keyparts = (String[]) key;
            keyText = "{";
            for ( int j = 0; j < keyparts.length; j++ )
            {
                if ( j > 0 )
                {
                    keyText += ",";
                } // if
                keyText += keyparts[j];
            } // for
            keyText += "}";
        } // if
        else
        {
            keyText = String.valueOf( key );
        } // if
        String entryText = "ServiceIndex entry[" + i + "]: [" + keyText + "] => [" + entry.getValue() + "]";
        System.out.println( entryText );
        i++;
      } // while
  } // print()
}
