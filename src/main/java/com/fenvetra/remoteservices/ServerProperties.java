package com.fenvetra.remoteservices;

import com.fenvetra.jlink.Expr;
import com.fenvetra.remoteservices.util.GetterRepository;
import com.fenvetra.remoteservices.util.MathLinkHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * Information queried from the Agent application
 *  that applies to a given remote server, rather than to any of the 
 *  kernels that it launches.
 */
public class ServerProperties implements Cloneable {

  /**
   * Make a shallow-copy replica of this object. 
   */
  public Object clone()  throws CloneNotSupportedException  { 
    // Shallow copy: the running-kernels array and the configuration object are shared with the
    // source.
    return super.clone(); 
  }
  
  
	/**
	 * The URL for a generic web page representing 
	 *  that contact info, if available. 
	 * 
	 * @return the {@link #m_contactUrl}
	 */
	public String getContactURL() { 
		return m_contactUrl; 
	}
	
	/**
	 * @param contactUrl the {@link #m_contactUrl} to set
	 */
	public void setContactURL(String contactUrl) { 
		m_contactUrl = contactUrl;  
	}
	private String m_contactUrl;
	
	
	/** Current server-level configuration settings. */
	public ManagerConfiguration getConfiguration() { return m_configuration; }
	
	public void setConfiguration(ManagerConfiguration config) { m_configuration = config; }
	private ManagerConfiguration m_configuration;
	
	
	/**
	 * @return the {@link #m_cpuArchitecture}
	 */
	public String getCPUArchitecture() { 
		return m_cpuArchitecture; 
	}
	
	/**
	 * @param cpuArchitecture the {@link #m_cpuArchitecture} to set
	 */
	public void setCPUArchitecture(String cpuArchitecture)  {  
		m_cpuArchitecture = cpuArchitecture;  
	}
	private String m_cpuArchitecture;
	
	
	/**
	 * @return the {@link #m_operatingSystem}
	 */
	public String getOperatingSystem() {
		return m_operatingSystem;
	}
	
	/**
	 * @param operatingSystem the {@link #m_operatingSystem} to set
	 */
	public void setOperatingSystem(String operatingSystem) {  
		m_operatingSystem = operatingSystem;  
	}
	
	/** The name of the agent machine's OS (Mac OS X, Windows, etc.). */
	private String m_operatingSystem;
	
	
	/** # of megabytes of RAM */
	public long getPhysicalMemory() { return m_megabytesPhysicalMemory; }
	
	public void setPhysicalMemory(long numMegabytesPhysicalMemory) {
		m_megabytesPhysicalMemory = numMegabytesPhysicalMemory; 
	}
	private long m_megabytesPhysicalMemory;
	
	
	/**
	 * String name for a # of CPUs, defaulting to "1".
	 */
	public String getProcessorCount() { return m_processorCount; }
	
	public void setProcessorCount(String processorCount) { 
		m_processorCount = processorCount; 
	}
	private String m_processorCount = "1";
	
	
	/** 
	 * Get the list of kernels that are currently launched. 
	 * @return {@link #m_runningKernels}
	 */
	public RemoteKernelInformation[] getKernelsRunning()  {  
		return m_runningKernels;  
	}
	
	public void setKernelsRunning(RemoteKernelInformation[] rkis)  {  
		m_runningKernels = rkis;  
	}
	private RemoteKernelInformation[] m_runningKernels;

	
	/**
	 * @return the {@link #m_upTimeSeconds}
	 */
	public long getUpTime()  {  
		return m_upTimeSeconds;  
	}

	public void setUpTime(long upTimeSeconds)  { 
		m_upTimeSeconds = upTimeSeconds;
	}
	private long m_upTimeSeconds;
	
	
	/** The version of the operating system. */
	public String getOperatingSystemVersion() { return m_operatingSystemVersion; }	
	
	public void setOperatingSystemVersion(String operatingSystemVersion) { 
		m_operatingSystemVersion = operatingSystemVersion; 
	}
	private String m_operatingSystemVersion;
	
	
	/**  Get the version number of the Agent application itself.
	 * @return {@link #m_agentVersion}
	 */
	public String getAgentVersion() {
		return m_agentVersion;
	}


	public void setAgentVersion(String agentVersion) {
		m_agentVersion = agentVersion;
	}
	private String m_agentVersion;
	
	
	/** whether kernel launches are permitted */
	public boolean getLaunchEnabled() { return m_launchEnabled; }
	
	public void setLaunchEnabled(boolean launchEnabled) { 
		m_launchEnabled = launchEnabled; 
	}
	private boolean m_launchEnabled;
	
	
	/**  The license state of the default service. */ 	 
	public String getDefaultServiceLicenseState() { return m_defaultServiceLicenseState; }
	
	public void setDefaultServiceLicenseState(String licenseState) {  
		m_defaultServiceLicenseState = licenseState; 
	}
	private String m_defaultServiceLicenseState;
	
	
	/** whether the default service is enabled */
	public boolean getDefaultServiceEnabled() { return m_defaultServiceEnabled; }
	
	public void setDefaultServiceEnabled(boolean defaultServiceEnabled) { 
		m_defaultServiceEnabled = defaultServiceEnabled;
	}
	private boolean m_defaultServiceEnabled;
	
	
	/**  The maximum number of Mathematica kernels that the default service can run at the same time. */ 
	public long getDefaultServiceKernelNumber() { return m_defaultServiceKernelNumber; }
	
	public void setDefaultServiceKernelNumber(long defaultServiceKernelNumber) { 
		m_defaultServiceKernelNumber = defaultServiceKernelNumber; 
	}
	private long m_defaultServiceKernelNumber;
	
	
	/** The Mathematica application version of the default service's license. */ 
	public String getDefaultServiceMathematicaVersion() { return m_defaultServiceMathematicaVersion; }
	
	public void setDefaultServiceMathematicaVersion(String defaultServiceMathematicaVersion) { 
		m_defaultServiceMathematicaVersion = defaultServiceMathematicaVersion; 
	}
	private String m_defaultServiceMathematicaVersion;
	
	
	public long getTotalLaunchAttempts() { return m_totalLaunchAttempts; }
	
	public void setTotalLaunchAttempts(long totalLaunchAttempts) { 
		m_totalLaunchAttempts = totalLaunchAttempts; 
	}
	private long m_totalLaunchAttempts;
	
	
	public long getTotalSuccessfulLaunches() { return m_totalSuccessfulLaunches; }
	
	public void setTotalSuccessfulLaunches(long totalSuccessfulLaunches) {  
		m_totalSuccessfulLaunches = totalSuccessfulLaunches; 
	}
	private long m_totalSuccessfulLaunches;
	
	
	/**
	 * Generate an Expr for the part of this object that represents info
	 *  for all the kernels.
	 * Each kernel is: {Linkname -> ..., Username -> ...}, and all kernels are in a list.
	 */
	public Expr getKernelsRunningExpr() {
		// No kernel array gives an empty list rather than a null or missing value.
		if (m_runningKernels == null)
			return MathLinkHelper.mkList(new Expr[0]);
		Expr[] kernelExprs = new Expr[m_runningKernels.length];
		for (int i = 0; i < kernelExprs.length; i++) {
			RemoteKernelInformation rki = m_runningKernels[i];
			ArrayList acc = new ArrayList();
			acc.add( MathLinkHelper.mkRule("Linkname", rki.getLinkname()) );
			Map decorations = rki.getDecorations();
			String username = null;
			// Username comes from the kernel's decorations only when present as a String; any
			// other value is treated as missing.
			if (decorations != null) {
				Object usernameValue = decorations.get("Username");
				if (usernameValue instanceof String)
					username = (String)usernameValue;
			}
			// A missing username becomes the symbol Unknown rather than an empty string, so
			// callers can tell the two apart.
			Expr usernameExpr = 
				(username == null) ?
						MathLinkHelper.mkSym("Unknown") :
							new Expr(Expr.STRING, username);
			acc.add( MathLinkHelper.mkRule("Username", usernameExpr) );
			kernelExprs[i] = MathLinkHelper.mkList(acc);
		}
		Expr list = MathLinkHelper.mkList(kernelExprs);
		return list;
	}
	
	
	private static GetterRepository s_getters = null;
	private static Object s_gettersLock = new Object();
	
	/**
	 * Get the getter methods of this class, and cache
	 * them so that they only need to be computed once 
	 * (i.e. using the GetterRepository helper class).
	 */
	private static Method[] getGetters() {
		// The getter reflection is done once for the class and shared, guarded by its own lock.
		synchronized (s_gettersLock) {
			if (s_getters == null) {
				s_getters = new GetterRepository(ServerProperties.class);
			} //end if
		} //end sync block
		return s_getters.getGetters();
	}

	
	
	/**
	 * Generate an Expr for the part of this object that 
	 *  changes dynamically, i.e. actually provided by applying 
	 *  the class' getter methods to it (roughly like Map a class' 
	 *  getters over the object instance). 
	 *  The pairing between the getter method names and the Expr 
	 *  fields that this method generates is managed through 
	 *  a cached {@link GetterRepository} for this class. 
	 *  
	 *  Each getter's Expr is in rule form like {Name -> Value}. 
	 *  A {Configuration -> ...} rule and a separate
	 *  {KernelsRunning -> {{Linkname -> ..., Username -> ...}, ...}}
	 *   rule are added after those.
	 *  
	 *  @return List of Expr rules
	 */
	public Expr getAsExpr() {
		Method[] methods = getGetters();
		// Names are read from the same cached repository so name i pairs with getter i.
		String[] getterNames = s_getters.getGetterNames();
		Expr[] rules = new Expr[methods.length + 2]; //+1 for kernels rule, +1 for Config
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			String propname = getterNames[i];
			Expr rule = MathLinkHelper.mkRule(propname, m, this);
			rules[i] = rule;
		}
		// A null configuration is sent as an empty list so the Configuration rule is always
		// present.
		Expr configExpr = (m_configuration == null) ?
				MathLinkHelper.mkList(new Expr[0]) :
					m_configuration.getAsExpr();
				rules[methods.length + 0] = MathLinkHelper.mkRule("Configuration", configExpr);
				rules[methods.length + 1] = MathLinkHelper.mkRule("KernelsRunning", getKernelsRunningExpr());
				Expr rulesList = MathLinkHelper.mkList(rules);
				return rulesList;
	}
	
	
} //end class
