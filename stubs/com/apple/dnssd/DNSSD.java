// Replacement for the Bonjour Java API (com.apple.dnssd) over javax.jmdns: browse, resolve,
// register, query and reconfirm records through one javax.jmdns engine per local address,
// created on first use and kept for the life of the process, as the Bonjour daemon would be.
package com.apple.dnssd;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.impl.DNSCache;
import javax.jmdns.impl.DNSEntry;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSQuestion;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceInfoImpl;
import javax.jmdns.impl.constants.DNSConstants;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;

public class DNSSD {
    /** Bonjour's error codes, as operationFailed reports them. */
    private static final int ERROR_UNKNOWN = -65537;
    private static final int ERROR_TIMEOUT = -65568;

    private static final int T_PTR = 12;

    /** A resolve or a query that has no answer by then fails with ERROR_TIMEOUT. */
    private static final long GIVE_UP_MILLIS = 60000;
    private static final long RESOLVE_WAIT_MILLIS = 3000;
    private static final long QUERY_POLL_MILLIS = 250;

    private static final Logger s_logger = LogbackFactory.getLogger(DNSSD.class);

    /** The engine for each local address. */
    private static final Map<InetAddress, JmDNSImpl> s_engines = new HashMap<InetAddress, JmDNSImpl>();

    static {
        // Registrations end with the process, as they do when a client of the Bonjour daemon
        // goes: the engines say goodbye for their services.
        Runtime.getRuntime().addShutdownHook(new Thread("DNSSD shutdown") {
            public void run() {
                synchronized (DNSSD.class) {
                    for (JmDNSImpl engine : s_engines.values()) {
                        engine.close();
                    }
                }
            }
        });
    }

    /** Runs the calls that block (registering, resolving, polling) off the caller's thread. */
    private static final ExecutorService s_executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "DNSSD");
        thread.setDaemon(true);
        return thread;
    });

    /** Browses for services of the type in the default domain on every interface. */
    public static DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        return browse(0, 0, regType, "", listener);
    }

    /**
     * Tells the listener of each service of the type (such as _http._tcp) that appears or
     * leaves; an empty domain is local.
     */
    public static DNSSDService browse(int flags, int ifIndex, String regType, String domain,
            final BrowseListener listener) throws DNSSDException {
        final JmDNSImpl engine = engine(ifIndex);
        final String type = withDot(regType);
        final String domainName = domainName(domain);
        final String fqType = type + domainName;
        final int index = indexOf(engine);
        final Operation browser = new Operation();
        final javax.jmdns.ServiceListener engineListener = new javax.jmdns.ServiceListener() {
            /** The services the listener has been told of, by lowercased name. */
            private final Set<String> m_found = new HashSet<String>();

            public void serviceAdded(javax.jmdns.ServiceEvent event) {
                boolean found;
                synchronized (m_found) {
                    found = m_found.add(event.getName().toLowerCase());
                }
                if (found && browser.isRunning()) {
                    // Flags are always 0 here, whatever was passed; Bonjour can set flags such as
                    // the one for more results coming.
                    listener.serviceFound(browser, 0, index, event.getName(), type, domainName);
                }
            }

            public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                synchronized (m_found) {
                    m_found.remove(event.getName().toLowerCase());
                }
                if (browser.isRunning()) {
                    listener.serviceLost(browser, 0, index, event.getName(), type, domainName);
                }
            }

            /**
             * When the engine's resolution overtakes its own report of the service, it drops the
             * report: the service is found as it is resolved.
             */
            public void serviceResolved(javax.jmdns.ServiceEvent event) {
                serviceAdded(event);
            }
        };
        browser.m_onStop = () -> engine.removeServiceListener(fqType, engineListener);
        engine.addServiceListener(fqType, engineListener);
        return browser;
    }

    /**
     * Tells the listener the host name, port and TXT record of the service, once; a service that
     * cannot be resolved within a minute fails with a timeout.
     */
    public static DNSSDService resolve(int flags, int ifIndex, final String serviceName,
            String regType, String domain, final ResolveListener listener) throws DNSSDException {
        final JmDNSImpl engine = engine(ifIndex);
        final String fqType = withDot(regType) + domainName(domain);
        final String fullName = constructFullName(serviceName, regType, domain);
        final int index = indexOf(engine);
        final Operation resolver = new Operation();
        s_executor.execute(() -> {
            long giveUp = System.currentTimeMillis() + GIVE_UP_MILLIS;
            try {
                while (resolver.isRunning()) {
                    javax.jmdns.ServiceInfo info = engine.getServiceInfo(fqType, serviceName,
                        RESOLVE_WAIT_MILLIS);
                    if (!resolver.isRunning()) {
                        return;
                    }
                    // Resolved means host, port and the TXT record: before the record has come,
                    // the engine gives an empty text.
                    if (com.fenvetra.jmdns.JmDNS.hasItsTxtRecord(engine, info)) {
                        listener.serviceResolved(resolver, 0, index, fullName, info.getServer(),
                            info.getPort(), new TXTRecord(info.getTextBytes()));
                        return;
                    }
                    // A resolve here fails with ERROR_TIMEOUT after a minute; a Bonjour resolve
                    // stays open until it is stopped.
                    if (System.currentTimeMillis() > giveUp) {
                        listener.operationFailed(resolver, ERROR_TIMEOUT);
                        return;
                    }
                    Thread.sleep(QUERY_POLL_MILLIS);
                }
            }
            catch (InterruptedException exn) {
            }
        });
        return resolver;
    }

    /**
     * Registers the service on this machine's host; an empty name takes the host's. The listener
     * is told the name the service got once it has been probed and announced.
     */
    public static DNSSDRegistration register(int flags, int ifIndex, String serviceName,
            String regType, String domain, String host, int port, TXTRecord txtRecord,
            final RegisterListener listener) throws DNSSDException {
        // Another host is refused here; Bonjour registers the service with that host as its
        // target.
        if (host != null && host.length() > 0) {
            throw new DNSSDException("registering a service of another host (" + host
                + ") is not supported");
        }
        final JmDNSImpl engine = engine(ifIndex);
        final String type = withDot(regType);
        final String domainName = domainName(domain);
        String name = serviceName;
        if (name == null || name.length() == 0) {
            name = engine.getName().split("\\.")[0];
        }
        final javax.jmdns.ServiceInfo info = javax.jmdns.ServiceInfo.create(type + domainName,
            name, port, 0, 0, (txtRecord == null) ? new byte[0] : txtRecord.getRawBytes());
        final Registration registration = new Registration(engine, info);
        s_executor.execute(() -> {
            try {
                engine.registerService(info);
            }
            catch (IOException exn) {
                s_logger.error("register " + info.getQualifiedName() + ": " + exn);
                listener.operationFailed(registration, ERROR_UNKNOWN);
                return;
            }
            // The engine probes the name and announces the service in the background.
            if (!((ServiceInfoImpl)info).waitForAnnounced(GIVE_UP_MILLIS)) {
                listener.operationFailed(registration, ERROR_TIMEOUT);
                return;
            }
            if (registration.registered()) {
                listener.serviceRegistered(registration, 0, info.getName(), type, domainName);
            }
        });
        return registration;
    }

    /**
     * Asks the network for the records of the name, and tells the listener of each one in the
     * cache or arriving; only PTR records are supported. With no answer within a minute the
     * query fails with a timeout.
     */
    public static DNSSDService queryRecord(int flags, int ifIndex, final String fullName,
            final int rrtype, final int rrclass, final QueryListener listener) throws DNSSDException {
        // Only PTR queries are taken here; Bonjour queries records of any type.
        if (rrtype != T_PTR) {
            throw new DNSSDException("querying records of type " + rrtype + " is not supported");
        }
        final JmDNSImpl engine = engine(ifIndex);
        final String name = unescape(fullName);
        final DNSRecordClass recordClass = DNSRecordClass.classForIndex(rrclass);
        final DNSOutgoing query = newQuery(name, DNSRecordType.TYPE_PTR, recordClass);
        final int index = indexOf(engine);
        final Operation querier = new Operation();
        s_executor.execute(() -> {
            Set<DNSEntry> answered = Collections.newSetFromMap(new IdentityHashMap<DNSEntry, Boolean>());
            long giveUp = System.currentTimeMillis() + GIVE_UP_MILLIS;
            try {
                engine.send(query);
                while (querier.isRunning()) {
                    for (DNSEntry entry : engine.getCache().getDNSEntryList(name,
                            DNSRecordType.TYPE_PTR, recordClass)) {
                        DNSRecord.Pointer record = (DNSRecord.Pointer)entry;
                        if (querier.isRunning() && answered.add(record)) {
                            listener.queryAnswered(querier, 0, index, fullName, rrtype, rrclass,
                                encodeName(record.getAlias(), record.getName()), record.getTTL());
                        }
                    }
                    // A Bonjour query has no such timeout and stays open until stopped.
                    if (answered.isEmpty() && System.currentTimeMillis() > giveUp) {
                        listener.operationFailed(querier, ERROR_TIMEOUT);
                        return;
                    }
                    Thread.sleep(QUERY_POLL_MILLIS);
                }
            }
            catch (IOException exn) {
                s_logger.error("queryRecord " + fullName + ": " + exn);
                listener.operationFailed(querier, ERROR_UNKNOWN);
            }
            catch (InterruptedException exn) {
            }
        });
        return querier;
    }

    /**
     * Asks the network again for the record with this data (a PTR record), in the background; if
     * no one answers for it within a few seconds it is dropped from the cache and browsers are
     * told the service is lost.
     */
    public static void reconfirmRecord(int flags, int ifIndex, String fullName, int rrtype,
            int rrclass, byte[] rdata) {
        // Other types are only logged here; Bonjour reconfirms records of any type.
        if (rrtype != T_PTR) {
            s_logger.warn("reconfirmRecord: records of type " + rrtype + " are not supported");
            return;
        }
        final JmDNSImpl engine;
        try {
            engine = engine(ifIndex);
        }
        catch (DNSSDException exn) {
            s_logger.error("reconfirmRecord " + fullName + ": " + exn);
            return;
        }
        final String name = unescape(fullName);
        DNSRecordClass recordClass = DNSRecordClass.classForIndex(rrclass);
        DNSCache cache = engine.getCache();
        final List<DNSRecord> records = new ArrayList<DNSRecord>();
        for (DNSEntry entry : cache.getDNSEntryList(name, DNSRecordType.TYPE_PTR, recordClass)) {
            DNSRecord.Pointer record = (DNSRecord.Pointer)entry;
            if (Arrays.equals(rdata, encodeName(record.getAlias(), record.getName()))) {
                records.add(record);
                // A browse finds a service from its cached SRV record too, so those go with it.
                for (DNSEntry own : cache.getDNSEntryList(record.getAlias())) {
                    records.add((DNSRecord)own);
                }
            }
        }
        if (records.isEmpty()) {
            return;
        }
        final DNSOutgoing query = newQuery(name, DNSRecordType.TYPE_PTR, recordClass);
        s_executor.execute(() -> {
            try {
                com.fenvetra.jmdns.JmDNS.dropUnanswered(engine, query, records);
            }
            catch (IOException exn) {
                s_logger.error("reconfirmRecord " + fullName + ": " + exn);
            }
            catch (InterruptedException exn) {
            }
        });
    }

    /** The index of the named network interface, or 0 (every interface) if there is none. */
    public static int getIfIndexForName(String ifName) {
        try {
            NetworkInterface nic = (ifName == null) ? null : NetworkInterface.getByName(ifName);
            return (nic == null) ? 0 : nic.getIndex();
        }
        catch (SocketException exn) {
            return 0;
        }
    }

    /**
     * The full name of a service, such as My\.Agent._http._tcp.local.: the name with "." and "\"
     * escaped, then the type and the domain (local. when empty).
     */
    public static String constructFullName(String serviceName, String regType, String domain)
            throws DNSSDException {
        if (regType == null || regType.length() == 0) {
            throw new DNSSDException("constructFullName: no service type");
        }
        String prefix = "";
        if (serviceName != null && serviceName.length() > 0) {
            prefix = serviceName.replace("\\", "\\\\").replace(".", "\\.") + ".";
        }
        return prefix + withDot(regType) + domainName(domain);
    }

    /** The engine for the interface, 0 meaning this host's own address. */
    private static synchronized JmDNSImpl engine(int ifIndex) throws DNSSDException {
        try {
            InetAddress address = null;
            // Index 0 gives one engine on this host's own address here; in Bonjour, 0 means every
            // interface.
            if (ifIndex == 0) {
                address = InetAddress.getLocalHost();
            }
            else {
                NetworkInterface nic = NetworkInterface.getByIndex(ifIndex);
                if (nic == null) {
                    throw new DNSSDException("no network interface has the index " + ifIndex);
                }
                for (InetAddress candidate : Collections.list(nic.getInetAddresses())) {
                    if (candidate instanceof Inet4Address) {
                        address = candidate;
                        break;
                    }
                }
                if (address == null) {
                    throw new DNSSDException("network interface " + nic.getName() + " has no IPv4 address");
                }
            }
            JmDNSImpl engine = s_engines.get(address);
            if (engine == null) {
                engine = (JmDNSImpl)javax.jmdns.JmDNS.create(address);
                s_engines.put(address, engine);
            }
            return engine;
        }
        catch (IOException exn) {
            throw new DNSSDException("cannot start multicast DNS on interface " + ifIndex, exn);
        }
    }

    /** The index of the interface the engine is bound to, or 0 if none has its address. */
    private static int indexOf(JmDNSImpl engine) {
        try {
            NetworkInterface nic = NetworkInterface.getByInetAddress(engine.getInetAddress());
            return (nic == null) ? 0 : nic.getIndex();
        }
        catch (IOException exn) {
            return 0;
        }
    }

    private static String withDot(String name) {
        return name.endsWith(".") ? name : name + ".";
    }

    private static String domainName(String domain) {
        return (domain == null || domain.length() == 0) ? "local." : withDot(domain);
    }

    /** The name as the engine spells it: escaped "." and "\" taken back. */
    private static String unescape(String fullName) {
        return fullName.replaceAll("\\\\(.)", "$1");
    }

    private static DNSOutgoing newQuery(String name, DNSRecordType type, DNSRecordClass recordClass) {
        DNSOutgoing query = new DNSOutgoing(DNSConstants.FLAGS_QR_QUERY);
        try {
            query.addQuestion(DNSQuestion.newQuestion(name, type, recordClass, false));
        }
        catch (IOException exn) {
            // a single question always fits an empty message
            throw new IllegalStateException(exn);
        }
        return query;
    }

    /**
     * A domain name in DNS wire form: each label after its length, then a zero. A service
     * instance name under the owner (its type) keeps its instance part as one label, dots and
     * all.
     */
    private static byte[] encodeName(String name, String owner) {
        List<String> labels = new ArrayList<String>();
        String rest = name;
        String suffix = "." + owner;
        if (name.toLowerCase().endsWith(suffix.toLowerCase()) && name.length() > suffix.length()) {
            labels.add(name.substring(0, name.length() - suffix.length()));
            rest = owner;
        }
        for (String label : rest.split("\\.")) {
            if (label.length() > 0) {
                labels.add(label);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : labels) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    /** A browse, resolve or query; stop() runs its clean-up once. */
    private static class Operation implements DNSSDService {
        private boolean m_running = true;
        Runnable m_onStop;

        synchronized boolean isRunning() {
            return m_running;
        }

        public void stop() {
            Runnable onStop;
            synchronized (this) {
                if (!m_running) {
                    return;
                }
                m_running = false;
                onStop = m_onStop;
            }
            if (onStop != null) {
                onStop.run();
            }
        }
    }

    /** A registration; stop() withdraws the service (in the background) once it is announced. */
    private static class Registration extends Operation implements DNSSDRegistration {
        private final JmDNSImpl m_engine;
        private final javax.jmdns.ServiceInfo m_info;
        private boolean m_registered;

        Registration(JmDNSImpl engine, javax.jmdns.ServiceInfo info) {
            m_engine = engine;
            m_info = info;
        }

        /**
         * Called once the engine has announced the service: true if the registration still
         * stands, else the service is withdrawn at once.
         */
        boolean registered() {
            synchronized (this) {
                m_registered = true;
                if (isRunning()) {
                    return true;
                }
            }
            m_engine.unregisterService(m_info);
            return false;
        }

        public void stop() {
            boolean registered;
            synchronized (this) {
                if (!isRunning()) {
                    return;
                }
                super.stop();
                registered = m_registered;
            }
            if (registered) {
                s_executor.execute(() -> m_engine.unregisterService(m_info));
            }
        }
    }
}
