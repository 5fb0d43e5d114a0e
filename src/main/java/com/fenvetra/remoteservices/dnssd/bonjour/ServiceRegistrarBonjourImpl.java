package com.fenvetra.remoteservices.dnssd.bonjour;

import ch.qos.logback.classic.Logger;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrar;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener;
import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 *
 * Bonjour implementation of com.fenvetra.remoteservices.dnssd.ServiceRegistrar
 *
 */
public class ServiceRegistrarBonjourImpl
implements ServiceRegistrar {

  private ServiceDiscoveryBonjourImpl m_parent;
  private ServiceRegistrationListener m_listener;
  /**
   * Every registration made by register, so stop withdraws them all.
   */
  private List m_registrations = new ArrayList();
  /**
   * Index 0 lets the library register on all interfaces.
   */
  private int m_interfaceIndex = 0;

  private Logger m_logger = LogbackFactory.getLogger(getClass());

  // constructors

  /**
   * Creates an inactive instance of a ServiceRegistration,
   * which upon call to {@link ServiceRegistrarBonjourImpl#register} will
   * perform the actual DNS-SD registration
   * @param parent the object creating this directory. Used for state change control
   */
  public ServiceRegistrarBonjourImpl(ServiceDiscoveryBonjourImpl parent)
  {
    m_parent = parent;
  }


  /**
   * Creates an inactive instance of a ServiceRegistration configured to listen
   * on a specific network Interface,
   * which upon call to {@link ServiceRegistrarBonjourImpl#register} will
   * perform the actual DNS-SD registration
   * @param parent the object creating this directory. Used for state change control
   * @param interfaceIndex the network interface to register on
   */
  public ServiceRegistrarBonjourImpl(ServiceDiscoveryBonjourImpl parent, int interfaceIndex)
  {
    m_parent = parent;
    m_interfaceIndex = interfaceIndex;
  }


  // methods

  /**
   * Actually performs the DNS-SD service registration
   * on the configured local domain
   * @param regType the registration type of the service. This must consist of
   *        exactly two components, of the form
   *        "_service._tcp" or "_service._udp"
   *        The string is not checked internally for validity.
   * @param serviceName the name of the service. A non empty string is required
   * @param port the port number on which the service accepts connections
   * @param txtProps the properties object containing attributes that should be
   *        encoded in a DNS-SD TXTRecord for the service. If no attributes are
   *        needed, can be null or empty.
   *        Beware that DNS-SD records each have a one byte length to indicate
   *        the number of characters "key=value" in the txt record. This limits
   *        each record's size to 255 bytes, including the ASCII equals-sign.
   * @return true if the registration succeeded, false if an error occurred.
   * Upon successful registration, the listener will be called outofband.
   */
  public boolean register(String regType, String serviceName, int port, Properties txtProps,
      ServiceRegistrationListener listener)
  {
    // an empty domain indicates the default domain
    String domain = "";

    return (register(domain, regType, serviceName, port, txtProps, listener));
  }


  /**
   * Actually performs the DNS-SD service registration
   * @param domain the string representation of the domain to register the service within.
   *   it is allowed to be empty, having the same effect of specifying no domain at all.
   *   This parameter should be a fully qualified domain name, as in
   *   site.eng.domain.com.
   * @param regType the registration type of the service. This must consist of
   *        exactly two components, of the form
   *        "_service._tcp" or "_service._udp"
   *        The string is not checked internally for validity.
   * @param serviceName the name of the service. A non empty string is required
   * @param port the port number on which the service accepts connections
   * @param txtProps the properties object containing attributes that should be
   *        encoded in a DNS-SD TXTRecord for the service. If no attributes are
   *        needed, can be null or empty.
   *        Beware that DNS-SD records each have a one byte length to indicate
   *        the number of characters "key=value" in the txt record. This limits
   *        each record's size to 255 bytes, including the ASCII equals-sign.
   * @return true if the registration succeeded, false if an error occurred.
   * Upon successful registration, the listener will be called outofband.
   */
  public boolean register(String domain, String regType, String serviceName, int port, Properties txtProps,
      ServiceRegistrationListener listener)
  {
    boolean didSucceed = false;
    // The listener is stored before registering, so a callback that comes straight back can reach
    // it.
    m_listener = listener;
    TXTRecord txtRecord = createTXTRecord(txtProps);

    try {
      // The generation is captured under the parent lock, so it cannot change between being read
      // and the registration starting.
      synchronized(m_parent) {
        long parentGeneration = m_parent.getGenerationNumber();
        // The empty string for the host lets the library use this machine's own host name.
        m_registrations.add(DNSSD.register(
            0, m_interfaceIndex, serviceName, regType, domain, "", port,
            txtRecord, new BonjourRegistrationListener(parentGeneration)));
        // True means only that the request was accepted; the result comes later through the
        // registration listener.
        didSucceed = true;
      }
    } catch (SecurityException secexn) {
      m_logger.error("Unable to register", secexn);
    } catch (DNSSDException dnssdexn) {
      m_logger.error("Unable to register", dnssdexn);
    }

    return (didSucceed);
  }


  /**
   * Stop this registrar's registration.
   */
  public void stop()
  {
    synchronized(m_parent) {
      // The list is empty if register was never called or failed, so stop is then a no-op.
      for (Iterator it = m_registrations.iterator(); it.hasNext(); ) {
        ((DNSSDRegistration)it.next()).stop();
      }
    }
  }


  class BonjourRegistrationListener
  implements RegisterListener
  {
    private long m_parentGenerationWhenCreated;


    public BonjourRegistrationListener(long parentGenerationWhenCreated)
    {
      m_parentGenerationWhenCreated = parentGenerationWhenCreated;
    }


    public void serviceRegistered(DNSSDRegistration registration, int flags,
            String serviceName, String regType, String domain)
    {
      synchronized(m_parent) {
        if (isParentInSameGeneration()) {
          if (m_listener != null) {
            m_listener.serviceRegistered();
          }
        } else {
          m_logger.warn("BonjourRegistrationListener: serviceRegistered called after parent changed.");
        }
      }
    }

    public void operationFailed(DNSSDService registration, int errorCode)
    {
      String errMsg = "Registration operation failed with error code=" + errorCode;
      synchronized(m_parent) {
        if (isParentInSameGeneration()) {
          if (m_listener != null) {
            m_listener.serviceRegistrationFailed(errMsg);
          }
        } else {
          m_logger.warn("BonjourRegistrationListener: operationFailed called after parent changed. Err=" + errMsg);
        }
      }
    }


    private boolean isParentInSameGeneration()
    {
      long currentGeneration = m_parent.getGenerationNumber();
      boolean retval =  (currentGeneration == m_parentGenerationWhenCreated);
      return retval;
    }

  }


  /*
   * Create a DNSSD TXTRecord out of the collection of properties that
   * define the TXT record used for the service registration.
   */
  private TXTRecord createTXTRecord(Properties props)
  {
    if (props == null) {
      return (null);
    }
    TXTRecord txtRecord = null;
    // Builds the wire form of a TXT record: for each entry, one length char and then "key=value".
    // For example, "a=1" becomes char 3 followed by "a=1".
    String txt = "";

    Enumeration keys = props.propertyNames();
    while (keys.hasMoreElements()) {
      // propertyNames also lists defaults-backed keys, and each one is written once.
      String key = (String)keys.nextElement();
      String value = props.getProperty(key);
      String line = key + "=" + value;

      int length = line.length();
      // Too-long entries are skipped and logged, not cut short; the other entries are still
      // written.
      if (length > 255) {
        m_logger.error("TXTRecord property \"" + key + "\" definition is " + length + " characters long, exceeding the 255 character limit");
      } else {
        // add the length specifier
        txt += ((Character.toString((char)length)));
        // add the property
        txt += line;
      }
    }

    m_logger.debug("Constructed TXT record string [" + txt +"]");

    // now create the TXTRecord, using the byte array format
    try {
      // ISO-8859-1 writes each char up to 255 as that one byte, so a length char of 128 to 255
      // stays the length; a char above 255 becomes '?', so the length char and the bytes still
      // match one for one.
      byte[] bytes = txt.getBytes("ISO-8859-1");
      txtRecord = new TXTRecord(bytes);
    } catch (Throwable th) {
      m_logger.error("Error: " + th, th);
    }

    return (txtRecord);
  }

}
