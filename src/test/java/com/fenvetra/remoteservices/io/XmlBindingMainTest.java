/*
 * Runs XmlBinding's main in a child JVM with its output discarded and checks the exit status: 0
 * with no mappings or an existing one, 1 when a named mapping is missing.
 */
package com.fenvetra.remoteservices.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class XmlBindingMainTest
{
	private static int
	runMain(String... mappings) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The first four slots hold the java binary, -cp, the test class path and the main class;
		// the mapping names follow.
		String[] command = new String[mappings.length + 4];
		command[0] = java;
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = XmlBinding.class.getName();
		System.arraycopy(mappings, 0, command, 4, mappings.length);
		return new ProcessBuilder(command).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@Test
	void mainLoadsNamedMappingsAndExitsOneOnAMissingOne() throws Exception
	{
		String extra = "com/fenvetra/remoteservices/io/XmlBindingExtraMapping.xml";
		assertEquals(0, runMain());
		assertEquals(0, runMain(extra));
		assertEquals(1, runMain(extra, "com/fenvetra/remoteservices/io/NoSuchMapping.xml"));
	}
}
