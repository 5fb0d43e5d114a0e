/*
 * Holds the agent, service and reverse link name for one kernel launch, so that an array of them
 * can be handed to launchKernels. Each field starts with a default, and the setters replace it
 * without any checks, null included.
 */
package com.fenvetra.remoteservices.client;

/**
 * Helper class for launching multiple kernels in batch
 *
 */
public class OpenKernelArguments {
    private String m_agent = "localhost";
    private String m_service = "";
    /**
     * Stays null unless setReverseLinkname is called, because no constructor sets it.
     */
    private String m_reverseLinkname = null;

    public OpenKernelArguments() { }

    public OpenKernelArguments(String agent) {
        setAgent(agent);
    }

    public OpenKernelArguments(String agent, String service) {
        setAgent(agent);
        setService(service);
    }

    public String getAgent() {
        return m_agent;
    }
    public void setAgent(String agent) {
        m_agent = agent;
    }
    public String getService() {
        return m_service;
    }
    public void setService(String service) {
        m_service = service;
    }
    public String getReverseLinkname() {
        return m_reverseLinkname;
    }
    public void setReverseLinkname(String reverseLinkname) {
        m_reverseLinkname = reverseLinkname;
    }
}
