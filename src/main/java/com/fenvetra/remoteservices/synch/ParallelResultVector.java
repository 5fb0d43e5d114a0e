package com.fenvetra.remoteservices.synch;

import java.util.Vector;

/**
 * A facility for accumulating results from parallel execution (or any
 * asynchronous execution) into a vector until all results (or as many
 * as expected) are available.
 */
public class ParallelResultVector
{
    private ParallelResultAccumulator m_acc;
    /**
     * Every message the accumulator hands over is appended here; Vector's own synchronization lets
     * callbacks from several threads add without extra locking.
     */
    private Vector m_results = new Vector();
 
    /**
     * Intended for code like this:
     * <pre>
     *
     * Object[][] data = SomethingOrOther( );
     * int nresults = data.length;
     * ParallelResultVector prv = new ParallelResultVector( nresults, 10 * 60000 );
     * for ( int i=0; i < nresults; i++ )
     * {
     *     my_async(i, data[ i ], prv.getAccumulator() );
     * }
     * 
     * Vector results = prv.getResults();
     * 
     * </pre>
     * Where my_async hands its result to the given accumulator, which
     * adds it to the results of this.
     */
    public ParallelResultVector(int count, long timeout )
    {
        this( count, System.currentTimeMillis(), timeout );
    }

    /**
     * Intended for code like this:
     * <pre>
     *
     * Object[][] data = SomethingOrOther( );
     * int nresults = data.length;
     * long timeOfIssue = System.currentTimeMillis();
     * ParallelResultVector prv = new ParallelResultVector( nresults, timeOfIssue, 10 * 60000 );
     * for ( int i=0; i < nresults; i++ )
     * {
     *     my_async(i, data[ i ], prv.getAccumulator() );
     * }
     * 
     * Vector results = prv.getResults();
     * 
     * </pre>
     * Where my_async hands its result to the given accumulator, which
     * adds it to the results of this.
     */
    public ParallelResultVector(int count, long timeOfIssue, long timeout )
    {
        // The accumulator owns the count, issue time and timeout; this class only supplies the
        // processor that stores each delivered message.
        m_acc = new ParallelResultAccumulator( count, timeOfIssue, timeout, new ParallelResultVectorMessageProcessor( ) );
    }
        
    class ParallelResultVectorMessageProcessor implements MessageProcessor
    {
        public void processMessage( Object message )
        {
            // Results are kept in arrival order, not in the order the tasks were issued.
            m_results.add( message );
        }
    }

    public ParallelResultAccumulator getAccumulator( )
    {
        return m_acc;
    }

    /**
     * Gets the vector of results accumulated so far.
     */
    public Vector getResults( )
    {
        // This returns the live vector rather than a copy, so it can still grow if results arrive
        // after this call.
        return m_results;
    }

}
