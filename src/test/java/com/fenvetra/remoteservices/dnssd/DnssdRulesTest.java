/*
 * Checks how ServiceDirectoryBase finds services, how its static entries survive clear, how
 * BeaconMonitor matches a directory to the list a beacon serves, and how DiscoveredService derives
 * its URL. Every directory built by directory() reports found and lost events into m_events, and
 * the tests compare that log with the expected events. The beacon test serves XML from a local
 * HTTP server and swaps the served list between updates.
 */
package com.fenvetra.remoteservices.dnssd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.dnssd.event.ServiceDirectoryListener;
import com.fenvetra.remoteservices.dnssd.event.ServiceFoundEvent;
import com.fenvetra.remoteservices.dnssd.event.ServiceLostEvent;
import com.fenvetra.remoteservices.io.XmlBinding;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules DNS-SD discovery rests on: directory lookups and statics, the beacon diff, the URL. */
class DnssdRulesTest
{
	/**
	 * Filled by the listener that directory() registers. JUnit creates a new instance for every
	 * test, so the list starts empty each time.
	 */
	private final List m_events = new ArrayList();

	private ServiceDirectoryBase directory()
	{
		ServiceDirectoryBase dir = new ServiceDirectoryBase() {
			// Does nothing. No test in this class calls reconfirm.
			public void reconfirm(DiscoveredService svc) { }
		};
		dir.addServiceDirectoryListener(new ServiceDirectoryListener() {
			public void serviceFound(ServiceFoundEvent event) { m_events.add("found " + event.getService().getServiceName()); }
			public void serviceLost(ServiceLostEvent event) { m_events.add("lost " + event.getService().getServiceName()); }
		});
		return dir;
	}

	/** The host comes from the URL; with an unknown host, the IP falls back to the resolved one. */
	private static DiscoveredService service(String name, String url, String resolvedIp)
	{
		DiscoveredService svc = new DiscoveredService();
		svc.setServiceName(name);
		svc.setRegtype("_test._tcp.");
		svc.setDomain("local.");
		svc.setPort(Integer.parseInt(url.replaceAll(".*:([0-9]+)/.*", "$1")));
		svc.setUrl(url);
		svc.setResolvedIpAddress(resolvedIp);
		return svc;
	}

	@Test
	void directoryFindsByHostAddressShortNameHostPortAndUrl()
	{
		ServiceDirectoryBase dir = directory();
		DiscoveredService a = service("A", "http://box.example.com:3737/A", "192.0.2.7");
		DiscoveredService b = service("B", "http://box.example.com:4000/B", "192.0.2.7");
		DiscoveredService c = service("C", "http://127.0.0.1:5000/C", "");
		dir.addDynamic(a);
		dir.addDynamic(b);
		dir.addDynamic(c);

		// The host alone matches both A and B, so find returns null rather than picking one.
		assertNull(dir.find("box.example.com"), "two services on the host, and no port");
		// The host match ignores case, and the port picks B. The next line shows that the short
		// name "box" also matches the full host.
		assertSame(b, dir.find("BOX.example.com:4000"));
		assertSame(a, dir.find("box:3737"));
		// The resolved IP stands in for the host when it is paired with the port.
		assertSame(b, dir.find("192.0.2.7:4000"));
		assertSame(c, dir.find("127.0.0.1"));
		assertSame(c, dir.find("127.0.0.1:5000"));
		assertSame(a, dir.find("http://box.example.com:3737/A"));
		// A known host with a port that no service uses finds nothing.
		assertNull(dir.find("box.example.com:9999"));
		assertSame(b, dir.find("B", "_test._tcp.", "local."));
	}

	@Test
	void staticServicesSurviveClear()
	{
		ServiceDirectoryBase dir = directory();
		DiscoveredService dynamic = service("Dynamic", "http://127.0.0.1:5001/D", "");
		DiscoveredService fixed = service("Static", "http://127.0.0.1:5002/S", "");
		dir.addDynamic(dynamic);
		dir.addStatic(fixed);
		// clear removes only dynamic entries and fires lost for them. The static one stays until
		// removeStatic.
		dir.clear();
		assertArrayEquals(new DiscoveredService[] { fixed }, dir.get());
		dir.removeStatic(fixed);
		assertEquals(0, dir.get().length);
		// Events arrive in this order: both adds, then the clear, then the static removal.
		assertEquals(Arrays.asList("found Dynamic", "found Static", "lost Dynamic", "lost Static"), m_events);
	}

	@Test
	void beaconMonitorAddsNewAndRemovesClosedServices() throws Exception
	{
		// A beacon that answers ListKnownDnssdServices with whatever the test sets.
		final XmlBinding binding = new XmlBinding();
		// A one-element array, so the handler lambda sees the list the test swaps in later.
		final DiscoveredService[][] known = { { service("A", "http://127.0.0.1:5101/A", ""), service("B", "http://127.0.0.1:5102/B", "") } };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every request serializes whatever list is current at that moment.
			byte[] body = binding.toXml(new DiscoveredServiceListResult(known[0]), null).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			DiscoveredService beacon = new DiscoveredService();
			beacon.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/Beacon");
			ServiceDirectoryBase dir = directory();
			BeaconMonitor monitor = new BeaconMonitor(beacon, dir);
			// Building the monitor fetches the list once and adds A and B. Sets are compared
			// because the order of the events is not checked.
			assertEquals(set("found A", "found B"), new HashSet(m_events));

			m_events.clear();
			known[0] = new DiscoveredService[] { service("B", "http://127.0.0.1:5102/B", ""), service("C", "http://127.0.0.1:5103/C", "") };
			// Compared with the new list, A is gone, so it is lost, and C is new, so it is found.
			// B is in both lists and fires no event.
			monitor.updateServices();
			assertEquals(set("lost A", "found C"), new HashSet(m_events));
			assertEquals(2, dir.get().length);

			m_events.clear();
			// Cancelling removes every service the monitor added, leaving the directory empty.
			monitor.cancel();
			assertEquals(set("lost B", "lost C"), new HashSet(m_events));
			assertEquals(0, dir.get().length);
		}
		finally {
			server.stop(0);
		}
	}

	private static Set set(String... items)
	{
		return new HashSet(Arrays.asList(items));
	}

	@Test
	void urlComesFromTheTxtKeyOrDefaultsToResolvedHostAndPort()
	{
		DiscoveredService svc = new DiscoveredService();
		svc.setResolvedHostname("box");
		svc.setPort(3800);
		Properties txt = new Properties();
		txt.setProperty("url", "http://elsewhere:1/x");
		svc.setTxtProperties(txt);
		// The TXT "url" key is ignored. Without ContactURL, the URL is built from the resolved
		// host and port with the /LightweightGridManager/RemoteServices path.
		assertEquals("http://box:3800/LightweightGridManager/RemoteServices", svc.getUrl());
		txt.setProperty("ContactURL", "http://127.0.0.1:4000/Agent");
		// Once ContactURL is set it wins, and getHostname follows it rather than the resolved
		// host.
		assertEquals("http://127.0.0.1:4000/Agent", svc.getUrl());
		assertEquals("127.0.0.1", svc.getHostname());
	}
}
