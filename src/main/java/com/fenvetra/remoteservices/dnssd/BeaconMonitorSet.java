package com.fenvetra.remoteservices.dnssd;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.DiscoveredServiceResult;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The beacons being watched, one BeaconMonitor each, keyed by the URL each beacon was found
 * under. Every monitor feeds the one service directory given here.
 */
public class BeaconMonitorSet {
     private Logger m_logger = LogbackFactory.getLogger(getClass());
     private BeaconMonitorFactory m_factory;
     private ServiceDirectory m_svcdir;
     private RemoteServicesClient m_client;
     /**
      * Keyed by the URL given to addBeacon, while removeBeacon matches on each monitor's beacon
      * instead.
      */
     private HashMap m_monitors = new HashMap();

     /**
      * Creates an empty set whose monitors come from factory and add the services they find
      * to svcdir; client is used to ask each new beacon to describe itself.
      */
     public BeaconMonitorSet(BeaconMonitorFactory factory, ServiceDirectory svcdir, RemoteServicesClient client) {
          m_factory = factory;
          m_svcdir = svcdir;
          m_client = client;
     }

     /**
      * Starts watching the beacon at url, unless it is watched already.
      */
     public void addBeacon(String url) {
          // The lock is held across the remote describe call. A second addBeacon for the same URL
          // waits instead of making a second monitor, and every other call on the set waits too.
          synchronized(this) {
               if (m_monitors.containsKey(url))
                    return;
               // Never null: a beacon that does not answer is still watched, through a blank
               // description.
               DiscoveredService beacon = describeBeacon(url);
               m_logger.debug("Adding beacon " + beacon);
               BeaconMonitor monitor = m_factory.constructBeaconMonitor(beacon, m_svcdir);
               m_monitors.put(url, monitor);
          }
     }

     /**
      * Asks the beacon for its own DNS-SD description. The description always carries url,
      * so the monitor polls the address the beacon was found under.
      */
     private DiscoveredService describeBeacon(String url) {
          DiscoveredServiceResult result = m_client.getDiscoveredServiceOfServer(url);
          // A failed result is treated as no description, whatever service it may carry.
          DiscoveredService beacon = result.isFailed() ? null : result.getDiscoveredService();
          if (beacon == null) {
               m_logger.warn("Beacon " + url + " did not describe itself: " + result.getErrorName() + " " + result.getErrorDetails());
               // A blank service still lets a monitor be built and poll the URL.
               beacon = new DiscoveredService();
          }
          // Replaces any URL the beacon reported about itself.
          beacon.setUrl(url);
          return beacon;
     }

     /** Returns the monitor of the beacon found under url, or null if there is none. */
     public BeaconMonitor getMonitor(String url) {
          synchronized(this) {
               return (BeaconMonitor)m_monitors.get(url);
          }
     }

     /**
      * Stops watching the given beacon: its monitor is cancelled, which removes the services
      * it added from the directory.
      */
     public void removeBeacon(DiscoveredService beacon) {
          BeaconMonitor removed = null;
          synchronized(this) {
               for (Iterator it = m_monitors.values().iterator(); it.hasNext(); ) {
                    BeaconMonitor monitor = (BeaconMonitor)it.next();
                    // Matched with DiscoveredService.equals; only the first matching monitor is
                    // removed.
                    if (monitor.getBeacon().equals(beacon)) {
                         it.remove();
                         removed = monitor;
                         break;
                    }
               }
          }
          if (removed == null) {
               m_logger.warn("Not watching beacon " + beacon);
               return;
          }
          m_logger.debug("Removing beacon " + beacon);
          // cancel runs after the lock is released, so the set's lock is not held while the
          // services are taken out of the directory.
          removed.cancel();
     }
}
