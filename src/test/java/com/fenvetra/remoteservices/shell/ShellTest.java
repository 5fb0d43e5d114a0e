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
		assertEquals(1, new Exec("/no/such/program").run());
	}

	@Test
	void processStatusFindsProcessesAndKillEndsOne() throws Exception
	{
		// The shell leaves its first child unreaped after exec, so that child stays a zombie.
		Process process = new ProcessBuilder("sh", "-c", "sleep 0 & echo $!; exec sleep 60").start();
		int zombie = Integer.parseInt(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
		int pid = (int)process.pid();
		Thread.sleep(500);
		ProcessStatus status = new ProcessStatus();
		int self = (int)ProcessHandle.current().pid();
		assertTrue(status.exists(self));
		assertFalse(status.isZombie(self));
		assertTrue(status.getLine(pid).endsWith("sleep 60"), status.getLine(pid));
		assertTrue(status.isZombie(zombie), status.getLine(zombie));

		Kill kill = new Kill();
		assertEquals(0, kill.kill(pid));
		assertEquals(137, process.waitFor());
		status.update();
		assertFalse(status.exists(pid));
		assertNotEquals(0, kill.kill(pid));
	}
}
