/*
 * Splits a ps heading line into column names and maps each lower-cased name to its zero-based
 * position, so a column such as STAT is found by name in any case.
 */
package com.fenvetra.remoteservices.shell;

import java.util.HashMap;

class ProcessStatusHeader {
    private String m_line;
    private String m_fields[];
    private HashMap m_nameMap = new HashMap ();
    public ProcessStatusHeader (String line) {
        m_line = line.trim ();
        // Trimming first avoids an empty leading field; " PID  STAT" gives ["PID","STAT"], so
        // "stat" maps to 1.
        m_fields = m_line.split ("[\\s]+");
        for (int i = 0 ; i < m_fields.length; i++) {
            String key = m_fields[i].toLowerCase ();
            // A repeated heading keeps its last index.
            m_nameMap.put (key, new Integer (i));
        }
    }
    public String getLine () {
        return m_line;
    }
    public String toString () {
        return getLine ();
    }
    /** Returns the zero-based index of the specified column. 
     * Returns -1 if the heading does not exist.
     */
    public int columnIndex (String heading)
    {
        int retval = -1; // returned index
        String key = heading.toLowerCase ();
        Object entry = m_nameMap.get (key);
        if (entry instanceof Integer) {
            Integer intObj = (Integer) entry;
            retval = intObj.intValue ();
        }
        return retval;
    }
}
