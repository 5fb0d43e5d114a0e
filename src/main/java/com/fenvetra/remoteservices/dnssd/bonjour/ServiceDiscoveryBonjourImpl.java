package com.fenvetra.remoteservices.dnssd.bonjour;

import com.apple.dnssd.DNSSD;
import com.fenvetra.remoteservices.dnssd.ServiceDirectory;
import com.fenvetra.remoteservices.dnssd.ServiceDiscovery;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrar;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Implementation of the DNS-SD service discovery function
 * based on Apple's jdns_sd library.
 *
 */
public class ServiceDiscoveryBonjourImpl
implements ServiceDiscovery {

  /**
   * CONSTRUCTING doubles as FIRST_STATE; NUM_STATES is 4 because the states run from 0 to 3.
   */
  public static final int FIRST_STATE = 0;
  public static final int CONSTRUCTING = 0;
  public static final int RUNNING = 1;
  public static final int RENEWING = 2;
  public static final int SHUTDOWN = 3;
  public static final int LAST_STATE = SHUTDOWN;
  public static final int NUM_STATES = SHUTDOWN+1;

  private int m_state = CONSTRUCTING;
  /**
   * Bumped on every state change; listeners capture it on creation and drop events once it has
   * moved on.
   */
  private long m_generationNumber = 0;
  private HashSet m_registrars = new HashSet();
  private HashSet m_directories = new HashSet();



  // constructors

  public ServiceDiscoveryBonjourImpl()
  {
    // Construction moves the state to RUNNING straight away, so the generation seen by the first
    // listeners is 1.
    changeState(RUNNING);
  }


  // methods

  /**
   * Returns the next available ServiceRegistrarBonjourImpl
   * object, which can then be used to programmatically
   * register this service's endpoints for the
   * service discovery system to offer up to the known service
   * directories.
   * @return the next available ServiceRegistrarBonjourImpl
   */
  public ServiceRegistrar createRegistrar()
  {
    ServiceRegistrarBonjourImpl reg = null;
    synchronized(this) {
      if (m_state != SHUTDOWN) {
        reg =  new ServiceRegistrarBonjourImpl(this);
        m_registrars.add(reg);
      }
    }

    return reg;
  }


  /**
   * Returns the next available ServiceRegistrarBonjourImpl
   * object, which can then be used to programmatically
   * register this service's endpoints for the
   * service discovery system to offer up to the known service
   * directories.
   * @param networkInterface the name of the interface to register services on
   * @return the next available ServiceRegistrarBonjourImpl
   */
  public ServiceRegistrar createRegistrar(String networkInterface)
  {
    ServiceRegistrarBonjourImpl reg = null;
    synchronized(this) {
      if (m_state != SHUTDOWN) {
        // The interface name becomes the library's interface index; the index is what the
        // registrar passes to DNSSD.register.
        int intfcIndex = DNSSD.getIfIndexForName(networkInterface);
        reg = new ServiceRegistrarBonjourImpl(this, intfcIndex);
        m_registrars.add(reg);
      }
    }

    return reg;
  }


  /**
   * Create a service directory of the default domain for
   * remote services on the localhost. Specifically, this
   * will return a service directory using the default
   * domain(s) for local subnet and multicast, and the
   * regtype as provided by the RemoteServicesProperties
   * instance. Service directories are dynamic arrays of
   * services that update programmatically as DNS-SD
   * messages are received on the underlying network.
   * @return a new dynamic array of services matching the filtering criteria
   */
  public ServiceDirectory createDirectory()
  {
    ServiceDirectoryBonjourImpl sd = null;
    synchronized(this) {
      if (m_state != SHUTDOWN) {
        sd = new ServiceDirectoryBonjourImpl(this);
        m_directories.add(sd);
      }
    }

    return sd;
  }


  /**
   * Create a service directory of the default domain for
   * remote services of the specified type.
   * Specifically, this
   * will return a service directory using the default
   * domain(s) for local subnet and multicast, and
   * the provided type. Service directories are dynamic arrays of
   * services that update programmatically as DNS-SD
   * messages are received on the underlying network.
   * @param regType the type (string) of the services to populate the directory with
   * @return a new dynamic array of services matching the filtering criteria
   */
  public ServiceDirectory createDirectory(String regType)
  {
    ServiceDirectoryBonjourImpl sd = null;
    synchronized(this) {
      if (m_state != SHUTDOWN) {
        sd = new ServiceDirectoryBonjourImpl(this, regType);
        m_directories.add(sd);
      }
    }

    return sd;
  }


  /**
   * Create a service directory for remote services of the specified
   * domain and type.
   * @param domain the domain (string, e.g. eng, empty, or .local.) to place the directory in
   * @param regType the type (string) of the services to populate the directory with
   * @return a new dynamic array of services matching the filtering criteria
   */
  public ServiceDirectory createDirectory(String domain, String regType)
  {
    ServiceDirectoryBonjourImpl sd = null;
    synchronized(this) {
      if (m_state != SHUTDOWN) {
        sd = new ServiceDirectoryBonjourImpl(this, domain, regType);
        m_directories.add(sd);
      }
    }

    return sd;
  }


  /**
   * Terminates the service discovery, stopping
   * and releasing all registrars.
   */
  public void shutdown()
  {
    synchronized(this) {
      // The state changes before the registrars stop, so late callbacks from them see a new
      // generation and are only logged. Directories keep browsing here.
      changeState(SHUTDOWN);
      closeAndReleaseRegistrars();
    }
  }


  /**
   * Synchronized method that assumes it is *already* within a sync block
   * on this, and stops any registrars and empties m_registrars HashSet.
   */
  private synchronized void closeAndReleaseRegistrars()
  {
      Iterator it = m_registrars.iterator();
      while (it.hasNext()) {
        ServiceRegistrarBonjourImpl reg = (ServiceRegistrarBonjourImpl)it.next();
        reg.stop();
      }

      // Cleared after stopping, so registrars made before this call are no longer tracked and are
      // not stopped again by a later call.
      m_registrars.clear();
  }


  public long getGenerationNumber()
  {
    synchronized(this) {
      return m_generationNumber;
    }
  }


  public int getState()
  {
    synchronized(this) {
      return m_state;
    }
  }


  public String getStateText()
  {
    synchronized(this) {
      switch (m_state) {
        case CONSTRUCTING:
          return "CONSTRUCTING";

        case RUNNING:
          return "RUNNING";

        case RENEWING:
          return "RENEWING";

        case SHUTDOWN:
          return "SHUTDOWN";

        default:
          return "Unknown(" + m_state + ")";
      }
    }
  }


  private void changeState(int newState)
  {
    synchronized(this) {
      m_state = newState;
      // Any state change, even back to RUNNING, makes every existing listener stale.
      m_generationNumber++;

    }
  }


  /**
   * Two generation bumps: RENEWING stops old callbacks, and RUNNING gives the new browse listeners
   * a fresh number. For example, going from 1 to 2 and then to 3, listeners stamped 1 or 2 are
   * then ignored.
   */
  public void renew()
  {
    synchronized(this) {
      // A shut-down discovery stays shut down: renew does not bring it back to RUNNING.
      if (m_state == SHUTDOWN) {
        return;
      }
      changeState(RENEWING);

      // clear the registrars and directories
      closeAndReleaseRegistrars();

      Iterator it = m_directories.iterator();
      while (it.hasNext()) {
        ServiceDirectoryBonjourImpl svcdir = (ServiceDirectoryBonjourImpl)it.next();
        // The browse is stopped before the entries are cleared, so an old browse cannot add
        // entries again after the clear.
        svcdir.stop();
        svcdir.clear();
      }

      changeState(RUNNING);

      // re-register the browse listener
      it = m_directories.iterator();
      while (it.hasNext()) {
        ServiceDirectoryBonjourImpl svcdir = (ServiceDirectoryBonjourImpl)it.next();
        // Runs after the state is back to RUNNING, so each new listener captures the final
        // generation.
        svcdir.registerBrowseListener();
      }
    }
  }

}
