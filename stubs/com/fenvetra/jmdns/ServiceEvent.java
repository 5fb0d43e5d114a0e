// Adapter: a service event of the project's JmDNS, wrapping the javax.jmdns engine's event and
// naming the project's responder that delivered it.
package com.fenvetra.jmdns;

public class ServiceEvent {
    private final JmDNS m_dns;
    private final javax.jmdns.ServiceEvent m_event;

    ServiceEvent(JmDNS dns, javax.jmdns.ServiceEvent event) {
        m_dns = dns;
        m_event = event;
    }

    /** The responder that delivered the event. */
    public JmDNS getDNS() {
        return m_dns;
    }

    /** The fully qualified type, such as _http._tcp.local. */
    public String getType() {
        return m_event.getType();
    }

    /** The service's instance name. */
    public String getName() {
        return m_event.getName();
    }

    /** What is known of the service; its address, port and TXT are there once it is resolved. */
    public ServiceInfo getInfo() {
        javax.jmdns.ServiceInfo info = m_event.getInfo();
        return (info == null) ? null : new ServiceInfo(info);
    }

    public String toString() {
        return "ServiceEvent[" + getName() + "." + getType() + " on " + m_dns.getHostName() + "]";
    }
}
