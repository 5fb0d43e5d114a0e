package com.fenvetra.remoteservices.dnssd.bonjour;

import ch.qos.logback.classic.Logger;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDirectoryBase;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * Bonjour implementation of com.fenvetra.remoteservices.dnssd.ServiceDirectory
 *
 */
public class ServiceDirectoryBonjourImpl
extends ServiceDirectoryBase
{
  /**
   * DNS class and record type codes passed to queryRecord and reconfirmRecord; both calls must use
   * the same pair so the reconfirm targets the record the query returned.
   */
  private static final int IN_CLASS = 1;
  private static final int T_PTR = 12;


  private ServiceDiscoveryBonjourImpl m_parent;
  private DNSSDService m_browseService;
  private String m_type;
  private String m_domain;
  /**
   * A single daemon timer thread runs every resolve in turn, so resolves never run in parallel and
   * this timer never keeps the JVM alive.
   */
  private Timer m_resolveTimer = new Timer(true);  // runs as daemon thread

  private Logger m_logger = LogbackFactory.getLogger(getClass());


  /**
   * Creates a directory object for discoverable services within the default
   * domain for locally registered services of the formal regType
   * @see RemoteServicesProperties#getServiceRegtype()
   * @param parent the object creating this directory. Used for state change control
   */
  public ServiceDirectoryBonjourImpl(ServiceDiscoveryBonjourImpl parent)
  {
    this(parent, "", RemoteServicesProperties.instance().getServiceRegtype());
  }

  /**
   * Creates a directory object for discoverable services within the default
   * domain for locally registered services of the given <code>regType</code>
   * @param parent the object creating this directory. Used for state change control
   * @param regType the service registration type
   */
  public ServiceDirectoryBonjourImpl(ServiceDiscoveryBonjourImpl parent,
      String regType)
  {
    this(parent, "", regType);
  }


  /**
   * Creates a directory object for discoverable services within a given
   * <code>domain</code> for locally registered services of the given <code>regType</code>.
   * An empty domain is allowed to indicate the default domain.
   * @param domain the domain to discover services within
   * @param regType the service registration type
   */
  public ServiceDirectoryBonjourImpl(ServiceDiscoveryBonjourImpl parent,
      String domain, String regType)
  {
    m_parent = parent;
    // A null domain is treated like an empty one, which the browse call takes as the default
    // domain.
    if (domain == null) {
      domain = "";
    }
    m_domain = domain;
    m_type = regType;
    // Browsing starts during construction, so callbacks can arrive before the parent has added
    // this directory to its set.
    registerBrowseListener();
  }


  /**
   * Registers with Bonjour to listen for services as programmed with this
   * class instance.
   * This is used internally, but also when an event occurs that
   * requires the discovered services to be re-registered.
   */
  public void registerBrowseListener()
  {
    // The generation is read and the browse started under the parent lock, so renew cannot bump
    // the generation in between and leave a listener stamped with a stale number.
    synchronized(m_parent) {
      long parentGenerationWhenCreated = m_parent.getGenerationNumber();
      BonjourBrowser listener = new BonjourBrowser(parentGenerationWhenCreated);
      try {
        // The previous browse handle is overwritten without being stopped; renew stops it first
        // through stop() before calling this again.
        m_browseService = DNSSD.browse(0, 0, m_type, m_domain, listener);
      } catch (DNSSDException exn) {
        m_logger.error("Exception trying to browse", exn);
      }
    }
  }


  /**
   * Receives browse events for one generation of the parent; events that arrive after the
   * generation has moved on are only logged.
   */
  class BonjourBrowser
  implements BrowseListener
  {
    private long m_parentGenerationWhenCreated;


    public BonjourBrowser(long parentGenerationWhenCreated)
    {
      m_parentGenerationWhenCreated = parentGenerationWhenCreated;
    }


    public void serviceFound(DNSSDService browser, int flags, int ifIndex,
        String serviceName, String regType, String domain)
    {
      // Built outside the lock so the string work does not hold up other threads waiting on the
      // parent.
      String serviceFoundDetails = "Service found: name=" + serviceName + " type=" + regType + " domain=" + domain;
      synchronized(m_parent) {
        if (isParentInSameGeneration()) {
          m_logger.debug(serviceFoundDetails);
          BonjourResolver resolver =
            new BonjourResolver(m_parentGenerationWhenCreated, ifIndex, serviceName, regType, domain);
          // Resolving is handed off to the timer thread so this browse callback returns without
          // waiting on the resolve.
          m_resolveTimer.schedule(resolver, 0L);
          // the resolve runs right away on the timer thread
        } else {
          m_logger.warn("Bonjour: after parent generation changed: " + serviceFoundDetails);
        }
      }
    }


    public void serviceLost(DNSSDService browser, int flags, int ifIndex,
        String serviceName, String regType, String domain)
    {
      synchronized(m_parent) {
        String serviceDescription = "name=" + serviceName + " type=" + regType + " domain=" + domain;
        String eventDescription = "Service lost: " + serviceDescription;
        if (isParentInSameGeneration()) {
          // The exact match on name, type and domain is tried first; the name-only lookup is a
          // fallback for a record whose stored type or domain differs.
          DiscoveredService svc = find(serviceName, regType, domain);
          if (svc == null) {
            m_logger.info("Bonjour: Service is to be removed but not found unique in directory, looking up by simple service name: " + serviceDescription);
            m_serviceNameIndex.print();
            svc = find(serviceName);
          }
          if (svc == null) {
            m_logger.info("Bonjour: Service is to be removed but not found unique in directory: " + serviceDescription);
            m_serviceNameIndex.print();
          } else {
            m_logger.debug("Bonjour: " + eventDescription);
          }
          // removeDynamic receives null when no entry matched.
          removeDynamic(svc);  // called even if null

        } else {
          m_logger.warn("Bonjour: after parent generation changed: " + eventDescription);
        }
      }
    }


    public void operationFailed(DNSSDService service, int errorCode)
    {
      synchronized(m_parent) {
        String eventDescription = "browse operation failed with code=" + errorCode;
        if (isParentInSameGeneration()) {
          m_logger.error("Bonjour: " + eventDescription);
        } else {
          m_logger.warn("Bonjour: after parent generation changed: " + eventDescription);
        }
      }
    }


    /**
     * True only while the parent has not changed state since this listener was made; every
     * changeState call, even to the same state, breaks the match.
     */
    private boolean isParentInSameGeneration()
    {
      long currentGeneration = m_parent.getGenerationNumber();
      boolean retval =  (currentGeneration == m_parentGenerationWhenCreated);
      return retval;
    }

  }


  /**
   * This class is instantiated whenever the Bonjour browser discovers
   * a new instance of a service. When it detects such a discovery,
   * it instantiates this class to perform the resolution, i.e. looking
   * up the service's host name and port number.
   *
   */
  class BonjourResolver
  extends TimerTask
  implements ResolveListener
  {
    /**
     * Wall-clock start of the resolve, used only to log how long resolution took.
     */
    private long m_timeResolveStarted;
    private long m_parentGenerationWhenCreated;
    private int m_ifIndex;
    private String m_serviceName;
    private String m_regType;
    private String m_domain;
    private DNSSDService m_resolveOperation;


    public BonjourResolver(long parentGenerationWhenCreated, int ifIndex,
        String serviceName, String regType, String domain)
    {
      m_parentGenerationWhenCreated = parentGenerationWhenCreated;
      m_ifIndex = ifIndex;
      m_serviceName = serviceName;
      m_regType = regType;
      m_domain = domain;
    }


    public void run()
    {
      try {
        m_timeResolveStarted = System.currentTimeMillis();
        // The resolve handle is kept so stopResolve can end the operation after the first answer
        // or failure.
        m_resolveOperation = DNSSD.resolve(0, m_ifIndex, m_serviceName, m_regType, m_domain, this);
      } catch (DNSSDException sdexn) {
        m_logger.error(
            "Exception trying to resolve " + m_serviceName + "." + m_regType + "." + m_domain,
            sdexn);
        // When resolve throws, the assignment never happens, so this only stops a handle left from
        // an earlier run of this same task.
        if (m_resolveOperation != null) {
          m_resolveOperation.stop();
        }
      }
    }


    public void serviceResolved(DNSSDService resolver, int flags,
        int ifIndex, String fullName, String hostname, int port,
        TXTRecord txtRecord)
    {
      // For example, a start at 1000 ms and an answer at 1042 ms logs "in 42 ms".
      long resolveTime = (System.currentTimeMillis() - m_timeResolveStarted);
      DiscoveredService svc = new DiscoveredService();
      // The name, type and domain come from the browse event rather than the resolve callback; the
      // host, port and TXT come from the resolve.
      svc.setDomain(m_domain);
      svc.setRegtype(m_regType);
      svc.setServiceName(m_serviceName);
      svc.setPort(port);
      svc.setResolvedInetInfo(hostname);
      svc.setTxtProperties(getTxtProperties(txtRecord));

      String eventDescription = "Service resolved: in " + resolveTime + " ms: " + svc;
      synchronized(m_parent) {
        if (isParentInSameGeneration()) {
          m_logger.debug("Bonjour: " + eventDescription);
          addDynamic(svc);
        } else {
          m_logger.warn("Bonjour: after parent generation changed: " + eventDescription);
        }
      }
      // Stopped after the first answer, so a service that resolves on several interfaces is added
      // only once per browse event.
      stopResolve();
    }


    public void operationFailed(DNSSDService operation, int code)
    {
      synchronized(m_parent) {
        String eventDescription = "resolve operation failed with code=" + code;
        if (isParentInSameGeneration()) {
          m_logger.error("Bonjour: " + eventDescription);
        } else {
          m_logger.warn("Bonjour: after parent generation changed: " + eventDescription);
        }
      }
      stopResolve();
    }


    private boolean isParentInSameGeneration()
    {
      long currentGeneration = m_parent.getGenerationNumber();
      boolean retval =  (currentGeneration == m_parentGenerationWhenCreated);
      return retval;
    }


    private void stopResolve()
    {
      if (m_resolveOperation != null) {
        m_resolveOperation.stop();
      }
    }

  }


  /**
   * Return the specified TXT record as a Properties object for convenience
   *
   * @param txtRecord the input TXT record to convert
   * @return the properties corresponding to the information in the input TXT record
   */
  public static Properties getTxtProperties(TXTRecord txtRecord)
  {
    // Keys are unique in Properties, so a key that appears twice in the TXT record keeps only its
    // last value.
    Properties txtProperties = new Properties();
    int size = txtRecord.size();
    for (int i=0; i < size; i++) {
      String key = txtRecord.getKey(i);
      // A key with no value (a flag) comes back from getValueAsString as null, and is kept with an
      // empty value.
      String value = txtRecord.getValueAsString(i);
      txtProperties.setProperty(key, (value == null) ? "" : value);
    }

    return (txtProperties);
  }


  /**
   * Causes this directory to stop browsing for services.
   */
  public void stop()
  {
    synchronized(m_parent) {
      // m_browseService stays null if the browse never started, so stop is then a no-op.
      if (m_browseService != null) {
        m_browseService.stop();
      }
    }
  }


  /**
   * Queries the network for the PTR record of the specified service and,
   * once answered, asks for that record to be reconfirmed.
   * Does nothing if svc is null.
   * @param svc the service instance to reconfirm
   */
  public void reconfirm(DiscoveredService svc)
  {
    if (svc ==  null) {
      return;
    }
    try {
      String name = svc.getServiceName();
      // The PTR records live under the type (a full name without a service name), one for each
      // service, naming it in its data.
      String fullName = DNSSD.constructFullName(null, svc.getRegtype(), svc.getDomain());
      m_logger.debug("reconfirm running queryRecord for PTR of " + fullName);
      DNSSD.queryRecord(0, 0, fullName,
          T_PTR, IN_CLASS, new BonjourPtrQueryListener(fullName, name));
    } catch (DNSSDException exn) {
      m_logger.error("reconfirm(" + svc + ") got error in queryRecord: " + exn, exn);
    }
  }


  class BonjourPtrQueryListener
  implements QueryListener
  {
    private String m_fullName;
    private byte[] m_serviceName;

    public BonjourPtrQueryListener(String fullName, String serviceName)
    {
      m_fullName = fullName;
      m_serviceName = serviceName.getBytes(StandardCharsets.UTF_8);
    }

    public void queryAnswered(DNSSDService query, int flags, int intfc,
        String fullName, int rrtype, int rrclass, byte[] rdata, int ttl)
    {
      // Only the record whose data starts with this service's name (its length, then its bytes)
      // is the one to reconfirm.
      int length = m_serviceName.length;
      if (rdata.length <= length || (rdata[0] & 0xff) != length
          || !Arrays.equals(rdata, 1, 1 + length, m_serviceName, 0, length)) {
        return;
      }
      m_logger.debug("reconfirm got query for " + m_fullName + ", requesting reconfirmRecord");
      // The rdata of the answer is passed back as it was received, so the reconfirm names exactly
      // the record that was seen.
      DNSSD.reconfirmRecord(0, 0, m_fullName, T_PTR, IN_CLASS, rdata);
      // The query is stopped after the first answer, so each reconfirm call asks for at most one
      // reconfirmation.
      query.stop();
    }

    public void operationFailed(DNSSDService query, int errcode)
    {
      m_logger.error("Query operation failed. Error code=" + errcode);
      query.stop();
    }
  }

}
