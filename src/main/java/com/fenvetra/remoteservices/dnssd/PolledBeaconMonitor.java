package com.fenvetra.remoteservices.dnssd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Slightly tweaked BeaconMonitor that updates services on a configurable task,
 * using a configurable timer.
 */
public class PolledBeaconMonitor extends BeaconMonitor {
   
     public static final long DEFAULT_INITIAL_DELAY = 1000L;
     public static final long DEFAULT_DELAY = 1000L;
     /**
      * Caps backoff at one hour.
      */
     public static final long MAX_DELAY = 60*60*1000L;
     
     private boolean m_thisDoesOwnTimer = false;
     private Timer m_timer;
     private long m_delay = DEFAULT_DELAY;  //milliseconds

     /**
      * If timer == null, this instance creates its own daemon timer,
      * which is cancelled when this monitor is cancelled.
      * A timer that is provided is never cancelled by this class.
      */
     public PolledBeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir, Timer timer, long initialDelay) { 
          super(beacon, svcdir);
          if (timer == null) {
              // A daemon thread keeps this timer from holding the JVM open.
              timer = new Timer(true); //daemon timer thread
              m_thisDoesOwnTimer = true;
          }
          m_timer = timer;
          // Updates are one-shot tasks that reschedule themselves, so the delay can change between
          // runs.
          m_timer.schedule(new UpdateTask(),initialDelay);
     }

     /** 
      * Inner class used by PolledBeaconMonitor
      * to repeatedly update services.
      */
     class UpdateTask extends TimerTask {
          /** Updates services, then reschedules itself if the parent instance hasn't been canceled. */
          public void run() {
               updateServices();
               // Cancel can land between the update and this check, leaving one more scheduled
               // run.
               if (!isCancelled())
                    m_timer.schedule(new UpdateTask(), m_delay);
               // back off: quadruple the delay, up to MAX_DELAY
               m_delay = Math.min(MAX_DELAY, m_delay*4);
          }
     }
   
     /** 
      * Closes this beacon monitor and removes all services
      * it has added to its services directory. 
      * In addition, cancels the timer if this instance created it.
      */
     public void cancel() {
          super.cancel();
          // A shared timer passed in by the caller is left running for its other tasks.
          if (m_thisDoesOwnTimer)
               m_timer.cancel();
      }

     /** Builds factory that creates PolledBeaconMonitors, each running on its own timer. */
     public static BeaconMonitorFactory createFactory() {
          return new PolledBeaconMonitorFactory();
     }

     /** Builds factory that creates PolledBeaconMonitors running on the given timer. */
     public static BeaconMonitorFactory createFactory(Timer timer, long initDelay) {
          return new PolledBeaconMonitorFactory(timer, initDelay);
     }
}
