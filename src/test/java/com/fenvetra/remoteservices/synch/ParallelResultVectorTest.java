/*
 * Checks ParallelResultVector's wait for a fixed number of results posted through its accumulator.
 * The wait ends when all expected results are in or when the timeout, counted from the time of
 * issue, runs out. After that, posts are refused and the results hold only what arrived in time.
 */
package com.fenvetra.remoteservices.synch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParallelResultVectorTest
{
    @Test
    void allResultsInEndTheWaitBeforeTheTimeout() throws Exception
    {
        ParallelResultVector prv = new ParallelResultVector(3, 60000);
        ParallelResultAccumulator acc = prv.getAccumulator();
        for (int i = 0; i < 3; i++)
        {
            final Integer result = Integer.valueOf(i);
            // Threads post 0, 1 and 2 after 0, 50 and 100 ms; arrival order is not fixed, so the
            // results are compared as sets.
            new Thread(() -> { sleep(50 * result); acc.post(result); }).start();
        }
        long start = System.currentTimeMillis();
        acc.waitForResultsOrTimeout();
        // This is far below the 60 second timeout, so the wait ended because the third result
        // arrived.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(new HashSet<Object>(List.of(0, 1, 2)), new HashSet<Object>(prv.getResults()));
    }

    @Test
    void timeoutEndsTheWaitAndALatePostIsRefused()
    {
        ParallelResultVector prv = new ParallelResultVector(2, 300);
        ParallelResultAccumulator acc = prv.getAccumulator();
        assertTrue(acc.post("early"));
        long start = System.currentTimeMillis();
        acc.waitForResultsOrTimeout();
        long waited = System.currentTimeMillis() - start;
        // Only one of the two results ever comes, so the wait runs the full 300 ms; the lower
        // bound of 250 allows for clock granularity.
        assertTrue(waited >= 250 && waited < 5000, "waited " + waited + " ms");
        assertFalse(acc.post("late"));
        assertEquals(List.of("early"), prv.getResults());
    }

    @Test
    void timeoutCountsFromTheTimeOfIssue()
    {
        // Issued 10 s ago with a 5 s timeout, the deadline has already passed, so the wait returns
        // at once and even the first post is refused.
        long issuedLongAgo = System.currentTimeMillis() - 10000;
        ParallelResultVector prv = new ParallelResultVector(1, issuedLongAgo, 5000);
        long start = System.currentTimeMillis();
        prv.getAccumulator().waitForResultsOrTimeout();
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertFalse(prv.getAccumulator().post("late"));
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException exn)
        {
            throw new RuntimeException(exn);
        }
    }
}
