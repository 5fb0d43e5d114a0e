package com.fenvetra.remoteservices.dnssd;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.client.RemoteServicesClientFactory;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Monitors a Wolfram beacon, and adds \ removes services as needed.
 */
public class BeaconMonitor implements Comparable {
     private Logger m_logger = LogbackFactory.getLogger(getClass());
     protected DiscoveredService m_beacon;
     private ServiceDirectory m_svcdir;
     private HashSet m_services = new HashSet();;
     private RemoteServicesClient m_client;
     private boolean m_cancelled = false;
     private static BeaconMonitorFactory s_factory = new BeaconMonitorBaseFactory();
   
     /**
      * Creates a BeaconMonitor, which monitors a beacon, and
      * adds \ removes services as needed.
      */
     public BeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir) { 
          // A null beacon or directory leaves m_client null, so a later updateServices call on
          // this instance would throw; the early return only skips the first fetch.
          m_beacon = beacon;
          m_svcdir = svcdir;
          if (m_beacon == null || m_svcdir == null) {
               m_logger.error("Constructor got null beacon or service directory.");
               return;
          }
          // The client is created with this class's own classloader rather than the thread context
          // loader.
          ClassLoader cl = getClass().getClassLoader(); // use this jar's classloader
          m_client = RemoteServicesClientFactory.createClient(cl,null);
          // The first fetch runs inside the constructor, so building a monitor blocks until the
          // beacon answers or fails.
          updateServices();
     }
   
     /** Gets the BeaconMonitor factory for this process. */
     public static BeaconMonitorFactory getFactory() {
          return s_factory;
     }
   
     /** Updates the services for a single beacon. */
     public void updateServices() {
          m_logger.debug("Getting services from "+m_beacon.getUrl());
          DiscoveredServiceListResult dslr;
          dslr = m_client.getDiscoveredServices(m_beacon.getUrl());
          // On failure the current service set is kept as is; nothing is removed because a fetch
          // failed.
          if (dslr.isFailed()) { 
               m_logger.error("Error retrieving discovered services from "+m_beacon.getUrl());
               return;
          }
        
          // Update svc list, prep for diff...
          DiscoveredService[] svcs = dslr.getDiscoveredService();
          HashSet newSvcSet = createSet(svcs);
        
          // Removals run before additions, and m_services is swapped only after both, so cancel()
          // never sees a half-applied diff; a fetch that ends after cancel() changes nothing.
          synchronized(this) {
               if (m_cancelled)
                    return;
               // Example: old {A,B} and new {B,C} give closed {A} and new {C}; B is left untouched
               // in the directory.
               HashSet closedServices = getOldElements(m_services,newSvcSet);
               removeClosedServices(closedServices);
               HashSet newServices = getNewElements(m_services,newSvcSet);
               addNewServices(newServices);
               // The new set replaces the old one rather than being merged, so it becomes the
               // baseline for the next diff.
               m_services = newSvcSet;
          }
     }
   
   
     /** Adds to m_svcdir any services found in the newServices set. */
     private void addNewServices(HashSet newServices) {
          // Returns without logging when there is nothing to add, keeping the debug log quiet on
          // unchanged polls.
          if (newServices == null || newServices.size() == 0)
               return;
          m_logger.debug("Adding " + newServices.size() + " service(s).");
          for (Iterator it = newServices.iterator(); it.hasNext(); ) {
               DiscoveredService svc = (DiscoveredService)it.next();
               m_svcdir.addStatic(svc);
          }
     }
   
   
     /**
      * Creates a HashSet based on information in svcs,
      * then returns newly-created HashSet.
      */
     private static HashSet createSet(DiscoveredService[] svcs) {
          HashSet set = new HashSet();
          // Duplicates in the array collapse, using DiscoveredService.equals and hashCode.
          for (int i = 0; i < svcs.length; i++)
               set.add(svcs[i]);
          return set;
     }
   
   
     /** Returns any elements in b that aren't in a. */
     private static HashSet getNewElements(HashSet a, HashSet b) {
          // Cloning keeps both inputs unchanged; m_services is still needed for the old-element
          // diff and for cancel().
          HashSet addedToA = (HashSet)b.clone();
          addedToA.removeAll(a);
          return addedToA;
     }
   
   
     /** Returns any elements in a that aren't in b. */
     private static HashSet getOldElements(HashSet a, HashSet b) {
          HashSet removedFromA = (HashSet)a.clone();
          removedFromA.removeAll(b);
          return removedFromA;
     }
   
   
     /** Removes any existing instances of old services from m_svcdir. */
     private void removeClosedServices(HashSet closedServices) {
          // For each past service not in the new list, remove it.
          if (closedServices == null || closedServices.size() == 0)
               return;
          m_logger.debug("Removing " + closedServices.size() + " service(s).");
          for (Iterator it = closedServices.iterator(); it.hasNext(); ) {
               DiscoveredService svc = (DiscoveredService)it.next();
               m_svcdir.removeStatic(svc);
          }
     }
   
   
     /**
      * Closes this beacon monitor and removes all services
      * it has added to its services directory.
      */
     public void cancel() {
          synchronized(this) {
               // Every service this monitor added is removed from the directory before the set is
               // cleared.
               removeClosedServices(m_services);
               m_services.clear();
               // After this, a running update adds no services again, and polled rescheduling stops.
               m_cancelled = true;
          }
     }
   
   
     /** Returns true if someone called cancel() on this instance. */
     public boolean isCancelled() {
          synchronized(this) {
               return m_cancelled;
          }
     }
   
   
     //
     // APIs to support comparison.
     //
   
   
     /** 
      * Returns true if the given object is of class BeaconMonitor
      * and has an equal this.m_beacon value.
      */
     public boolean equals(Object obj) { 
          // Identity of a monitor is its beacon alone, so two monitors on an equal beacon are
          // interchangeable in sets and maps.
          if (!(obj instanceof BeaconMonitor))
               return false;
          BeaconMonitor that = (BeaconMonitor)obj; 
          return (
               (m_beacon == null) ? 
               (that.m_beacon == null) : 
               m_beacon.equals(that.m_beacon)
          );
     }
   
   
     /** Generates a hashcode based on this.m_beacon value. */
     public int hashCode() {
          // A null beacon hashes to 1, consistent with equals treating two null beacons as equal.
          int hc = (m_beacon == null) ? 1 : m_beacon.hashCode();
          return hc;
     }
   
   
     /** Compares this.m_beacon against that.m_beacon. */
     public int compareTo(Object obj) {
          // Non-monitors sort before this one.
          if (!(obj instanceof BeaconMonitor))
               return 1;
          BeaconMonitor that = (BeaconMonitor)obj; 
          return (
               (m_beacon == null) ? 
               ((that.m_beacon == null) ? 0 : 1) : 
               m_beacon.compareTo( that.m_beacon)
          );
     }
   
   
     /**
      * Returns this.m_beacon.
      * WARNING: Do not modify or use to modify beacon in ways
      * that lead from equality to nonequality or vice versa;
      * this will cause undefined behavior on subsequent operations.
      */
     public DiscoveredService getBeacon() {
          return m_beacon;
     }
}
