package com.fenvetra.remoteservices.client.impl;

import com.fenvetra.remoteservices.DiscoveredServiceListResult;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A class that will moniter remote network services and
 * report the discovered services back to the client at each
 * update interval.
 *
 */
public class NetworkStartingPointMonitor extends TimerTask
{
    RemoteServicesClientImpl m_client;
    String                   m_targetAgent;
    Timer                    m_timer;
    private long             m_updateInterval;
    /**
     * The interval is read and written under this lock; run() reads it through getUpdateInterval().
     */
    private Object           m_updateIntervalLock = new Object();


    /**
     * targetAgent is the group node queried on each round. updateInterval is in milliseconds.
     */
    public NetworkStartingPointMonitor(RemoteServicesClientImpl client,
                                       String targetAgent,
                                       long updateInterval) {
        if (client == null)
            throw new IllegalArgumentException("RemoteServicesClientImpl must not be null");

        m_client = client;
        m_targetAgent = targetAgent;
        m_updateInterval = updateInterval;
    }

    // start the timer to monitor the list of discovered services
    // and schedule the first run to start right away
    public synchronized void startMonitoring() {
        // A monitor that is already running keeps its timer and rounds.
        if (m_timer != null)
            return;
        // A daemon timer, so monitoring does not keep the JVM alive.
        m_timer = new Timer(true);

        // The first run starts immediately. Later rounds are rescheduled from run() rather than
        // using a fixed-rate schedule. Each round runs through a fresh task, so a start after a stop
        // schedules no task that was already scheduled or cancelled.
        scheduleRound(0);
    }

    // Runs a round through a fresh task on the current timer after the delay. Called under this
    // object's lock.
    private void scheduleRound(long delay) {
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                NetworkStartingPointMonitor.this.run();
            }
        }, delay);
    }

    public long getUpdateInterval() {
        long retval;
        synchronized(m_updateIntervalLock) {
            retval = m_updateInterval;
        }
        return retval;
    }

    public void setUpdateInterval(long newUpdateInterval) {
        synchronized(m_updateIntervalLock) {
            m_updateInterval = newUpdateInterval;
        }
    }

    @Override
    public void run()
    {
        // The timer this round runs on; stopMonitoring drops it.
        Timer timer = m_timer;
        long updateInterval = getUpdateInterval();
        long tstart = System.currentTimeMillis();

        // get the discovered services from the remote server
        DiscoveredServiceListResult result = m_client.getDiscoveredServices
            (m_targetAgent,
             updateInterval - 2); // <-- take 2 ms off
                                    // our update
                                    // interval so
                                    // that the
                                    // timeout each
                                    // time we call
                                    // getDiscoveredServices()
                                    // is slightly
                                    // less than the
                                    // time till we
                                    // call it
                                    // again.
                                    
        // ask the client to report these discovered services.
        // the client is responsible for interpreting them if necessary,
        // as it maintains all the code to manage remote listeners.
        m_client.reportDiscoveredAgents(m_targetAgent, result);

        // now we have to figure out when to call this timer again.
        // it should be exactly the inteval from our last call till now,
        // but we can't be guaranteed this exactly timing.  So, the best
        // we can do is schedule the call out based on how long it took
        // us to get here.  each round will have some overhead which will
        // cause the change in time to be longer, but there's too many
        // possible variables to be to perfectly time.

        // sometimes it's possible that the next tick should be tiny, and
        // the tstart - now is already bigger than updateInterval.
        // in that case, we need to schedule it for 0 delay.  Thus the
        // max() call below.
        long tend = System.currentTimeMillis();

        // Example: with a 1000 ms interval and a call that took 300 ms, the next round starts
        // after 700 ms. A call that took longer than the interval gives a delay of 0.
        long delay = Math.max(0, updateInterval - (tend - tstart));

        // a TimerTask can only be scheduled once, so the next round
        // runs through a fresh task. A stopMonitoring during this round has
        // dropped its timer (and a new start has its own), so then no round follows.
        synchronized (this) {
            if (timer == null || timer != m_timer)
                return;
            scheduleRound(delay);
        }
    }

    /**
     * Cancelling the timer drops any pending round; one under way schedules no other. Calling
     * this before startMonitoring throws because the timer is null.
     */
    public synchronized void stopMonitoring()
    {
        m_timer.cancel();
        m_timer = null;
    }
}
