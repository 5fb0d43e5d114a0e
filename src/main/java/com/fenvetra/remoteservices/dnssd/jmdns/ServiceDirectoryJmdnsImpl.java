package com.fenvetra.remoteservices.dnssd.jmdns;

import ch.qos.logback.classic.Logger;

import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.jmdns.ServiceEvent;
import com.fenvetra.jmdns.ServiceInfo;
import com.fenvetra.jmdns.ServiceListener;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDirectoryBase;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * JmDNS-specific service directory, provided to the application by
 * ServiceDiscovery.createDirectory. It listens on the JmDNS responders
 * of its parent ServiceDiscoveryJmdnsImpl and keeps the discovered
 * services of one type in the directory.
 */
public class ServiceDirectoryJmdnsImpl extends ServiceDirectoryBase {
	private Logger m_logger = LogbackFactory.getLogger(this.getClass());

	private ServiceDiscoveryJmdnsImpl m_parent;

	private String m_domain = "local.";

	private String m_type;

	private ServiceListener m_svcListener = new JmdnsServiceListener();

	/**
	 * Creates a new ServiceDirectoryJmdnsImpl object browsing the default regtype.
	 */
	public ServiceDirectoryJmdnsImpl(ServiceDiscoveryJmdnsImpl parent)
	{
		this(
			parent,
			"", // domain is empty - will use "local."
			RemoteServicesProperties.instance().getServiceRegtype()
		);
	}


	/**
	 * Creates a new ServiceDirectoryJmdnsImpl object browsing a specific regtype.
	 */
	public ServiceDirectoryJmdnsImpl(
		ServiceDiscoveryJmdnsImpl parent,
		String regType
	) {
		this(
			parent,
			"", // domain is empty - will use "local."
			regType
		);
	}


	/**
	 * Creates a new ServiceDirectoryJmdnsImpl object for a specific domain and regtype.
	 *
	 * @param domain the domain; if null or empty, <code>local.</code> is used.
	 * @param regType is the registration type to browse for.
	 */
	public ServiceDirectoryJmdnsImpl(
		ServiceDiscoveryJmdnsImpl parent,
		String domain,
		String regType
	) {
		m_parent = parent;

		// validate domain
		if( domain != null && domain.length() > 0 ) {
			// Null or empty keeps the "local." default, so the one- and two-argument constructors
			// that pass "" browse "local.".
			m_domain = domain;
		}

		// A regtype without a trailing dot gets one, so "_http._tcp" with domain "local." becomes
		// "_http._tcp.local."; without it the type would read "_http._tcplocal.".
		if( !regType.endsWith(".") ) {
			regType += ".";
		}
		m_type = regType + m_domain;
	}

	/**
	 * Adds the same listener object to every responder under this directory's full type, so one
	 * directory hears every interface; a null list does nothing.
	 */
	public void registerListener(List responders) 
	{
		if(responders == null) {
			return;
		}

		Iterator it = responders.iterator();
		JmDNS jmdns;
		while(it.hasNext()) {
			jmdns = (JmDNS)it.next();
			jmdns.addServiceListener(
				m_type, 
				m_svcListener
			);
		}
	}

	/**
	 * Has to be given the same responders and the same listener instance that registerListener
	 * used, or the JmDNS objects go on calling this directory.
	 */
	public void unregisterListener(List responders)
	{
		if(responders == null) {
			return;
		}

		Iterator it = responders.iterator();
		JmDNS jmdns;
		while(it.hasNext()) {
			jmdns = (JmDNS)it.next();
			jmdns.removeServiceListener(
				m_type, m_svcListener
			);
		}
	}

	/**
	 * Gets the domain we're working with.
	 */
	public String getDomain()
	{
		return m_domain;
	}


	/**
	 * Gets the type (regtype + domain) we're browsing for.
	 */
	public String getType()
	{
		return m_type;
	}

	/**
	 * Gets the service listener this directory will use in its JmDNS objects.
	 */
	public ServiceListener getServiceListener()
	{
		return m_svcListener;
	}

	/**
	 * Jmdns specific implementation of ServiceListener
	 */
	class JmdnsServiceListener implements ServiceListener {

		/**
		 * One daemon timer per listener means resolve requests run one after another on a single
		 * thread, and that thread does not keep the process alive.
		 */
		private Timer m_resolveTimer = new Timer(true); // use daemon thread

		public JmdnsServiceListener() 
		{
		}

		/**
		 * Return true if the event should be ignored due to active shutdown or renewal.
		 */
		private boolean shouldIgnoreEvent(ServiceEvent evt)
		{
			if(evt == null) {
				return ignoredEvent("Null ServiceEvent");
			}

			// Events that arrive during RENEWING or SHUTDOWN are dropped, because the directory is
			// being cleared and its listener is moving to other responders.
			if(!(m_parent.isRunning())) {
				return ignoredEvent("ServiceDirectory not in a running state (probably " + m_parent.getStateText() + ")");
			}

			// A responder that has been closed or replaced by renew can still deliver late events;
			// dropping them keeps stale services out of the directory.
			if(!(m_parent.isResponderInUse(evt.getDNS()))) {
				return ignoredEvent("discarded responder " + evt.getDNS());
			}

			return false;
		}

		/**
		 * Logs a DEBUG message saying the event is ignored, and returns true.
		 */
		private boolean ignoredEvent(String msg)
		{
			m_logger.debug("Ignoring event: " + msg);
			return true;
		}

		/**
		 * A service has been added.
		 */
		public void serviceAdded(ServiceEvent evt) {
			if(shouldIgnoreEvent(evt)) {
				return;
			}

			logEvent("Added", evt);

			JmDNS jmdns = evt.getDNS();
			String name = evt.getName();
			String type = evt.getType();

			// do an asynchronous request so as to respond sooner
			TimerTask requestResolveTask = new ResolveTask(jmdns, type, name);
			// The resolve is handed to the timer so the JmDNS callback thread returns at once; the
			// result arrives later through serviceResolved.
			m_resolveTimer.schedule(requestResolveTask, 0);
		}

		/**
		 * ResolveTask does the requestServiceInfo asynchronously,
		 * with a short timeout.
		 */
		class ResolveTask extends TimerTask
		{
			private JmDNS m_jmdns;
			private String m_type;
			private String m_name;

			/**
			 * Construct the object with the parameters needed
			 * to call requestServiceInfo in a Timer thread.
			 */
			public ResolveTask(JmDNS jmdns, String type, String name)
			{
				m_jmdns = jmdns;
				m_type = type;
				m_name = name;
			}

			/**
			 * Perform the asynchronous requestServiceInfo.
			 * When this triggers, it will cause serviceResolved
			 * to be called with the result.
			 */
			public void run()
			{
				// A one millisecond wait lets requestServiceInfo send the query and return almost
				// at once; the answer comes back as a serviceResolved event, not as a return
				// value.
				int waitTimeMillis = 1;
				m_jmdns.requestServiceInfo(m_type, m_name, waitTimeMillis);
			}

		}

		/**
		 * A service has been removed.
		 */
		public void serviceRemoved(ServiceEvent evt) {
			if(shouldIgnoreEvent(evt)) {
				return;
			}

			logEvent("Removed", evt);

			String name = evt.getName();
			// Matched by service name, type and domain, as gotResolvedServiceInfo stored it.
			DiscoveredService svc = find(name, getRegType(evt.getType(), m_domain), m_domain);
			if(svc == null) {
				m_logger.warn("serviceRemoved but not found by name \"" + name + "\", not removing any service.");
			} else {
				removeDynamic(svc);
			}
		}

		/**
		 * A service info request has resolved a service added via serviceAdded.
		 */
		public void serviceResolved(ServiceEvent evt) {
			if(shouldIgnoreEvent(evt)) {
				return;
			}

			logEvent("Resolved", evt);

			ServiceInfo info = evt.getInfo();
			gotResolvedServiceInfo(info);
		}

		/**
		 * Deal with the resolved service info, including or
		 * modifying it in the directory.
		 */
		private void gotResolvedServiceInfo(ServiceInfo info)
		{
			// The directory's own domain is used, not one parsed from the event, and it is what
			// gets stripped from the type.
			DiscoveredService svc = createService(m_domain, info);
			if(svc == null) {
				return;
			}
			addDynamic(svc);
		}


		/**
		 * Log a service event message at INFO level and
		 * return it so callers can make other calls with 
		 * the same text.
		 */
		private String logEvent(String eventName, ServiceEvent evt)
		{
			String eventDescription =
				"service" + eventName + " on " + 
				getIdentifyingText(evt.getDNS()) +
				": name=" + evt.getName() +
				" type=" + evt.getType() +
				" info=" + evt.getInfo()
			;
			m_logger.info(eventDescription);
			return eventDescription;
		}
	}

	/**
	 * Gets an identifying tag for JmDNS objects, since by hostname might not be enough.
	 * This helps the debug logs when there are multiple interfaces listened on,
	 * or anytime we have multiple JmDNS objects.
	 * @param jmdns the JmDNS object to identify
	 * @return the identifying tag.
	 */
	private static String getIdentifyingText(JmDNS jmdns)
	{
		// The host name alone cannot tell responders apart when several interfaces share a host,
		// so the interface address is added; an IOException only changes the text and never fails
		// the caller.
		String retval = jmdns.getHostName();

		try {
			InetAddress addr = jmdns.getInterface();
			retval += " (" + addr + ")";
		} catch (IOException exn) {
			retval += " (error getting IP address)";
			LogbackFactory.getLogger(ServiceDirectoryJmdnsImpl.class).debug(
				"Error getting IP address on responder " + jmdns + ": " + exn
			);
		}

		return retval;
	}

	/**
	 * Create a new service object from the JmDNS service info.
	 * @param domain the domain portion to strip from the type when constructing the regtype
	 * @param info the parsed service information
	 * @return the new object for this service, filled in appropriately, or null if info is null.
	 */
	private DiscoveredService createService(String domain, ServiceInfo info)
	{
		if(info == null) {
			return null;
		}

		DiscoveredService svc = new DiscoveredService();
		svc.setDomain(domain);

		String regtype = getRegType(info.getType(), domain);
		svc.setRegtype(regtype);

		svc.setServiceName(info.getName());
		svc.setPort(info.getPort());
		svc.setTxtProperties(getTxtProperties(info));
		svc.setResolvedInetInfo(info.getInetAddress());

		return svc;
	}

	/**
	 * Converts a jmdns.ServiceInfo's type into a regtype.
	 * @param jmdnsType for example "_websvc._tcp.local."
	 * @param domain for example "local."
	 * @return the regtype, for example "_websvc._tcp."
	 */
	private static String getRegType(String jmdnsType, String domain)
	{
		String dotDomain = "." + domain;
		// lastIndexOf matches the domain at the end of the type, not an earlier ".local." inside
		// it; when the domain is absent, the type is returned whole.
		int dotDomainIdx = jmdnsType.lastIndexOf(dotDomain);
		if(dotDomainIdx < 0) {
			return jmdnsType;
		}

		// For "_websvc._tcp.local." and "local.", ".local." is found at index 12, so
		// substring(0,13) gives "_websvc._tcp.", keeping the dot.
		String regType = jmdnsType.substring(0, dotDomainIdx+1); // +1 for trailing dot
		return regType;
	}


	/**
	 * Gets name-value pairs from a ServiceInfo, with all values as Strings,
	 * so they can flow through DiscoveredService without exposing JmDNS types.
	 */
	public static Properties getTxtProperties(ServiceInfo info)
	{
		Properties txtProperties = new Properties();

		Enumeration en = info.getPropertyNames();
		String name, value;

		while(en.hasMoreElements()) {

			name = (String)en.nextElement();
			value = info.getPropertyString(name);
			txtProperties.setProperty(name, value);
		}

		return txtProperties;
	}

	/**
	 * {@inheritDoc}
	 */
	public void reconfirm(DiscoveredService svc)
	{
		m_parent.reconfirmRecord(svc);
	}
}
