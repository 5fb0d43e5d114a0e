package com.fenvetra.remoteservices.client;

//
// Told when a request to an agent fails to connect or times out.
// Register it with RemoteServicesClient.addContactFailedListener.
//
public interface ContactFailedListener
{
    //
    // agentUrl is the URL of the agent that could not be contacted,
    // without the query of the request that failed.
    //
    public void contactFailed(String agentUrl);
}
