/*
 * Orders DiscoveredService objects by the natural String order of their URLs, with one shared
 * instance kept in s_instance.
 */
package com.fenvetra.remoteservices.dnssd;

import java.util.Comparator;

class UrlComparator
    implements Comparator
{
  public static UrlComparator s_instance = new UrlComparator();
  @Override
  public int compare( Object o1, Object o2 )
  {

    String xUrl = getUrl( o1 );
    String yUrl = getUrl( o2 );
    return xUrl.compareTo( yUrl );
  }

  private String getUrl( Object obj )
  {
    if ( !( obj instanceof DiscoveredService ) )
    {
      // Any other object, null included, counts as an empty URL and so sorts before every
      // non-empty URL.
      return "";
    }

    DiscoveredService ds = (DiscoveredService) obj;
    return ds.getUrl();
  }
}
