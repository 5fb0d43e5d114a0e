package com.fenvetra.remoteservices.dnssd;

/**
 * Creates the BeaconMonitor that watches one beacon for a BeaconMonitorSet.
 */
public interface BeaconMonitorFactory {
     /**
      * Creates a monitor that adds the services the beacon knows to svcdir,
      * and removes them again as the beacon drops them.
      */
     public BeaconMonitor constructBeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir);
}
