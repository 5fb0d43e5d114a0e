package com.fenvetra.remoteservices.dnssd;

/**
 * Default BeaconMonitor factory.
 */
class BeaconMonitorBaseFactory implements BeaconMonitorFactory {
     /** Creates a BeaconMonitor, which will try to find remote services. */
     public BeaconMonitor constructBeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir) {
          // No subclass-specific wiring; this is what getFactory returns unless s_factory is
          // replaced.
          return new BeaconMonitor(beacon, svcdir);
     }
}
