package com.fenvetra.remoteservices.shell;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;

class ProcessStatusRecord {

        private Logger m_logger;

        public ProcessStatusHeader m_headers;
        public String m_line;
        public String m_user;
        public Integer m_pid;
    public String m_status = "";

        public ProcessStatusRecord (ProcessStatusHeader headers, String line) {
        m_logger = LogbackFactory.getLogger(this.getClass());

        m_headers = headers;
        line = line.trim ();
        String fields[] = line.split ("[\\s]+");
        // When there are fewer than two fields, m_line and m_pid stay null, and ProcessStatus
        // leaves such a record out.
        if (fields==null || fields.length < 2) return;
        m_line = line;
        // Columns 0 and 1 are taken to be user and pid whatever the heading says; only STAT is
        // looked up by name.
        m_user = fields[0];
        m_pid = parseInt (fields[1]);
        int statusIdx = m_headers.columnIndex ("STAT");
        // Because fields are split on white space, a column value that contains spaces shifts the
        // index; a line too short to reach the STAT column gets an empty status.
        m_status = (statusIdx < 0 || statusIdx >= fields.length) ? "" : fields[statusIdx].trim (); 
    }
    public String toString ()
    {
        return m_line;
    }

    /**
     * Returns null for text that is not a number instead of throwing.
     */
    public Integer parseInt (String text) {
        Integer iObj = null;
        try {
            iObj = Integer.valueOf (text);
                } catch (NumberFormatException nfexn) {
                        m_logger.debug ("Error parsing integer from \"" + 
                                       text + "\": " + nfexn, nfexn);
                }
                return iObj;
        }
}
