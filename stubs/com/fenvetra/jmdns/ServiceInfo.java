// Adapter: a service's description (type, name, port, TXT properties, address), handing on to
// javax.jmdns.ServiceInfo.
package com.fenvetra.jmdns;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceInfo {
    private final javax.jmdns.ServiceInfo m_info;

    /**
     * A service to register. The name comes escaped, "." and "\" each with a backslash in front,
     * so that it stays one DNS label; the engine takes the plain name as one label.
     */
    public ServiceInfo(String type, String name, int port, int weight, int priority,
            Properties props) {
        Map<String, String> txt = new HashMap<String, String>();
        if (props != null) {
            for (String key : props.stringPropertyNames()) {
                txt.put(key, props.getProperty(key));
            }
        }
        m_info = javax.jmdns.ServiceInfo.create(type, name.replaceAll("\\\\(.)", "$1"), port,
            weight, priority, txt);
    }

    ServiceInfo(javax.jmdns.ServiceInfo info) {
        m_info = info;
    }

    javax.jmdns.ServiceInfo getEngineInfo() {
        return m_info;
    }

    /** The fully qualified type, such as _http._tcp.local. */
    public String getType() {
        return m_info.getType();
    }

    public String getName() {
        return m_info.getName();
    }

    /** The name and type together, such as My Agent._http._tcp.local. */
    public String getQualifiedName() {
        return m_info.getQualifiedName();
    }

    public int getPort() {
        return m_info.getPort();
    }

    /** The service's first address, or null before it is resolved. */
    public InetAddress getInetAddress() {
        InetAddress[] addresses = m_info.getInetAddresses();
        return (addresses.length == 0) ? null : addresses[0];
    }

    /** The text of the service's first address, or null before it is resolved. */
    public String getHostAddress() {
        InetAddress address = getInetAddress();
        return (address == null) ? null : address.getHostAddress();
    }

    /** The keys of the TXT properties. */
    public Enumeration getPropertyNames() {
        return m_info.getPropertyNames();
    }

    public String getPropertyString(String name) {
        return m_info.getPropertyString(name);
    }

    public String toString() {
        return m_info.toString();
    }
}
