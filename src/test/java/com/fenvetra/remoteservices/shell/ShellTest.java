/*
 * Runs real processes through the shell wrappers: Exec captures output, error text and exit
 * status, ProcessStatus reads process lines and zombie state from ps, and Kill ends a process. The
 * tests need sh, setsid and sleep on the path.
 */
package com.fenvetra.remoteservices.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

class ShellTest
{
	@Test
	void execCapturesOutputErrorTextAndExitCode()
	{
		Exec exec = new Exec(new String[] {"sh", "-c", "echo out1; echo out2; echo problem >&2; exit 3"});
		assertEquals(3, exec.run());
		assertTrue(exec.isFailure());
		assertEquals("out1\nout2\n", exec.getOutputText());
		assertEquals(2, exec.getOutputTextLines().length);
		assertEquals("problem\n", exec.getErrorText());
		// A program that cannot be started gives status 1 instead of an exception.
		assertEquals(1, new Exec("/no/such/program").run());
	}

	@Test
	void processStatusFindsProcessesAndKillEndsOne() throws Exception
	{
		// The shell leaves its children unreaped after exec, so they stay zombies; the second leads
		// its own session, so ps shows it as "Zs".
		Process process = new ProcessBuilder("sh", "-c", "sleep 0 & echo $!; setsid sleep 0 & echo $!; exec sleep 60").start();
		BufferedReader children = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Each child's pid is printed through $! before exec turns the shell into sleep 60, so
		// process.pid() is the sleeping process.
		int zombie = Integer.parseInt(children.readLine());
		int sessionLeader = Integer.parseInt(children.readLine());
		int pid = (int)process.pid();
		// The pause lets both children exit and become zombies before the process table is read.
		Thread.sleep(500);
		ProcessStatus status = new ProcessStatus();
		int self = (int)ProcessHandle.current().pid();
		assertTrue(status.exists(self));
		assertFalse(status.isZombie(self));
		assertTrue(status.getLine(pid).endsWith("sleep 60"), status.getLine(pid));
		assertTrue(status.isZombie(zombie), status.getLine(zombie));
		assertTrue(status.isZombie(sessionLeader), status.getLine(sessionLeader));

		Kill kill = new Kill();
		assertEquals(0, kill.kill(pid));
		// 137 is 128 plus signal 9, so kill sent SIGKILL.
		assertEquals(137, process.waitFor());
		// ProcessStatus holds a snapshot, so it must be reread before checking that the pid is
		// gone.
		status.update();
		assertFalse(status.exists(pid));
		assertNotEquals(0, kill.kill(pid));
	}
}
