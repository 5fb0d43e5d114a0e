package com.fenvetra.remoteservices.dnssd.jmdns;

import ch.qos.logback.classic.Logger;

import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDirectory;
import com.fenvetra.remoteservices.dnssd.ServiceDiscovery;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrar;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is a Jmdns implementation of the com.fenvetra.remoteservices.dnssd
 * interface layer.
 *
 * <p>This creates one JmDNS object per non-loopback IPv4 address of the local
 * network interfaces, or a single default one if none is found.
 *
 * <p>Directories and registrars can only be created while this object is in
 * the running state.
 */

public class ServiceDiscoveryJmdnsImpl implements ServiceDiscovery {

	private Logger m_logger = LogbackFactory.getLogger(this.getClass());

	/**
	 * FIRST_STATE..LAST_STATE cover the four states 0 to 3; CONSTRUCTING shares the value 0 with
	 * FIRST_STATE.
	 */
	public static final int FIRST_STATE = 0;
	public static final int CONSTRUCTING = 0;
	public static final int RUNNING = 1;
	public static final int RENEWING = 2;
	public static final int SHUTDOWN = 3;
	public static final int LAST_STATE = SHUTDOWN;
	public static final int NUM_STATES = LAST_STATE + 1;

	private int m_state = CONSTRUCTING;
	/**
	 * This counter rises on every state change and tags the log lines of one shutdown or renew,
	 * for example "renew-3".
	 */
	private long m_stateGenerationNumber = 0;

	/**
	 * The responders on the network, internally synchronized.
	 */
	private ResponderCollection m_responders;

	/**
	 * Set of directories created by this object.
	 */
	private Set m_directories = Collections.synchronizedSet(new HashSet());


	/**
	 * Constructs an instance, creating the responders and entering the running state.
	 */
	public ServiceDiscoveryJmdnsImpl() throws IOException
	{
		m_responders = createResponders();
		changeState(RUNNING);
	}

	private ResponderCollection createResponders()
	{
		ResponderCollection responders = new ResponderCollection();

		try {
			Enumeration nics = NetworkInterface.getNetworkInterfaces();
			while(nics.hasMoreElements()) {
				NetworkInterface nic = (NetworkInterface)nics.nextElement();
				Enumeration addrs = nic.getInetAddresses();
				while(addrs.hasMoreElements()) {
					InetAddress addr = (InetAddress)addrs.nextElement();
					// only non-loopback IPv4 addresses get a responder
					if(
						!(addr.isLoopbackAddress()) && !(Inet6Address.class.isAssignableFrom(addr.getClass()))
					) {
						try {
							JmDNS jmdns = new JmDNS(addr);
							responders.add(jmdns, nic);
							m_logger.debug(
								"Created a JmDNS for address " + addr +
								", the jmdns is (currently) bound to hostname " +
								jmdns.getHostName()
							);
						} catch(IOException ioexn) {
							// A failure on one address is only logged, so the remaining addresses
							// still get their responders.
							m_logger.debug(
								"Exception creating JmDNS instance for interface " +
								addr + ": " + ioexn
							);
						}
					} else {
						String loopbackVersusIpv6 = (addr.isLoopbackAddress()? "loopback address" : "IPv6 address");
						m_logger.debug(
							"Skipping " + loopbackVersusIpv6 + " " + addr + " while creating JmDNS instances"
						);
					}
				}
			}

			// Nothing else guarantees a responder exists, so an empty result falls back to one
			// default JmDNS.
			if(responders.size() == 0) {
				// the responders can't be empty, so add the default behavior
				JmDNS jmdns = new JmDNS();
				responders.add(jmdns, NetworkInterface.getByInetAddress(jmdns.getInterface()));
				m_logger.info(
					"No acceptable network interfaces found, using a single default JmDNS bound to " +
					jmdns.getHostName()
				);
			}

		} catch(IOException ioexn) {
			// An IOException here is only logged and the collection is returned as it stands,
			// which can be empty.
			m_logger.error("createResponders: " + ioexn);
		}

		return responders;
	}

	class ResponderCollection
	{
		private HashSet m_jmdnsObjects = new HashSet();

		/**
		 * Maps each interface name to a HashSet of the responders on that interface, so a
		 * registrar can be limited to one interface.
		 */
		private HashMap m_networkInterfaceMap = new HashMap();

		public ResponderCollection()
		{
		}

		public synchronized int size()
		{
			int size = m_jmdnsObjects.size();
			return size;
		}

		/**
		 * Callers get a copy, so they can loop over it without holding this lock while clear or
		 * replace run.
		 */
		public synchronized List getRespondersSnapshot()
		{
			// shallow copy here
			ArrayList list = new ArrayList(m_jmdnsObjects);
			return list;
		}

		public synchronized boolean add(JmDNS jmdns)
		{
			return add(jmdns, null);
		}

		public synchronized boolean add(JmDNS jmdns, NetworkInterface nic)
		{
			boolean wasAdded = m_jmdnsObjects.add(jmdns);

			if(nic != null) {
				String nicName = nic.getName();
				Set nicSet = obtainRespondersForInterface(nicName);
				nicSet.add(jmdns);
			}

			return wasAdded;
		}

		/**
		 * This creates and stores an empty set the first time a name is seen, so asking about an
		 * unknown interface leaves an empty entry behind.
		 */
		private synchronized Set obtainRespondersForInterface(String interfaceName)
		{
			HashSet retval = null;
			Object value = m_networkInterfaceMap.get(interfaceName);
			if(value instanceof HashSet) {
				retval = (HashSet)value;
			} else {
				// got null back from get, construct a new value and put it in
				retval = new HashSet();
				m_networkInterfaceMap.put(interfaceName, retval);
			}
			return retval;
		}

		/**
		 * A null interface name means all responders; an unknown name gives an empty list, so the
		 * registrar then registers nowhere.
		 */
		public synchronized List getRespondersForInterface(String interfaceName)
		{
			List responderList;
			if(interfaceName == null) {
				responderList = getRespondersSnapshot();
			} else {
				Set responderSet = obtainRespondersForInterface(interfaceName);
				responderList = new ArrayList(responderSet);
			}
			return responderList;
		}

		/**
		 * This adopts the other collection's internal sets, not copies of them, so the other
		 * collection must not be used once this returns.
		 */
		public synchronized void replace(ResponderCollection that)
		{
			this.m_jmdnsObjects = that.m_jmdnsObjects;
			this.m_networkInterfaceMap = that.m_networkInterfaceMap;
		}

		public synchronized boolean isRegistered(JmDNS jmdns)
		{
			boolean isRegistered = m_jmdnsObjects.contains(jmdns);
			return isRegistered;
		}

		public synchronized void clear()
		{
			m_jmdnsObjects.clear();
			m_networkInterfaceMap.clear();
		}
	}
	
	public ServiceRegistrar createRegistrar() 
	{
	    return createRegistrar(null);
	}
	
	public ServiceRegistrar createRegistrar(String networkInterface) 
	{
		if(!isRunning()) {
			m_logger.warn(
				"createRegistrar(" + networkInterface + ") returning null because ServiceDiscovery was not running (probably in " + getStateText() + " state)"
			);
			return null;
		}
		// The registrar keeps this list as it is now; after a renew it still holds the responders
		// renew closed.
		List responders = m_responders.getRespondersForInterface(networkInterface);
		ServiceRegistrar sr = new ServiceRegistrarJmdnsImpl(responders);
		return sr;
	}
	
	public ServiceDirectory createDirectory() 
	{
		String regType = RemoteServicesProperties.instance().getServiceRegtype();
		return createDirectory(regType);
	}
	
	public ServiceDirectory createDirectory(String regType) 
	{
		String domain = "local.";
		return createDirectory(domain, regType);
	}
	
	public ServiceDirectory createDirectory(String domain, String regType) 
	{
		if(!isRunning()) {
			m_logger.warn(
				"createDirectory(\"" + domain + "\", \"" + regType + "\") returning null because ServiceDiscovery was not running (probably in " + getStateText() + " state)"
			);
			return null;
		}

		ServiceDirectoryJmdnsImpl sd = new ServiceDirectoryJmdnsImpl(this, domain, regType);
		// Listener registration uses the responders present at this moment; directories created
		// later are handled by their own call here, and renew re-registers every directory.
		List responders = m_responders.getRespondersSnapshot();
		sd.registerListener(responders);
		m_directories.add(sd);
		return sd;
	}

	/** 
	 *	Returns true if in RUNNING state.
	 */
	public boolean isRunning() 
	{
		boolean retval = ( getState() == RUNNING );
		return retval;
	}


	/** 
	 *	Returns true if in SHUTDOWN state.
	 */
	public boolean isShutdown() 
	{
		boolean retval = ( getState() == SHUTDOWN );
		return retval;
	}

	/**
	 * Closes all responders and clears all directories, moving from the
	 * running state to the shutdown state. Does nothing if not running.
	 */
	public void shutdown()
	{
		long generationNumber;
		// The check and the state change are one step, so a concurrent shutdown or renew cannot
		// pass the check as well.
		synchronized(this) {
			if(!isRunning()) {
				m_logger.info(
					"shutdown returning immediately in non-running state (probably " + getStateText() + ")"
				);
				return;
			}

			// The state moves to SHUTDOWN before anything is torn down, so listener events arriving
			// during teardown are ignored by shouldIgnoreEvent.
			generationNumber = changeState(SHUTDOWN);
		}

		String id = "shutdown-" + generationNumber;

		List oldResponders;

		// Snapshot and clear happen under one lock, so no caller can see a responder list that is
		// half cleared.
		synchronized(m_responders) {
			oldResponders = m_responders.getRespondersSnapshot();
			m_responders.clear();
		}

		List directories = getDirectoriesSnapshot();

		// Listeners are removed before the close calls, so closing does not send removal events
		// into the directories.
		unregisterDirectoriesFromResponders(oldResponders, directories);

		JmDNS jmdns;
		Iterator it = oldResponders.iterator();
		while(it.hasNext()) {
			jmdns = (JmDNS)it.next();

			String jmdnsText = jmdns + " on " + jmdns.getHostName();
			m_logger.info(id + ": about to close " + jmdnsText);
			jmdns.close();
			m_logger.info(id + ": closed " + jmdnsText);
		}

		clearDirectories(id, directories);
	}

	/**
	 * {@inheritDoc}
	 */
	public void renew() 
	{
		long generationNumber;
		// As in shutdown, the check and the state change are one step.
		synchronized(this) {
			if(!isRunning()) {
				m_logger.info(
					"renew returning immediately in non-running state (probably " + getStateText() + ")"
				);
				return;
			}

			// RENEWING makes the directories ignore events, and createDirectory and createRegistrar
			// return null until the RUNNING step below.
			generationNumber = changeState(RENEWING);
		}

		String id = "renew-" + generationNumber;

		List oldResponders;

		synchronized(m_responders) {
			oldResponders = m_responders.getRespondersSnapshot();
			m_responders.clear();
		}

		List directories = getDirectoriesSnapshot();

		unregisterDirectoriesFromResponders(
			oldResponders, directories
		);

		
		// like shutdown(), but the responders are closed in the background
		Iterator it = oldResponders.iterator();
		while(it.hasNext()) {
			JmDNS jmdns = (JmDNS)it.next();
			String jmdnsText = jmdns + " on " + jmdns.getHostName();

			// Each close runs on its own daemon timer, so renew does not wait for slow closes
			// before building the new responders.
			new Timer(true).schedule(
				new TimerTask()
				{
					public void run()
					{
						m_logger.info(
							id + ": about to close " + jmdnsText
						);
						jmdns.close();
						m_logger.info(id + ": closed " + jmdnsText);
					}
				},
				0
			);
		}

		// New responders are built before the directories are cleared and before the swap, keeping
		// the time without responders short.
		ResponderCollection newResponders = createResponders();

		clearDirectories(id, directories);

		// This swaps the contents in place, so other code holding m_responders sees the new set
		// without taking a new reference.
		m_responders.replace(newResponders);

		// RUNNING must be set before the listeners are added again; otherwise the first events
		// from the new responders would be ignored.
		changeState(RUNNING);

		// The snapshot is taken from m_responders, under the lock that a shutdown clears it with;
		// newResponders shares its sets but not its lock.
		registerDirectoriesWithResponders(
			m_responders.getRespondersSnapshot(),
			directories
		);

	}

	private void clearDirectories(String id, List directories)
	{
		Iterator dirspot = directories.iterator();
		ServiceDirectoryJmdnsImpl dir;
		int count = 0;
		while(dirspot.hasNext()) {
			dir = (ServiceDirectoryJmdnsImpl)dirspot.next();
			// numbered for the logs
			String dirId = "dir#" + count + ": " + dir;
			m_logger.info(id + ": about to clear " + dirId);
			dir.clear();
			m_logger.info(id + ": cleared " + dirId);
			count++;
		}
	}

	private void unregisterDirectoriesFromResponders(
		List oldResponders,
		List directories
	) {
		Iterator dirspot = directories.iterator();
		ServiceDirectoryJmdnsImpl dir;
		while(dirspot.hasNext()) {
			dir = (ServiceDirectoryJmdnsImpl)dirspot.next();
			dir.unregisterListener(oldResponders);
		}
	}

	private void registerDirectoriesWithResponders(
		List newResponders,
		List directories
	) {
		Iterator dirspot = directories.iterator();
		ServiceDirectoryJmdnsImpl dir;
		while(dirspot.hasNext()) {
			dir = (ServiceDirectoryJmdnsImpl)dirspot.next();
			dir.registerListener(newResponders);
		}
	}

	/**
	 * Gets a shallow copy of the current m_directories, for looping on
	 * without holding the lock on the set.
	 * @return a snapshot of the open directories.
	 */
	private List getDirectoriesSnapshot()
	{
		List snapshot;
		synchronized(m_directories) {
			snapshot = new ArrayList(m_directories);
		}
		return snapshot;
	}

	public boolean isResponderInUse(JmDNS responder)
	{
		boolean contains = m_responders.isRegistered(responder);
		return contains;
	}

	/**
	 * Gets the current state, for informational purposes and for
	 * package-friendly implementations to avoid calling things
	 * while not running or shut down, etc.
	 */
	public int getState()
	{
		synchronized(this) { 
			return m_state;
		}
	}

	/**
	 * Gets the current state as a text string.	 
	 */
	public String getStateText()
	{
		synchronized(this) {
			String s;
			switch(m_state) {
				case CONSTRUCTING:
					return "CONSTRUCTING";
				case RUNNING:
					return "RUNNING";
				case RENEWING:
					return "RENEWING";
				case SHUTDOWN: 
					return "SHUTDOWN";
				default:
					s = "Unknown(" + m_state + ")";
					break;
			}
			return s;
		}
	}

	/**
	 * Set the new state.
	 * @return a number that is unique to this generation,
	 * mostly for debugging purposes.
	 */
	private long changeState(int newState)
	{
		long retval;
		synchronized(this) { 
			m_state = newState;
			m_stateGenerationNumber++;
			retval = m_stateGenerationNumber;
		}
		return retval;
	}

	/**
	 * Reconfirm an individual record on all current responders,
	 * in a background thread.
	 */
	public void reconfirmRecord(final DiscoveredService svc)
	{
		if(svc == null) {
			return;
		}

		final String name = svc.getServiceName();
		final String type = svc.getRegtype();
		final String domain = svc.getDomain();

		// The regtype must end in a dot and the domain must be given, e.g. "_http._tcp." +
		// "local."; the rest of this class builds types the same way.
		final String fqType = type + domain;

		// use the most up to date list of responders
		final List responders = m_responders.getRespondersSnapshot();

		TimerTask reconfirmTask = new TimerTask()
		{
			public void run() 
			{
				// reconfirmation should go on all interfaces
				Iterator it = responders.iterator();
				JmDNS jmdns;
				while(it.hasNext()) {
					jmdns = (JmDNS)it.next();
					m_logger.debug("Reconfirming " + svc);
					jmdns.reconfirmServiceInfo(fqType, name);
					m_logger.debug("Reconfirmed " + svc);
				}
			}
		};

		// a daemon timer so it doesn't keep the process alive
		new Timer(true).schedule(reconfirmTask, 0);
	}

}
