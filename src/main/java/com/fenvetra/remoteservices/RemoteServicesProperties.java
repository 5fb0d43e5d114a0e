package com.fenvetra.remoteservices;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;
import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Singleton class to provide easy access to the package.props properties settings.
 */
public class RemoteServicesProperties {


	private Logger m_logger;


	//The package.props file
	private static final String RESOURCE_NAME = "package.props";


	//Loaded values from package.props
	private Properties m_props;
	private int m_defaultServicePort = -1;


	//----------------------
	// Singleton definition
	//----------------------

	public RemoteServicesProperties() {
		// The logger is set before anything else so a missing or unreadable resource can still be
		// reported.
		m_logger = LogbackFactory.getLogger(this.getClass());
		m_props = new Properties();
		// The resource name is relative, so package.props is looked up in this class's own
		// package.
		InputStream in = this.getClass().getResourceAsStream(RESOURCE_NAME);
		if (in == null) {
			m_logger.error("Could not locate resource " + RESOURCE_NAME);
			// With no resource the object is still usable, but every property lookup returns null
			// or its default.
			return;
		}
		try (in) {m_props.load(in);}
		catch (IOException ioexn) {
			m_logger.error("Error loading " + RESOURCE_NAME, ioexn);
			// A load failure keeps whatever entries were read before the error.
			ioexn.printStackTrace();
		}
	}


	private static RemoteServicesProperties s_instance;

	/** Static method to obtain the singleton instance of this class. */
	public synchronized static RemoteServicesProperties instance() {
		// Lazy creation under the class lock, so concurrent first callers share one instance.
		if (s_instance == null) s_instance = new RemoteServicesProperties();
		return s_instance;
	}


	/**
	 *  Return the entire underlying collection of property settings.
	 *@return the entire underlying collection of property settings
	 */
	public  Properties  get()  {  return m_props;  }


	/**
	 *  Return whether a property for the specified key exists.
	 *@param key the key to check for
	 *@return true if a property for the specified key exists, else false
	 */
	public boolean  containsKey(String key)  {
		return  m_props.containsKey(key);
	}

	/**
	 *  Return the property value, if any, for the specified key.
	 *  @param key the key to search for
	 *  @return String the property value, if any, for the specified key, else <code>null</code>
	 */
	public String  get(String key)  {  return  m_props.getProperty(key);  }


	/**
	 *  Return the property value, if any, for the specified key.
	 *  @param key the key to search for
	 *  @param defaultValue the value to return if no value exists for the specified key
	 *  @return String the property value, if any, for the specified key, else the specified default value
	 */
	public String  get(String key, String defaultValue)  {
		// Tests containsKey rather than null, so a key that is present with an empty value returns
		// "" instead of the default.
		return  m_props.containsKey(key) ? get(key) : defaultValue;
	}


	/** Get the "app.version" property's value */
	public String getAppVersion() { return get("app.version"); }
	/** Get the "app.formatid" property's value */
	public String getAppFormatId() { return get("app.formatid"); }


	private static String s_buildNumber = null;
	private static Object s_buildNumberLock = new Object();


	/** Get the complete version number of this running application package. Equivalent to
	 * {@link #getAppVersion()} + "." + the "build.number" value from build.properties ("?" if unavailable).
	 */
	public String getAppVersionComplete() {
		String appVersion = getAppVersion();
		// A missing app.version yields the text "null." as the prefix.
		String appVersionComplete = appVersion + ".";
		String buildNumber = "";
		// The build number is read at most once and shared by all instances under its own lock.
		synchronized (s_buildNumberLock) {
			if (s_buildNumber == null) {
				Properties buildprops = new Properties();
				Class cls = getClass();
				InputStream in  = cls.getResourceAsStream("build.properties");
				try (in) {
					if (in == null) {
						m_logger.error("Error in getAppVersionComplete: build.properties not found");
						// An empty string marks "looked and not found", so the missing file is not
						// searched for again.
						s_buildNumber = "";
					}
					else {
						buildprops.load(in);
						// A file without build.number stores null here, so the next call will load
						// the file again.
						s_buildNumber = buildprops.getProperty("build.number");
					}
				}
				catch (IOException exn) { m_logger.error("Error loading build.properties: " + exn, exn); }
			}
			buildNumber = s_buildNumber;
		}  //end sync block
		// Null or empty both show as "?", e.g. app.version "2.0" with no build number gives
		// "2.0.?".
		if (buildNumber == null || "".equals(buildNumber)) buildNumber = "?";
		appVersionComplete += buildNumber;
		return appVersionComplete;
	}


	/**
	 *  Gets the configured link-name pattern.
	 *  @return String the "linkname.pattern" property's value
	 */
	public  String  getLinkPattern()  {
		return get("linkname.pattern");
	}


	/** Get the name of the regtype (plus domain) of the RemoteServices web services
	 *  as advertised via Bonjour (Zeroconf).
	 */
	public  String  getServiceRegtype()  {
		return get("service.regtype");
	}


	/** Get the name of the RemoteServices "discovery service" advertised via Bonjour (Zeroconf).
	 *
	 *@return  String - the name of the "discovery service" advertised via Bonjour
	 */
	public  String  getBeaconServiceRegtype()  {
		return get("beaconservice.regtype");
	}


	public  int  getDefaultServicePort()  {
		// -1 marks "not yet parsed"; the port is parsed once and cached per instance.
		if (m_defaultServicePort < 0) {
			String port_key = "service.port.default";
			String portText = get(port_key);
			try {
				// A missing key gives null, which parseInt rejects with NumberFormatException, so
				// it also falls back to 3737.
				int port = Integer.parseInt(portText);
				m_defaultServicePort = port;
			}
			catch (NumberFormatException nfexn) {
				int codeDefault = 3737;
				m_logger.error("Error parsing " + port_key + " property value \"" + portText + "\", using code default of " + codeDefault, nfexn);
				m_defaultServicePort = codeDefault;
			}
		}
		return m_defaultServicePort;
	}

	public String getDefaultWebapp()  {
		return get("service.webapp.default");
	}

	public String getDefaultServlet()  {
		return get("service.servlet.default");
	}

	/** Format a URL for the remote service's default URL path.
	 *  @param hostname The hostname to use.
	 *  @return The URL path, as http://host:PORT/webapp/servlet. */
	public String defaultUrlFor(String hostname)  {
		return "http://"  +  hostname  +  ":"  +  getDefaultServicePort()  +  "/"  +  getDefaultWebapp()  +  "/"  +  getDefaultServlet();
	}


	/**
	 *  Format a URL for the remote service's default URL path, using the specified port if it is within the legal port-number range.
	 *@param hostname The hostname to use.
	 *@param port The port to use in place of the default port
	 *@return String- the URL path, as http://host:PORT/webapp/servlet
	 */
	public String defaultUrlFor(String hostname, int port)  {
		// Negative or above-65535 ports fall back to the configured default; 0 is allowed through
		// unchanged.
		if (port < 0  ||  port > 65535)
			port = getDefaultServicePort();

		return "http://"  +  hostname  +  ":"  +  port  +  "/"  +  getDefaultWebapp()  +  "/"  +  getDefaultServlet();
	}


	/**  Get the user-friendly name to use for this application. */
	public String getApplicationDisplayName() { return get("app.displayname"); }
	/** Get the lengthy name to use for this application */
	public String getApplicationLongDisplayName() { return get("app.longdisplayname"); }

	/** Get the dot-extension (without the dot) to use in the filename for service config files */
	public String getServiceConfigExtension() {	return get("service.config.extension"); }

	/** Get the default command path and options for launching remote kernels */
	public String getDefaultKernelCommand() { return getDefaultKernelPath() + " " + getDefaultKernelOptions(); }

	/** Get the default path for launching remote kernels, by operating system */
	public String getDefaultKernelPath() {
		OperatingSystemConfiguration osconfig = OperatingSystemConfiguration.instance();
		// Windows is checked before Mac; any other system uses the Unix key.
		String defpathKey =
			(osconfig.isWindows()) ? "kernelcommand.path.default.Windows" :
				((osconfig.isMac()) ?     "kernelcommand.path.default.MacOSX" :
					/*-unix-*/                  "kernelcommand.path.default.Unix"
				);
		return get( defpathKey );
	}

	/** Get the default command-option string for launching remote kernels */
	public String getDefaultKernelOptions() { return get("kernelcommand.options.default"); }

	/** Get the standardized txt-record key name to use when embedding an agent URL in local-networking discovery  */
	public String getUrlTxtKey() { return get("url.txtkey"); }


	/** Get the name of the file contained in this package listing remote-host URLs for Beacon-service clients */
	public String getRemoteHostsFile() { return get("beacons.remotehostsfile"); }


	/** Get the name of the server-mode configuration file */
	public String getServerConfigFile() { return get("server.configfile"); }

	/** Appender to use for audit info.
	 *  An appender of the specified name should be configured in
	 *  the logback.xml file.
	 *  @return the audit appender name
	 */
	public String getAuditLogAppender() { return get("auditlog.appender"); }


	/**
	 *  Get the servlet URL suffix for unrestricted pages.
	 *  This value is for the part of a web app's servlet-mapping that specifies an unrestricted-page "route"
	 *
	 *@return  the servlet URL suffix for unrestricted pages, as a plain path without a leading or trailing slash e.g. "public/\* "
	 */
	public String getServerUnrestrictedSuffix() { return get("service.servlet.unrestrictedsuffix"); }


	/**
	 *  Get servlet URL suffix for protected pages.
	 *  A path fragment that indicates a part of the URL
	 *  that should be protected, but it does not
	 *  include a leading "/" or trailing "/".
	 *
	 *@return  the servlet URL suffix for protected pages, as a plain path without a leading or trailing slash e.g. "secure/\* "
	 */
	public String getProtectedResourceSuffix() { return get("service.servlet.restrictedsuffix"); }


	/**  Default cookie name for saving the settings tab of the Web UI */
	public String getWebUITabSelectionCookieName() { return get("webui.cookie.tabselection"); }

	/**  Default cookie name for saving the selections in the main content area of the Web UI */
	public String getWebUIContentSelectionCookieName() { return get("webui.cookie.contentselection"); }

	/** Get the prefix text to prepend to invalid license exceptions */
	public String getInvalidLicenseError() { return get("error.prefix.maybeinvalidlicense"); }


	/* Get the recognized protected-role name for servlet role checks */
	public String getServletProtectedRole() { return get("servlet.role.protected"); }


	/**
	 * Get the JDBC URL of the server database.
	 */
	public String getServerJDBCURL() { return get("server.jdbc.url"); }


} //end class RemoteServicesProperties
