package com.fenvetra.remoteservices.util;

/**
 * Utility class for generating ids for objects.
 * */
public class IdGenerator {
    
    /**
     * Starts at 0, so the first allocated id is the prefix followed by 0, and getNextId reports
     * the count of ids handed out so far.
     */
    private long m_nextId = 0;

    private String m_prefix;

    /**
     * Constructor for IdGenerator which sets its prefix to "".    
     * */
    public IdGenerator() { this(""); }

    /**
     * Constructor for IdGenerator.
     * 
     * @param cls Sets the prefix for generating ids to the name of this class.
     * */
    public IdGenerator(Class cls) {
        // A null class gives the empty prefix, the same as the no-argument constructor, so the ids
        // are the bare counter values.
        this((cls == null) ? ("") : cls.getName());
    }

    /**
     * Constructor for IdGenerator.
     * 
     * @param prefix Specifies the prefix to use for generating ids.
     * */
    public IdGenerator(String prefix) {
        if (prefix == null) { prefix = ""; }
        m_prefix = prefix;
    }

    /**
     * Method for allocating a new id.  The next id is 1 greater than
     * the last id that was allocated.
     * 
     * @return The id that was allocated.
     * */
    public String allocId() {
        long nextId = allocIdCount();
        String id = m_prefix + nextId;
        return id;
    }

    /**
     * Method for allocating and then returning long value that can be
     * converted to an String that is guaranteed to be unique.
     * 
     * @return The id that was allocated.
     * */
    public long allocIdCount() {
        synchronized (this) {
            // The post-increment under the lock hands each caller a distinct value even when
            // threads race, and the ids of one instance never repeat unless the long wraps.
            long nextId = m_nextId++;
            return nextId;
        }
    }

    /**
     * Getter method for this class.
     * 
     * @return The value of the next id that will be generated.
     * */
    public synchronized long getNextId() { return m_nextId; }
}
