package com.fenvetra.remoteservices.dnssd;

/**
 *  This is the factory for creating ServiceDiscovery components.
 *  The component to be loaded depends on a default selection process
 *  and optionally may be explicitly identified through configuration.
 *  For now, the only parameter supported for selecting ServiceDiscovery
 *  components is the last argument of type int, whose value may be
 *  NO_DNSSD, BONJOUR, or JMDNS.
 */
public class ServiceDiscoveryFactory
{
  public static final int NO_DNSSD = 0;
  public static final int BONJOUR = 1;
  public static final int JMDNS = 2;

  /**
   * Indexed by the NO_DNSSD, BONJOUR and JMDNS constants; their order must stay matched.
   */
  private static String[] s_dnssdClassnames =
  {
    ""   // 0: none
  , "com.fenvetra.remoteservices.dnssd.bonjour.ServiceDiscoveryBonjourImpl"   // 1: bonjour
  , "com.fenvetra.remoteservices.dnssd.jmdns.ServiceDiscoveryJmdnsImpl"   // 2: jmdns
  }; // s_dnssdClassnames

  /**
   *  Creates a component that implements the ServiceDiscovery interface.
   *  The choice of implementation is made internally.
   *  The system ClassLoader is used to load implementations.
   */
  public static ServiceDiscovery createServiceDiscovery()
  {
    int dnsLib = chooseDnssdLib();
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    return createServiceDiscovery( cl, dnsLib );
  } // createServiceDiscovery

  /**
   *  Creates a component that implements the ServiceDiscovery interface.
   *  The choice of specific implementation to return is made internally.
   *  The specified ClassLoader will be used to load classes for implementing ServiceDiscovery.
   */
  public static ServiceDiscovery createServiceDiscovery( ClassLoader loader )
  {
    int dnsLib = chooseDnssdLib();
    return createServiceDiscovery( loader, dnsLib );
  } // createServiceDiscovery

  /**
   *  Creates a component that implements the ServiceDiscovery interface.
   *  The specified ClassLoader will be used to load classes for implementing ServiceDiscovery.
   */
  public static ServiceDiscovery createServiceDiscovery( ClassLoader loader, int dnsLib )
  {
    ServiceDiscovery sd = null;
    // An out-of-range choice falls back to the default selection rather than failing.
    if ( dnsLib < 0 || dnsLib >= s_dnssdClassnames.length )
    {
        dnsLib = chooseDnssdLib();
    }
    // For NO_DNSSD the name is empty; the load fails, the trace is printed and null is returned.
    String classname = s_dnssdClassnames[dnsLib];
    try
    {
      Class sdCls = loader.loadClass( classname );
      // Needs a public no-argument constructor; any failure prints a trace and yields null instead
      // of throwing.
      Object newObj = sdCls.newInstance();
      if ( newObj instanceof ServiceDiscovery )
      {
        sd = (ServiceDiscovery) newObj;
      }
      else
      {
        System.out.println( "Expected ServiceDiscovery object, got " +
          ( newObj == null ? "null" : newObj.getClass().getName() ) );
      }
    }
    catch ( ClassNotFoundException exn )
    {
        exn.printStackTrace();
    }
    catch ( InstantiationException exn )
    {
        exn.printStackTrace();
    }
    catch ( IllegalAccessException exn )
    {
        exn.printStackTrace();
    }

    return sd;
  } // createServiceDiscovery

  public static String dnslibToString( int libconst )
  {
    switch( libconst )
    {
    case BONJOUR:
      return "Bonjour";
    case JMDNS:
      return "JmDNS";
    default:
      return "none";
    } // switch
  } // dnslibToString

  /**
   * Case-insensitive; null or any unknown text maps to NO_DNSSD.
   */
  public static int dnslibFromString( String libspec )
  {
    if ( "bonjour".equalsIgnoreCase( libspec ) )
    {
      return BONJOUR;
    }
    else if ( "jmdns".equalsIgnoreCase( libspec ) )
    {
      return JMDNS;
    }
    else
    {
      return NO_DNSSD;
    } // if
  }  // dnslibFromString

  /**
   * Always JMDNS here, whatever platform is running.
   */
  public static int chooseDnssdLib()
  {
    return JMDNS;
  } // chooseDnssdLib
}
