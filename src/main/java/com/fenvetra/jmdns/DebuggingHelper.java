/*
 * Watches a control file on a daemon timer and, when a message there targets this JmDNS instance,
 * dumps its DNS cache to an output file. The constructor derives both file paths and an instance
 * id. start schedules a one-shot reader task that reschedules itself after each run, so checks
 * happen every m_repeatPeriod milliseconds without overlapping. Each run compares the file's
 * modification time with the one stored in m_lastAccess, parses a "targets:command" message and
 * dispatches the command.
 */
package com.fenvetra.jmdns;

import com.fenvetra.remoteservices.io.IoHelper;
import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DebuggingHelper  {
    private long m_repeatPeriod = 500;
    private File m_input;
    private String m_output;
    private long m_lastAccess;
    private JmDNS m_jmdns;
    private String m_jmdnsId;
    private DNSCache m_cache;
    private Timer m_debuggingDaemon;
    
    public DebuggingHelper(JmDNS jmdns) {
        m_jmdns = jmdns;
        // The identity hash serves as the id that the targets list in the input file is matched
        // against.
        m_jmdnsId = String.valueOf(System.identityHashCode(m_jmdns));
        m_cache = jmdns.getCache();

        //---------------------------
        // Default file locations:
        // Windows: c:/jmdns-debug-<user name>-in.txt    c:/jmdns-debug-<user name>-out.txt
        // Other:   /tmp/jmdns-debug-<user name>-in.txt  /tmp/jmdns-debug-<user name>-out.txt
        //
        final String PROPNAME = "com.fenvetra.jmdns.DebuggingHelper.dir";
        // The system property, when set, replaces the whole base path, and the -in.txt and
        // -out.txt suffixes are appended to it.
        String basePath = System.getProperty(PROPNAME);
        if (basePath == null) {
            final OperatingSystemConfiguration osconf = OperatingSystemConfiguration.instance();
            basePath = (osconf.isWindows() ? "c:" : "/tmp") + "/jmdns-debug-" + System.getProperty("user.name");
        }
        m_input = new File(basePath + "-in.txt");
        m_output = basePath + "-out.txt";
        m_lastAccess = 0;
        m_debuggingDaemon = new Timer(true /* yes, make the thread a daemon */);
    }

    public void start() {
        m_debuggingDaemon.schedule(new DebuggingHelperMessageReader(), m_repeatPeriod);
    }

    class DebuggingHelperMessageReader
    extends TimerTask {
        public void run() {
            runCore();
            m_debuggingDaemon.schedule(new DebuggingHelperMessageReader(), m_repeatPeriod);
        }

        //---------------------------------------------------------------------------------------
        // For each message, the target processes have to be identified (either by a
        // comma-separated list of ids, or by using the generic "all"), and the command to execute
        //
        public void runCore() {
            long lastAccess = m_lastAccess;
            final long currentAccess = updateLastInputAccess();
            // m_lastAccess has already been overwritten, so the file is read only once per change;
            // a missing file gives lastModified 0, which never passes this test. For example,
            // stored 1000 and current 1500 proceeds, while 1500 again returns.
            if (currentAccess <= lastAccess) {
                return;
            }
            String content = IoHelper.loadFileAsString(m_input);
            if (content == null) {
                return;
            }

            content = content.trim();
            String[] fields = content.split(":");
            if (fields == null || fields.length == 0) {
                return;
            }

            boolean commandAppliesToThis = false;
            String command;
            if (fields.length > 1) {
                command = fields[1];
                // An empty target, as in ":cache", counts as all.
                if ("all".equalsIgnoreCase(fields[0]) || "".equals(fields[0])) {
                    commandAppliesToThis = true;
                }
                else {
                    // Ids are trimmed, so "123, 456:cache" matches instance 456.
                    String[] ids = fields[0].split(",");
                    for (int idx = 0; idx < ids.length; ++idx) {
                        if (m_jmdnsId.equals(ids[idx].trim())) {
                            commandAppliesToThis = true;
                            break;
                        }
                    }
                }
            }
            else {
                // A message without a colon, such as "cache", applies to every instance.
                commandAppliesToThis = true;
                command = fields[0];
            }

            //--------------------
            // "Not this JmDNS":
            //
            if (! commandAppliesToThis) {
                return;
            }

            if ("cache".equalsIgnoreCase(command)) {
                cacheCommand();
            }
            else if ("period".equalsIgnoreCase(command)) {
            }
        }
    }

    private long updateLastInputAccess() {
        if (m_input == null) {
            m_lastAccess = 0;
        }
        else {
            m_lastAccess = m_input.lastModified();
        }
        return m_lastAccess;
    }

    /**
     * Overwrites the output file with the cache's text on each cache command.
     */
    private void cacheCommand() {
        final String out = m_cache.toString();
        IoHelper.writeStringAsFile(m_output, out);
    }
}
