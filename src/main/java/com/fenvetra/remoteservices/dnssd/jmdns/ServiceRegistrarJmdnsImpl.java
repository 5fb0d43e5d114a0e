package com.fenvetra.remoteservices.dnssd.jmdns;

import ch.qos.logback.classic.Logger;

import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.jmdns.ServiceInfo;
import com.fenvetra.remoteservices.dnssd.ServiceDirectoryBase;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrar;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Provides the Registrar API by using jmDNS to register the
 * service on each of the given responders.
 * Applications should obtain one through ServiceDiscovery.createRegistrar.
 */
public class ServiceRegistrarJmdnsImpl implements ServiceRegistrar
{
	private List m_responders;

	private Logger m_logger = LogbackFactory.getLogger(
		this.getClass()
	);

	// matches dots and backslashes, which get escaped in service names
	private Pattern m_escapePattern = Pattern.compile("[.\\\\]");

	/**
	 * Construct a ServiceRegistrarJmdnsImpl object using the supplied
	 * responders for each service it registers.
	 * @param responders list of jmdns responders to respond.
	 */
	public ServiceRegistrarJmdnsImpl(List responders)
	{
		m_responders = responders;
	}

	/**
	 * Register a service in the <code>local.</code> domain.
	 * @param regType the service type, such as "_xmlrpc._tcp".
	 * @param port the port number.
	 * @param txtProps properties of the resource being registered.
	 * @param listener called when the registration is successful or not.
	 * @return true.
	 */
	public boolean register(
		String regType,
		String serviceName,
		int port,
		Properties txtProps,
		ServiceRegistrationListener listener
	) {
		String domain = "local.";
		return register(
			domain,
			regType,
			serviceName,
			port,
			txtProps,
			listener
		);
	}

	/**
	 * Register a service over the network on every responder, using the given
	 * domain, regtype, port, and an optional name. The registrations
	 * run in a background thread.
	 * @param domain the domain, such as <code>local.</code>.
	 * @param regType must not be null.
	 * A regtype is an IANA service type with a protocol appended,
	 * like "_http._tcp".
	 * @param serviceNameArg if null or empty, a name is derived from the
	 * local host name; dots and backslashes in it are escaped.
	 * @param port is the port number to which clients should connect.
	 * @param txtRecord name-value pairs for the TXT record.
	 * @param listener called when each registration is successful or not.
	 * @return true.
	 */
	public boolean register(
		final String domain,
		String regType,
		final String serviceNameArg,
		final int port,
		final Properties txtRecord,
		final ServiceRegistrationListener listener
	) {

		// The dot is added so that type and domain join as "_http._tcp.local."; a null regType
		// throws here.
		if( !regType.endsWith(".") ) {
			regType += ".";
		}

		final String regTypeWithDomain = regType + domain;

		final String serviceName = normalizeServiceName(
			serviceNameArg
		);

		// Each "." or "\" gets a backslash in front, so "my.host" is registered as "my\.host" and
		// is not read as separate DNS labels.
		final String escapedServiceName = m_escapePattern.matcher(serviceName).replaceAll("\\\\$0");

		final int weight = 0;
		final int priority = 0;

		// register on all responders
		Iterator it = m_responders.iterator();
		// A single daemon timer runs the registrations one by one, so register returns before any
		// of them is done and does not keep the process alive; the last of them cancels the timer,
		// so its thread ends.
		final Timer timer = new Timer(
			true // daemon thread
		);
		final int[] registrationsLeft = { m_responders.size() };
		if( registrationsLeft[0] == 0 ) {
			timer.cancel();
		}
		while(it.hasNext()) {
			final JmDNS jmdns = (JmDNS)it.next();

			// Each responder is given its own ServiceInfo instead of sharing one between the JmDNS
			// objects.
			final ServiceInfo svcinfo = new ServiceInfo(
				regTypeWithDomain,
				escapedServiceName,
				port,
				weight,
				priority,
				txtRecord
			);

			TimerTask task = new TimerTask() {
				public void run() {
					try {
						jmdns.registerService(svcinfo);
						// The listener is told once per responder, success or failure, so three
						// responders give three callbacks.
						listener.serviceRegistered();
					} catch(IOException exn) {
						m_logger.error("Unable to register " + svcinfo.getType() + " service", exn);
						listener.serviceRegistrationFailed(exn.toString());
					} finally {
						synchronized(registrationsLeft) {
							if( --registrationsLeft[0] == 0 ) {
								timer.cancel();
							}
						}
					}
				}
			};

			timer.schedule(task, 0);
		}

		// The result is always true because registration happens later; outcomes come only through
		// the listener.
		return true;
	}

	/**
	 * Returns the given service name, or one derived from the local
	 * host name if it is null or empty.
	 */
	private String normalizeServiceName(String serviceName) 
	{
		if( serviceName == null || serviceName.length() <= 0 ) {
			String hostname;
			try {
				InetAddress localAddress = InetAddress.getLocalHost();
				hostname = ServiceDirectoryBase.getLocalHostname(
					localAddress.getHostName()
				);
			} catch(UnknownHostException uhexn) {
				// If the local host cannot be looked up, the name falls back to "localhost" and
				// registration still goes ahead.
				hostname = "localhost";
				m_logger.warn(
					"Unable to get local host object for deriving service name, using \"" + hostname + "\"",
					uhexn
				);
			}
			return hostname;
		} else {
			return serviceName;
		}
	}
}
