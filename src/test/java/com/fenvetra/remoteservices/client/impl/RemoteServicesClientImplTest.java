/*
 * Exercises the client's calls against a local agent that startAgent creates on a free port before
 * every test and stopAgent stops after it. The later tests cover how requests fail: a reply of the
 * wrong type, a timeout, and the notices sent to contact-failed listeners. Most tests share
 * s_client, which is made once for the class. Any listener a test adds to it is therefore removed
 * in a finally block, so later tests do not record its failures. Tests that need their own log or
 * HTTP client build a separate client.
 */
package com.fenvetra.remoteservices.client.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.DiscoveredServiceResult;
import com.fenvetra.remoteservices.KernelResult;
import com.fenvetra.remoteservices.KernelResults;
import com.fenvetra.remoteservices.KilledKernel;
import com.fenvetra.remoteservices.KilledKernels;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.RemoteKernelState;
import com.fenvetra.remoteservices.Result;
import com.fenvetra.remoteservices.ServerProperties;
import com.fenvetra.remoteservices.ServerPropertiesResult;
import com.fenvetra.remoteservices.ServicePropertiesMapResult;
import com.fenvetra.remoteservices.agent.StandInAgent;
import com.fenvetra.remoteservices.client.ContactFailedListener;
import com.fenvetra.remoteservices.client.OpenKernelArguments;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.client.RemoteServicesClientFactory;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.result.CPUHistoryResult;
import com.fenvetra.remoteservices.result.InstallLicenseResult;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each client call through a factory-made client against the stand-in agent, then makeRequest's rules. */
class RemoteServicesClientImplTest
{
	@TempDir
	static Path s_dir;
	/**
	 * Made once and shared by the tests, so state added to it, such as listeners, outlives a
	 * single test unless removed.
	 */
	private static RemoteServicesClient s_client;
	/**
	 * A fresh agent for every test, so kernels launched in one test cannot show up in another's
	 * kill or property results.
	 */
	private StandInAgent m_agent;
	private String m_url;

	@BeforeAll
	static void createClient()
	{
		s_client = RemoteServicesClientFactory.createClient(s_dir.resolve("client.log").toString());
	}

	@BeforeEach
	void startAgent() throws Exception
	{
		// Port 0 lets the system pick a free port. The two service names, in this order, are what
		// services() and licenses() expect back.
		m_agent = new StandInAgent(0, new String[] {"General", "Other"});
		m_url = m_agent.getUrl();
	}

	@AfterEach
	void stopAgent()
	{
		// Stopping here keeps the agent's port and kernels from carrying over into the next test.
		m_agent.stop();
	}

	// ------------------------------------------------------------------ client calls

	@Test
	void createAndInspect() throws Exception
	{
		// The "inspect" subdirectory does not exist yet. Files.size below throws if the log is
		// absent, so the test also shows that the client created the file along with its
		// directory.
		Path log = s_dir.resolve("inspect/client.log");
		RemoteServicesClient client = RemoteServicesClientFactory.createClient(log.toString());
		assertFalse(client.hasInitError());
		assertNull(client.getInitErrorDetails());
		assertEquals(log.toString(), client.getLogfilePath());
		assertTrue(Files.size(log) > 0);

		// Loaded from a jar, the client reads the Version of the jar's RemoteServices section.
		try (URLClassLoader loader = jarLoader(s_dir.resolve("client.jar"), "7.5")) {
			RemoteServicesClient fromJar = RemoteServicesClientFactory.createClient(loader, log.toString());
			// The loader takes the impl classes from the jar first, so this client's class differs
			// from the one the test was compiled against.
			assertNotEquals(RemoteServicesClientImpl.class, fromJar.getClass());
			assertEquals("7.5", fromJar.getJarManifestInfo());
		}
	}

	@Test
	void pingTellsContactFailedListeners() throws Exception
	{
		// A reachable agent gives the baseline. The listener is added only afterwards, so it can
		// record only the failure below.
		assertTrue(s_client.ping(m_url).isSuccess());
		List<String> told = new CopyOnWriteArrayList<>();
		ContactFailedListener listener = told::add;
		s_client.addContactFailedListener(listener);
		try {
			// closedPort returns a port whose socket was already closed, so nothing is listening
			// there and the connection is refused.
			String down = "http://127.0.0.1:" + closedPort() + "/LightweightGridManager/RemoteServices";
			assertTrue(s_client.ping(down).isFailed());
			// The listener is told exactly once, with the URL that failed.
			assertEquals(List.of(down), told);
		} finally {
			// Removed because s_client is shared, so a leftover listener would record failures
			// from later tests.
			s_client.removeContactFailedListener(listener);
		}
	}

	@Test
	void launchKernels()
	{
		// The four launchKernel overloads, in order: plain, with a reverse linkname, with a
		// timeout in milliseconds, and with both.
		LaunchedKernel[] launched = {
			s_client.launchKernel(m_url, "General"),
			s_client.launchKernel(m_url, "Other", "rev1@127.0.0.1"),
			s_client.launchKernel(m_url, "General", 5000L),
			s_client.launchKernel(m_url, "Other", "rev2@127.0.0.1", 5000L),
		};
		for (LaunchedKernel kernel : launched) {
			assertTrue(kernel.isSuccess(), kernel.getErrorName());
			// Every launched kernel carries a Username decoration equal to this process's
			// user.name.
			assertEquals(System.getProperty("user.name"), kernel.getKernelInfo().getDecorations().get("Username"));
		}
		assertEquals("rev1@127.0.0.1", launched[1].getKernelId());
		assertEquals("rev2@127.0.0.1", launched[3].getKernelId());
		// Without a given linkname, two launches in the same service still get different kernel
		// ids.
		assertNotEquals(launched[0].getKernelId(), launched[2].getKernelId());
		assertEquals("UnknownService", s_client.launchKernel(m_url, "NoSuch").getErrorName());

		OpenKernelArguments reverse = new OpenKernelArguments(m_url, "General");
		reverse.setReverseLinkname("par@127.0.0.1");
		// Results keep the order of the arguments. The null slot comes back as a "skipped" error,
		// and the unknown service fails only its own slot, not the whole batch.
		OpenKernelArguments[] args = {reverse, null, new OpenKernelArguments(m_url, "Other"), new OpenKernelArguments(m_url, "NoSuch")};
		LaunchedKernel[] parallel = s_client.launchKernels(args, 10000).getLaunchedKernel();
		assertEquals(4, parallel.length);
		assertEquals("par@127.0.0.1", parallel[0].getKernelId());
		assertEquals("RemoteKernelOpen::skipped", parallel[1].getErrorName());
		assertTrue(parallel[2].isSuccess());
		assertEquals("UnknownService", parallel[3].getErrorName());
	}

	@Test
	void killKernels()
	{
		// Four kernels: one with an assigned id and one more in General, and two in Other. This
		// lets the later kills be checked service by service.
		String general = s_client.launchKernel(m_url, "General").getKernelId();
		s_client.launchKernel(m_url, "Other", "o1@127.0.0.1");
		s_client.launchKernel(m_url, "Other", "o2@127.0.0.1");
		s_client.launchKernel(m_url, "General", "g2@127.0.0.1");

		KilledKernel killed = s_client.killKernel(m_url, general);
		assertTrue(killed.isSuccess());
		assertEquals(general, killed.getKernelInfo().getLinkname());
		assertEquals(RemoteKernelState.DEAD, killed.getKernelInfo().getState().getValue());
		// A kernel that has been killed is gone, so killing it again reports UnknownKernel.
		assertEquals("UnknownKernel", s_client.killKernel(m_url, general).getErrorName());

		// Only Other's two kernels are killed, and they come back in launch order. g2 in General
		// survives until the next call.
		assertArrayEquals(new String[] {"o1@127.0.0.1", "o2@127.0.0.1"}, linknames(s_client.killAllKernels(m_url, "Other")));
		assertEquals("UnknownService", s_client.killAllKernels(m_url, "NoSuch").getErrorName());
		assertArrayEquals(new String[] {"g2@127.0.0.1"}, linknames(s_client.killAllKernelsInAllServices(m_url)));
		// With nothing left to kill, the call still returns a result, with an empty array rather
		// than null.
		assertEquals(0, s_client.killAllKernelsInAllServices(m_url).getKilledKernel().length);
	}

	@Test
	void serverPropertiesAsRuleLists() throws Exception
	{
		s_client.launchKernel(m_url, "General", "k1@127.0.0.1");
		s_client.launchKernel(m_url, "Other", "k2@127.0.0.1");
		ServerPropertiesResult result = s_client.getServerProperties(m_url);
		assertTrue(result.isSuccess());
		ServerProperties properties = result.getServerProperties();
		String user = System.getProperty("user.name");
		// The expected KernelsRunning expression lists each kernel, in launch order, as a list of
		// Linkname and Username rules.
		String kernels = "List[List[Rule[\"Linkname\", \"k1@127.0.0.1\"], Rule[\"Username\", \"" + user + "\"]], "
			+ "List[Rule[\"Linkname\", \"k2@127.0.0.1\"], Rule[\"Username\", \"" + user + "\"]]]";
		assertEquals(kernels, properties.getKernelsRunningExpr().toString());
		String rules = properties.getAsExpr().toString();
		// ProcessorCount appears as a quoted string, while Port below is an unquoted number taken
		// from the agent URL. KernelsRunning must be the last rule.
		assertTrue(rules.contains("Rule[\"ProcessorCount\", \"" + Runtime.getRuntime().availableProcessors() + "\"]"), rules);
		assertTrue(rules.contains("Rule[\"Port\", " + new URL(m_url).getPort() + "]"), rules);
		assertTrue(rules.endsWith("Rule[\"KernelsRunning\", " + kernels + "]]"), rules);
	}

	@Test
	void kernelInfo()
	{
		String first = s_client.launchKernel(m_url, "General").getKernelId();
		String second = s_client.launchKernel(m_url, "Other", "rev@127.0.0.1").getKernelId();
		KernelResult one = s_client.getKernelInfo(m_url, second);
		assertTrue(one.isSuccess());
		assertEquals("rev@127.0.0.1", one.getKernelInfo().getLinkname());
		// A kernel just launched, and not yet killed, reports the AVAILABLE state.
		assertEquals(RemoteKernelState.AVAILABLE, one.getKernelInfo().getState().getValue());
		assertNotNull(one.getKernelInfo().getLaunchDate());
		assertEquals("UnknownKernel", s_client.getKernelInfo(m_url, "nosuch@127.0.0.1").getErrorName());

		// The batch as a whole succeeds even though one id is unknown. The failure sits only in
		// the middle result, and the results follow the order of the ids passed in.
		KernelResults several = s_client.getKernelInfo(m_url, new String[] {first, "nosuch@127.0.0.1", second});
		assertTrue(several.isSuccess());
		KernelResult[] each = several.getKernelResult();
		assertEquals(first, each[0].getKernelInfo().getLinkname());
		assertEquals("UnknownKernel", each[1].getErrorName());
		assertEquals(second, each[2].getKernelInfo().getLinkname());
	}

	@Test
	void services()
	{
		assertArrayEquals(new String[] {"General", "Other"}, s_client.getServices(m_url).getServiceNames());
		s_client.launchKernel(m_url, "Other");
		ServicePropertiesMapResult result = s_client.getServicesWithProperties(m_url);
		assertArrayEquals(new String[] {"General", "Other"}, result.getServiceNames());
		// The properties of the second service, Other, come as newline-separated key=value lines.
		// After one launch there, they show KernelsRunning=1.
		List<String> lines = Arrays.asList(result.getServiceProperties()[1].split("\n"));
		assertTrue(lines.contains("Name=Other") && lines.contains("KernelsRunning=1"), lines.toString());
	}

	@Test
	void licenses()
	{
		ServicePropertiesMapResult info = s_client.getLicenseInfo(m_url);
		assertArrayEquals(new String[] {"General", "Other"}, info.getServiceNames());
		assertTrue(info.getServiceProperties()[0].startsWith("LicenseState="));

		// Both a password list and a null array are refused. Either way, the result still names
		// the agent URL and the host it called.
		for (String[] passwords : new String[][] {{"1234-5678-9ABC"}, null}) {
			InstallLicenseResult result = s_client.installPasswords(m_url, passwords);
			assertEquals("LicenseRefused", result.getErrorName());
			assertEquals(m_url, result.getAgentUrl());
			assertEquals("127.0.0.1", result.getHostname());
		}
	}

	@Test
	void discoveredServicesOfTheAgent() throws Exception
	{
		m_agent.advertise(false);
		DiscoveredServiceResult self = s_client.getDiscoveredServiceOfServer(m_url);
		// Advertising can take a while to show up, so the lookup is retried every 500 ms for up to
		// 30 s before the assertion below fails.
		for (long end = System.currentTimeMillis() + 30000; self.isFailed() && System.currentTimeMillis() < end; ) {
			Thread.sleep(500);
			self = s_client.getDiscoveredServiceOfServer(m_url);
		}
		assertTrue(self.isSuccess(), self.getErrorName());
		assertEquals(m_url, self.getDiscoveredService().getUrl());

		DiscoveredServiceListResult known = s_client.getDiscoveredServices(m_url);
		assertTrue(known.isSuccess());
		// The agent's own URL must be among the services it knows about.
		assertTrue(Arrays.stream(known.getDiscoveredService()).map(DiscoveredService::getUrl).anyMatch(m_url::equals));
	}

	@Test
	void dnssdListeners()
	{
		assertTrue(s_client.registerDnssdListenerWithHttpCallback(m_url, "http://127.0.0.1:9/callback", true).isSuccess());
		assertTrue(s_client.registerDnssdListenerWithMathLinkCallback(m_url, "listener@127.0.0.1").isSuccess());
		assertTrue(s_client.unregisterDnssdListenerWithHttpCallback(m_url, "http://127.0.0.1:9/callback").isSuccess());
		assertTrue(s_client.unregisterDnssdListenerWithMathLinkCallback(m_url, "listener@127.0.0.1").isSuccess());
		// The MathLink listener was already unregistered one line earlier, so a second removal
		// fails with UnknownListener.
		assertEquals("UnknownListener", s_client.unregisterDnssdListenerWithMathLinkCallback(m_url, "listener@127.0.0.1").getErrorName());
		assertTrue(s_client.dnssdUpdated(m_url, "http://127.0.0.1:3738/LightweightGridManager/RemoteServices").isSuccess());
		// A null URL is rejected as BadRequest rather than as a failed contact.
		assertEquals("BadRequest", s_client.dnssdUpdated(m_url, null).getErrorName());
	}

	@Test
	void cpuHistory()
	{
		// getCPUHistory is reached only through the impl class. The cast holds because
		// createClient without a loader returns RemoteServicesClientImpl, as createAndInspect
		// shows.
		CPUHistoryResult result = ((RemoteServicesClientImpl)s_client).getCPUHistory(m_url, 5000);
		assertTrue(result.isSuccess(), result.getErrorName());
		for (double sample : result.getSamples()) {
			// Every sample is a percentage between 0 and 100, inclusive.
			assertTrue(sample >= 0 && sample <= 100, String.valueOf(sample));
		}
	}

	@Test
	void requestsGoThroughTheGivenHttpClient()
	{
		List<Integer> timeouts = new CopyOnWriteArrayList<>();
		// Records the socket timeout set on every method before passing the method on, so the test
		// can see which requests used this client and with what timeout.
		HttpClient http = new HttpClient() {
			public int executeMethod(HttpMethod method) throws IOException
			{
				timeouts.add(method.getParams().getSoTimeout());
				return super.executeMethod(method);
			}
		};
		RemoteServicesClient client = RemoteServicesClientFactory.createClient(s_dir.resolve("httpclient.log").toString());
		client.setHttpClient(http);
		assertTrue(client.ping(m_url, 4000).isSuccess());
		// The 4000 ms ping timeout reaches the request as its SO timeout, and exactly one request
		// was made.
		assertEquals(List.of(4000), timeouts);

		// A wrong servlet path on a live server yields HTTP 404, which shows up in the error
		// details. The second entry in timeouts proves this request also went through the given
		// client.
		Result notFound = client.ping(m_url.replace("RemoteServices", "NoSuchServlet"));
		assertTrue(notFound.isFailed());
		assertTrue(notFound.getErrorDetails().contains("404"), notFound.getErrorDetails());
		assertEquals(2, timeouts.size());
	}

	// ------------------------------------------------------------------ makeRequest's rules

	@Test
	void replyOfTheWrongTypeAndTimeout() throws Exception
	{
		// Answers any path with status 200 and an HTML page, so the client gets a reply it cannot
		// read as an agent result.
		HttpServer notAnAgent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notAnAgent.createContext("/", exchange -> {
			byte[] body = "<html><body>Not an agent</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		notAnAgent.start();
		List<String> told = new CopyOnWriteArrayList<>();
		ContactFailedListener listener = told::add;
		s_client.addContactFailedListener(listener);
		// Never accepts, so connections sit in the backlog of 5 and no reply ever comes. The
		// backlog also leaves room for the three parallel launches below.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String url = "http://127.0.0.1:" + notAnAgent.getAddress().getPort() + "/LightweightGridManager/RemoteServices";
			LaunchedKernel wrongType = s_client.launchKernel(url, "General");
			// An unreadable reply fails as lwgresponse and is not reported to contact-failed
			// listeners, since the server was reached.
			assertEquals("RemoteKernelOpen::lwgresponse", wrongType.getErrorName());
			assertTrue(told.isEmpty());

			String silentUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/LightweightGridManager/RemoteServices";
			long start = System.currentTimeMillis();
			Result timedOut = s_client.ping(silentUrl, 700);
			// With a 700 ms timeout, the failure must come well before 5 s. The error details
			// carry the URL, and the listener is told it once.
			assertTrue(System.currentTimeMillis() - start < 5000);
			assertEquals("RemoteServicesPing::timeout", timedOut.getErrorName());
			assertEquals(silentUrl, timedOut.getErrorDetails());
			assertEquals(List.of(silentUrl), told);

			// Three launches with a 700 ms timeout would take at least 2100 ms if run in turn.
			// Finishing in under 2000 ms shows they ran in parallel.
			OpenKernelArguments[] three = {new OpenKernelArguments(silentUrl, "General"), new OpenKernelArguments(silentUrl, "General"), new OpenKernelArguments(silentUrl, "General")};
			start = System.currentTimeMillis();
			for (LaunchedKernel kernel : s_client.launchKernels(three, 700).getLaunchedKernel()) {
				assertEquals("RemoteKernelOpen::timeout", kernel.getErrorName());
			}
			assertTrue(System.currentTimeMillis() - start < 2000, "the launches ran one after another");
		} finally {
			s_client.removeContactFailedListener(listener);
			notAnAgent.stop(0);
		}
	}

	// ------------------------------------------------------------------ helpers

	private static String[] linknames(KilledKernels killed)
	{
		// Fails the calling test with the error name if the kill call itself failed, before the
		// linknames are read.
		assertTrue(killed.isSuccess(), killed.getErrorName());
		return Arrays.stream(killed.getKilledKernel()).map(k -> k.getKernelInfo().getLinkname()).toArray(String[]::new);
	}

	private static int closedPort() throws IOException
	{
		// Binding to port 0 and closing the socket at the end of the try leaves a port with no
		// listener when it is returned.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A jar of the client.impl classes whose manifest has a RemoteServices section of the given
	 * Version, and a loader that takes the classes in it from the jar.
	 */
	private static URLClassLoader jarLoader(Path jar, String version) throws Exception
	{
		// The directory the impl class was loaded from. Files.list below needs a directory, so
		// classes must come from a directory, not a jar.
		Path classes = Paths.get(RemoteServicesClientImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// A named manifest section, RemoteServices, whose Version attribute is what
		// getJarManifestInfo is expected to return.
		manifest.getEntries().put("RemoteServices", new Attributes());
		manifest.getAttributes("RemoteServices").putValue("Version", version);
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
			Stream<Path> files = Files.list(classes.resolve("com/fenvetra/remoteservices/client/impl"))) {
			// Copies only the files directly in the impl package directory, not subdirectories,
			// into the jar.
			for (Path file : (Iterable<Path>)files::iterator) {
				// Jar entry names must use '/', so the platform separator is replaced. For
				// example, a Windows path in backslashes becomes com/fenvetra/.../SomeClass.class.
				out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
			}
		}
		// The test's loader is the parent, so classes not in the jar, such as the interfaces and
		// the factory, still resolve there.
		return new URLClassLoader(new URL[] {jar.toUri().toURL()}, RemoteServicesClientImplTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				// Child-first loading under the per-name lock that ClassLoader expects. A class
				// present in the jar is defined from the jar, and anything else falls back to
				// normal parent-first delegation.
				synchronized (getClassLoadingLock(name)) {
					Class<?> cls = findLoadedClass(name);
					if (cls == null && findResource(name.replace('.', '/') + ".class") != null) {
						cls = findClass(name);
					}
					return (cls != null) ? cls : super.loadClass(name, resolve);
				}
			}

			// Resources, the manifest among them, are found in the jar first. This way the client
			// reads the jar's RemoteServices section and not one from the parent's classpath.
			public URL getResource(String name)
			{
				URL url = findResource(name);
				return (url != null) ? url : super.getResource(name);
			}
		};
	}
}
