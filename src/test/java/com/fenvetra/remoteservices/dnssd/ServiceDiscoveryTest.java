/*
 * Registers and browses services with real ServiceDiscovery instances from both libraries, and
 * checks the events and lookups that result. discovery() records every instance so shutdown()
 * closes them after the test, even when an assertion fails. browse() logs found and lost events
 * with the name and URL, and await() polls a condition every 100 ms until a deadline, since events
 * arrive on other threads. The reconfirm test uses an agent process that is killed and so sends no
 * goodbye.
 */
package com.fenvetra.remoteservices.dnssd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.agent.AgentProcess;
import com.fenvetra.remoteservices.dnssd.event.ServiceDirectoryListener;
import com.fenvetra.remoteservices.dnssd.event.ServiceFoundEvent;
import com.fenvetra.remoteservices.dnssd.event.ServiceLostEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * JMDNS and BONJOUR (through the com.apple.dnssd replacement): register, found and lost events
 * with the TXT URL, lookups, renew, shutdown and reconfirm, in the private network.
 */
class ServiceDiscoveryTest
{
	/**
	 * The service type the RemoteServices properties configure, used for registering and for
	 * lookups by name, type and domain.
	 */
	private static final String TYPE = RemoteServicesProperties.instance().getServiceRegtype();

	@TempDir
	Path m_dir;
	private final List m_discoveries = new ArrayList();
	/** "found NAME URL" and "lost NAME URL", as the directory reports them. */
	private final List m_events = new CopyOnWriteArrayList();

	@AfterEach
	void shutdown()
	{
		for (int i = 0; i < m_discoveries.size(); i++) {
			((ServiceDiscovery)m_discoveries.get(i)).shutdown();
		}
	}

	private ServiceDiscovery discovery(int lib)
	{
		ServiceDiscovery sd = ServiceDiscoveryFactory.createServiceDiscovery(getClass().getClassLoader(), lib);
		m_discoveries.add(sd);
		return sd;
	}

	private ServiceDirectory browse(ServiceDiscovery sd)
	{
		ServiceDirectory dir = sd.createDirectory();
		dir.addServiceDirectoryListener(new ServiceDirectoryListener() {
			public void serviceFound(ServiceFoundEvent event) { m_events.add("found " + text(event.getService())); }
			public void serviceLost(ServiceLostEvent event) { m_events.add("lost " + text(event.getService())); }
		});
		return dir;
	}

	private static String text(DiscoveredService svc)
	{
		return svc.getServiceName() + " " + svc.getUrl();
	}

	static void await(String what, BooleanSupplier condition, int seconds) throws InterruptedException
	{
		// The sleep is the loop's step, so the condition is checked first. Once the deadline
		// passes, the assertion fails with what was awaited.
		for (long end = System.currentTimeMillis() + 1000L * seconds; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "waited " + seconds + " s for " + what);
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { ServiceDiscoveryFactory.JMDNS, ServiceDiscoveryFactory.BONJOUR })
	void registersFindsRenewsAndLosesAService(int lib) throws Exception
	{
		// nanoTime makes the name unique across runs, so stale records from an earlier run cannot
		// match. lib also sets the port.
		String name = "Registered-" + lib + "-" + System.nanoTime();
		int port = 47000 + lib;
		String url = "http://127.0.0.1:" + port + "/Registered/Here";
		ServiceDiscovery browser = discovery(lib);
		ServiceDirectory dir = browse(browser);
		// A second instance registers, so the browser has to discover the service the same way it
		// would discover any other.
		ServiceDiscovery registering = discovery(lib);
		Properties txt = new Properties();
		txt.setProperty("ContactURL", url);
		// An entry of 128 to 255 bytes still has its own length byte.
		String note = "x".repeat(150);
		txt.setProperty("Note", note);
		final CountDownLatch registered = new CountDownLatch(1);
		// Registers on the "lo" interface. The failure callback does nothing, so a failed
		// registration shows up as the 20 s await below timing out.
		assertTrue(registering.createRegistrar("lo").register(TYPE, name, port, txt, new ServiceRegistrationListener() {
			public void serviceRegistered() { registered.countDown(); }
			public void serviceRegistrationFailed(String errorDetails) { }
		}));
		assertTrue(registered.await(20, TimeUnit.SECONDS));

		String found = "found " + name + " " + url;
		String lost = "lost " + name + " " + url;
		await(found, () -> m_events.contains(found), 20);
		// Lookups by host and port, by URL, by the upper-cased name (ignoring case), and by name,
		// type and domain, where the type needs a trailing dot.
		assertEquals(name, dir.find("127.0.0.1:" + port).getServiceName());
		assertEquals(name, dir.find(url).getServiceName());
		assertEquals(url, dir.find(name.toUpperCase()).getUrl());
		assertEquals(url, dir.find(name, TYPE + ".", "local.").getUrl());
		// The 150-byte TXT entry survives the round trip intact.
		assertEquals(note, dir.find(url).getTxtProperties().getProperty("Note"));

		// Renewing the browsing side empties its directory and browses again.
		m_events.clear();
		browser.renew();
		// The lost event must be followed by a later found event for the same service.
		await("lost, then found again", () -> m_events.contains(lost) && m_events.lastIndexOf(found) > m_events.indexOf(lost), 20);

		// Shutting the registering side down withdraws the service.
		registering.shutdown();
		// Once shut down, the instance no longer hands out registrars.
		assertNull(registering.createRegistrar());
		// The withdrawal counts only if a lost event comes after the last found event.
		await(lost + " after shutdown", () -> m_events.lastIndexOf(lost) > m_events.lastIndexOf(found), 30);
		assertNull(dir.find(url));
	}

	@Test
	void reconfirmDropsAServiceGoneWithoutGoodbye() throws Exception
	{
		ServiceDiscovery[] discoveries = { discovery(ServiceDiscoveryFactory.JMDNS), discovery(ServiceDiscoveryFactory.BONJOUR) };
		ServiceDirectory[] dirs = { browse(discoveries[0]), browse(discoveries[1]) };
		AgentProcess agent = AgentProcess.start(m_dir);
		try {
			// Both libraries must list the agent before it is killed.
			await("the agent", () -> dirs[0].find(agent.getUrl()) != null && dirs[1].find(agent.getUrl()) != null, 20);
		}
		finally {
			// Killed in finally so the process cannot outlive the test. Killing it sends no
			// goodbye, so both directories still list it.
			agent.kill();
		}
		for (int i = 0; i < dirs.length; i++) {
			// Asks each directory to check the service that is still listed but whose process is
			// gone.
			dirs[i].reconfirm(dirs[i].find(agent.getUrl()));
		}
		await("both lost", () -> dirs[0].find(agent.getUrl()) == null && dirs[1].find(agent.getUrl()) == null, 15);

		// Browsing again does not bring the dropped service back.
		discoveries[0].renew();
		discoveries[1].renew();
		// A fixed 3 s wait gives the renewed browse time to bring the service back if it were
		// going to.
		Thread.sleep(3000);
		assertTrue(dirs[0].find(agent.getUrl()) == null && dirs[1].find(agent.getUrl()) == null);
	}
}
