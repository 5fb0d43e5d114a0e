/*
 * Drives a client built by RemoteServicesClientFactory against StandInAgent instances advertised
 * over DNS-SD. Before each test installLink puts in a kernel link that records the text of each
 * evaluated expression in m_evaluated, and the tests poll that list with await until the expected
 * call appears; stopAgents removes the link and stops each agent that startAgent created.
 * Discovery is asynchronous, so each expectation is polled for up to 30 seconds instead of being
 * checked once.
 */
package com.fenvetra.remoteservices.client.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.PrintingKernelLink;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.agent.AgentProcess;
import com.fenvetra.remoteservices.agent.StandInAgent;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.client.RemoteServicesClientFactory;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDiscovery;
import com.fenvetra.remoteservices.dnssd.ServiceDiscoveryFactory;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Local discovery, kernel notifications, network starting points and beacons through a
 * factory-made client, with stand-in agents advertised in the private network and the stand-in
 * kernel link recording what the client asks the kernel to evaluate.
 */
class RemoteServicesClientDnssdTest
{
	@TempDir
	Path m_dir;
	private final List m_agents = new ArrayList();
	/**
	 * A CopyOnWriteArrayList, because the link's evaluate adds to it while the test thread reads
	 * it and clears it.
	 */
	private final List m_evaluated = new CopyOnWriteArrayList();

	@BeforeEach
	void installLink()
	{
		StdLink.setLink(new PrintingKernelLink() {
			public synchronized void evaluate(Expr expr) throws MathLinkException
			{
				m_evaluated.add(expr.toString());
				// Recording first and then calling super keeps the link's own handling of the
				// expression.
				super.evaluate(expr);
			}
		});
	}

	@AfterEach
	void stopAgents()
	{
		StdLink.setLink(null);
		for (int i = 0; i < m_agents.size(); i++) {
			((StandInAgent)m_agents.get(i)).stop();
		}
	}

	private StandInAgent startAgent(boolean beacon, String service) throws Exception
	{
		// As in AgentProcess, port 0 asks for a free port; the one service name lets each test
		// tell its own agent apart.
		StandInAgent agent = new StandInAgent(0, new String[] { service });
		m_agents.add(agent);
		agent.advertise(beacon);
		return agent;
	}

	private RemoteServicesClient client()
	{
		// Each client logs to its own file in the test's directory.
		return RemoteServicesClientFactory.createClient(m_dir.resolve("client.log").toString());
	}

	private static List urls(DiscoveredServiceListResult result)
	{
		List urls = new ArrayList();
		DiscoveredService[] svcs = result.getDiscoveredService();
		for (int i = 0; i < svcs.length; i++) {
			urls.add(svcs[i].getUrl());
		}
		return urls;
	}

	private boolean evaluated(String text)
	{
		for (int i = 0; i < m_evaluated.size(); i++) {
			if (((String)m_evaluated.get(i)).contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The condition is checked before each sleep, so a condition that already holds returns at
		// once; once 30 seconds pass, the assertion fails with the name of what was awaited.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, "waited for " + what);
		}
	}

	private static String port(StandInAgent agent)
	{
		// The greedy prefix leaves the digits between the last colon and the following slash, so a
		// URL ending ":4711/x/y" gives "4711".
		return agent.getUrl().replaceAll(".*:([0-9]+)/.*", "$1");
	}

	@Test
	void discoversFindsAndAddressesAgentsByTheirDiscoveredNames() throws Exception
	{
		StandInAgent agent = startAgent(false, "DnssdDiscovery");
		// The same agent advertised once more under the host name localhost: the name alone
		// reaches it only through discovery (the default URL would use port 3737).
		ServiceDiscovery other = ServiceDiscoveryFactory.createServiceDiscovery(getClass().getClassLoader(), ServiceDiscoveryFactory.JMDNS);
		Properties txt = new Properties();
		txt.setProperty("ContactURL", agent.getUrl().replace("127.0.0.1", "localhost"));
		// Registering under the agent's own port with a ContactURL naming localhost makes one
		// agent show up as two discovered services.
		other.createRegistrar().register(RemoteServicesProperties.instance().getServiceRegtype(), "Discovery-localhost",
			Integer.parseInt(port(agent)), txt, new ServiceRegistrationListener() {
				public void serviceRegistered() { }
				public void serviceRegistrationFailed(String errorDetails) { }
			});
		try {
			RemoteServicesClient client = client();
			client.startServiceDiscovery();
			long start = System.currentTimeMillis();
			// The argument acts as a wait in seconds before answering, hence at least 900 ms for
			// 1, while 0 returns the current directory at once.
			client.getDiscoveredServices(1);
			assertTrue(System.currentTimeMillis() - start >= 900, "getDiscoveredServices(1) waits for a second");
			await("both advertisements", () -> urls(client.getDiscoveredServices(5)).containsAll(List.of(agent.getUrl(), txt.getProperty("ContactURL"))));

			// findDiscoveredService matches a full URL, host and port, a host alone, or the
			// advertised service name, and ping and getServices accept the same forms.
			assertEquals(agent.getUrl(), client.findDiscoveredService(agent.getUrl()).getUrl());
			assertEquals(agent.getUrl(), client.findDiscoveredService("127.0.0.1:" + port(agent)).getUrl());
			assertEquals("Discovery-localhost", client.findDiscoveredService("localhost").getServiceName());
			assertEquals(agent.getUrl(), client.findDiscoveredService("StandInAgent-" + port(agent)).getUrl());
			assertTrue(client.ping("StandInAgent-" + port(agent)).isSuccess());
			assertArrayEquals(new String[] { "DnssdDiscovery" }, client.getServices("localhost").getServiceNames());

			// Restarting empties the directory and browses again.
			client.restartDnssd();
			// Right after the restart the directory is empty; the await then waits for browsing to
			// find the agent again.
			assertFalse(urls(client.getDiscoveredServices(0)).contains(agent.getUrl()));
			await("the agent again", () -> urls(client.getDiscoveredServices(0)).contains(agent.getUrl()));
		}
		finally {
			other.shutdown();
		}
	}

	@Test
	void notifiesTheKernelOfAgentsFoundAndLost() throws Exception
	{
		RemoteServicesClient client = client();
		// Notification is enabled before discovery starts, so the agent started afterwards is
		// reported to the kernel when it is found.
		client.setMathematicaDNSSDNotificationEnabled(true);
		client.startServiceDiscovery();
		StandInAgent agent = startAgent(false, "DnssdNotification");
		// The expected arguments: the quoted service name, then the quoted URL.
		String service = "\"StandInAgent-" + port(agent) + "\", \"" + agent.getUrl() + "\"";
		await("found", () -> evaluated("LightweightGridClient`Private`ServiceChange[\"found\", " + service));
		agent.stop();
		await("lost", () -> evaluated("LightweightGridClient`Private`ServiceChange[\"lost\", " + service));
	}

	@Test
	void reportsNetworkStartingPointsUntilRemovedOrCleared() throws Exception
	{
		StandInAgent agent = startAgent(false, "DnssdStartingPoint");
		String down;
		// The socket is bound and closed again, so the port it took is left with nothing listening
		// and down never answers.
		try (ServerSocket closed = new ServerSocket(0)) {
			down = "http://127.0.0.1:" + closed.getLocalPort() + "/LightweightGridManager/RemoteServices";
		}
		RemoteServicesClient client = client();
		// A 300 ms interval makes monitoring rounds frequent enough for the waits below.
		client.setNetworkStartingPointMonitorUpdateInterval(300);
		assertEquals(300, client.getNetworkStartingPointMonitorUpdateInterval());
		client.addNetworkStartingPoint(agent.getUrl());
		client.addNetworkStartingPoint(down);
		// The agent's known services include itself once its own directory has found it.
		await("UpdateAgents", () -> evaluated("UpdateAgents[\"" + agent.getUrl() + "\", List[\"" + agent.getUrl() + "\"")
			|| evaluated("UpdateAgents[\"" + agent.getUrl() + "\", List[") && evaluated(", \"" + agent.getUrl() + "\"]"));
		await("NotResponding", () -> evaluated("NetworkStartingPointNotResponding[\"" + down + "\"]"));

		client.removeNetworkStartingPoint(agent.getUrl());
		// A round already under way may still report.
		Thread.sleep(1000);
		// Clearing only after a second leaves time for a round already under way; later entries
		// then come only from the remaining starting point.
		m_evaluated.clear();
		await("NotResponding after the removal", () -> evaluated("NetworkStartingPointNotResponding[\"" + down + "\"]"));
		Thread.sleep(1000);
		assertFalse(evaluated("UpdateAgents["));
		// After clearing, the same wait-then-clear pattern is used, and one more second with
		// nothing evaluated shows that monitoring has stopped.
		client.clearNetworkStartingPoints();
		Thread.sleep(1000);
		m_evaluated.clear();
		Thread.sleep(1000);
		assertEquals(List.of(), m_evaluated);
	}

	@Test
	void addsTheServicesABeaconKnows() throws Exception
	{
		StandInAgent beacon = startAgent(true, "DnssdBeacon");
		// An agent that the beacon has seen, and that then ends without a goodbye: no one in the
		// network answers for it any more, so only the beacon can tell the client of it.
		AgentProcess gone = AgentProcess.start(m_dir);
		RemoteServicesClient client = client();
		try {
			// The client asks the beacon directly by URL before starting its own discovery, so
			// this wait depends only on the beacon.
			await("the beacon to see the agent", () -> urls(client.getDiscoveredServices(beacon.getUrl())).contains(gone.getUrl()));
		}
		finally {
			// The kill is in finally so that the child JVM never outlives the test, even when the
			// wait fails.
			gone.kill();
		}
		client.startServiceDiscovery();
		// After the kill, only the beacon still knows the killed agent; once discovery starts, the
		// client lists it together with the beacon.
		await("the beacon's services", () -> urls(client.getDiscoveredServices(0)).containsAll(List.of(beacon.getUrl(), gone.getUrl())));
	}
}
