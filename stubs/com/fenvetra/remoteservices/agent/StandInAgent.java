// Stand-in for the real agent server (the LightweightGridManager web application): a plain HTTP
// server on 127.0.0.1 that answers the client's requests with the project's own result classes,
// marshalled by XmlBinding. It launches no real kernel: it keeps kernel records in memory. It
// refuses every licence install. It advertises itself through the project's DNS-SD classes; run
// it only through stubs/netns-run, so that multicast DNS never leaves this machine.
//   java ... com.fenvetra.remoteservices.agent.StandInAgent PORT [SERVICE...] [--beacon]
package com.fenvetra.remoteservices.agent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.DiscoveredServiceResult;
import com.fenvetra.remoteservices.KernelResult;
import com.fenvetra.remoteservices.KernelResults;
import com.fenvetra.remoteservices.KilledKernel;
import com.fenvetra.remoteservices.KilledKernels;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.ManagerConfiguration;
import com.fenvetra.remoteservices.RemoteKernelInformation;
import com.fenvetra.remoteservices.RemoteKernelState;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.Result;
import com.fenvetra.remoteservices.ServerProperties;
import com.fenvetra.remoteservices.ServerPropertiesResult;
import com.fenvetra.remoteservices.ServiceConfiguration;
import com.fenvetra.remoteservices.ServiceListResult;
import com.fenvetra.remoteservices.ServicePropertiesMapResult;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDirectory;
import com.fenvetra.remoteservices.dnssd.ServiceDiscovery;
import com.fenvetra.remoteservices.dnssd.ServiceDiscoveryFactory;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrar;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener;
import com.fenvetra.remoteservices.io.XmlBinding;
import com.fenvetra.remoteservices.logging.LogbackFactory;
import com.fenvetra.remoteservices.result.CPUHistoryResult;
import com.fenvetra.remoteservices.result.InstallLicenseResult;
import com.fenvetra.remoteservices.util.HtmlHelper;
import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Each request to the one servlet path is parsed into a list of values per parameter name and
 * answered from the in-memory maps under this instance's lock. The answer is written back as XML
 * for the requested ver, always with status 200, even when the Result carries an error.
 */
public class StandInAgent
{
	private static final String HOST = "127.0.0.1";

	private Logger m_logger = LogbackFactory.getLogger(getClass());
	private RemoteServicesProperties m_props = RemoteServicesProperties.instance();
	private XmlBinding m_binding;
	private HttpServer m_server;
	private String m_url;
	/** Service name to its ServiceConfiguration, kept in memory only. */
	private Map m_serviceConfigurations = new LinkedHashMap();
	/** The service names, in the order given. */
	private Set m_services = m_serviceConfigurations.keySet();
	private ManagerConfiguration m_configuration = new ManagerConfiguration();
	/** Link name to the RemoteKernelInformation of each running kernel, in launch order. */
	private Map m_kernels = new LinkedHashMap();
	/** "http url" or "mathlink linkname" of each registered DNS-SD listener. */
	private Set m_dnssdListeners = new HashSet();
	private int m_launchAttempts;
	private int m_successfulLaunches;
	private ServiceDiscovery m_discovery;
	private ServiceDirectory m_directory;
	/** This machine's processors, memory and CPU load. */
	private com.sun.management.OperatingSystemMXBean m_os = (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

	/**
	 * Binds the HTTP server to 127.0.0.1 (port 0 takes a free port) and starts answering.
	 */
	public StandInAgent(int port, String[] services) throws IOException, XmlBinding.XmlBindingMappingException
	{
		m_binding = new XmlBinding();
		for (int i = 0; i < services.length; i++) {
			ServiceConfiguration config = new ServiceConfiguration();
			config.setName(services[i]);
			m_serviceConfigurations.put(services[i], config);
		}
		m_server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		int boundPort = m_server.getAddress().getPort();
		m_url = m_props.defaultUrlFor(HOST, boundPort);
		m_configuration.setPort(boundPort);
		m_configuration.setContactURL(m_url);
		m_configuration.setDefaultService(services.length > 0 ? services[0] : "");
		m_server.createContext("/" + m_props.getDefaultWebapp() + "/" + m_props.getDefaultServlet(), this::handle);
		m_server.start();
		// The first CPU load reading of a process is 0; this one makes GetCPUHistory's reading real.
		m_os.getCpuLoad();
		m_logger.info("Stand-in agent at " + m_url + " with services " + m_services);
	}

	public static void main(String[] args) throws Exception
	{
		List names = new ArrayList(Arrays.asList(args));
		boolean beacon = names.remove("--beacon");
		if (names.isEmpty()) {
			System.err.println("Usage: java " + StandInAgent.class.getName() + " PORT [SERVICE...] [--beacon]");
			System.exit(2);
		}
		int port = Integer.parseInt((String)names.remove(0));
		LogbackFactory.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.INFO);
		if (names.isEmpty()) {
			names.add(new ManagerConfiguration().getDefaultService());
		}
		final StandInAgent agent = new StandInAgent(port, (String[])names.toArray(new String[0]));
		agent.advertise(beacon);
		Runtime.getRuntime().addShutdownHook(new Thread(agent::stop));
		System.out.println("Stand-in agent at " + agent.getUrl() + " with services " + names);
	}

	public String getUrl()
	{
		return m_url;
	}

	/**
	 * Registers the agent under service.regtype (and beaconservice.regtype for a beacon) with TXT
	 * ContactURL = its URL, and browses service.regtype; a failure is logged, and the HTTP side
	 * goes on.
	 */
	public void advertise(boolean beacon)
	{
		try {
			m_discovery = ServiceDiscoveryFactory.createServiceDiscovery(getClass().getClassLoader(), ServiceDiscoveryFactory.JMDNS);
			m_directory = m_discovery.createDirectory();
			ServiceRegistrar registrar = m_discovery.createRegistrar();
			Properties txt = new Properties();
			txt.setProperty(m_props.getUrlTxtKey(), m_url);
			String name = "StandInAgent-" + m_configuration.getPort();
			ServiceRegistrationListener listener = new ServiceRegistrationListener() {
				public void serviceRegistered() { m_logger.info("Registered " + m_url + " with DNS-SD"); }
				public void serviceRegistrationFailed(String errorDetails) { m_logger.error("DNS-SD registration failed: " + errorDetails); }
			};
			registrar.register(m_props.getServiceRegtype(), name, m_configuration.getPort(), txt, listener);
			if (beacon) {
				registrar.register(m_props.getBeaconServiceRegtype(), name, m_configuration.getPort(), txt, listener);
			}
		} catch (RuntimeException | LinkageError exn) {
			m_logger.error("DNS-SD advertising failed; serving HTTP only", exn);
		}
	}

	public void stop()
	{
		m_server.stop(0);
		if (m_discovery != null) {
			m_discovery.shutdown();
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map params = parseQuery(exchange.getRequestURI().getRawQuery());
		String xml;
		synchronized (this) {
			Result result = answer(params);
			xml = m_binding.toXml(result, first(params, "ver"));
		}
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Result answer(Map params)
	{
		String op = String.valueOf(first(params, "op"));
		String service = first(params, "service");
		String name = first(params, "name");
		switch (op) {
		case "Ping":
			return Result.createSuccess();
		case "LaunchKernel":
			return launch(service, first(params, "link"), first(params, "username"));
		case "KillKernel":
			RemoteKernelInformation killed = (RemoteKernelInformation)m_kernels.remove(name);
			if (killed == null) {
				return unknownKernel(name);
			}
			// Only the record is removed and marked dead; no kernel process exists for it, so none
			// is stopped.
			killed.setState(new RemoteKernelState(RemoteKernelState.DEAD));
			return new KilledKernel(killed);
		case "KillAllKernels":
			boolean all = "yes".equals(first(params, "allservices"));
			if (!all && !m_services.contains(service)) {
				return unknownService(service);
			}
			List killedKernels = new ArrayList();
			for (Iterator it = m_kernels.values().iterator(); it.hasNext(); ) {
				RemoteKernelInformation rki = (RemoteKernelInformation)it.next();
				if (all || service.equals(rki.getDecorations().get("Service"))) {
					it.remove();
					rki.setState(new RemoteKernelState(RemoteKernelState.DEAD));
					killedKernels.add(new KilledKernel(rki));
				}
			}
			return new KilledKernels((KilledKernel[])killedKernels.toArray(new KilledKernel[0]));
		case "GetServerProperties":
			return new ServerPropertiesResult(serverProperties());
		case "GetKernelInfo":
			return kernelResult(name);
		case "GetKernelsInfo":
			List names = (List)params.getOrDefault("name", new ArrayList());
			KernelResult[] results = new KernelResult[names.size()];
			for (int i = 0; i < results.length; i++) {
				results[i] = kernelResult((String)names.get(i));
			}
			return new KernelResults(results);
		case "ListServices":
			return new ServiceListResult((String[])m_services.toArray(new String[0]));
		case "ListServicesWithProperties":
		case "GetLicenseInfo":
			Map texts = new LinkedHashMap();
			for (Iterator it = m_services.iterator(); it.hasNext(); ) {
				String svc = (String)it.next();
				texts.put(svc, op.equals("GetLicenseInfo")
					? propertiesText(svc, Arrays.asList("LicenseState", "MathId", "KernelNumber").iterator())
					: propertiesText(svc, serviceConfiguration(svc).getPropertyNames()) + "\nKernelsRunning=" + kernelsOf(svc));
			}
			return new ServicePropertiesMapResult(texts);
		case "ListKnownDnssdServices":
			return new DiscoveredServiceListResult(m_directory == null ? null : m_directory.get());
		case "GetDnssdInfo":
			DiscoveredService self = (m_directory == null) ? null : m_directory.find(m_url);
			return (self == null) ? new Result("NotAdvertised", "This agent has not seen itself through DNS-SD") : new DiscoveredServiceResult(self);
		case "RegisterDnssdListener":
		case "UnregisterDnssdListener":
			String type = first(params, "callbacktype");
			String target = first(params, "http".equals(type) ? "url" : "linkname");
			if (target == null || !("http".equals(type) || "mathlink".equals(type))) {
				return new Result("BadListener", "callbacktype=http with url, or callbacktype=mathlink with linkname");
			}
			if (op.startsWith("Register")) {
				m_dnssdListeners.add(type + " " + target);
			} else if (!m_dnssdListeners.remove(type + " " + target)) {
				return new Result("UnknownListener", "No listener " + type + " " + target);
			}
			return Result.createSuccess();
		case "DnssdUpdated":
			String updated = first(params, "url");
			return (updated == null || updated.length() == 0) ? new Result("BadRequest", "DnssdUpdated needs url") : Result.createSuccess();
		case "InstallPasswords":
			InstallLicenseResult refused = new InstallLicenseResult();
			refused.setError("LicenseRefused", "The stand-in agent installs no licence");
			return refused;
		case "GetCPUHistory":
			double load = m_os.getCpuLoad();
			return new CPUHistoryResult(load < 0 ? new double[0] : new double[] {100 * load});
		default:
			return new Result("UnknownOperation", "No operation " + op);
		}
	}

	private Result launch(String service, String link, String username)
	{
		m_launchAttempts++;
		if (!m_services.contains(service)) {
			return unknownService(service);
		}
		String linkname = (link != null) ? link : (31000 + 2 * m_launchAttempts) + "@" + HOST + "," + (31001 + 2 * m_launchAttempts) + "@" + HOST;
		if (m_kernels.containsKey(linkname)) {
			return new Result("LinkInUse", "A kernel already uses the link " + linkname);
		}
		RemoteKernelInformation rki = new RemoteKernelInformation();
		rki.setLinkname(linkname);
		rki.setUrl(m_url);
		rki.setState(new RemoteKernelState(RemoteKernelState.AVAILABLE));
		rki.setLaunchDate(new Date());
		rki.addDecoration("Username", username);
		rki.addDecoration("Service", service);
		m_kernels.put(linkname, rki);
		m_successfulLaunches++;
		return new LaunchedKernel(rki);
	}

	private KernelResult kernelResult(String name)
	{
		RemoteKernelInformation rki = (RemoteKernelInformation)m_kernels.get(name);
		if (rki == null) {
			KernelResult unknown = new KernelResult();
			unknown.setError("UnknownKernel", "No kernel with the link name " + name);
			return unknown;
		}
		return new KernelResult(rki);
	}

	private ServerProperties serverProperties()
	{
		ServerProperties sp = new ServerProperties();
		sp.setContactURL(m_url);
		sp.setConfiguration(m_configuration);
		sp.setOperatingSystem(OperatingSystemConfiguration.instance().toString());
		sp.setOperatingSystemVersion(System.getProperty("os.version"));
		sp.setCPUArchitecture(m_os.getArch());
		sp.setProcessorCount(String.valueOf(m_os.getAvailableProcessors()));
		sp.setPhysicalMemory(m_os.getTotalMemorySize() / (1024 * 1024));
		sp.setUpTime(ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
		sp.setAgentVersion(m_props.getAppVersion());
		sp.setLaunchEnabled(m_configuration.getLaunchEnabled());
		ServiceConfiguration defaultService = serviceConfiguration(m_configuration.getDefaultService());
		sp.setDefaultServiceEnabled(defaultService.getEnabled());
		sp.setDefaultServiceLicenseState(defaultService.getLicenseState());
		sp.setDefaultServiceKernelNumber(defaultService.getKernelNumber());
		sp.setDefaultServiceMathematicaVersion(defaultService.getVersionNumber());
		sp.setTotalLaunchAttempts(m_launchAttempts);
		sp.setTotalSuccessfulLaunches(m_successfulLaunches);
		sp.setKernelsRunning((RemoteKernelInformation[])m_kernels.values().toArray(new RemoteKernelInformation[0]));
		return sp;
	}

	private ServiceConfiguration serviceConfiguration(String service)
	{
		return (ServiceConfiguration)m_serviceConfigurations.get(service);
	}

	/** The named properties of the service's configuration, one "Name=value" line each. */
	private String propertiesText(String service, Iterator names)
	{
		ServiceConfiguration config = serviceConfiguration(service);
		StringBuilder text = new StringBuilder();
		while (names.hasNext()) {
			String name = (String)names.next();
			text.append(text.length() == 0 ? "" : "\n").append(name).append('=')
				.append(config.getField(name).getWriter().toString(config.getPropertyObject(name)));
		}
		return text.toString();
	}

	private int kernelsOf(String service)
	{
		int count = 0;
		for (Iterator it = m_kernels.values().iterator(); it.hasNext(); ) {
			if (service.equals(((RemoteKernelInformation)it.next()).getDecorations().get("Service"))) {
				count++;
			}
		}
		return count;
	}

	private Result unknownKernel(String name)
	{
		return new Result("UnknownKernel", "No kernel with the link name " + name);
	}

	private Result unknownService(String service)
	{
		return new Result("UnknownService", "No service named " + service + "; services: " + m_services);
	}

	/** Each parameter name to the list of its values, in order. */
	private static Map parseQuery(String rawQuery)
	{
		Map params = new HashMap();
		String[] pairs = (rawQuery == null) ? new String[0] : rawQuery.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			String key = HtmlHelper.unescapeFromURL(eq < 0 ? pairs[i] : pairs[i].substring(0, eq));
			String value = (eq < 0) ? "" : HtmlHelper.unescapeFromURL(pairs[i].substring(eq + 1));
			((List)params.computeIfAbsent(key, k -> new ArrayList())).add(value);
		}
		return params;
	}

	private static String first(Map params, String name)
	{
		List values = (List)params.get(name);
		return (values == null) ? null : (String)values.get(0);
	}
}
