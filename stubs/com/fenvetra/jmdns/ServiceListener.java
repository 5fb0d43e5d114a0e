// Adapter: the project's listener for services of one type appearing, leaving and resolving on a
// JmDNS responder (events handed on from javax.jmdns).
package com.fenvetra.jmdns;

public interface ServiceListener {
    void serviceAdded(ServiceEvent event);

    void serviceRemoved(ServiceEvent event);

    void serviceResolved(ServiceEvent event);
}
