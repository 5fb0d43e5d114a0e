/*
 * Combines a service name, registration type and domain into one lookup key, stored both as fields
 * and as three list elements in that order.
 */
package com.fenvetra.remoteservices.dnssd;

import java.util.Vector;

class ServiceKey
    extends Vector
{
  public String m_name;
  public String m_type;
  public String m_domain;
  public ServiceKey( String name, String type, String domain )
  {
      m_name = name;
      m_type = type;
      m_domain = domain;
      // Vector equality compares these elements in order, so keys built from equal strings are
      // equal map keys.
      add( name );
      add( type );
      add( domain );
  } // constructor
  @Override
  public String toString()
  {
    return "Service[" + m_name + "," + m_type + "," + m_domain + "]";
  } // toString()
} // class ServiceKey
