package com.fenvetra.remoteservices.client;

import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.DiscoveredServiceResult;
import com.fenvetra.remoteservices.KernelResult;
import com.fenvetra.remoteservices.KernelResults;
import com.fenvetra.remoteservices.KilledKernel;
import com.fenvetra.remoteservices.KilledKernels;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.LaunchedKernelsResult;
import com.fenvetra.remoteservices.Result;
import com.fenvetra.remoteservices.ServerPropertiesResult;
import com.fenvetra.remoteservices.ServiceListResult;
import com.fenvetra.remoteservices.ServicePropertiesMapResult;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.result.InstallLicenseResult;

//
// The interface getting started with this library.  Create a
// RemoteServicesClient using RemoteServicesClientFactory.
//
public interface RemoteServicesClient
{
    //
    // Initialization methods.  To see at any time if the client was
    // initialized correctly and if not, details of why not, you can
    // call these methods.
    //

    //
    // If true, something happened when instantiating this object which
    // will prevent it from working correctly if the methods in this
    // interface are called.
    //
    public boolean hasInitError();

    //
    // Details of the initialization error.  Call this if hasInitError()
    // returns true to get details about the error.
    //
    public String  getInitErrorDetails();


    //
    // ping an endpoint and see if it's online.  Uses the default timeout.
    //
    public Result ping(String serverUrl);

    //
    // ping an endpoint and see if it's online.  Uses the input timeout milliseconds.
    //
    public Result ping(String serverUrl, long timeoutMillis);


    //
    // Launch a kernel without specifying a URL.  The client will
    // get a list of available services from the server and use
    // DNS-SD to determine which one is closest to the client,
    // then it will launch the kernel in that service.  Uses the
    // default timeout.
    //
    public LaunchedKernel launchKernel(String productName, String productVersion);

    //
    // Launch a kernel without specifying a URL.  The client will
    // get a list of available services from the server and use
    // DNS-SD to determine which one is closest to the client,
    // then it will launch the kernel in that service.  Uses the
    // default timeout.
    //
    public LaunchedKernel launchKernel(String productName, String productVersion, String reverseLinkName);

    //
    // Launch a kernel without specifying a URL.  The client will
    // get a list of available services from the server and use
    // DNS-SD to determine which one is closest to the client,
    // then it will launch the kernel in that service.  Uses the
    // input timeout milliseconds.
    //
    public LaunchedKernel launchKernel(String productName, String productVersion, long timeoutMillis);

    //
    // Launch a kernel without specifying a URL.  The client will
    // get a list of available services from the server and use
    // DNS-SD to determine which one is closest to the client,
    // then it will launch the kernel in that service.  Uses the
    // input timeout milliseconds.  Uses the input reverseLinkName to reverse 
    // link back to listener in Mathematica.
    //
    public LaunchedKernel launchKernel(String productName, String productVersion, String reverseLinkName, long timeoutMillis);

    //
    // Launch kernels.  Each OpenKernelArguments instance is used to launch one
    // kernel, therefore the result of this call is (@see LaunchedKernelsResult) 
    // an array of results of launched kernels, in the same order as the input
    // array.  Uses the input timeout milliseconds.
    //
    public LaunchedKernelsResult launchKernels(OpenKernelArguments[] kernelArgs, long timeoutMillis);

    //
    // End one kernel.  The agent is the group node providing the service where
    // the kernel is being hosted, and the kernelId is what was returned in
    // LaunchedKernel.getKernelId() when that object was created.
    //
    public KilledKernel     killKernel(String agent, String kernelId);

    //
    // End one kernel.  The agent is the group node providing the service where
    // the kernel is being hosted, and the kernelId is what was returned in
    // LaunchedKernel.getKernelId() when that object was created.  Uses the
    // input timeout milliseconds.
    //
    public KilledKernel     killKernel(String agent, String kernelId, long timeoutMillis);

    //
    // End all kernels on a group node.  Call this method with the serverUrl
    // being the URL to the agent group node (@see RemoteServicesClient.getServices())
    // and that group node's ServiceProperties will be queried to see if there
    // are any kernels launched on that group node.
    //
    // This method returns a list of KilledKernel objects (@see KilledKernels)
    // instead of just one, because the same group node they are looking at may
    // be providing more than one service, and this call is essentially asking
    // the server to discover services on that group node.  When it finds them
    // it will ask for the kernels launched on those discovered nodes and
    // terminate any that might be running on any of them.  It will return an
    // array of the actual Ping results from the discovered server group nodr,
    // one for each kernel it attempted to kill.
    //
    // Uses the default timeout.
    //
    public KilledKernels   killAllKernelsInAllServices(String serverUrl);

    //
    // End all kernels on a group node.  Call this method with the serverUrl
    // being the URL to the agent group node (@see RemoteServicesClient.getServices())
    // and that group node's ServiceProperties will be queried to see if there
    // are any kernels launched on that group node.
    //
    // This method returns a list of KilledKernel objects (@see KilledKernels)
    // instead of just one, because the same group node they are looking at may
    // be providing more than one service, and this call is essentially asking
    // the server to discover services on that group node.  When it finds them
    // it will ask for the kernels launched on those discovered nodes and
    // terminate any that might be running on any of them.  It will return an
    // array of the actual Ping results from the discovered server group nodr,
    // one for each kernel it attempted to kill.
    //
    // Uses the input timeout milliseconds.
    //
    public KilledKernels  killAllKernelsInAllServices(String serverUrl, long timeoutMillis);


    //
    // End all kernels on a group node.  In this variation, the path parameter
    // is just a portion of the path to the group node's service that contains
    // kernels.  Therefore the agent group node is asked to discover nodes that
    // are services, and for each node that matches the path URL (it could
    // actually be a different group node, since all the group nodes may share
    // a web server to provide their URL).
    //
    // This method returns a list of KilledKernel objects (@see KilledKernels)
    // instead of just one, because the same group node they are looking at may
    // be providing more than one service.  When it finds matching services
    // it will ask for the kernels launched on those discovered nodes and
    // terminate any that might be running on any of them.  It will return an
    // array of the actual Ping results from the discovered server group nodr,
    // one for each kernel it attempted to kill.
    //
    // Uses the default timeout.
    //
    public KilledKernels   killAllKernels(String serverUrl, String path);

    //
    // End all kernels on a group node.  In this variation, the path parameter
    // is just a portion of the path to the group node's service that contains
    // kernels.  Therefore the agent group node is asked to discover nodes that
    // are services, and for each node that matches the path URL (it could
    // actually be a different group node, since all the group nodes may share
    // a web server to provide their URL).
    //
    // This method returns a list of KilledKernel objects (@see KilledKernels)
    // instead of just one, because the same group node they are looking at may
    // be providing more than one service.  When it finds matching services
    // it will ask for the kernels launched on those discovered nodes and
    // terminate any that might be running on any of them.  It will return an
    // array of the actual Ping results from the discovered server group nodr,
    // one for each kernel it attempted to kill.
    //
    // Uses the input timeout.
    //
    public KilledKernels   killAllKernels(String serverUrl, String path, long timeoutMillis);


    //
    // Return properties of the server group node (@see ServiceProperties)
    // Uses the default timeout.
    //
    public ServerPropertiesResult getServerProperties(String agent);

    //
    // Return properties of the server group node (@see ServiceProperties)
    // Uses the input timeout.
    //
    public ServerPropertiesResult getServerProperties(String agent, long timeoutMillis);


    //
    // Return properties of the kernel (@see KernelProperties)
    // Note: each group node service has its own kernel, so you can only
    //       send this request to the same service that is running the
    //       kernel.
    //
    // Uses the default timeout.
    //
    public KernelResult getKernelInfo(String agent, String kernelId);

    //
    // Return properties of the kernel (@see KernelProperties)
    // Note: each group node service has its own kernel, so you can only
    //       send this request to the same service that is running the
    //       kernel.
    //
    // Uses the input timeout.
    //
    public KernelResult getKernelInfo(String agent, String kernelId, long timeoutMillis);


    //
    // Return properties of several kernels (@see KernelProperties)
    // Note: each group node service has its own kernel, so you can only
    //       send this request to the same service that is running the
    //       kernel.
    //
    // Uses the default timeout.
    //
    public KernelResults getKernelInfo(String agent, String[] kernelIds);

    //
    // Return properties of several kernels (@see KernelProperties)
    // Note: each group node service has its own kernel, so you can only
    //       send this request to the same service that is running the
    //       kernel.
    //
    // Uses the input timeout.
    //
    public KernelResults getKernelInfo(String agent, String[] kernelIds, long timeoutMillis);

    //
    // Get a list of all the services that live at that URL.
    //
    // Uses the default timeout.
    //
    public ServiceListResult getServices(String agent);

    //
    // Get a list of all the services that live at that URL.
    //
    // Uses the input timeout.
    //
    public ServiceListResult getServices(String agent, long timeoutMillis);


    //
    // all the services that have discovered visible through the DNS-SD system
    // running on this local machine
    //
    public DiscoveredServiceListResult getDiscoveredServices();

    //
    // all the services that have discovered visible through the DNS-SD system
    // running on this local machine
    //
    public DiscoveredServiceListResult getDiscoveredServices(int timeoutSeconds);

    //
    // find a discovered service.  If it's not found return null
    //
    public DiscoveredService findDiscoveredService(String name);

    //
    // Ask the group node at this URL what other agents it has discovered
    // on the network through the DNS-SD system.
    //
    // Uses the default timeout.
    //
    public DiscoveredServiceListResult getDiscoveredServices(String agent);

    //
    // Ask the group node at this URL what other agents it has discovered
    // on the network through the DNS-SD system.
    //
    // Uses the input timeout.
    //
    public DiscoveredServiceListResult getDiscoveredServices(String agent, long timeoutMillis);


    //
    // From among the discovered group node agents visible from the machine
    // running the jvm, get the one that has the URL input to this routine.
    //
    // Uses the default timeout.
    //
    public DiscoveredServiceResult getDiscoveredServiceOfServer(String serverUrl);

    //
    // From among the discovered group node agents visible from the machine
    // running the jvm, get the one that has the URL input to this routine.
    //
    // Uses the input timeout.
    //
    public DiscoveredServiceResult getDiscoveredServiceOfServer(String serverUrl, long timeoutMillis);


    //
    // Get a list of all the services that live at that URL.  Different
    // from getServices in that the database of services kernel serivces will 
    // be searched for and if found, will be included in the list of 
    //  returned updated properties of the services (no extra network call). 
    // Uses the default timeout.
    //
    public ServicePropertiesMapResult getServicesWithProperties(String serverUrl);

    //
    // Get a list of all the services that live at that URL.  Different
    // from getServices in that the database of services kernel serivces will 
    // be searched for and if found, will be included in the list of 
    //  returned updated properties of the services (no extra network call). 
    // Uses the input timeout.
    //
    public ServicePropertiesMapResult getServicesWithProperties(String serverUrl, long timeoutMillis);

    //
    // Register a callback for DNS-SD listeners.  This is the URL of a servlet that will parse
    // the POST and GET parameters sent for DNS-SD events.
    //
    // The typical implementation of this method on the client sdie is to get the
    // DNS-SD listener list from the agent, then to add this new registered 
    // callback url to the list if not present, then to post the new list in this
    // call.  The agent will then remember this call and callback client when it 
    // gets DNS-SD updates.
    //
    // Uses the default timeout.
    public Result registerDnssdListenerWithHttpCallback(String serverUrl, String firstGroupNodeUrl, boolean stripPortFromCallback);

    //
    // Register a callback for DNS-SD listeners.  This is the URL of a servlet that will parse
    // the POST and GET parameters sent for DNS-SD events.
    //
    // The typical implementation of this method on the client sdie is to get the
    // DNS-SD listener list from the agent, then to add this new registered 
    // callback url to the list if not present, then to post the new list in this
    // call.  The agent will then remember this call and callback client when it 
    // gets DNS-SD updates.
    //
    // Uses the input timeout.
    public Result registerDnssdListenerWithHttpCallback(String serverUrl, String firstGroupNodeUrl, boolean stripPortFromCallback, long timeoutMillis);


    //
    // Register a callback for DNS-SD listeners.  This is the name of a mathlink listener
    // that will create MathLink callbacks
    //
    // The typical implementation of this method on the client sdie is to get the
    // DNS-SD listener list from the agent, then to add this new registered 
    // callback url to the list if not present, then to post the new list in this
    // call.  The agent will then remember this call and callback client when it 
    // gets DNS-SD updates.
    //
    // Uses the default timeout.
    public Result registerDnssdListenerWithMathLinkCallback(String serverUrl, String linkname);

    //
    // Register a callback for DNS-SD listeners.  This is the name of a mathlink listener
    // that will create MathLink callbacks
    //
    // The typical implementation of this method on the client side is to get the
    // DNS-SD listener list from the agent, then to add this new registered 
    // callback url to the list if not present, then to post the new list in this
    // call.  The agent will then remember this call and callback client when it 
    // gets DNS-SD updates.
    //
    // Uses the input timeout.
    public Result registerDnssdListenerWithMathLinkCallback(String serverUrl, String linkname, long timeoutMillis);

    //
    // Unregister a callback for DNS-SD listeners.  The parameter is a serialized 
    // callback.
    //
    // The typical implementation of this method on the client sdie is to get the
    // DNS-SD listener list from the agent, then to remove this unregistered 
    // callback url to the list if present, then to post the new list in this
    // call.  The agent will then remember this call and callback client when it 
    // gets DNS-SD updates.
    //
    // Uses the default timeout.
    public Result unregisterDnssdListenerWithHttpCallback(String serverUrl, String serializedCallback);

    //
    // Unregister a callback for DNS-SD listeners.  The parameter is a serialized 
    // callback.
    //
    // The typical implementation of this method on the client sdie is to get the
    // DNS-SD listener list from the agent, then to remove this unregistered 
    // callback url to the list if present, then to post the new list in this
    // call.  The agent will then remember this call and callback client when it 
    // gets DNS-SD updates.
    //
    // Uses the input timeout.
    public Result unregisterDnssdListenerWithHttpCallback(String serverUrl, String serializedCallback, long timeoutMillis);

    //
    // Unregister a callback for DNS-SD listeners.  This is the name of a mathlink listener
    // that was registered for MathLink callbacks
    //
    // Uses the default timeout.
    public Result unregisterDnssdListenerWithMathLinkCallback(String serverUrl, String linkname);

    //
    // Unregister a callback for DNS-SD listeners.  This is the name of a mathlink listener
    // that was registered for MathLink callbacks
    //
    // Uses the input timeout.
    public Result unregisterDnssdListenerWithMathLinkCallback(String serverUrl, String linkname, long timeoutMillis);


    //
    // Send serialized DNS-SD update information to the agent.
    //
    // Uses the default timeout.
    public Result dnssdUpdated(String serverUrl, String serializedUpdatedInfo);

    //
    // Send serialized DNS-SD update information to the agent.
    //
    // Uses the input timeout.
    public Result dnssdUpdated(String serverUrl, String serializedUpdatedInfo, long timeoutMillis);

    //
    // get the information about the license on the server.
    //
    // uses the default timeout.
    //
    public ServicePropertiesMapResult getLicenseInfo(String serverUrl);

    //
    // get the information about the license on the server.
    //
    // uses the input timeout.
    //
    public ServicePropertiesMapResult getLicenseInfo(String serverUrl, long timeoutMillis);

    //
    // Install a number of mathematica licenses from an array of passwords.
    //
    // uses the default timeout.
    //
    public InstallLicenseResult installPasswords(String serverUrl, String[] passwords);

    //
    // Install a number of mathematica licenses from an array of passwords.
    //
    // uses the input timeout.
    //
    public InstallLicenseResult installPasswords(String serverUrl, String[] passwords, long timeoutMillis);


    /**
     * Path of the log file this client writes to.
     */
    public String getLogfilePath();

    //
    // Utility methods for working with the underlying library.
    //

    //
    // If an endpoint fails during a remote method call, the server will
    // initiate a contact check with the endpoint the next time one of 
    // these take place:
    //
    //    ping
    //    launchKernel
    //    killKernel
    //
    // If that contact check fails, that notifies the client that something
    // is wrong and it can take action.  Add a listener to receive these
    // notifications and take action in the processContactFailed()
    // method.  The notification takes the form of a callback POST to the
    // input listener url with an HTTP query param "agent" set to the value
    // reported in the Ping.getGotTimedOutOfEndpoint() callback.
    //
    // Any exceptions really should be handled by the implementer of this
    // class.
    //
    public void addContactFailedListener(ContactFailedListener listener);

    //
    // Remove a listener that was added with addContactFailedListener.
    //
    public void removeContactFailedListener(ContactFailedListener listener);

    //
    // To start or restart service discovery and re-create your listeners 
    // for this event, call startServiceDiscovery
    //
    public void startServiceDiscovery();

    //
    // If you have lost jmdns or bonjour services, you can restart all typical 
    // system networking
    //
    public void restartDnssd();

    /**
     * Returns descriptive text taken from the jar manifest of the library.
     */
    public String getJarManifestInfo();

    /**
     * Whether DNS-SD change notifications are forwarded to Mathematica listeners.
     */
    public boolean isMathematicaDNSSDNotificationEnabled();
    public void setMathematicaDNSSDNotificationEnabled(boolean enabled);

    /**
     * A starting point is a group node service URL whose discovered services are watched for
     * changes on the network.
     */
    public void addNetworkStartingPoint(String anyNetworkGroupNodeServiceUrl);
    public void removeNetworkStartingPoint(String anyNetworkGroupNodeServiceUrl);

    public void clearNetworkStartingPoints();

    /**
     * Interval in milliseconds between polls of each network starting point.
     */
    public long getNetworkStartingPointMonitorUpdateInterval();

    /**
     * The monitor subtracts 2 ms from this value to get each request timeout, so values of 2 or
     * less leave no positive timeout.
     */
    public void setNetworkStartingPointMonitorUpdateInterval(long updateIntervalMillis);

    /**
     * Typed as Object so that callers need not depend on the HTTP library the implementation uses.
     */
    public void setHttpClient(Object client);
}
