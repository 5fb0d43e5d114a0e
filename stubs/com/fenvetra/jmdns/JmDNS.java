// Adapter: the project's multicast DNS responder, handing on to one javax.jmdns engine
// (javax.jmdns.JmDNS.create). Each instance starts a DebuggingHelper on itself.
package com.fenvetra.jmdns;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;
import javax.jmdns.impl.constants.DNSConstants;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;

public class JmDNS {
    /** How long a reconfirmed record has to be answered again before it is dropped. */
    private static final long RECONFIRM_WAIT_MILLIS = 3000;
    /** How long requestServiceInfo waits, in the background, for the service to be resolved. */
    private static final long RESOLVE_WAIT_MILLIS = 6000;

    /** Waits for the services asked for by requestServiceInfo. */
    private static final ExecutorService s_resolvers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "JmDNS resolve");
        thread.setDaemon(true);
        return thread;
    });

    /** The logger whose level the project's logging set-up (LogbackProxy) sets. */
    private final Logger m_logger = LogbackFactory.getLogger(JmDNS.class);
    private final JmDNSImpl m_engine;
    private final DNSCache m_cache;
    private final Thread m_shutdownHook;
    /** The engine's listener for each of the project's listeners, per type. */
    private final Map<String, Map<ServiceListener, EngineListener>> m_listeners =
        new HashMap<String, Map<ServiceListener, EngineListener>>();

    /** A responder on the address that the engine chooses. */
    public JmDNS() throws IOException {
        this(createEngine(null));
    }

    /** A responder on the given address. */
    public JmDNS(InetAddress address) throws IOException {
        this(createEngine(address));
    }

    /**
     * The engine does this class's work, so it logs at the level that the project set for this
     * class's logger, if any.
     */
    private static javax.jmdns.JmDNS createEngine(InetAddress address) throws IOException {
        Level level = LogbackFactory.getLogger(JmDNS.class).getLevel();
        if (level != null) {
            LogbackFactory.getLogger("javax.jmdns").setLevel(level);
        }
        return javax.jmdns.JmDNS.create(address);
    }

    private JmDNS(javax.jmdns.JmDNS engine) {
        m_engine = (JmDNSImpl)engine;
        m_cache = new DNSCache(m_engine.getCache());
        // The engine sends no goodbyes for its services when the process ends; this does.
        m_shutdownHook = new Thread("JmDNS shutdown " + m_engine.getName()) {
            public void run() {
                m_engine.close();
            }
        };
        Runtime.getRuntime().addShutdownHook(m_shutdownHook);
        new DebuggingHelper(this).start();
        m_logger.info("Started " + this + "; its DebuggingHelper takes commands for this id");
    }

    /** The responder's host name, such as myhost.local. */
    public String getHostName() {
        return m_engine.getHostName();
    }

    /** The address the responder is bound to. */
    public InetAddress getInterface() throws IOException {
        return m_engine.getInterface();
    }

    public DNSCache getCache() {
        return m_cache;
    }

    /** Unregisters this responder's services, saying goodbye for them, and stops it. */
    public void close() {
        try {
            Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
        }
        catch (IllegalStateException exn) {
            // the process is ending, and the hook closes the engine
        }
        m_engine.close();
    }

    /** Tells the listener of every service of the fully qualified type that comes and goes. */
    public void addServiceListener(String type, final ServiceListener listener) {
        EngineListener engineListener = new EngineListener(listener);
        synchronized (m_listeners) {
            Map<ServiceListener, EngineListener> forType = m_listeners.get(type);
            if (forType == null) {
                forType = new HashMap<ServiceListener, EngineListener>();
                m_listeners.put(type, forType);
            }
            if (forType.containsKey(listener)) {
                return;
            }
            forType.put(listener, engineListener);
        }
        m_engine.addServiceListener(type, engineListener);
    }

    public void removeServiceListener(String type, ServiceListener listener) {
        javax.jmdns.ServiceListener engineListener = null;
        synchronized (m_listeners) {
            Map<ServiceListener, EngineListener> forType = m_listeners.get(type);
            if (forType != null) {
                engineListener = forType.remove(listener);
            }
        }
        if (engineListener != null) {
            m_engine.removeServiceListener(type, engineListener);
        }
    }

    /**
     * The engine also reports a service resolved before its TXT record has come, with an empty
     * text; only an answer whose text is the cached TXT record's is complete. The Bonjour
     * replacement's resolve asks this too.
     */
    public static boolean hasItsTxtRecord(JmDNSImpl engine, javax.jmdns.ServiceInfo info) {
        if (info == null) {
            return false;
        }
        javax.jmdns.impl.DNSEntry txt = engine.getCache().getDNSEntry(info.getQualifiedName(),
            DNSRecordType.TYPE_TXT, DNSRecordClass.CLASS_IN);
        return txt != null && Arrays.equals(info.getTextBytes(),
            ((javax.jmdns.impl.DNSRecord)txt).getServiceInfo().getTextBytes());
    }

    /**
     * Asks for the service's address, port and TXT, waiting up to the timeout; the listeners of
     * the type hear of the answer through serviceResolved, once.
     */
    public void requestServiceInfo(final String type, final String name, int timeoutMillis) {
        final List<EngineListener> expecting = new ArrayList<EngineListener>();
        synchronized (m_listeners) {
            for (Map.Entry<String, Map<ServiceListener, EngineListener>> forType : m_listeners.entrySet()) {
                if (forType.getKey().equalsIgnoreCase(type)) {
                    for (EngineListener engineListener : forType.getValue().values()) {
                        engineListener.expect(name);
                        expecting.add(engineListener);
                    }
                }
            }
        }
        m_engine.requestServiceInfo(type, name, timeoutMillis);
        // The engine tells of a resolution only when an answer brings something new: when the
        // service's records were all in its cache already, the answer is handed on from here.
        s_resolvers.execute(() -> {
            javax.jmdns.ServiceInfo info = m_engine.getServiceInfo(type, name, RESOLVE_WAIT_MILLIS);
            if (info != null) {
                for (EngineListener engineListener : expecting) {
                    engineListener.serviceResolved(new ServiceEventImpl(m_engine, type, name, info));
                }
            }
        });
    }

    /**
     * Hands the engine's events on to one of the project's listeners. The engine resolves each
     * service it sees on its own, and again for each request; the listener hears of a resolution
     * once for each requestServiceInfo, as it asked for it, and only with its TXT record in. When
     * the engine's resolution overtakes its own report of the service, it drops the report: the
     * listener is then told of the service as it is resolved.
     */
    private class EngineListener implements javax.jmdns.ServiceListener {
        private final ServiceListener m_listener;
        /** The services the listener has been told of, by lowercased name. */
        private final Set<String> m_added = new HashSet<String>();
        /** The services asked for and not yet resolved, by lowercased name. */
        private final Set<String> m_expected = new HashSet<String>();

        EngineListener(ServiceListener listener) {
            m_listener = listener;
        }

        synchronized void expect(String name) {
            m_expected.add(name.toLowerCase());
        }

        public void serviceAdded(javax.jmdns.ServiceEvent event) {
            boolean added;
            synchronized (this) {
                added = m_added.add(event.getName().toLowerCase());
            }
            if (added) {
                m_listener.serviceAdded(new ServiceEvent(JmDNS.this, event));
            }
        }

        public void serviceRemoved(javax.jmdns.ServiceEvent event) {
            synchronized (this) {
                m_added.remove(event.getName().toLowerCase());
            }
            m_listener.serviceRemoved(new ServiceEvent(JmDNS.this, event));
        }

        public void serviceResolved(javax.jmdns.ServiceEvent event) {
            serviceAdded(event);
            boolean expected;
            synchronized (this) {
                expected = hasItsTxtRecord(m_engine, event.getInfo())
                    && m_expected.remove(event.getName().toLowerCase());
            }
            if (expected) {
                m_listener.serviceResolved(new ServiceEvent(JmDNS.this, event));
            }
        }
    }

    /** Hands the service to the engine, which probes its name and announces it. */
    public void registerService(ServiceInfo info) throws IOException {
        m_engine.registerService(info.getEngineInfo());
    }

    /**
     * Asks the network afresh for the service's records (PTR under the type, SRV and TXT under
     * its name), in the background. Cached records of it that no one answers for again within a
     * few seconds are dropped, and the listeners of the type are told the service was removed.
     */
    public void reconfirmServiceInfo(String type, String name) {
        final String qualifiedName = name + "." + type;
        javax.jmdns.impl.DNSCache cache = m_engine.getCache();
        final List<javax.jmdns.impl.DNSRecord> records = new ArrayList<javax.jmdns.impl.DNSRecord>();
        for (javax.jmdns.impl.DNSEntry entry : cache.getDNSEntryList(type, DNSRecordType.TYPE_PTR,
                DNSRecordClass.CLASS_IN)) {
            if (qualifiedName.equalsIgnoreCase(((javax.jmdns.impl.DNSRecord.Pointer)entry).getAlias())) {
                records.add((javax.jmdns.impl.DNSRecord)entry);
            }
        }
        for (javax.jmdns.impl.DNSEntry entry : cache.getDNSEntryList(qualifiedName)) {
            records.add((javax.jmdns.impl.DNSRecord)entry);
        }
        final DNSOutgoing query = new DNSOutgoing(DNSConstants.FLAGS_QR_QUERY);
        try {
            query.addQuestion(javax.jmdns.impl.DNSQuestion.newQuestion(type, DNSRecordType.TYPE_PTR,
                DNSRecordClass.CLASS_IN, false));
            query.addQuestion(javax.jmdns.impl.DNSQuestion.newQuestion(qualifiedName,
                DNSRecordType.TYPE_SRV, DNSRecordClass.CLASS_IN, false));
            query.addQuestion(javax.jmdns.impl.DNSQuestion.newQuestion(qualifiedName,
                DNSRecordType.TYPE_TXT, DNSRecordClass.CLASS_IN, false));
        }
        catch (IOException exn) {
            m_logger.error("reconfirmServiceInfo(" + type + ", " + name + "): " + exn);
            return;
        }
        Thread reconfirmer = new Thread("JmDNS reconfirm " + qualifiedName) {
            public void run() {
                try {
                    dropUnanswered(m_engine, query, records);
                }
                catch (IOException exn) {
                    m_logger.error("reconfirmServiceInfo: sending the query for " + qualifiedName
                        + " failed: " + exn);
                }
                catch (InterruptedException exn) {
                }
            }
        };
        reconfirmer.setDaemon(true);
        reconfirmer.start();
    }

    /**
     * Sends the query twice, a second apart (in case the first is lost), waits a few seconds, then
     * drops those of the cached records that no one answered for and tells the engine's listeners
     * they are gone. Blocks; the Bonjour replacement's reconfirmRecord calls it too.
     */
    public static void dropUnanswered(JmDNSImpl engine, DNSOutgoing query,
            List<javax.jmdns.impl.DNSRecord> records) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        engine.send(query);
        Thread.sleep(1000);
        engine.send(query);
        Thread.sleep(RECONFIRM_WAIT_MILLIS - 1000);
        // An answer replaces the cached record's creation time, so a record still created before
        // the query was not answered for.
        long now = System.currentTimeMillis();
        for (javax.jmdns.impl.DNSRecord record : records) {
            if (record.getCreated() < start && engine.getCache().removeDNSEntry(record)) {
                LogbackFactory.getLogger(JmDNS.class).debug("dropping unanswered " + record);
                engine.updateRecord(now, record, JmDNSImpl.Operation.Remove);
            }
        }
    }

    /** Names the engine, and the id that DebuggingHelper commands address this instance by. */
    public String toString() {
        return "JmDNS[" + m_engine.getName() + ", id " + System.identityHashCode(this) + "]";
    }
}
