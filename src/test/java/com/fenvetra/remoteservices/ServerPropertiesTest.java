/*
 * Checks how RemoteKernelState reads the agent's state text and names its constants, how
 * RemoteKernelInformation builds its fields from strings, and how ServerProperties renders itself
 * as nested List and Rule expressions, both when empty and when filled.
 */
package com.fenvetra.remoteservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** Kernel states and kernel information as the agent reports them, and ServerProperties as rule lists. */
class ServerPropertiesTest
{
	@Test
	void kernelStatesAndInformationFromText()
	{
		// Both the spaced-together text and the constant's name are accepted, and surrounding
		// whitespace is ignored; text that matches neither form, such as words split by a space,
		// gives CONSTRUCTING.
		assertEquals(RemoteKernelState.CONNECTED_BUSY, new RemoteKernelState("ConnectedBusy").getValue());
		assertEquals(RemoteKernelState.CONNECTED_BUSY, new RemoteKernelState("CONNECTED_BUSY").getValue());
		assertEquals(RemoteKernelState.DEAD, new RemoteKernelState(" Dead ").getValue());
		assertEquals(RemoteKernelState.CONSTRUCTING, new RemoteKernelState("connected busy").getValue());
		assertEquals("ANY_STATE", new RemoteKernelState(RemoteKernelState.ANY_STATE).toString());
		RemoteKernelState state = new RemoteKernelState(RemoteKernelState.AVAILABLE);
		state.setValue(RemoteKernelState.NUM_STATES);
		assertEquals("Available", state.getText());

		// The sixth argument is read as milliseconds since the epoch, so "1000" becomes new
		// Date(1000); a null there leaves the launch date null.
		RemoteKernelInformation info = new RemoteKernelInformation("4711@h", "http://h", "12", "TCPIP", "Connected", "1000", "8.0");
		assertEquals(RemoteKernelState.CONNECTED, info.getState().getValue());
		assertEquals(new Date(1000), info.getLaunchDate());
		info.setPid("13");
		assertEquals("12", info.getPid());
		assertNull(new RemoteKernelInformation("4711@h", "http://h", "12", "TCPIP", "Connected", null, "8.0").getLaunchDate());
	}

	@Test
	void serverPropertiesAsRuleLists()
	{
		ServerProperties properties = new ServerProperties();
		// An empty object already renders KernelsRunning and Configuration as empty Lists instead
		// of leaving them out.
		assertEquals("List[]", properties.getKernelsRunningExpr().toString());
		assertTrue(properties.getAsExpr().toString().contains("Rule[\"Configuration\", List[]]"));

		RemoteKernelInformation named = new RemoteKernelInformation();
		named.setLinkname("a@h");
		named.addDecoration("Username", "ann");
		RemoteKernelInformation anonymous = new RemoteKernelInformation();
		anonymous.setLinkname("b@h");
		properties.setKernelsRunning(new RemoteKernelInformation[] {named, anonymous});
		ManagerConfiguration configuration = new ManagerConfiguration();
		configuration.setPort(3737);
		properties.setConfiguration(configuration);
		properties.setProcessorCount("4");
		properties.setLaunchEnabled(true);

		// Each kernel becomes a List of Rules; strings are quoted, and a kernel with no Username
		// decoration gets the bare symbol Unknown.
		String kernels = "List[List[Rule[\"Linkname\", \"a@h\"], Rule[\"Username\", \"ann\"]], "
			+ "List[Rule[\"Linkname\", \"b@h\"], Rule[\"Username\", Unknown]]]";
		assertEquals(kernels, properties.getKernelsRunningExpr().toString());
		String rules = properties.getAsExpr().toString();
		assertTrue(rules.startsWith("List[Rule["), rules);
		// ProcessorCount stays a quoted string, booleans render as True, the port as a bare
		// integer, and KernelsRunning is the last rule.
		assertTrue(rules.contains("Rule[\"ProcessorCount\", \"4\"]") && rules.contains("Rule[\"LaunchEnabled\", True]"), rules);
		assertTrue(rules.contains("Rule[\"Configuration\", List[") && rules.contains("Rule[\"Port\", 3737]"), rules);
		assertTrue(rules.endsWith("Rule[\"KernelsRunning\", " + kernels + "]]"), rules);
	}
}
