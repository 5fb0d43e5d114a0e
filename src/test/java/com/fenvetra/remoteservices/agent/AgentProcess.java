package com.fenvetra.remoteservices.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the stand-in agent in a child JVM, which stays in this private network, so that
 * a test can end it without a DNS-SD goodbye.
 */
public class AgentProcess
{
	private final Process m_process;
	private final String m_url;

	private AgentProcess(Process process, String url)
	{
		m_process = process;
		m_url = url;
	}

	/** Starts the agent on a free port, advertised, and waits until it has printed its URL. */
	public static AgentProcess start(Path dir, String... args) throws Exception
	{
		// Uses the same java and classpath as the test JVM. Port 0 lets the agent pick a free
		// port.
		List command = new ArrayList(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), StandInAgent.class.getName(), "0"));
		command.addAll(Arrays.asList(args));
		Path out = Files.createTempFile(dir, "agent", ".out");
		// stdout and stderr go to one file, which is read for the start line and shown if the
		// start fails.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// Rereads the whole file every 100 ms for up to 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (String line : Files.readAllLines(out)) {
				// "Stand-in agent at URL with services [...]"
				if (line.startsWith("Stand-in agent at ")) {
					// The fourth space-separated word of the start line is the URL.
					return new AgentProcess(process, line.split(" ")[3]);
				}
			}
		}
		// Killed before failing, so no agent outlives a failed start.
		process.destroyForcibly();
		throw new AssertionError("The agent did not start: " + Files.readString(out));
	}

	public String getUrl()
	{
		return m_url;
	}

	/** Ends the agent at once (SIGKILL): it says no goodbye. */
	public void kill() throws InterruptedException
	{
		// Returns only once the process has ended.
		m_process.destroyForcibly().waitFor();
	}
}
