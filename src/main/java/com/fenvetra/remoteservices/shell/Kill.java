package com.fenvetra.remoteservices.shell;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;
import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;

/** Helper class for running the kill utility on Unices.
 * Provides a simpler API than using Exec directly. */

public class Kill
{
	private Logger m_logger;

	/**
	 * Setting this system property replaces the platform default; if it is not set, only Unix gets
	 * a command.
	 */
	public static final String KILL_COMMAND_PROPERTY = "com.fenvetra.remoteservices.shell.kill_command";

	private Exec m_lastKill;
	private String m_killCommand;

	public Kill() 
	{
		m_logger = LogbackFactory.getLogger(this.getClass());

		m_killCommand = getConfiguredCommand ();
		if (m_killCommand == null)
			throw new UnsupportedOperationException ("No kill command is available for this platform.");
	}

	public static String getConfiguredCommand ()
	{
		String cmd = System.getProperty (KILL_COMMAND_PROPERTY);
		if (cmd == null) {
		    cmd = defaultCommand ();
		}
		return cmd;
	}

	public static String defaultCommand ()
	{
		OperatingSystemConfiguration osconfig = OperatingSystemConfiguration.instance ();
		String cmd = null; // default when osconfig is unknown
		if (osconfig.isUnix ())
			cmd = "/bin/kill";
		return cmd;
	}

	public static boolean isUsable () 
	{
		String cmd = getConfiguredCommand ();
		boolean enabled = cmd != null;
		return enabled;
	}
	/** Calls kill specifying signal 9 and process id pid.
	 * Returns the exit code of the kill call. */
	public int kill(int pid)
	{
		// Signal 9 (SIGKILL) cannot be caught or ignored by the target process.
		return kill ("-9", pid);
	}

	public int kill(String options, int pid)
	{
		int exitcode = 0;
		// A null option gives a command such as "/bin/kill  123" with two spaces, which toArray
		// still splits into two tokens.
		if (options==null) { options = ""; }
		// The command is split on white space, so a configured path with spaces in it is broken
		// into several arguments.
		String fullCmd = m_killCommand + " " + options + " " + pid;
		m_lastKill = new Exec (fullCmd);
		exitcode = m_lastKill.run ();
		if (m_lastKill.isFailure())
			m_logger.error ("kill got error code " + exitcode + ": \n" + m_lastKill.getErrorText ());
		m_logger.debug ("Kill " + pid + " command: \"" + fullCmd +"\" exit:"+ exitcode);
		m_logger.debug ("Kill " + pid + " output: " + m_lastKill.getOutputText ());
		m_logger.debug ("Kill " + pid + " errors: " + m_lastKill.getErrorText ());
		return exitcode;
	}

	/** Gives you access to the most recent execution context of Kill. 
	 * Call all the accessors you want of Exec before invoking another call to Kill.
	 * Note:  Kill is not thread safe. */
	public Exec getExec ()
	{
		return m_lastKill;
	}
}
