/*
 * Implements the remote-services client. Each agent operation builds an AgentCall, which turns an
 * agent name or URL into a request URL carrying op and ver parameters, fetches it on a pooled
 * timer thread with a timeout, and binds the XML reply into the expected Result subclass or into
 * an error result. Failed or timed-out fetches notify the ContactFailedListeners and ask the
 * DNS-SD directory to reconfirm the agent. Browsing is created lazily under
 * m_dnssdInitializedLock, either in the background or on demand, and directory changes are
 * forwarded over the StdLink kernel link when notification is enabled. The constructor must first
 * set up logging, m_binder and m_caller, because every request uses them.
 */
package com.fenvetra.remoteservices.client.impl;

import ch.qos.logback.classic.Logger;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.remoteservices.Caller;
import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.DiscoveredServiceResult;
import com.fenvetra.remoteservices.KernelResult;
import com.fenvetra.remoteservices.KernelResults;
import com.fenvetra.remoteservices.KilledKernel;
import com.fenvetra.remoteservices.KilledKernels;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.LaunchedKernelsResult;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.RequestUrl;
import com.fenvetra.remoteservices.Result;
import com.fenvetra.remoteservices.ServerPropertiesResult;
import com.fenvetra.remoteservices.ServiceListResult;
import com.fenvetra.remoteservices.ServicePropertiesMapResult;
import com.fenvetra.remoteservices.client.ContactFailedListener;
import com.fenvetra.remoteservices.client.OpenKernelArguments;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.dnssd.BeaconMonitor;
import com.fenvetra.remoteservices.dnssd.BeaconMonitorFactory;
import com.fenvetra.remoteservices.dnssd.BeaconMonitorSet;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.PolledBeaconMonitor;
import com.fenvetra.remoteservices.dnssd.ServiceDirectory;
import com.fenvetra.remoteservices.dnssd.ServiceDiscovery;
import com.fenvetra.remoteservices.dnssd.ServiceDiscoveryFactory;
import com.fenvetra.remoteservices.dnssd.event.ServiceDirectoryListener;
import com.fenvetra.remoteservices.dnssd.event.ServiceFoundEvent;
import com.fenvetra.remoteservices.dnssd.event.ServiceLostEvent;
import com.fenvetra.remoteservices.io.IoHelper;
import com.fenvetra.remoteservices.io.XmlBinding;
import com.fenvetra.remoteservices.logging.LogbackFactory;
import com.fenvetra.remoteservices.result.CPUHistoryResult;
import com.fenvetra.remoteservices.result.InstallLicenseResult;
import com.fenvetra.remoteservices.synch.ParallelResultAccumulator;
import com.fenvetra.remoteservices.synch.ParallelResultVector;
import com.fenvetra.remoteservices.synch.TimerPool;
import com.fenvetra.remoteservices.util.HtmlHelper;
import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;
import com.fenvetra.remoteservices.util.UserBaseDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Every blocking network call runs on a timer thread from m_timerPool while the calling thread
 * waits on a ParallelResultAccumulator. This is how a request gets its timeout and how
 * launchKernels runs several launches at once.
 */
public class RemoteServicesClientImpl implements RemoteServicesClient 
{
	/**
	 * 60000 ms (60 s) is the timeout that every overload without a timeout argument passes down to
	 * the HTTP fetch and to the wait for its result.
	 */
	private static final int DEFAULT_HTTP_TIMEOUT_MS = 60000;
	static final String CLIENT_LOGGER_ID = "WLGSClient";
	/**
	 * Error name that callLightweightGridManager puts on an HttpResult when nothing arrived before
	 * the wait ended. makeRequest compares against it to report symbol::timeout instead of
	 * symbol::lwgconnect.
	 */
	private static final String TIMEOUT_ERRORNAME = "Timeout";

 	private Logger m_logger = LogbackFactory.getLogger(CLIENT_LOGGER_ID);
    
    /**
     * Identity used for requests. makeRequest adds its username as a parameter whenever it is not
     * authenticated. It stays null if the constructor failed before creating it.
     */
    private Caller m_caller;
    /**
     * Non-null only when setupSerialization caught an XmlBinding mapping failure. hasInitError and
     * getInitErrorDetails report on this field alone.
     */
    private String m_initErrorDetails;
    /**
     * Parses every successful reply in makeRequest. It stays null if XmlBinding could not be
     * constructed.
     */
    private XmlBinding m_binder;
    private String m_logFile;
    
	/**
	 * Supplies the timer threads for background discovery start-up, for each HTTP fetch and for
	 * each parallel launch. Every acquire in this class is paired with a release on the timer's
	 * own thread once its task has run.
	 */
	private TimerPool m_timerPool = new TimerPool();
	/**
	 * While this is null, requestUrl fetches through URLConnection. setHttpClient can replace it
	 * but never sets it back to null.
	 */
	private HttpClient m_httpClient = null;

    // DNSSD browsing
	private Object m_dnssdInitializedLock;
    /**
     * Assigned once by ensureDnssdInitialized and never cleared in this class, so once it is
     * non-null it stays non-null.
     */
    private ServiceDiscovery m_dnssd;
    /**
     * Directory of agent services. urlOf resolves agent names against it, reconfirmAgent asks it
     * to recheck unreachable agents, and ClientDirectoryListener reports its changes.
     */
    private ServiceDirectory m_svcdir;
    private ServiceDirectory m_beaconDir;
    private BeaconMonitorSet m_localBeacons;
    /**
     * Daemon timer, so it does not keep the JVM running. All PolledBeaconMonitors built by
     * ClientBeaconMonitorFactory share it.
     */
    private Timer m_beaconPollTimer;

    /**
     * When false, ClientDirectoryListener drops found and lost events instead of calling the
     * kernel link. It is read and written only under the lock object below.
     */
    private boolean m_mathematicaDNSSDNotificationEnabled;
    private Object m_mathematicaDNSSDNotificationEnabledLock;

    /**
     * Maps each agent string to its running NetworkStartingPointMonitor. The map object itself
     * serves as the lock for every access.
     */
    private HashMap m_networkStartingPointMonitors;
    /**
     * Interval in milliseconds handed to each monitor as it is created. It starts at 60000.
     */
    private long m_networkStartingPointMonitorUpdateInterval;
    private Object m_networkStartingPointMonitorUpdateIntervalLock;

    /**
     * A synchronized set, so add and remove need no extra lock, but iterating it (as
     * reconfirmAgent does) must hold the set's own monitor. Adding the same listener twice keeps
     * one entry.
     */
    private Set m_contactFailedListeners;

    /**
     * Sent as the ver parameter on every AgentCall request.
     */
    private static final String s_appFormatID = RemoteServicesProperties.instance().getAppFormatId();
	
	// no-args c'tor
	public RemoteServicesClientImpl()
	{
		// An empty path makes configureLogging build the default log file location.
		this("");
	}
	
	// full c'tor
	public RemoteServicesClientImpl(String logFile)
	{
		// The locks, flags and collections are set before anything that can fail, so the object is
		// usable for discovery and listeners even if serialization or caller setup fails.
		m_initErrorDetails = null;
	    m_mathematicaDNSSDNotificationEnabled = false;
	    m_mathematicaDNSSDNotificationEnabledLock = new Object();
	    m_dnssdInitializedLock = new Object();
	    m_dnssd = null;
	    m_networkStartingPointMonitors = new HashMap();
	    m_networkStartingPointMonitorUpdateInterval = 60000;
	    m_networkStartingPointMonitorUpdateIntervalLock = new Object();
	    m_contactFailedListeners = Collections.synchronizedSet(new HashSet());

	    // Logging is configured first so the following steps can log. This call sits outside the
	    // try, so an exception from it escapes the constructor.
	    configureLogging(logFile);
		
		// Failures here are only logged. An exception other than the mapping failure caught in
		// setupSerialization, such as one from Caller creation, leaves hasInitError false.
		try {
			m_logger.info("Setting up serialization.");
			setupSerialization();
			
            m_logger.info("Creating user for web service calls");
			m_caller = Caller.createUnauthenticatedUser();

			m_logger.info("Constructed RemoteServicesClientImpl object");
		} catch (Exception exn) {
			m_logger.error("Error while constructing RemoteServicesClientImpl object: " + exn);
		}
	}
	
	/**
	 * Only XmlBindingMappingException is turned into m_initErrorDetails. Any other exception from
	 * XmlBinding propagates to the constructor's catch.
	 */
	private void setupSerialization()
	{
		try {
			m_binder = new XmlBinding();
		} catch (XmlBinding.XmlBindingMappingException exn) {
			m_initErrorDetails = "Could not load the XML binding configuration.  See the log for further details.";
			m_logger.error(exn.getMessage(), exn.getCause());
		}
	}
    
    /**
     * Builds browsing on the first call and returns true; every later call returns false at once.
     * The whole setup runs under the lock, so a concurrent caller blocks until every field is
     * assigned and then gets false.
     */
    private boolean ensureDnssdInitialized()
    {
    	synchronized(m_dnssdInitializedLock)
    	{
    		if(m_dnssd != null)
    		{
    			return false;
    		}

    		// This class's own class loader is passed to the factory that creates the discovery
    		// object.
    		ClassLoader cl = this.getClass().getClassLoader();
    		
        	m_dnssd = ServiceDiscoveryFactory.createServiceDiscovery(cl);

        	m_svcdir = m_dnssd.createDirectory();
        	m_svcdir.addServiceDirectoryListener(new ClientDirectoryListener());

        	// The poll timer and the beacon set are created before the beacon directory gets its
        	// listener. That listener adds beacons to m_localBeacons, and the factory hands
        	// m_beaconPollTimer to each new monitor.
        	m_beaconPollTimer = new Timer(true);
        	m_localBeacons = new BeaconMonitorSet(new ClientBeaconMonitorFactory(), m_svcdir, this);

        	// For beacon agents
			String beaconType = RemoteServicesProperties.instance().getBeaconServiceRegtype();
        	// A second directory browses the beacon regtype taken from the properties, separate
        	// from the agent directory above.
        	m_beaconDir = m_dnssd.createDirectory(beaconType);
       	 
        	BeaconDirectoryListener listener = new BeaconDirectoryListener();
        	m_beaconDir.addServiceDirectoryListener(listener);

        	// Returning true tells getDiscoveredServices that browsing only just started and the
        	// directory may still be empty.
        	return true;
    	}
    }
    
    /**
     * Reads m_dnssd under the same lock that ensureDnssdInitialized holds, so it never sees a
     * half-finished setup as finished.
     */
    private boolean isDnssdInitialized()
    {
    	boolean retval;
    	
    	synchronized(m_dnssdInitializedLock)
    	{
    		retval = (m_dnssd != null);
    	}
    	
    	return retval;
    }

    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#startServiceDiscovery()
	 */
    @Override
    public void startServiceDiscovery()
    {
		// Returns without waiting: the setup runs on a pooled timer with zero delay, so the
		// caller's thread never blocks on creating the discovery objects.
		final Timer timer = m_timerPool.acquire();
		
        TimerTask startBrowsingTask = new TimerTask() 
        {
			@Override
			public void run() 
    		{
    			// Create low-level dnssd objects off the caller's thread.
				ensureDnssdInitialized();
				
				// Hands the timer back to the pool once setup has returned.
				m_timerPool.release(timer);
    		}
        };

        timer.schedule(startBrowsingTask, 0);        
	}
    
	/**
	 * The symbol Null. reportDiscoveredAgents and reportAgentNotResponding expect this exact value
	 * back from the link and log a warning for anything else.
	 */
	static Expr NULL_EXPR = new Expr(Expr.SYMBOL, "Null");

	/**
	 * Listens on m_svcdir and turns each found or lost event into a call on the kernel link,
	 * passing the change, the service name, its URL and the full current URL list.
	 */
	class ClientDirectoryListener implements ServiceDirectoryListener
	{
		@Override
		public void serviceFound(ServiceFoundEvent event) 
		{
			// A null event is ignored rather than passed on.
			if(event == null)
			{
				return;
			}

			DiscoveredService svc = event.getService();
			
			serviceChange(svc, "found");
		}

		@Override
		public void serviceLost(ServiceLostEvent event) 
		{
			if(event == null)
			{
				return;
			}

			DiscoveredService svc = event.getService();
			
			serviceChange(svc, "lost");
		}

		public void serviceChange(DiscoveredService svc, String change)
		{
			// Nothing is sent when notification is off or the service is missing, so disabling the
			// flag silences the link without detaching the listener.
			if(svc == null || !isMathematicaDNSSDNotificationEnabled())
			{
				return;
			}
			
			// Without a current link there is no one to notify. The method returns before
			// requesting a transaction.
			KernelLink link = StdLink.getLink();
            if (link == null) {
                return;
            }
            // A transaction is requested before the link is used from this non-kernel thread.
            StdLink.requestTransaction();

            String fn = "LightweightGridClient`Private`ServiceChange";
            
            try 
            {
				String svcName = svc.getServiceName();
				String url = svc.getUrl();
				
				// The whole current directory is sent with each change, so the receiver always
				// gets the complete URL set and not only the changed entry.
				DiscoveredService svcs[] = m_svcdir.get();
				Expr urlList = createURLListExpr(svcs);
				
				// Builds ServiceChange[change, name, url, urlList]; for example, a found event
				// with two known services gives ServiceChange["found", name, url, List[url1,
				// url2]].
				Expr callExpr = new Expr(
						new Expr(Expr.SYMBOL, fn),
						new Expr[] {
							new Expr(change),
							new Expr(svcName),
							new Expr(url),
							urlList
						});

				 // Synchronizing on the link keeps this call's evaluate, waitForAnswer and getExpr
				 // together, so another thread using the same link cannot interleave its own
				 // request or read this answer.
				 synchronized(link)
                 {
	                 link.evaluate(callExpr);
	
	                 link.waitForAnswer();
	
	                 Expr result = link.getExpr();
	                 
	                 // A list answer is expected. Anything else, including null, is only logged
	                 // and not treated as an error.
	                 if( result == null || !result.listQ())
	                 {
	                 	m_logger.warn("Service change got result " + result);
	                 }
                 }
            } catch (MathLinkException exn) {
            	m_logger.error("serviceChange: MathLinkException occurred: " + exn);
            }
		}
	}
	
	/**
	 * Produces List[...] with one string per service in the array's order; for two services at
	 * URLs a and b the result is List["a", "b"].
	 */
	private Expr createURLListExpr(DiscoveredService[] svcs)
	{
		Expr[] urls = new Expr[svcs.length];
		
		for(int i = 0; i < svcs.length; i++)
		{
			urls[i] = new Expr(svcs[i].getUrl());
		}
		
		Expr urlList = new Expr(new Expr(Expr.SYMBOL, "List"), urls);
		
		return urlList;
	}

	/**
	 * Lets BeaconMonitorSet create its monitors without knowing about this client's shared poll
	 * timer.
	 */
	class ClientBeaconMonitorFactory implements BeaconMonitorFactory
	{
		public ClientBeaconMonitorFactory()
		{
		}
		
		@Override
		public BeaconMonitor constructBeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir)
		{
			m_logger.debug("Constructing new PolledBeaconMonitor to monitor " + beacon);
			
			// Every monitor is polled by the single shared m_beaconPollTimer thread.
			return new PolledBeaconMonitor(beacon, svcdir, m_beaconPollTimer, 0);
		}
	}

	/**
	 * Keeps m_localBeacons in step with the beacon directory: a found beacon is added by URL, and
	 * a lost one has its monitor looked up and removed.
	 */
	class BeaconDirectoryListener implements ServiceDirectoryListener
	{
		@Override
		public void serviceFound(ServiceFoundEvent event)
		{
			DiscoveredService svc = event.getService();
			String url = svc.getUrl();
		    // The beacon's URL is the key m_localBeacons uses to find the monitor again when the
		    // beacon is lost.
		    m_localBeacons.addBeacon(url);
		}
		
		@Override
		public void serviceLost(ServiceLostEvent event)
		{
			//Check if beacon exists and stop polling.
		    DiscoveredService svc = event.getService();
		    String url = svc.getUrl();
		    // A lost beacon with no monitor is logged and ignored, so duplicate lost events or
		    // beacons never added leave the set unchanged.
		    BeaconMonitor monitor = m_localBeacons.getMonitor(url);
		    if (monitor==null)
		    {
		    	m_logger.error("Could not find service to remove in m_localBeacons: " + svc);
		    	return;
		    }
		    
		    //Get the beacon from the monitor
		    DiscoveredService svcToRemove = monitor.getBeacon();
		    
		    //Remove this beacon from the set
		    m_localBeacons.removeBeacon(svcToRemove);
		}
	}
    
    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#ping(java.lang.String)
	 */
    @Override
    public Result ping(String agent)
    {
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	// Delegates with the default 60 s timeout.
    	return ping(agent, timeoutMillis);
    }
    
    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#ping(java.lang.String, long)
	 */
    @Override
    public Result ping(String agent, long timeoutMillis)
    {
        AgentCall call = new AgentCall(agent, "Ping");
		// The symbol prefixes any error name, for example RemoteServicesPing::timeout or
		// RemoteServicesPing::lwgconnect.
		Result result = call.makeRequest(timeoutMillis, Result.class, "RemoteServicesPing");
		
		// Plain Result is the expected type here, so no instanceof check is needed. The null guard
		// turns a missing result into a connect error with empty details.
		if(result == null)
		{
			result = new Result("RemoteServicesPing::lwgconnect", "");
		}

		return result;
    }

    /**
     * Accumulates the query parameters for one agent operation and performs the request. The
     * constructor sets op and ver, addParameter adds operation arguments, and makeRequest adds the
     * username and sends.
     */
    class AgentCall
    {
              /**
               * Used as the error details when a request times out.
               */
              String m_agent;
        private RequestUrl m_request;
        
        public AgentCall(String agent, String opcode)
        {
            m_agent = agent;

            // The agent may be a service name, a URL, a host or a host:port pair; urlOf turns it
            // into the servlet URL the parameters are appended to.
            String servletUrl = unrestrictedUrlOf(agent);
            m_request = new RequestUrl(servletUrl);
            m_request.addParameter("op", opcode);
            m_request.addParameter("ver", s_appFormatID);
        }

        /**
         * Returns this so calls can be chained, as in the register and unregister methods.
         */
        public AgentCall addParameter(String name, String value)
        {
            m_request.addParameter(name, value);
            return this;
        }

        /**
         * Maps every outcome to a Result. A fetched reply is parsed as resultClass. A wrong parsed
         * type gives symbol::lwgresponse, a timeout gives symbol::timeout with the agent as
         * details, a server exception code copies the name and details, and any other failure
         * gives symbol::lwgconnect. Reflection failures yield a plain Result, which is why callers
         * check instanceof and replace it with their own connect error.
         */
        public Result makeRequest(long timeoutMillis, Class resultClass, String clientMathematicaSymbol)
        {
            Result result;
            
            // Each call appends the username again, so every AgentCall in this class is used for a
            // single request.
            if (!m_caller.isAuthenticated())
            {
                m_request.addParameter("username", m_caller.getUsername());
            }

            String urlstring = m_request.toString();

            try {
                HttpResult httpResult = callLightweightGridManager(urlstring, timeoutMillis);
                if (httpResult.isSuccess())
                {
                    String value = httpResult.getXmlText();
                    // The binder is given the expected class but may return an object of another
                    // type, for example when the agent replies with a different document.
                    Object doc = m_binder.fromXml(resultClass, value);
                    
                    if (resultClass.isInstance(doc)) {
                        result = (Result)doc;
                    }
                    else {
                    	// Creating the result reflectively requires a public no-argument
                    	// constructor. Otherwise the exceptions caught below produce a plain
                    	// Result instead.
                    	result = (Result) resultClass.newInstance();
                    	setBadTypeFromBinderError(result, clientMathematicaSymbol, doc, value);
                    }
                }
                else {
                    result = (Result) resultClass.newInstance();
                    // Only the marker name set by callLightweightGridManager counts as a timeout.
                    // The agent text becomes the error details.
                    if (TIMEOUT_ERRORNAME.equals(httpResult.getErrorName())) {
                    	result.setError(clientMathematicaSymbol + "::timeout", m_agent);
                    }
                    else {
                        // Result.EXCEPTION keeps the original error name and details, such as an
                        // IOException's text, instead of the generic connect error.
                        if (httpResult.getErrorCode() == Result.EXCEPTION) {
                        	result.setErrorCode(Result.EXCEPTION);
                        	result.setErrorName(httpResult.getErrorName());
                           	result.setErrorDetails(httpResult.getErrorDetails());
                        }
                        else {
                            setConnectError(result, clientMathematicaSymbol);
                        }
                    }
                }
            }
            catch (InstantiationException exn)
            {
                // A plain Result does not pass the callers' instanceof checks, so the typed
                // wrappers replace it with a connect error of their own type.
                result = new Result();
                setError(result, m_agent, exn);
            }
            catch (IllegalAccessException exn)
            {
                result = new Result();
                setError(result, m_agent, exn);
            }
            
            // Every failed outcome, including timeouts and bad reply types, is logged under the
            // operation symbol before it is returned.
            logIfFailed(result, clientMathematicaSymbol);
            return result;
        }

    }

    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#launchKernel(java.lang.String, java.lang.String)
	 */
    @Override
    public LaunchedKernel launchKernel(String agent, String serviceName)
    {
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	return launchKernel(agent, serviceName, timeoutMillis);
    }
    
    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#launchKernel(java.lang.String, java.lang.String, long)
	 */
    @Override
    public LaunchedKernel launchKernel(String agent, String serviceName, long timeoutMillis)
	{
		String linkname = null;
		// A null reverse linkname makes the four-argument overload leave out the link parameter.
		return launchKernel(agent, serviceName, linkname, timeoutMillis);
	}
    
    
    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#launchKernel(java.lang.String, java.lang.String, java.lang.String)
	 */
    @Override
    public LaunchedKernel launchKernel(String agent, String serviceName, String reverseLinkname)
    {
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	return launchKernel(agent, serviceName, reverseLinkname, timeoutMillis);
    }

    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#launchKernel(java.lang.String, java.lang.String, java.lang.String, long)
	 */
    @Override
    public LaunchedKernel launchKernel(String agent, String serviceName, String reverseLinkname, long timeoutMillis)
	{
		String symbol = "RemoteKernelOpen";
		// The service parameter is always sent, even when serviceName is null; only the link
		// parameter is optional.
		AgentCall call = new AgentCall(agent, "LaunchKernel").addParameter("service", serviceName);
		if (reverseLinkname != null)
		{
			call.addParameter("link", reverseLinkname);
		}

			Result result = call.makeRequest(timeoutMillis, LaunchedKernel.class, symbol);

		// A plain Result from a reflection failure is replaced with a fresh LaunchedKernel
		// carrying RemoteKernelOpen::lwgconnect, so the cast below cannot fail.
		if (!(result instanceof LaunchedKernel)) {
			result = setConnectError(new LaunchedKernel(), symbol);
		}
		return (LaunchedKernel)result;
	}

	private void setError(Result dest, String server, Exception exn)
    {
        dest.setError(exn);
    }

    /**
     * Resolves an agent in this order: a service found by that name in the agent directory gives
     * its URL; otherwise text for which checkUrlFormat returns null is rebuilt as a default URL;
     * anything else is returned unchanged. A null agent is treated as the empty string.
     */
    private String urlOf(String agent)
	{
        if (agent==null) { agent = ""; }

        // Default to assuming agent is itself a URL.
        String url = agent;
        DiscoveredService svc = null;
        
        // The directory is consulted only after browsing exists. Before that m_svcdir is null and
        // every agent goes through the text rules below.
        synchronized(m_dnssdInitializedLock)
        {
        	if(m_svcdir != null)
        	{
        		svc = m_svcdir.find(agent);
        	}
        }
        
        if (svc == null)
        {
        	if (HtmlHelper.checkUrlFormat(agent) == null)
        	{
        		// Without a colon the text is taken as a host name. A colon at index 0 matches
        		// neither branch and leaves url as the agent text.
        		int colonIdx = agent.indexOf(':');

    			RemoteServicesProperties constants = RemoteServicesProperties.instance();
        		
        		if (colonIdx < 0)
        		{
        			// Case: no colon - use the default URL for this host
        			url = constants.defaultUrlFor(agent);
        		}
        		else if (colonIdx > 0)
        		{
        			// Case: host:port - use the default URL for this host and port
        			String hostPart = agent.substring(0, colonIdx);
        			// For "host7:3737", hostPart is "host7" and portPart is "3737", giving
        			// defaultUrlFor("host7", 3737).
        			int sz = agent.length();
        			String portPart = agent.substring(colonIdx + 1, sz);
        			try {
        				// A port that is not an integer, as in "host7:abc", is ignored and url
        				// stays the original agent text.
        				int port = Integer.parseInt(portPart);
            			url = constants.defaultUrlFor(hostPart, port);
        			} catch (NumberFormatException ignore) {
        			}
        		}
        	}
        }
        else
        {
        	url = svc.getUrl();
        }
        return url;
    }

    private String unrestrictedUrlOf(String agent)
    {
    	return urlOf(agent);
    }

    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getDiscoveredServices()
	 */
    @Override
    public DiscoveredServiceListResult getDiscoveredServices()
    {
    	// Zero seconds means the current directory contents are returned without any waiting.
    	int timeoutSeconds = 0;
        return getDiscoveredServices(timeoutSeconds);
    }

    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getDiscoveredServices(int)
	 */
    @Override
    public DiscoveredServiceListResult getDiscoveredServices(int timeoutSeconds)
    {
    	// Waits for the local directory to settle. It first polls every 200 ms until some service
    	// appears, then keeps sleeping while the service count changes, and stops once a check
    	// finds the count unchanged or the total time since t0 reaches the timeout.
    	long t0 = System.currentTimeMillis();
    	// Multiplying by a long avoids int overflow: for 3000000 seconds, int arithmetic would
    	// wrap, while 1000L gives 3000000000 ms.
    	long timeoutMillis = timeoutSeconds * 1000L;
    	    	
    	// As a side effect this call starts browsing if nothing else has.
    	boolean dnssdInitializedJustNow = ensureDnssdInitialized();
    	DiscoveredService[] svcs = m_svcdir.get();

    	// Waiting happens only with a non-zero timeout and when browsing just started or nothing
    	// is listed yet. A populated directory that already existed is returned at once.
    	if((dnssdInitializedJustNow || isEmpty(svcs)) && timeoutMillis != 0)
    	{
    		// Spend time waiting for services to show up.
    		
    		while(isEmpty(svcs) && timeElapsedSince(t0) < timeoutMillis)
    		{
	    		// Haven't even started browsing yet.  Give it a moment to start up.
	    		try
				{
					// The 200 ms poll continues until some service appears or the timeout passes.
					// An interrupt ends the polling early.
					Thread.sleep(200);
				}
				catch (InterruptedException intexn)
				{
					break;
				}
	    		
    			svcs = m_svcdir.get();
 			}
    		
			// Once something is listed, the code waits for the count to stop changing, starting
			// with a 7000 ms wait.
			long desiredWaitMillis = 7000;
    		int numServices = (svcs == null ? 0 : svcs.length);
    		
    		// The loop also ends when the thread's interrupt flag is set.
    		while(!Thread.currentThread().isInterrupted())
    		{
      			long timeBeforeTimeout = (timeoutMillis - timeElapsedSince(t0));
     			if(timeBeforeTimeout <= 0)
    			{
    				break;
    			}

     			// With a 10 s timeout and the first services appearing at 1 s, the first wait is
     			// min(7000, 9000) = 7000 ms. If the count then changed, the next wait is min(5600,
     			// 2000) = 2000 ms, after which no time remains.
     			long timeToWaitMillis = Math.min(desiredWaitMillis, timeBeforeTimeout);
    			
    			try
				{
					Thread.sleep(timeToWaitMillis);
				    svcs = m_svcdir.get();
				    int newNumServices = (svcs == null ? 0 : svcs.length);
				    if(newNumServices != numServices)
				    {
				    	// Each change shrinks the next wait by a fifth, never below 4000 ms: 7000
				    	// becomes 5600, then 4480, then 4000. The new count is the one to match next.
				    	desiredWaitMillis = Math.max((4 * desiredWaitMillis / 5), 4000);
				    	numServices = newNumServices;
				    }
				    else 
				    {
				    	// list is stable -- done browsing for now.
				    	break;
				    }
    			}
    			catch (InterruptedException intexn)
				{
    				// Don't propagate -- return what we have
    				break;
				}
    		}    		
    	}
    	
    	// svcs may be null if the directory returned null throughout.
    	DiscoveredServiceListResult dslr = new DiscoveredServiceListResult(svcs);
    	
		return dslr;
    }
    
    private static boolean isEmpty(Object[] array)
    {
    	return array == null || array.length == 0;
    }

    private static long timeElapsedSince(long t0)
    {
    	long t1 = System.currentTimeMillis();
    	
		long timeElapsed = t1 - t0;
		
		return timeElapsed;
    }

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getDiscoveredServices(java.lang.String)
	 */
	@Override
	public DiscoveredServiceListResult getDiscoveredServices(String agent)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	return getDiscoveredServices(agent, timeoutMillis);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getDiscoveredServices(java.lang.String, long)
	 */
	@Override
	public DiscoveredServiceListResult getDiscoveredServices(String agent, long timeoutMillis)
	{
		String symbol = "RemoteServicesAgents";
		AgentCall call = new AgentCall(agent, "ListKnownDnssdServices");
		// This asks the remote agent for the services it has discovered, not the local directory.
		Result result = call.makeRequest(timeoutMillis, DiscoveredServiceListResult.class, symbol);
		if (!(result instanceof DiscoveredServiceListResult)) {
			result = setConnectError(new DiscoveredServiceListResult(), symbol);
		}
		return (DiscoveredServiceListResult)result;
	}

    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#findDiscoveredService(java.lang.String)
	 */
	@Override
	public DiscoveredService findDiscoveredService(String agent)
	{
		// Starts browsing if needed but does not wait, so the first call can return null simply
		// because nothing has been found yet.
		ensureDnssdInitialized();
		
        DiscoveredService svc = m_svcdir.find(agent);
        
        return svc;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getDiscoveredServiceOfServer(java.lang.String)
	 */
	@Override
	public DiscoveredServiceResult getDiscoveredServiceOfServer(String agent)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	return getDiscoveredServiceOfServer(agent, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getDiscoveredServiceOfServer(java.lang.String, long)
	 */
	@Override
	public DiscoveredServiceResult getDiscoveredServiceOfServer(String agent, long timeoutMillis)
	{
		// The generic symbol General is shared by several operations, so their errors read
		// General::timeout or General::lwgconnect.
		String symbol = "General";
		AgentCall call = new AgentCall(agent, "GetDnssdInfo");
		Result result = call.makeRequest(timeoutMillis, DiscoveredServiceResult.class, symbol);
		if (!(result instanceof DiscoveredServiceResult)) {
			result = setConnectError(new DiscoveredServiceResult(), symbol);
		}
		return (DiscoveredServiceResult)result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getServices(java.lang.String)
	 */
	@Override
	public ServiceListResult getServices(String agent)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return getServices(agent, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getServices(java.lang.String, long)
	 */
	@Override
	public ServiceListResult getServices(String agent, long timeoutMillis)
	{
		String symbol = "General";
		AgentCall call = new AgentCall(agent, "ListServices");
		Result result = call.makeRequest(timeoutMillis, ServiceListResult.class, symbol);
		if (!(result instanceof ServiceListResult))
		{
			result = setConnectError(new ServiceListResult(), symbol);
		}
		return (ServiceListResult)result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getServicesWithProperties(java.lang.String)
	 */
	@Override
	public ServicePropertiesMapResult getServicesWithProperties(String agent)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return getServicesWithProperties(agent, timeoutMillis);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getServicesWithProperties(java.lang.String, long)
	 */
	@Override
	public ServicePropertiesMapResult getServicesWithProperties(String agent, long timeoutMillis)
	{
		String symbol = "RemoteServiceInformation";
		// Replies are parsed as ServicePropertiesMapResult, the same type getLicenseInfo uses.
		AgentCall call = new AgentCall(agent, "ListServicesWithProperties");
		Result result = call.makeRequest(timeoutMillis, ServicePropertiesMapResult.class, symbol);
		
		if (!(result instanceof ServicePropertiesMapResult))
		{
			result = setConnectError(new ServicePropertiesMapResult(), symbol);
		}
		return (ServicePropertiesMapResult)result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#killKernel(java.lang.String, java.lang.String)
	 */
	@Override
	public KilledKernel killKernel(String agent, String linkname)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	return killKernel(agent, linkname, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#killKernel(java.lang.String, java.lang.String, long)
	 */
	@Override
	public KilledKernel killKernel(String agent, String linkname, long timeoutMillis)
	{
		String symbol = "RemoteKernelClose";
		// The linkname goes out as the name parameter, the same parameter name that getKernelInfo
		// uses.
		AgentCall call = new AgentCall(agent, "KillKernel").addParameter("name", linkname);		
		Result result = call.makeRequest(timeoutMillis, KilledKernel.class, symbol);
		if (!(result instanceof KilledKernel))
		{
			result = setConnectError(new KilledKernel(), symbol);
		}
		return (KilledKernel)result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#killAllKernelsInAllServices(java.lang.String)
	 */
	@Override
	public KilledKernels killAllKernelsInAllServices(String agent)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return killAllKernelsInAllServices(agent, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#killAllKernelsInAllServices(java.lang.String, long)
	 */
	@Override
	public KilledKernels killAllKernelsInAllServices(String agent, long timeoutMillis)
	{
		// The allservices=yes parameter replaces the service parameter, so kernels of every
		// service on the agent are targeted.
		AgentCall call = new AgentCall(agent, "KillAllKernels").addParameter("allservices", "yes");
		return killAllKernelsCommonImpl(call, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#killAllKernels(java.lang.String, java.lang.String)
	 */
	@Override
	public KilledKernels killAllKernels(String agent, String serviceName)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return killAllKernels(agent, serviceName, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#killAllKernels(java.lang.String, java.lang.String, long)
	 */
	@Override
	public KilledKernels killAllKernels(String agent, String serviceName, long timeoutMillis)
	{
		// A null service name is sent as the empty string, so the service parameter is always
		// present.
		if (serviceName==null) { serviceName = ""; }
		AgentCall call = new AgentCall(agent, "KillAllKernels").addParameter("service", serviceName);
		return killAllKernelsCommonImpl(call, timeoutMillis);
	}

	/**
	 * Both kill-all variants share the RemoteKernelCloseAll symbol and the KilledKernels type
	 * check.
	 */
	private KilledKernels killAllKernelsCommonImpl(AgentCall call, long timeoutMillis)
	{
		String symbol = "RemoteKernelCloseAll";
		Result result = call.makeRequest(timeoutMillis, KilledKernels.class, symbol);
		if (!(result instanceof KilledKernels))
		{
			result = setConnectError(new KilledKernels(), symbol);
		}
		return (KilledKernels)result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getServerProperties(java.lang.String)
	 */
	@Override
	public ServerPropertiesResult getServerProperties(String agent)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return getServerProperties(agent, timeoutMillis);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getServerProperties(java.lang.String, long)
	 */
	@Override
	public ServerPropertiesResult getServerProperties(String agent, long timeoutMillis)
	{
		String symbol = "RemoteServicesAgentInformation";
		AgentCall call = new AgentCall(agent, "GetServerProperties");
		Result result = call.makeRequest(timeoutMillis, ServerPropertiesResult.class, symbol);
		if (!(result instanceof ServerPropertiesResult))
		{
			result = setConnectError(new ServerPropertiesResult(), symbol);
		}
		return (ServerPropertiesResult)result;
	}

	/**
	 * Marks the result as a client-side error named symbol::lwgconnect, for example
	 * RemoteKernelOpen::lwgconnect. It returns the same object so callers can assign it in one
	 * step.
	 */
	private Result setConnectError(Result result, String symbol)
    {
		result.setErrorCode(Result.CLIENT_ERROR);
		result.setErrorName(symbol + "::lwgconnect");
    	return result;
    }
 
	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getKernelInfo(java.lang.String, java.lang.String)
	 */
	@Override
	public KernelResult getKernelInfo(String agent, String linkname)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	return getKernelInfo(agent, linkname, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getKernelInfo(java.lang.String, java.lang.String, long)
	 */
	@Override
	public KernelResult getKernelInfo(String agent, String linkname, long timeoutMillis)
	{
		String symbol = "RemoteKernelInformation";
		AgentCall call = new AgentCall(agent, "GetKernelInfo").addParameter("name", linkname);
		Result result = call.makeRequest(timeoutMillis, KernelResult.class, symbol);
		if (!(result instanceof KernelResult)) {
			result = setConnectError(new KernelResult(), symbol);
		}

		return (KernelResult)result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getKernelInfo(java.lang.String, java.lang.String[])
	 */
	@Override
	public KernelResults getKernelInfo(String agent, String[] linknames)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	return getKernelInfo(agent, linknames, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getKernelInfo(java.lang.String, java.lang.String[], long)
	 */
	@Override
	public KernelResults getKernelInfo(String agent, String[] linknames, long timeoutMillis)
	{
		String symbol = "RemoteKernelInformation";
		AgentCall call = new AgentCall(agent, "GetKernelsInfo");
		// Adds one name parameter per linkname in array order, so two names give two name
		// parameters on one request.
		for (int i=0; i<linknames.length; i++)
		{
			call.addParameter("name", linknames[i]);
		}
		Result result = call.makeRequest(timeoutMillis, KernelResults.class, symbol);
		if (!(result instanceof KernelResults))
		{
			result = setConnectError(new KernelResults(), symbol);
		}
		return (KernelResults)result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#dnssdUpdated(java.lang.String, java.lang.String)
	 */
	@Override
	public Result dnssdUpdated(String agent, String url)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return dnssdUpdated(agent, url, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#dnssdUpdated(java.lang.String, java.lang.String, long)
	 */
	@Override
	public Result dnssdUpdated(String agent, String url, long timeoutMillis)
	{
		String symbol = "General";
		AgentCall call = new AgentCall(agent, "DnssdUpdated").addParameter("url", url);
		// Result is the expected type here, so the value from makeRequest is returned without any
		// replacement.
		Result result = call.makeRequest(timeoutMillis, Result.class, symbol);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#registerDnssdListenerWithHttpCallback(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public Result registerDnssdListenerWithHttpCallback(String agent, String listenerUrl, boolean backregisterRequested)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return registerDnssdListenerWithHttpCallback(agent, listenerUrl, backregisterRequested, timeoutMillis);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#registerDnssdListenerWithHttpCallback(java.lang.String, java.lang.String, boolean, long)
	 */
	@Override
	public Result registerDnssdListenerWithHttpCallback(String agent, String listenerUrl, boolean backregisterRequested, long timeoutMillis)
	{
		AgentCall call = new AgentCall(agent, "RegisterDnssdListener")
				.addParameter("callbacktype", "http")
				.addParameter("url", listenerUrl);
		// backregister is sent only when requested; false adds nothing at all rather than a "no"
		// value.
		if (backregisterRequested)
		{
			call.addParameter("backregister", "yes");
		}
		return registerDnssdListener(call, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#registerDnssdListenerWithMathLinkCallback(java.lang.String, java.lang.String)
	 */
	@Override
	public Result registerDnssdListenerWithMathLinkCallback(String agent, String listenerLink)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return registerDnssdListenerWithMathLinkCallback(agent, listenerLink, timeoutMillis);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#registerDnssdListenerWithMathLinkCallback(java.lang.String, java.lang.String, long)
	 */
	@Override
	public Result registerDnssdListenerWithMathLinkCallback(String agent, String listenerLink, long timeoutMillis)
	{
		AgentCall call = new AgentCall(agent, "RegisterDnssdListener")
				.addParameter("callbacktype", "mathlink")
				.addParameter("linkname", listenerLink);
		return registerDnssdListener(call, timeoutMillis);
	}
	
	/**
	 * Shared by the http and mathlink variants, which differ only in the parameters already on the
	 * call.
	 */
	private Result registerDnssdListener(AgentCall call, long timeoutMillis)
	{
		String symbol = "General";
		Result result = call.makeRequest(timeoutMillis, Result.class, symbol);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#unregisterDnssdListenerWithHttpCallback(java.lang.String, java.lang.String)
	 */
	@Override
	public Result unregisterDnssdListenerWithHttpCallback(String agent, String listenerUrl)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return unregisterDnssdListenerWithHttpCallback(agent, listenerUrl, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#unregisterDnssdListenerWithHttpCallback(java.lang.String, java.lang.String, long)
	 */
	@Override
	public Result unregisterDnssdListenerWithHttpCallback(String agent, String listenerUrl, long timeoutMillis)
	{
		AgentCall call = new AgentCall(agent, "UnregisterDnssdListener")
				.addParameter("callbacktype", "http")
				.addParameter("url", listenerUrl);
		return unregisterDnssdListener(call, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#unregisterDnssdListenerWithMathLinkCallback(java.lang.String, java.lang.String)
	 */
	@Override
	public Result unregisterDnssdListenerWithMathLinkCallback(String agent, String listenerLink)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return unregisterDnssdListenerWithMathLinkCallback(agent, listenerLink, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#unregisterDnssdListenerWithMathLinkCallback(java.lang.String, java.lang.String, long)
	 */
	@Override
	public Result unregisterDnssdListenerWithMathLinkCallback(String agent, String listenerLink, long timeoutMillis)
	{
		AgentCall call = new AgentCall(agent, "UnregisterDnssdListener")
				.addParameter("callbacktype", "mathlink")
				.addParameter("linkname", listenerLink);
		return unregisterDnssdListener(call, timeoutMillis);
	}
	
	private Result unregisterDnssdListener(AgentCall call, long timeoutMillis)
	{
		String symbol = "General";
		Result result = call.makeRequest(timeoutMillis, Result.class, symbol);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getLicenseInfo(java.lang.String)
	 */
	@Override
	public ServicePropertiesMapResult getLicenseInfo(String agent)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return getLicenseInfo(agent, timeoutMillis);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getLicenseInfo(java.lang.String, long)
	 */
	@Override
	public ServicePropertiesMapResult getLicenseInfo(String agent, long timeoutMillis)
	{
		String symbol = "GetLicenseInfo";
		AgentCall call = new AgentCall(agent, "GetLicenseInfo");
		Result result = call.makeRequest(timeoutMillis, ServicePropertiesMapResult.class, symbol);
		if (!(result instanceof ServicePropertiesMapResult))
		{
			result = setConnectError(new ServicePropertiesMapResult(), symbol);
		}
		return (ServicePropertiesMapResult)result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#installPasswords(java.lang.String, java.lang.String[])
	 */
	@Override
	public InstallLicenseResult installPasswords(String agent, String[] mathpassLines)
	{
    	long timeoutMillis = DEFAULT_HTTP_TIMEOUT_MS;
    	
    	return installPasswords(agent, mathpassLines, timeoutMillis);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#installPasswords(java.lang.String, java.lang.String[], long)
	 */
	@Override
	public InstallLicenseResult installPasswords(String agent, String[] mathpassLines, long timeoutMillis)
	{
		String symbol = "InstallPasswords";
		AgentCall call = new AgentCall(agent, "InstallPasswords");
		// A null array is treated as empty, so the request is still sent, just without any
		// mathpass parameters.
		if (mathpassLines == null) { mathpassLines = new String[0]; }
		for (int i = 0; i < mathpassLines.length; i++)
		{
			call.addParameter("mathpass", mathpassLines[i]);
		}

		Result result = call.makeRequest(timeoutMillis, InstallLicenseResult.class, symbol);
		if (!(result instanceof InstallLicenseResult))
		{
			result = setConnectError(new InstallLicenseResult(), symbol);
		}
		
		InstallLicenseResult ilResult = (InstallLicenseResult)result;
		
		// Missing fields are filled from the agent text, so even a connect-error result names the
		// agent it was meant for.
		if(ilResult.getAgentUrl() == null)
		{
			ilResult.setAgentUrl(agent);
		}
		
		if(ilResult.getHostname() == null)
		{
			try
			{
				URL url = new URL(agent);
				ilResult.setHostname(url.getHost());
			}
			catch (MalformedURLException badurl)
			{
				ilResult.setHostname(agent);
			}
		}
		
		return ilResult;
	}

    ///////////// Support for parallel methods ///////////

    class LaunchFinishedMessage
    {
        /**
         * The position in the args array, so results that finish in any order can be put back in
         * their original slots.
         */
        public int m_index;
        public LaunchedKernel m_result;

        public LaunchFinishedMessage(int index, LaunchedKernel result)
        {
            m_index = index;
            m_result = result;
        }
    }

	/////////////// Parallel methods ///////////

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#launchKernels(com.fenvetra.remoteservices.client.OpenKernelArguments[], long)
	 */
	@Override
	public LaunchedKernelsResult launchKernels(OpenKernelArguments[] args, long timeoutMillis)
    {
		// Launches every kernel at once, one pooled timer each, and waits for all of them or the
		// timeout. Each slot ends up with the launch's own result, a skipped error for a null
		// entry, or a timeout error when no result arrived in time.
		long startTime = System.currentTimeMillis();
		// A null array gives an empty LaunchedKernelsResult right after the wait.
		if (args == null) { args = new OpenKernelArguments[0]; }
		// The vector is sized for one post per argument entry, including the skipped ones, and
		// gets the start time and the timeout.
		ParallelResultVector resultVector = new ParallelResultVector(args.length, startTime, timeoutMillis);
		ParallelResultAccumulator acc = resultVector.getAccumulator();

		for (int i = 0; i < args.length; i++)
		{
			// A null entry is answered at once with RemoteKernelOpen::skipped, so it still fills
			// its slot and counts toward the expected posts.
			if (args[i] == null)
			{
			    LaunchedKernel lk = LaunchedKernel.createError("RemoteKernelOpen::skipped", "");
                LaunchFinishedMessage msg = new LaunchFinishedMessage(i, lk);
                acc.post(msg);
			}
			else
			{
				// Copied into final locals because the anonymous TimerTask below can only capture
				// final values.
				final String server = args[i].getAgent();
				final String serviceName = args[i].getService();
				final String reverseLinkname = args[i].getReverseLinkname();
				final int index = i;

				// Each launch runs on its own timer thread so the results are collected in parallel.
				
	   			final Timer timer = m_timerPool.acquire();

				TimerTask launchTask = new TimerTask() {
			           @Override
			           public void run() 
			           {
			        	   try
			        	   {
		        			   boolean useLinkname = (reverseLinkname != null);
		        			   
		        			   // Each launch gets the whole timeoutMillis for its own HTTP
		        			   // request.
		        			   LaunchedKernel lk = 
		        				   (useLinkname
		        						   ? launchKernel(server, serviceName, reverseLinkname, timeoutMillis)
		        								   : launchKernel(server, serviceName, timeoutMillis));
		        			   
		        			   if(lk == null)
		        			   {
		        				   lk = LaunchedKernel.createError("RemoteKernelOpen::InternalError", "launch returned null");
		        			   }

		        			   LaunchFinishedMessage msg = new LaunchFinishedMessage(index, lk);
		        			   // A rejected post is treated as a result that came too late. A
		        			   // kernel that did start is then killed, so no remote kernel is left
		        			   // running without a caller that knows of it.
		        			   boolean resultAcceptable = acc.post(msg);
		        			   if (!resultAcceptable && lk.isSuccess()) 
		        			   {
		        				   String linkname = lk.getKernelInfo().getLinkname();
		        				   KilledKernel kk = killKernel(server, linkname);
		        				   if (kk.isFailed())
		        				   {
		        					   m_logger.error("Failed to close kernel which finished launch too late: " 
		        							   	        + kk.getErrorName() + " " + kk.getErrorDetails());
		        				   }
		        			   }    			            	   
			        	   }
			        	   finally
			        	   {
			        		   // Releasing in finally returns the timer to the pool even if the
			        		   // launch or the kill throws.
			        		   m_timerPool.release(timer);
			        	   }
			           }
			       };

		               
		        timer.schedule(launchTask, 0);
			}
		}

		// Blocks until every slot has posted or the timeout passes; late launches are handled by
		// their own tasks as described above.
		acc.waitForResultsOrTimeout();
		LaunchedKernel[] launchedKernels = new LaunchedKernel[args.length];
		Vector results = resultVector.getResults();
		int numResults = results.size();

		for (int i = 0; i < numResults; i++)
		{
			Object resultObject = results.get(i);
            if (resultObject instanceof LaunchFinishedMessage)
            {
                LaunchFinishedMessage msg = (LaunchFinishedMessage)resultObject;
                // Indexes are checked against the array before storing, so a message with an
                // out-of-range index is dropped.
                if ((msg.m_index >= 0) && (msg.m_index < launchedKernels.length))
                {
                    launchedKernels[msg.m_index] = msg.m_result;
                }
            }
		}
		
		for (int i = 0; i < launchedKernels.length; i++)
		{
			// Any slot still empty did not post in time and gets RemoteKernelOpen::timeout with
			// that entry's agent as details.
			if (launchedKernels[i] == null)
			{
				LaunchedKernel lk = new LaunchedKernel();
				lk.setError(Result.CLIENT_ERROR, "RemoteKernelOpen::timeout", args[i].getAgent());
				launchedKernels[i] = lk;
			}
		}
		
		LaunchedKernelsResult lkr = new LaunchedKernelsResult(launchedKernels);
		return lkr;
	}

	////////////// access to logs ///////////////
	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getLogfilePath()
	 */
	@Override
	public String getLogfilePath()
	{
		// This is the path chosen by configureLogging, or null when the object was built with a
		// null path.
		return m_logFile;
	}

	////////// Connection health monitoring //////////

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#addContactFailedListener(com.fenvetra.remoteservices.client.ContactFailedListener)
	 */
	@Override
	public void addContactFailedListener(ContactFailedListener listener)
	{
		// A null listener is ignored rather than stored.
		if(listener == null)
		{
			return;
		}
		
		m_contactFailedListeners.add(listener);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#removeContactFailedListener(com.fenvetra.remoteservices.client.ContactFailedListener)
	 */
	@Override
	public void removeContactFailedListener(ContactFailedListener listener)
	{
		if(listener == null)
		{
			return;
		}
		
		m_contactFailedListeners.remove(listener);
	}
	
	////////////// Private utils ////////////////////

	private HttpResult callLightweightGridManager(String requesturl, final long timeoutMillis)
	{
		// Fetches one URL on a pooled timer and waits for exactly one posted result: a String for
		// the reply body or an IOException for a failure. No result within the timeout gives a
		// Timeout HttpResult. Both timeouts and failures trigger reconfirmAgent.
		ParallelResultVector resultVector = new ParallelResultVector(1, timeoutMillis);
		final ParallelResultAccumulator acc = resultVector.getAccumulator();
		final String urlText = requesturl;
		final Timer timer = m_timerPool.acquire();

	    TimerTask requestTask = new TimerTask() 
        {
	           @Override
	           public void run() 
	           {
	        	   try
	        	   {
	        		   // The narrowing cast keeps only the low 32 bits, so timeouts above
	        		   // 2147483647 ms do not reach the fetch as given.
	        		   String result = requestUrl(urlText, (int)timeoutMillis);
					   // A rejected post means the caller has stopped waiting. The body is
					   // discarded and only logged.
					   boolean postedOk = acc.post(result);
					   if (!postedOk) {
						 m_logger.error("URL request came too late: " + urlText);
					   }
	        	   }
				   catch (IOException exn) 
				   {
				       boolean postedOk = acc.post(exn);
				       m_logger.error("URL request had IOException, post was accepted: " + postedOk + " URL: " + urlText + " Details: " + exn);
				   }
				   catch (Throwable th) 
				   {
					   // Any other throwable is wrapped in an IOException and posted, so the
					   // waiting caller takes the failure path at once instead of waiting out the
					   // timeout.
					   String message = String.valueOf(th); // Always return a non-null String
				       boolean postedOk = acc.post(new IOException(message));
				       StringWriter strWriter = new StringWriter();
				       th.printStackTrace(new PrintWriter(strWriter));
				       m_logger.error("URL request unable to post due to exception, post was accepted: " 
				    		   			+ postedOk 
				    		   			+ " Details: " + message
				    		   			+ " URL: " + urlText 
				    		   			+ " Stack: " + strWriter.toString());
				   }
				   finally
				   {
					   // The release runs whether the fetch succeeded, failed or posted too late.
					   m_timerPool.release(timer);
				   }
	           }
	       };
	       
	    timer.schedule(requestTask, 0);
		// The calling thread blocks here until the task posts or the timeout passes.
		acc.waitForResultsOrTimeout();

		Vector results = resultVector.getResults();
		// No posted result means the fetch outlasted the timeout. The marker name lets makeRequest
		// report symbol::timeout.
		if (results == null || results.size() == 0)
		{
            // Report the timeout to listeners and reconfirm the agent
            
            reconfirmAgent(requesturl);
            
			HttpResult result = new HttpResult();
			result.setError(TIMEOUT_ERRORNAME, "");
			return result;
 		}

        Object resultObject = results.get(0);

        HttpResult result;
        
        // An IOException, including an HTTP status other than 200 from the Apache path, also
        // counts as a failed contact.
        if (resultObject instanceof IOException)
        {
			// report the failed connect to listeners and reconfirm the agent
        	
            reconfirmAgent(requesturl);
            
			result = new HttpResult();
            result.setError((IOException)resultObject);
        }
        else if (resultObject instanceof String)
        {
            result = new HttpResult((String)resultObject);
        }
        else  {
			// This should be impossible but catch it nonetheless.
			
            result = new HttpResult();
            // Any other object type becomes an InternalError result rather than a cast failure.
            result.setError("InternalError", "resultObject is not a String");
        }
        
        return result;
	}

    /**
     * Carries the raw reply text from the fetch to makeRequest. Only the String constructor marks
     * it successful; the no-argument one is followed by setError.
     */
    class HttpResult extends Result
    {
        private String m_xmlText;

        public HttpResult() { }

        public HttpResult(String xmlText)
        {
            m_xmlText = xmlText;
            setErrorCode(SUCCESS);
        }

        public String getXmlText() { return m_xmlText; }
    }

    private void reconfirmAgent(String requestUrlText)
    {
        try
        {
            URL req = new URL(requestUrlText);
            URL baseUrl = new URL(req.getProtocol(), req.getHost(), req.getPort(), req.getPath());
            String agentUrl = baseUrl.toExternalForm();
            
            // Notify listeners that contact with this agent failed.
            synchronized(m_contactFailedListeners)
            {
            	// The synchronized set must be locked while iterating. Listeners therefore run
            	// while holding it, and an add or remove from another thread waits until they
            	// finish.
            	Iterator it = m_contactFailedListeners.iterator();
            	while(it.hasNext())
            	{
            	    ContactFailedListener listener = (ContactFailedListener) it.next();
            	    listener.contactFailed(agentUrl);
            	}
            }


        	// The reconfirm happens only after browsing has been set up. Otherwise the failure is
        	// just logged.
        	if(isDnssdInitialized() && m_svcdir != null)
        	{
        		DiscoveredService svc = m_svcdir.find(agentUrl);
                m_svcdir.reconfirm(svc);        		
        	}
        	else
        	{
        		m_logger.info("Failed to contact agent " + agentUrl + ", but DNSSD is not initialized.");
        	}
        }
        catch (MalformedURLException exn)
        {
        	// A request URL that cannot be parsed skips both the listeners and the reconfirm.
        	m_logger.error("reconfirmAgent: Error in URL=[" + requestUrlText + "]");
        }
    }
    
    private String requestUrl(String urltext, int timeout) throws IOException
    {
        // Use given HTTP client if it was given.  Use default if no http client was given.
    	
    	String result;
    	
    	// Without an injected HttpClient the plain URLConnection path is used; both paths apply the
    	// timeout to reading the reply.
    	if(m_httpClient == null)
    	{
    		result = requestURLWithURLConnection(urltext, timeout);
    	}
    	else
    	{
    		result = requestURLWithApacheHttpClient(urltext, timeout);
    	}
    	
    	return result;
    }

	/**
	 * Runs a GET through the injected client. Any status other than 200 becomes an IOException,
	 * which callLightweightGridManager turns into a failed-contact result.
	 */
	private String requestURLWithApacheHttpClient(String urltext, int timeoutMillis) throws IOException
	{
		String contents = null;

		GetMethod get = new GetMethod(urltext);
		try 
		{
		    HttpMethodParams params = get.getParams();

		    // The socket timeout limits each wait for data from the server to timeoutMillis.
		    params.setSoTimeout(timeoutMillis);
		    
		    int statusCode;
	    	statusCode = m_httpClient.executeMethod(get);
		    
		    if (statusCode != 200) 
		    {
		        throw new IOException("Server returned code " + statusCode);
		    }

		    contents = get.getResponseBodyAsString();

		    m_logger.debug("Fetched URL=" + urltext + ", code:" + statusCode + " got:" + contents);
		} 
		finally 
		{
		    // The connection is released in finally, so it returns to the client even when the
		    // status check throws.
		    get.releaseConnection();
		}
		
		return contents;
	}
	
	/**
	 * Opens the URL with the JDK's URLConnection and reads the whole stream as one string through
	 * IoHelper.
	 */
	private String requestURLWithURLConnection(String urltext, int timeoutMillis) throws IOException
	{
		URL url = new URL(urltext);
		URLConnection uc = url.openConnection();
		uc.setReadTimeout(timeoutMillis);
		//just use the input stream since we are only reading from the URL
		InputStream ins = uc.getInputStream();
		String contents = IoHelper.loadInputStreamAsString(ins);

		m_logger.debug("Fetched URL=" + urltext + ", got:" + contents);

		return contents;
	}

    /**
     * True only when the XML binding failed to load. Other construction failures are only logged
     * and do not show up here.
     */
    @Override
    public boolean hasInitError() { return (m_initErrorDetails != null); }

    @Override
    public String getInitErrorDetails() { return m_initErrorDetails; }
    
    /**
     * Logs a failed result under the operation symbol; successful results produce no log line.
     */
    private void logIfFailed(Result result, String operation)
    {
        if (result.isFailed()) {
            m_logger.error(operation + " failed with error " + result.getErrorName() + ": " + result.getErrorDetails());
        }
    }

	/**
	 * Logs the unexpected object together with at most about 4096 characters of the XML, and sets
	 * symbol::lwgresponse with empty details on the result.
	 */
	private Result setBadTypeFromBinderError(Result result, String symbol, Object doc, String value)
	{
		String limitedValue = truncate(value, 4096);
		String errdetails = "Binder returned unexpected object [" + doc + "] for xml document [" + limitedValue + "]";
		
		m_logger.error(symbol + " - " + errdetails);
		result.setError(symbol + "::lwgresponse", "");
		
		return result;
    }
	
	/**
	 * Strings shorter than the limit, and null, are returned as they are. A 5000-character string
	 * with limit 4096 keeps characters 0 to 2047, then the marker, then characters 2952 to 4999.
	 */
	private String truncate(String src, int limit)
	{
		if(src == null || src.length() < limit)
		{
			return src;
		}
		
        int sz = src.length();
        String shortForm = src.substring(0, limit / 2) + "... <<truncated>> ..." + src.substring(sz - limit / 2, sz);
		
		return shortForm;
    }

	/**
	 * An empty path selects the default file <user
	 * base>/ApplicationData/LightweightGridClient/Logs/<hostname>-LightweightGridClient.log. A
	 * null path leaves logback unconfigured. Any other path is used as given.
	 */
	private void configureLogging(String logFile)
	{
		m_logFile = logFile;
		if ("".equals(m_logFile))
		{
			String userBase = UserBaseDirectories.getUserBaseDirectory();
		
			String appPath = userBase
				+ File.separator + "ApplicationData"
				+ File.separator + "LightweightGridClient"
				+ File.separator + "Logs";
			
			File appDir = new File(appPath);
			// Creates any missing folders in the log path before logback is pointed at the file.
			appDir.mkdirs();
			
			String hostnamePart;
			try {
				// When the local host name cannot be resolved, the file name simply has no host
				// prefix.
				hostnamePart = InetAddress.getLocalHost().getHostName() + "-";
			} catch (UnknownHostException exn) {
				hostnamePart = "";
			}
			
			m_logFile = appPath
				 + File.separator + hostnamePart
				 + "LightweightGridClient.log";
		}
		
		// Only a null path from the caller reaches this return, because the empty case was
		// replaced above.
		if (m_logFile == null) { return; }
		
		// Configure and initialize logback
		LogbackProxy.configure(m_logFile);
	}

    /**
     * Does nothing before browsing has been set up. Because m_dnssd is never cleared, reading it
     * after the check cannot see null.
     */
    @Override
    public void restartDnssd()
    {
    	boolean dnssdRunning = isDnssdInitialized();
    	
    	if(dnssdRunning)
    	{
        	m_dnssd.renew();
    	}
    }

    /* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getJarManifestInfo()
	 */
    @Override
    public String getJarManifestInfo()
    {
    	// Reads the Version attribute of the RemoteServices manifest section from the jar that
    	// holds this class. Failures come back as text beginning with ERROR:, and a section
    	// without Version gives null.
    	String retval = "";

    	ClassLoader loader = this.getClass().getClassLoader();
    	String clsName = this.getClass().getName();
        // For class a.b.C the resource name is a/b/C.class, which the class loader resolves to a
        // jar: or file: URL.
        String clsResourceName = clsName.replaceAll("\\.", "/") + ".class";
        URL jarUrl = loader.getResource(clsResourceName);
        String jarPath = getJarPath(jarUrl);
        
    	if(jarPath != null)
    	{
    		try (FileInputStream fis = new FileInputStream(jarPath);
				JarInputStream jis = new JarInputStream(fis))
			{
				Manifest manifest = jis.getManifest();
				// getManifest returns null for a jar without a manifest, and getAttributes returns
				// null when the manifest has no "RemoteServices" section.
				Attributes attrs = (manifest == null) ? null : manifest.getAttributes("RemoteServices");
				 
				if (attrs == null)
					retval = "ERROR: no RemoteServices section in the manifest of client jar " + jarPath;
				else
					retval = attrs.getValue("Version");
			}
			catch (FileNotFoundException exn)
			{
				retval = "ERROR: failed to open client jar " + jarPath + " : " + exn;
			}
			catch (IOException exn)
			{
				retval = "ERROR: failed reading client jar " + jarPath + " : " + exn;
			}
    	}
    	else
    	{
    		// Reached when the class was not loaded from a jar:file: URL, for example from a
    		// classes directory. The URL found is included in the message.
    		retval = "ERROR: client class found here :" + jarUrl;
    	}
    	
    	return retval;
    }

	// This is a crude parser primarily intended to convert file names given
	// in URL format (with % escapes in the URL) to their original form.
	// It is not a general purpose parser for jar URLs.
	
	private String getJarPath(URL jarUrl)
	{
    	// For "jar:file:/C:/dir/a.jar!/pkg/X.class" on Windows, with no escapes in it, removing
    	// the prefix gives "/C:/dir/a.jar!/pkg/X.class". Dropping the leading slash gives
    	// "C:/dir/a.jar!/pkg/X.class", and cutting at '!' gives "C:/dir/a.jar". Any other URL form
    	// yields null.
    	String jarPath = null;
    	String jarurlPath = jarUrl.toString();
    	String prefix = "jar:file:";
    	if(jarurlPath.startsWith(prefix))
    	{
    		String jarPathUrlEncoded = jarurlPath.substring(prefix.length());
    		jarPath = HtmlHelper.unescapeFromURL(jarPathUrlEncoded);
    		
			if(OperatingSystemConfiguration.instance().isWindows())
			{
	    		// on windows, we get file:/C:/ whereas we really want C:/ because on windows
				// we do not allow leading slashes on file names.
				if (jarPath.startsWith("/") && jarPath.length() > 1){
					jarPath = jarPath.substring(1);
				}
	    	}
    		
    		// strip off everything after the ! as in file:///path?z=55!/inner.class
    		
    		int bangIdx = jarPath.indexOf('!');
    		if(bangIdx >= 0)
    		{
    			jarPath = jarPath.substring(0, bangIdx);
    		}
    	}
		return jarPath;
	}
	
    /**
     * Not part of the overridden interface methods. Its errors use the CPUHistory symbol.
     */
    public CPUHistoryResult getCPUHistory(String agent, long timeoutMillis)
	{
		AgentCall call = new AgentCall(agent, "GetCPUHistory");
		Result result = call.makeRequest(timeoutMillis, CPUHistoryResult.class, "CPUHistory");
		// When the reply is not a CPUHistoryResult, the caller gets a fresh result carrying the
		// ::wrsconnect error.
		if (!(result instanceof CPUHistoryResult))
		{
			result = new CPUHistoryResult();
			result.setError("CPUHistory::wrsconnect", "");
		}
		return (CPUHistoryResult)result;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#isMathematicaDNSSDNotificationEnabled()
	 */
	@Override
	public boolean isMathematicaDNSSDNotificationEnabled() 
	{
		// Reading under the same lock as the setter makes a change visible to the directory
		// listener thread.
		boolean retval;
		
		synchronized(m_mathematicaDNSSDNotificationEnabledLock)
		{
			retval = m_mathematicaDNSSDNotificationEnabled;
		}
		
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#setMathematicaDNSSDNotificationEnabled(boolean)
	 */
	@Override
	public void setMathematicaDNSSDNotificationEnabled(boolean enabled) 
	{
		synchronized(m_mathematicaDNSSDNotificationEnabledLock)
		{
			m_mathematicaDNSSDNotificationEnabled = enabled;
		}
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#addNetworkStartingPoint(java.lang.String)
	 */
	@Override
	public void addNetworkStartingPoint(String agent) 
	{
		// The monitor is built before the map is checked, so for an agent that is already
		// monitored the new one is simply dropped without ever starting.
		NetworkStartingPointMonitor monitor = new NetworkStartingPointMonitor(this, agent, m_networkStartingPointMonitorUpdateInterval);
		
		synchronized(m_networkStartingPointMonitors)
		{
			// One monitor per agent string: a second add for the same agent leaves the running
			// monitor and its interval as they are.
			if(m_networkStartingPointMonitors.containsKey(agent))
			{
				// monitor already running.  The user has to remove it and then re-add it to
				// actually re-start the monitor.
				return;
			}
			m_networkStartingPointMonitors.put(agent, monitor);
		}
		
		// Started outside the map lock, so a slow start does not block other map operations.
		monitor.startMonitoring();
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#removeNetworkStartingPoint(java.lang.String)
	 */
	@Override
	public void removeNetworkStartingPoint(String agent) 
	{
		NetworkStartingPointMonitor monitor = null;
		
		synchronized(m_networkStartingPointMonitors)
		{
			// The instanceof check also covers an agent that is not in the map, where get returns
			// null and nothing is removed or stopped.
			Object object = m_networkStartingPointMonitors.get(agent);
			if(object instanceof NetworkStartingPointMonitor)
			{
				monitor = (NetworkStartingPointMonitor)object;
				m_networkStartingPointMonitors.remove(agent);
			}
		}

		// Stop the monitor outside the lock on the monitor map.

		if(monitor != null)
		{
			monitor.stopMonitoring();
		}
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#clearNetworkStartingPoints()
	 */
	@Override
	public void clearNetworkStartingPoints() 
	{
		Object[] monitors;
		synchronized(m_networkStartingPointMonitors)
		{
			monitors = m_networkStartingPointMonitors.values().toArray();
			m_networkStartingPointMonitors.clear();
		}

		// Stop the monitors outside the lock on the monitor map, as removeNetworkStartingPoint does.
		for(int i = 0; i < monitors.length; i++)
		{
			((NetworkStartingPointMonitor)monitors[i]).stopMonitoring();
		}
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#getNetworkStartingPointMonitorUpdateInterval()
	 */
	@Override
	public long getNetworkStartingPointMonitorUpdateInterval() 
	{
		// Reads under the lock that the setter uses.
		long retval;

		synchronized(m_networkStartingPointMonitorUpdateIntervalLock)
		{
			retval = m_networkStartingPointMonitorUpdateInterval;
		}
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.remoteservices.client.RemoteServicesClient#setNetworkStartingPointMonitorUpdateInterval(long)
	 */
	@Override
	public void setNetworkStartingPointMonitorUpdateInterval(long interval) 
	{
		synchronized(m_networkStartingPointMonitorUpdateIntervalLock)
		{
			m_networkStartingPointMonitorUpdateInterval = interval;
		}
	}

	/**
	 * Called with the outcome of one starting-point check. A null or failed result is reported as
	 * not responding; otherwise UpdateAgents[agent, List[urls]] is evaluated on the kernel link.
	 */
	public void reportDiscoveredAgents(String agent, DiscoveredServiceListResult result) 
	{
		if (result == null || result.isFailed())
		{
			reportAgentNotResponding(agent);
			return;
		}
		
		KernelLink link = StdLink.getLink();
        if (link == null) {
            return;
        }
        // A transaction is requested before the link is used from this non-kernel thread, as in
        // the directory listener.
        StdLink.requestTransaction();

        String fn = "LightweightGridClient`Private`UpdateAgents";
        
        try 
        {
			DiscoveredService[] svcs = result.getDiscoveredService();
			
			Expr urlList = createURLListExpr(svcs);
			
			Expr callExpr = new Expr(
					new Expr(Expr.SYMBOL, fn),
					new Expr(agent),
					urlList
			);

			 // Holding the link keeps this evaluate and its answer together, so no other thread
			 // can interleave a request or read this answer.
			 synchronized(link)
             {
                 link.evaluate(callExpr);

                 link.waitForAnswer();

                 Expr evalResult= link.getExpr();
                 
                 // UpdateAgents is expected to return Null. Any other value, including null, is
                 // logged as a warning only.
                 if( evalResult == null || !NULL_EXPR.equals(evalResult) )
                 {
                 	m_logger.warn("UpdateAgents got result " + evalResult);
                 }
             }
        } catch (MathLinkException exn) {
        	m_logger.error("reportDiscoveredAgents: MathLinkException occurred: " + exn);
        }
	}

	/**
	 * Evaluates NetworkStartingPointNotResponding[agent] on the current link and does nothing when
	 * no link exists.
	 */
	public void reportAgentNotResponding(String agent) 
	{
		KernelLink link = StdLink.getLink();
        if (link == null) 
        {
            return;
        }
        
        StdLink.requestTransaction();

        String fn = "LightweightGridClient`Private`NetworkStartingPointNotResponding"; 

        try 
        {
			Expr callExpr = new Expr(
					new Expr(Expr.SYMBOL, fn),
					new Expr(agent)
			);

			 synchronized(link)
             {
                 link.evaluate(callExpr);

                 link.waitForAnswer();

                 Expr evalResult = link.getExpr();
                 
                 if( evalResult == null || !NULL_EXPR.equals(evalResult))
                 {
                 	m_logger.warn(fn + " returned result " + evalResult);
                 }
             }
        } catch (MathLinkException exn) {
        	m_logger.error("reportAgentNotResponding: MathLinkException occurred: " + exn);
        }
	}

	@Override
	public void setHttpClient(Object client) 
	{
		// Objects of any other type, and null, are ignored with a warning, and the current client
		// stays in place.
		if(client != null && client instanceof HttpClient)
		{
			m_httpClient = (HttpClient) client;
		}
		else
		{
			m_logger.warn("setHttpClient is ignoring object " + client);
		}
	}

}
