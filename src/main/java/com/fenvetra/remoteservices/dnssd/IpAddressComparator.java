package com.fenvetra.remoteservices.dnssd;

import java.util.Comparator;

/**
 * Compares DiscoveredService's by ipaddress using compareTo.
 * Sorts that's that aren't DiscoveredService's to beginning.
 */
class IpAddressComparator implements Comparator {
     /** Singleton instance of this comparator. */
     public static IpAddressComparator s_instance = new IpAddressComparator();

     /** Compares ipaddress, by string, using compareTo. */
     public int compare(Object o1, Object o2) {
          String xIp = getIp(o1);
          String yIp = getIp(o2);
          return xIp.compareTo(yIp);
     }

     /** Returns ipaddress from dnss if that instance, or the empty string otherwise. */
     private String getIp(Object obj) { 
          // Non-services map to "", which sorts before any address.
          if (!(obj instanceof DiscoveredService)) 
               return "";
          DiscoveredService ds = (DiscoveredService)obj;
          // A null result from getIpAddress would make compare throw.
          return ds.getIpAddress();
     }
}
