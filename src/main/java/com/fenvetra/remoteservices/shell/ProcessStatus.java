package com.fenvetra.remoteservices.shell;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;
import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/** Helper class for obtaining status on processes running on a unix machine. 
 * Provides a simpler API than using Exec directly. */

public class ProcessStatus
{
    private Logger m_logger;

    public static final String PS_COMMAND_PROPERTY = 
        "com.fenvetra.remoteservices.shell.ps_command";

    private String m_psCommand;
    private Exec m_lastPsCall;
    private Date m_lastUpdated = null;

    private ProcessStatusHeader m_headings;
    private HashMap m_statusMap;


    public ProcessStatus() 
    {
        m_logger = LogbackFactory.getLogger(this.getClass());
        m_statusMap = new HashMap (); // map process id (Integer) value

        m_psCommand = getConfiguredCommand ();
        if (m_psCommand == null)
            throw new UnsupportedOperationException ("No ps command is available for this platform.");
    }

        public static String getConfiguredCommand ()
    {
        String cmd = System.getProperty (PS_COMMAND_PROPERTY);
        if (cmd == null) {
            cmd = defaultCommand ();
        }
        return cmd;
    }

        public static String defaultCommand ()
    {
        OperatingSystemConfiguration osconfig =
            OperatingSystemConfiguration.instance ();
        String cmd = null; // default when osconfig is unknown
        if (osconfig.isUnix ()) {
            boolean usingUcbPs = false;
            if (osconfig.isSunOS ()) {
                File ucbPs = new File ("/usr/ucb/ps");
                if (ucbPs.canRead ()) {
                    // The trailing space separates the path from the options appended below, for
                    // example "/usr/ucb/ps uxw".
                    cmd = "/usr/ucb/ps ";
                    usingUcbPs = true;
                }
            }
            if (cmd == null) {
                cmd = "/bin/ps ";
                // BSD and Linux ps take BSD-style options, so they get "uxw" with the USER PID ...
                // STAT layout that ProcessStatusRecord expects; other Unix systems get "-f".
                usingUcbPs = osconfig.isLikeBsdUnix () || osconfig.isLinux ();
            }
            if (usingUcbPs) {
                cmd += "uxw";
            } else {
                cmd += "-f";
            }
        } else if (osconfig.isWindows ()) {
            ; // leave at default of null.
        }
        return cmd;
    }

        public static boolean isUsable () 
    {
        String cmd = getConfiguredCommand ();
        boolean enabled = cmd != null;
        return enabled;
    }

        public void update() 
    {
        // The time is set before the call, so a failed ps still counts as an update and later
        // lookups do not retry it.
        m_lastUpdated = new Date (); // now
        m_lastPsCall = new Exec (m_psCommand);
        m_lastPsCall.run ();
        m_logger.debug ("ps command: \""+ m_psCommand + "\" exit:" + 
                       m_lastPsCall.getExitCode ());
        if (m_lastPsCall.isSuccess ()) {
            HashMap newMap = new HashMap ();
            String lines[] = m_lastPsCall.getOutputTextLines ();
            for (int i=0; i < lines.length;i++) {
                String line = lines[i];
                // The first line is the column heading, and records rely on it to find the STAT
                // column.
                if (i==0) { // it's the heading
                    m_headings = new ProcessStatusHeader (line);
                } else {
                    ProcessStatusRecord record 
                        = new ProcessStatusRecord (m_headings, line);
                    // Lines whose second field is not a number are skipped rather than stored
                    // under a null key.
                    if (record.m_pid != null) {
                        newMap.put (record.m_pid, record);
                    
                    }
                }
            }
            // The map is replaced only after a successful run; a failed ps keeps the previous
            // snapshot.
            m_statusMap.clear();
            m_statusMap.putAll (newMap);
        } else {
            m_logger.error ("ps got error code " +  m_lastPsCall.getExitCode ()+ 
                           ": \n" + m_lastPsCall.getErrorText ());
        }
    }

        /** Returns true iff the specified process exists. */
        public boolean exists (int pid)
    {
        boolean doesExist = false;
        // update runs only when there is no data yet; after that, results come from the last
        // snapshot until update is called again.
        if (m_lastUpdated == null)
            update (); // forces update
        doesExist = m_statusMap.containsKey (new Integer (pid));
        return doesExist;
    }

        public String getHeadings ()
    {
        // This throws a NullPointerException if no successful ps has been parsed yet.
        return m_headings.getLine ();
    }

        /**
     * Gets the result line from the most recent ps call that 
     * corresponds to the specified process.
     *
     * Calls update if it has never been called.
     * @return null if there is no such process matched
     */
        public String getLine (int pid)
    {
        String retval = null; // returned line
        if (m_lastUpdated == null)
            update (); // forces entry
        Object entry = m_statusMap.get (new Integer (pid));
        if (entry instanceof ProcessStatusRecord) {
            ProcessStatusRecord record = (ProcessStatusRecord) entry;
            retval = record.m_line;
        }
        return retval;
    }

    /** Returns true if the given process is in the zombie state. */
    public boolean isZombie (int pid)
    {
    	String status = getStatus (pid);
    	// The state letter comes first, so values with extra flags such as "Z+" or "Zs" match too.
    	boolean isZombieState = status != null && status.startsWith ("Z");
    	return isZombieState;
    }

    /** Returns the process status, taken from the "STAT" column. */
    public String getStatus (int pid)
    {
        String retval = null; // returned line
        if (m_lastUpdated == null)
            update (); // forces update
        Object entry = m_statusMap.get (new Integer (pid));
        if (entry instanceof ProcessStatusRecord) {
            ProcessStatusRecord record = (ProcessStatusRecord) entry;
            retval = record.m_status;
        }
        return retval;
    }
    
    /** Returns text most recently returned by ps. */
    public String getOutputText () {
        String retval = "";
        if (m_lastPsCall != null) {
            retval = m_lastPsCall.getOutputText ();
        }
        return retval;
    }
}
