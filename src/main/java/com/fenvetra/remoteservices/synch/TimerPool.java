package com.fenvetra.remoteservices.synch;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A pool of reusable timers.
 */
public class TimerPool
{
    private boolean m_isDaemon;
    private LinkedList m_free = new LinkedList();
    private HashSet m_inUse = new HashSet();
    public TimerPool()
    {
        this( true );
    }
    public TimerPool(boolean isDaemon)
    {
        m_isDaemon = isDaemon;
    }
    
    /**
     * A pooled timer is reused before a new one is created, so the pool only grows when every
     * timer is in use.
     */
    public Timer acquire()
    {
        Timer retval = null;
        synchronized(this)
        {
            int numFree = m_free.size();
            if(numFree > 0)
                retval = (Timer)m_free.removeFirst();
            else
                retval = new Timer(m_isDaemon);            
            // The timer is always non-null at this point; it is recorded as in use so that release
            // can recognise it as belonging to the pool.
            if(retval != null) 
                m_inUse.add(retval);
        }
        return retval;
    }
    
    public void release(final Timer timer)
    {
        if(timer == null)
            return;
        
        synchronized(this)
        {
            // A timer that is unknown or already returned is ignored, so releasing the same timer
            // twice has no effect.
            if(!m_inUse.contains(timer))
                return;
        }
        
        // we must now start a new task on the timer to signal it is free to be
        // used again, but we must not add it to the free list until this task executes
        TimerTask checkTimerTask = new TimerTask()
        {
            public void run()
            {
                addToFreeList(timer);
            }
        };
        try
        {
            // A zero delay runs the task after any tasks already due on this timer's thread, so
            // the timer only becomes free once that work has finished. If the timer was cancelled,
            // the task never runs and the timer stays counted as in use.
            timer.schedule(checkTimerTask,0);
        }catch (IllegalStateException e)
        {
            // this may occur if the timer has already been cancelled.
        }
    }

    private void addToFreeList(Timer timer)
    {
        synchronized(this)
        {
            // This check stops a timer from being added to the free list twice when two release
            // tasks were queued before the first one ran.
            if(m_inUse.contains(timer))
            {
                m_inUse.remove(timer);
                m_free.add(timer);
            }
        }
    }
    
    public int getNumFree()
    {
        synchronized(this)
        {
            return m_free.size();
        }
    }

    public int getNumAllocated()
    {
        synchronized(this)
        {
            return m_inUse.size();
        }
    }
    
    public int getHighWaterMark()
    {
        synchronized(this)
        {
            // The lock is reentrant, so calling the other synchronized getters here gives one
            // consistent snapshot of both counts.
            return getNumAllocated() + getNumFree();
        }
    }
}
