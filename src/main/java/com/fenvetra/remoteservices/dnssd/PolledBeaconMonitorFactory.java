package com.fenvetra.remoteservices.dnssd;

import java.util.Timer;

/**
 * Factory for creating new PolledBeaconMonitor's that run on configurable timers.
 */
class PolledBeaconMonitorFactory implements BeaconMonitorFactory { 
     private Timer m_timer;
     private long m_initDelay;
     /** Creates a factory with all default configuration. */
     public PolledBeaconMonitorFactory() { 
          // A null timer makes each monitor create and own its own daemon timer.
          m_timer = null;
          m_initDelay = PolledBeaconMonitor.DEFAULT_INITIAL_DELAY;
     }

     /** 
      * Creates a factory with custom timer and initial delay.
      */
     public PolledBeaconMonitorFactory(Timer timer, long initDelay) {
          m_timer = timer;
          // Every monitor built here shares this timer and starts after the same initial delay.
          m_initDelay = initDelay;
     }

     /** 
      * Creates a PolledBeaconMonitor, which will try to find remote services, 
      * using the timer supplied in the ctor, or, if none was supplied,
      * a timer of its own. 
      */
     public BeaconMonitor constructBeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir) { 
          // The superclass constructor performs the first update synchronously, before the timer
          // task is scheduled.
          return new PolledBeaconMonitor(beacon, svcdir, m_timer, m_initDelay);
     }
}
