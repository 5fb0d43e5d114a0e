/*
 * Holds the manager's global settings as bean-style properties and registers a subset of them as
 * fields of the Configuration base. Each property is a field with a get or is method and a setter,
 * and may have describeX and validateX methods, which PropertyField finds by name. Setting
 * DefaultService or either hardware monitor value notifies the listeners held on that property's
 * PropertyField. getAsExpr uses a getter list cached once per class and hands those getters, with
 * this instance, to MathLinkHelper.mkRuleList to build an expression.
 */
package com.fenvetra.remoteservices;

import com.fenvetra.jlink.Expr;
import com.fenvetra.remoteservices.net.IPMask;
import com.fenvetra.remoteservices.util.GetterRepository;
import com.fenvetra.remoteservices.util.HtmlHelper;
import com.fenvetra.remoteservices.util.MathLinkHelper;
import com.fenvetra.remoteservices.util.MethodFilter;

import java.lang.reflect.Method;
import java.net.URL;

/**
 * ManagerConfiguration encapsulates the representation of a variety of global parameters of the
 * manager.  It can be associated with a file.
 */
public class ManagerConfiguration extends Configuration 
{
	private boolean m_launchEnabled = true;
	/**
	 * Read from the shared RemoteServicesProperties instance each time a configuration is
	 * constructed, so it reflects those properties at that moment rather than a fixed constant.
	 */
	private String m_defaultKernelCommand = RemoteServicesProperties.instance().getDefaultKernelCommand();
	private String m_defaultService = "General";
	private boolean m_DNSSDRegistrationEnabled = true;
	/**
	 * Holds "All" or a comma-separated list of interface names; the setter turns null or blank
	 * input back into "All".
	 */
	private String m_DNSSDRegistrationInterfaces = "All";
	private String m_DNSSDImplementation = "";
	private int m_port = 0;
	private String m_contactURL = "";
	private String m_beacons = "";
	private String m_IPFilter = "";
	private boolean m_hardwareMonitorEnabled = false;
	/**
	 * Milliseconds between hardware polls, as describeHardwareMonitorPollPeriod states.
	 */
	private long m_hardwareMonitorPollPeriod = 5000;

	public
	ManagerConfiguration()
	{
		this(null);
	}

	public 
	ManagerConfiguration(String filename)
	{
		// Fields must be registered after super(filename) and before finishedRegistration(); a
		// field added after that call is found by getField but is not listed, loaded or saved.
		super(filename);
		// Beacons, HardwareMonitorEnabled and HardwareMonitorPollPeriod are not registered in this
		// list, which is why their listener methods must tolerate a missing field.
		addField("m_launchEnabled");
		addField("m_defaultKernelCommand");
		addField("m_defaultService");
		addField("m_IPFilter", new String[] {"IpFilter"});
		addField("m_DNSSDRegistrationEnabled", new String[] {"DnssdRegistrationEnabled"});
		addField("m_DNSSDRegistrationInterfaces", new String[] {"DnssdRegistrationInterfaces"});
		addField("m_DNSSDImplementation", new String[] {"DnssdImplementation"});
		addField("m_port");
		addField("m_contactURL", new String[] {"ContactUrl"});
		finishedRegistration();
		setFilename(filename);
	}

	/**
	 * Runs the inherited command-line handling against a newly built configuration that has no
	 * file name.
	 */
	public static void
	main(String[] args)
	{
		ManagerConfiguration config = new ManagerConfiguration();
		commandLineMain(config, args);
	}

	public String
	describeDefaultKernelCommand()
	{
		return "This value gets used as the initial value of KernelCommand of a new service.";
	}

	public String
	getDefaultKernelCommand()
	{
		return m_defaultKernelCommand;
	}
	
	public void
	setDefaultKernelCommand(String defaultKernelCommand)
	{
		m_defaultKernelCommand = defaultKernelCommand;
	}

	public String
	getDefaultService()
	{
		return m_defaultService;
	}
	
	public void
	setDefaultService(String defaultService)
	{
		// The old value is captured before the assignment so listeners receive both the previous
		// value and the normalized new one.
		String oldValue = getDefaultService();
		m_defaultService = normalizeToEmptyString(defaultService);
		PropertyField field = getFieldAndLogIfNotFound("DefaultService");
		// The field may not be registered yet, so tolerate a null field here.
		if (field != null){
		   field.notifyListenersOfPropertyChange(oldValue, m_defaultService);
	    }
	}
	
	public String
	describeDefaultService()
	{
		return "Identify the service to use as the default.  If this option is not present, the first service loaded will be the default.";
	}

	public void
	addDefaultServiceChangeListener(ConfigurationPropertyListener listener)
	{
		PropertyField pf = getFieldAndLogIfNotFound("DefaultService");
		// The field may not be registered yet, so tolerate a null field here.
		if (pf != null) {
		  pf.addListener(listener);
		}
	}

	public boolean
	getLaunchEnabled()
	{
		return m_launchEnabled;
	}
	
	public void
	setLaunchEnabled(boolean launchEnabled)
	{
		m_launchEnabled = launchEnabled;
	}	
	
	public String
	describeLaunchEnabled()
	{
		return "Allow kernels to be launched";
	}

	public int
	getPort()
	{
		return m_port;
	}
	
	public void
	setPort(int port)
	{
		m_port = port;
	}
	
	public String
	describePort()
	{
		return "The HTTP port number that is published through DNS-SD/Zeroconf." +
			"This property will only be consulted if ContactURL is empty.  If this property is not set, the published port number " +
		"will come from Tomcat's server.xml, or the default port if that cannot be read.  Changes to this property will not take effect until the next time the server is restarted."; 
	}

	/**
	 * Shared informational text that validatePort and validateContactURL add whenever they accept
	 * a value.
	 */
	final String RESTART_SERVER_TO_COMPLETE = "You must restart the web server for this change to take effect.";
	public void
	validatePort(MessageAccumulator acc, String newValue)
	{
		String NEG_PORT_NUMBER = "Negative numbers not allowed.";
		// Parsing as long lets an out-of-range number reach the range checks: "70000" gets the
		// range message, "-1" the negative message, "abc" or a number too large even for long
		// falls to the catch, and "8080" is accepted with the restart notice.
		long max = 65535; // max port number
		try {
			long n = Long.parseLong(newValue);
			if (n < 0){
				acc.addMessage(new ErrorMessage(NEG_PORT_NUMBER));
			} else if (n > max){
				acc.addMessage(new ErrorMessage("Not an integer in the range 0 to 65535"));
			} else {
				acc.addMessage(new InformationMessage(RESTART_SERVER_TO_COMPLETE));
			}
		} catch (NumberFormatException nfe) {
			acc.addMessage(new ErrorMessage("Not an integer in the range 0 to 65535"));
		}
	}
	
	public String
	getContactURL()
	{
		return m_contactURL;
	}
	
	public void
	setContactURL(String contactUrl)
	{
		m_contactURL = normalizeToEmptyString(contactUrl);
	}
	
	public String
	describeContactURL()
	{
		return "By default, the URL used to contact the server is inferred from its hostname and port number.  If you wish to " +
		"configure a different URL to contact this server, specify a value for ContactURL.  It will be published in the TXT " +
		"record in the DNS-SD entry for this service."; 
	}

	public void
	validateContactURL(MessageAccumulator acc, String newValueArg)
	{
		String newValue = normalizeToEmptyString(newValueArg);
		// A null URL counts as an error only when the value is non-empty, so an empty ContactURL
		// is accepted and gets the restart notice like any valid URL.
		URL url = HtmlHelper.checkUrlFormat(newValue);
		if (url == null && newValue.length() > 0){
			acc.addMessage(new ErrorMessage("Not a properly formatted URL"));
		} else {
			acc.addMessage(new InformationMessage(RESTART_SERVER_TO_COMPLETE));
		}
	}

	public String
	describeDNSSDRegistrationEnabled()
	{
		return "If true, the server will register its presence so that it can be found with DNS-SD/Zeroconf.";
	}
	
	public boolean
	isDNSSDRegistrationEnabled()
	{
		return m_DNSSDRegistrationEnabled;
	}
	
	public void
	setDNSSDRegistrationEnabled(boolean DNSSDRegistrationEnabled)
	{
		m_DNSSDRegistrationEnabled = DNSSDRegistrationEnabled;
	}

	public String
	describeDNSSDRegistrationInterfaces()
	{
		return "The set of network interfaces on which this agent registers itself with DNS-SD.  Valid formats " +
		"are either the value \"All\", which is the default and indicates DNS-SD registration should occur " +
		"on all interfaces, or a comma-separated list of interface names.";
	}
	
	/*
	 * Return the list of interface names we may register ourselves on, or "All" if we should
	 * register ourselves on all interfaces (which is the default).
	 */
	public String
	getDNSSDRegistrationInterfaces()
	{
		return m_DNSSDRegistrationInterfaces;
	}
	
	public void
	setDNSSDRegistrationInterfaces(String DNSSDRegistrationInterfaces)
	{
		// Null, empty or whitespace-only input resets to "All"; any other value is stored
		// untrimmed.
		if(DNSSDRegistrationInterfaces == null || DNSSDRegistrationInterfaces.trim().length() == 0)
		{
			DNSSDRegistrationInterfaces = "All";
		}
		m_DNSSDRegistrationInterfaces = DNSSDRegistrationInterfaces;
	}
	
	public String
	describeDNSSDImplementation()
	{
		return "If non-empty and set to one of the supported values, this property indicates which DNS-SD " +
		"implementation to use, overriding the platform default.  " +
		"Valid values are \"Bonjour\" or \"JmDNS\" (case-insensitive)."; 
	}
	
	public String
	getDNSSDImplementation()
	{
		return m_DNSSDImplementation;
	}
	
	public void
	setDNSSDImplementation(String DNSSDImplementation)
	{
		m_DNSSDImplementation = normalizeToEmptyString(DNSSDImplementation);
	}
		
	public String
	describeBeacons()
	{
		return "List of contact information to other Remote Services servers on other subnets that aren't reached with " +
		"DNS-SD.  These hosts and the hosts reachable from them will be included in the set of hosts seen by this server.";
	}
	
	public String 
	getBeacons()
	{
		return m_beacons;
	}
	
	public void
	setBeacons(String beacons)
	{
		// Stored as given, with no null normalization and no validation.
		m_beacons = beacons;
	}
	
	public String
	describeIPFilter()
	{
		return "IP address mask, like \"10.10.20.0/24\", to use for accepting requests.  Only requests to the " +
		"server from IP addresses matching the mask will be processed, others will be rejected.";
	}
	
	public String
	getIPFilter()
	{
		return m_IPFilter;
	}
	
	public void
	setIPFilter(String ipFilter)
	{
		// Unlike validateIPFilter, the setter does not check mask format; null becomes empty and
		// surrounding whitespace is trimmed.
		if (ipFilter == null){
			ipFilter = "";
		}
		m_IPFilter = ipFilter.trim();
	}
	
	public boolean
	validateIPFilter(MessageAccumulator acc, String ipFilter)
	{
		// A null, empty or blank filter is valid and adds no message.
		String ipFilterTrimmed = normalizeToEmptyString(ipFilter).trim();
		if (ipFilterTrimmed.length() == 0){
			return true;
		} else {
			String filters[] = ipFilterTrimmed.split(",");
			for (int i = 0; i < filters.length; ++i){
				boolean ok = IPMask.isMaskFormatValid(filters[i]);
				if (!ok){
					acc.addMessage(new ErrorMessage("Not a comma-separated list of masks of the form \"10.10.20.0/24\""));
					return false;
				}
			}
			return true;
		}
	}
	
	public String 
	describeHardwareMonitorEnabled()
	{
		return "Enable or disable the hardware monitor thread.  " +
		"If enabled, the hardware monitor thread (not currently available on all platforms) provides hardware status " +
		"information, such as CPU usage data.";
	}
	
	public boolean
	isHardwareMonitorEnabled()
	{
		return m_hardwareMonitorEnabled;
	}
	
	public void 
	addHardwareMonitorEnabledListener(ConfigurationPropertyListener listener)
	{
		// The listener is attached only when the field lookup succeeds; otherwise the call has no
		// effect.
		PropertyField field = getFieldAndLogIfNotFound("HardwareMonitorEnabled");
		if(field != null)
			field.addListener(listener);
	}
	
	public void 
	removeHardwareMonitorEnabledListener(ConfigurationPropertyListener listener)
	{
		PropertyField field = getFieldAndLogIfNotFound("HardwareMonitorEnabled");
		if(field != null)
			field.removeListener(listener);
	}
	
	
	public void
	setHardwareMonitorEnabled(boolean hardwareMonitorEnabled)
	{
		// The previous and new values are boxed into the change event so listeners see both.
		boolean oldValue = m_hardwareMonitorEnabled;
		m_hardwareMonitorEnabled = hardwareMonitorEnabled;
		// Unless a subclass registered this field, no listener can have been added to it.
		PropertyField field = getField("HardwareMonitorEnabled");
		if(field != null)
			field.notifyListenersOfPropertyChange(Boolean.valueOf(oldValue), Boolean.valueOf(hardwareMonitorEnabled));
	}
	
	public String
	describeHardwareMonitorPollPeriod()
	{
		return "The number of milliseconds to wait between polls of the server's hardware state.";
	}
	
	public long
	getHardwareMonitorPollPeriod()
	{
		return m_hardwareMonitorPollPeriod;
	}
	
	public void
	setHardwareMonitorPollPeriod(long hardwareMonitorPollPeriod)
	{
		// The previous and new values are boxed into the change event so listeners see both.
		long oldValue = m_hardwareMonitorPollPeriod;
		m_hardwareMonitorPollPeriod = hardwareMonitorPollPeriod;
		// Unless a subclass registered this field, no listener can have been added to it.
		PropertyField field = getField("HardwareMonitorPollPeriod");
		if(field != null)
			field.notifyListenersOfPropertyChange(Long.valueOf(oldValue), Long.valueOf(hardwareMonitorPollPeriod));
	}
	
	public void 
	addHardwareMonitorPollPeriodListener(ConfigurationPropertyListener listener)
	{
		PropertyField field = getFieldAndLogIfNotFound("HardwareMonitorPollPeriod");
		if(field != null)
			field.addListener(listener);
	}	
	
	public void 
	removeHardwareMonitorPollPeriodListener(ConfigurationPropertyListener listener)
	{
		PropertyField field = getFieldAndLogIfNotFound("HardwareMonitorPollPeriod");
		if(field != null)
			field.removeListener(listener);
	}
	
	/**
	 * Shared by all instances and built lazily, once, under s_gettersLock; it is never reassigned
	 * after that.
	 */
	private static GetterRepository s_getters = null;
	private static Object s_gettersLock = new Object();
	private static Method[]
	getGetters()
	{
		synchronized(s_gettersLock)
		{
			if(s_getters == null)
			{
				// A separate instance supplies the registered field list, and only getters whose
				// derived property name has a registered field are kept, so unregistered
				// properties stay out of the result. The filter consults a plain
				// ManagerConfiguration, so fields a subclass registers are not considered.
				final ManagerConfiguration cfg = new ManagerConfiguration();
				MethodFilter mf = new MethodFilter(){
					public boolean shouldInclude(Method m)
					{
						String propertyName = GetterRepository.propertyName(m);
						boolean doesExist = cfg.getField(propertyName) != null;
						return doesExist;
					}
				};
				s_getters = new GetterRepository(ManagerConfiguration.class, mf);
			}
		}
		return s_getters.getGetters();
	}

	public Expr
	getAsExpr()
	{
		// getGetters must run first because it is what builds s_getters, which the next line reads
		// directly.
		Method[] methods = getGetters();
		String[] getterNames = s_getters.getGetterNames();
		Expr rulesList = MathLinkHelper.mkRuleList(methods, getterNames, this);
		return rulesList;
	}
}
