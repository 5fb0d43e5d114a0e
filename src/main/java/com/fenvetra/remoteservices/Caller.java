package com.fenvetra.remoteservices;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <p>
 * A {@code Caller} represents a user invoking a remote process: the user name, the IP address of the
 * caller and whether the user is authenticated.
 * </p>
 */
public class Caller
implements Serializable {

    /**
     * The format version of the caller object, as reported by {@link #getFmtver()}.
     */
    public static final String SERIALIZATION_ID = "0";

    /**
     * A special username that indicates a caller that is intended for agent use (as opposed to end user 
     * credentials). 
     */
    public static final String AGENT_USER = "-Server-";

    private String m_username;

    private String m_ip;
    private boolean m_authenticated;

    public Caller() {
    }

    public Caller(InetAddress host,
                  String username,
                  boolean authenticated) {
        // A null host leaves the IP null, as happens when the local host cannot be resolved.
        if (host != null) {
            m_ip = host.getHostAddress();
        }
        // The constructor stores null as is; only setUsername substitutes "Anonymous".
        m_username = username;
        m_authenticated = authenticated;
    }

    /**
     * Create an unauthenticated user.  The user name is taken from the {@code user.name} system property. 
     * @return the unauthenticated caller
     */
    public static Caller createUnauthenticatedUser() {
        InetAddress host = getLocalHost();
        String     username = System.getProperty("user.name");
        Caller   caller = new Caller(host, username, false /* not authenticated */);
        return caller;
    }

    private static InetAddress getLocalHost() {
        InetAddress retval = null;
        try {
            retval = InetAddress.getLocalHost();
        }
        catch (UnknownHostException e) {
        }
        return retval;
    }

    /**
     * Create an authenticated agent caller.  The user name is {@link #AGENT_USER}.
     * 
     * @return the agent caller
     */
    public static Caller createAgentCaller() {
        InetAddress     host = getLocalHost();
        Caller         caller = new Caller(host, AGENT_USER, true /* authenticated */);
        return caller;
    }

    public String getFmtver() {
        return SERIALIZATION_ID;
    }

    /**
     * Ignored; the format version is fixed, and the setter exists only to pair with getFmtver.
     */
    public void setFmtver(String fmtver) {
    }

    /**
     * True if the caller contains valid user information, or false otherwise.
     */
    public boolean isAuthenticated() {
        return m_authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        m_authenticated = authenticated;
    }

    /**
     * The name of the user making the request.
     * 
     * @return "Anonymous" if this value is explicitly set to {@code null}
     */
    public String getUsername() {
        return m_username;
    }

    public void setUsername(String name) {
        if (name == null) {
            name = "Anonymous";
        }
        m_username = name;
    }

    /**
     * The IP address of the caller.
     */
    public String getIp() {
        return m_ip;
    }

    public void setIp(String ip) {
        m_ip = ip;
    }


    public int hashCode() {
        // A null field contributes 1, so nulls keep the product nonzero; authentication is left
        // out, which equal objects still satisfy.
        int usernameHc = m_username == null ? 1 : m_username.hashCode();
        int ipHc = m_ip == null ? 1 : m_ip.hashCode();
        // Multiplying makes the hash symmetric in the two fields, so swapped username and IP
        // collide.
        return usernameHc * ipHc;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Caller)) {
            return false;
        }

        Caller that = (Caller) other;

        // Callers differing only in authentication are unequal yet may share a hash code.
        if (m_authenticated != that.m_authenticated) {
            return false;
        }
        // Null fields are equal only to null fields.
        if (m_username == null ? m_username != that.m_username
                               : !m_username.equals(that.m_username)) {
            return false;
        }
        if (m_ip == null ? m_ip != that.m_ip
                         : !m_ip.equals(that.m_ip)) {
            return false;
        }
        return true;
    }
}
