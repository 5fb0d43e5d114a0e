/*
 * Checks that TimerPool reuses a released timer only after the tasks already scheduled on it have
 * run, and that it ignores timers it did not create and repeated releases. The free, allocated and
 * high-water counters are read after each step. A released timer reaches the free list
 * asynchronously, so waitUntilFree polls every 10 ms for up to 5 seconds.
 */
package com.fenvetra.remoteservices.synch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class TimerPoolTest
{
    @Test
    void releasedTimerIsReusedOnlyAfterItsPendingTasksHaveRun() throws Exception
    {
        TimerPool pool = new TimerPool();
        Timer timer = pool.acquire();
        CountDownLatch busy = new CountDownLatch(1);
        // The task blocks on the latch, keeping the timer busy after its release.
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                await(busy);
            }
        }, 0);
        pool.release(timer);
        Thread.sleep(100);
        // While its task is blocked, the released timer still counts as allocated and none is
        // free.
        assertEquals(0, pool.getNumFree());
        assertEquals(1, pool.getNumAllocated());

        busy.countDown();
        waitUntilFree(pool, 1);
        assertEquals(0, pool.getNumAllocated());
        // The same instance comes back, and the high-water mark stays at 1 because only one timer
        // was ever created.
        assertSame(timer, pool.acquire());
        assertEquals(1, pool.getHighWaterMark());
        timer.cancel();
    }

    @Test
    void timersNotHandedOutByThePoolAreIgnored() throws Exception
    {
        TimerPool pool = new TimerPool();
        Timer timer = pool.acquire();
        Timer foreign = new Timer(true);
        // Neither the foreign timer nor the second release of the same timer adds a free entry, so
        // the count stays at one.
        pool.release(foreign);
        pool.release(timer);
        pool.release(timer);
        waitUntilFree(pool, 1);
        Thread.sleep(100);
        assertEquals(1, pool.getNumFree());
        assertEquals(1, pool.getHighWaterMark());
        foreign.cancel();
        timer.cancel();
    }

    private static void waitUntilFree(TimerPool pool, int expected) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 5000;
        while (pool.getNumFree() < expected && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertTrue(pool.getNumFree() >= expected, "timer never returned to the pool");
    }

    private static void await(CountDownLatch latch)
    {
        try
        {
            latch.await();
        }
        catch (InterruptedException exn)
        {
            throw new RuntimeException(exn);
        }
    }
}
