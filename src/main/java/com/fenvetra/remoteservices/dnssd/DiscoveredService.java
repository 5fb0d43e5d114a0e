package com.fenvetra.remoteservices.dnssd;

import com.fenvetra.remoteservices.RemoteServicesProperties;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.Properties;

/**
 * Describes an MRWS server that has been advertised on the network.
 */
public class DiscoveredService implements Comparable { 
   
     /** Fully qualified domain name (or empty string if null). */
     protected String m_domain = "";
     /** Preexisting property from dns-sd (name of beacon type (??)). */
     protected String m_regtype = "";
     /** Preexisting property from dns-sd (human-readable name). */ 
     protected String m_serviceName = "";
     /** Value returned by dns-sd resolve operation (blank if never set). */
     protected String m_resolvedHostname = "";
     /** 
      * IP address associated with value returned by dns-sd resolve operation
      * (blank if never set).
      */
     protected String m_resolvedIpAddress = "";
     /** Port associated with value returned by dns-sd resolve operation. */
     protected int m_port;
     
     /** 
      * TXT record properties (key-value pairs describing service instance).
      * For example, include a key "url" to specify an HTTP url for a Mathematica service.
      */
     protected Properties m_txtProperties = new Properties();
     /**
      * Internet address of the service, used by equals and hashCode.
      * WARNING: Do not modify in ways that lead from equality
      * to nonequality or vice versa; this will cause undefined
      * behavior on subsequent operations.
      */
     protected InetAddress m_inetAddr;
     /** Computed from existing m_txtProperties's url property. */
     protected String m_hostnameFromUrl = null;
     /** Computed from existing m_txtProperties's url property. */
     protected String m_ipAddressFromUrl = null;
     /** 
      * Object used by obtainUrlKey (and thus getUrl) to
      * mitigate contention between multiple threads.
      */
     private static Object s_constantsLock = new Object();
     /** Properties used by this class; use obtainUrlKey(...) to access. */
     private static RemoteServicesProperties s_constants;
     /** Key for txt property describing url; use obtainUrlKey(...) to access. */
     private static String s_urlKey = null;

     /**
      * Retrieves the url TXT key from the RemoteServicesProperties class
      * with s_constantsLock acquired, loading it on first use.
      */
     protected static String obtainUrlKey() {
          // Both static fields are filled lazily under one lock, so the properties instance is
          // fetched at most once.
          synchronized(s_constantsLock) {
               if (s_constants == null)
                    s_constants = RemoteServicesProperties.instance();
               if (s_urlKey == null)
                    s_urlKey = s_constants.getUrlTxtKey();
               return s_urlKey;
          }
     }
   
     //
     // tag value getters, setters
     //
   
     /** Gets value of m_domain. */
     public String getDomain() { return m_domain; }
     /** Sets value of m_domain. */
     public void setDomain(String domain) { 
          //Don't allow null values for domain, serviceName, regtype
          if (domain == null) domain = "";
          // Null is mapped to the empty string so equals can call m_domain.equals without a null
          // check.
          m_domain = domain; 
     }
   
     /** Gets value of m_resolvedHostname. */
     public String getResolvedHostname() { return m_resolvedHostname; }
     /** Sets value of m_resolvedHostname. */
     public void setResolvedHostname(String resolvedHostname) { 
          m_resolvedHostname = resolvedHostname;
     }
     /** 
      * Sets value of m_resolvedHostname, and sets value of m_resolvedIpAddress
      * based on a lookup of the given hostname.
      * Sets m_resolvedIpAddress to the empty string if the hostname
      * cannot be resolved, but doesn't fail. 
      */
     public void setResolvedInetInfo(String hostname) {
          setResolvedHostname(hostname);
          String hostAddress = "";
          try {
               // This is a blocking DNS lookup; an unresolvable name yields an empty IP rather
               // than an exception.
               InetAddress addr = InetAddress.getByName(hostname);
               hostAddress = addr.getHostAddress();
          } catch (UnknownHostException e) {
               //ignore
          }
          setResolvedIpAddress(hostAddress);
     }
     /** 
      * Sets value of m_resolvedIpAddress and m_resolvedHostname,
      * using reverse lookup on the provided inet address, if possible. 
      */
     public void setResolvedInetInfo(InetAddress addr) {
          // A null address leaves both resolved fields as they were.
          if (addr == null) return;
          setResolvedIpAddress(addr.getHostAddress());
          // The canonical-name lookup is a reverse DNS query and may block.
          setResolvedHostname(addr.getCanonicalHostName());
     }
   
     /** Gets value of m_resolvedIpAddress. */
     public String getResolvedIpAddress() {
          return m_resolvedIpAddress;
     }
     /** Sets value of m_resolvedIpAddress. */
     public void setResolvedIpAddress(String resolvedIpAddress) {
          m_resolvedIpAddress = resolvedIpAddress;
     }
   
   
     /** Gets the hostname portion of this beacon's URL. */
     public String getHostnameFromUrl() { 
          // The parsed host is cached; a malformed URL leaves the cache null, so parsing is
          // retried on every call.
          if (m_hostnameFromUrl == null) {
               String urlText = getUrl();
               try {
                    URL url = new URL(urlText);
                    m_hostnameFromUrl = url.getHost();
               } catch (MalformedURLException e) {
                    ; //ignore
               }
          }
          return m_hostnameFromUrl;
     }
   
     /** Utility method for extracting hostname from custom URL, which might not be parseable. */ 
     public static String getHostnameFromUrl(String urlText, String defaultValue) {
          String hostname = defaultValue;
          try {
               URL url = new URL(urlText);
               hostname = url.getHost();
          } catch (MalformedURLException e) {
               ; //retain default hostname
          }
          return hostname;
     }
   
   
     /**
      * Returns hostname associated with url. This will, if possible,
      * be derived from the url; otherwise it falls back to the
      * m_resolvedHostname property, which uses Bonjour resolve, which
      * is app-initiated rather than passively received like 
      * the url TXT property. 
      */
     public String getHostname() { 
          String hostname = getHostnameFromUrl();
          // An empty host from the URL (for example a file-style URL) also falls back to the
          // resolved hostname.
          if (hostname == null || hostname.length() == 0) {
               hostname = getResolvedHostname();
          }
          return hostname;
     }
   
   
     /**
      * Returns IP address associated with url. This will, if possible,
      * be derived from the url; otherwise it falls back to the
      * m_resolvedIpAddress property, which uses Bonjour resolve, which
      * is app-initiated rather than passively received like 
      * the url TXT property.
      */
     public String getIpAddress() {
          String ipaddress = getIpAddressFromUrl();
          if (ipaddress == null || ipaddress.length() == 0) {
               ipaddress = getResolvedIpAddress();
          }
          return ipaddress;
     }
   
   
     /**
      * Returns IP address associated with url from url. 
      * Returns null if value isn't readily available.
      */
     public String getIpAddressFromUrl() {
          String hostnameFromUrl = getHostnameFromUrl();
          boolean hostnameFromUrlIsUseful = (hostnameFromUrl != null && hostnameFromUrl.length() > 0);  
          // Only a successful lookup is cached; a failed one is retried on the next call.
          if (m_ipAddressFromUrl == null && hostnameFromUrlIsUseful) {
               try {
                    InetAddress addr = InetAddress.getByName(hostnameFromUrl);
                    m_ipAddressFromUrl = addr.getHostAddress();
               } catch (UnknownHostException e) { 
                    ; //retain null value so we know its unknown
               }
          } 
          return m_ipAddressFromUrl;
     }
   
     /** Gets value of m_port. */
     public int getPort() { return m_port; }
     /** Sets value of m_port. */
     public void setPort(int port) { m_port = port; }
   
     /** Gets concatenation of hostname and port. */
     public String getHostPortForm() {
          // Example: host "alpha" and port 8080 give "alpha:8080"; with no resolved host and no
          // URL host this gives an empty host.
          return getHostname() + ":" + getPort();
     }
   
     /** Gets value of m_regtype. */
     public String getRegtype() { return m_regtype; }
     /** Sets value of m_regtype. */
     public void setRegtype(String regtype) { 
          //Don't allow null values for domain, serviceName, regtype
          if (regtype == null) 
               regtype = "";
          m_regtype = regtype; 
     }
   
     /** Gets value of m_serviceName. */
     public String getServiceName() { return m_serviceName; }
     /** Sets value of m_serviceName. */
     public void setServiceName(String serviceName) { 
          //Don't allow null values for domain, serviceName, regtype
          if (serviceName == null) 
               serviceName = "";
          m_serviceName = serviceName; 
     }
   
     /** Gets value of m_txtProperties. */
     public Properties getTxtProperties() { return m_txtProperties; }
     /** Sets value of m_txtProperties. */
     public void setTxtProperties(Properties txtProperties) { 
          // Any previously cached host and IP came from the old properties, so they must be
          // dropped.
          m_txtProperties = txtProperties;
          clearCaches();
     }
     /** Clears member-variable caches (m_hostnameFromUrl and m_ipAddressFromUrl). */
     protected void clearCaches() { 
          m_hostnameFromUrl = null;
          m_ipAddressFromUrl = null;
     }
   
     /**
      * Gets the value of the url property if present in m_txtProperties,
      * otherwise default url resolved by the client application.
      */
     public String getUrl() {
          String txtKey = obtainUrlKey();
          String url = m_txtProperties.getProperty(txtKey);
          // With no url TXT entry, a default is built from the resolved hostname and port.
          if (url == null)
               url = s_constants.defaultUrlFor(getResolvedHostname(), getPort());
          return url;
     }
   
     /** Sets the value of the url property in m_txtProperties. */
     public void setUrl(String url) {
          // A null url is stored as the empty string, since Properties rejects null values.
          if (url == null) 
               url = "";
          String txtKey = obtainUrlKey();
          m_txtProperties.setProperty(txtKey,url);
          // The cached host and IP were derived from the previous url.
          clearCaches();
     }
   
     /** Returns true if m_txtProperties has url field. */
     public boolean hasUrl() {
          String txtKey = obtainUrlKey();
          boolean hasUrl = m_txtProperties.containsKey(txtKey);
          return hasUrl;
     }
   
   
     /** 
      * Gets a human-readable dump of this instance. Note this does not
      * include txtProperties or inetAddr fields.
      */
     public String toString() {
          // Building this string can trigger DNS lookups through getHostname and getIpAddress.
          StringBuffer buff = new StringBuffer(64);
          buff.append("DiscoveredService[").append(getHostPortForm()).append("]");
          buff.append("{");
          appendQuoted(buff, "url",        getUrl());
          buff.append(", ");
          appendQuoted(buff, "domain",     m_domain);
          buff.append(", ");
          appendQuoted(buff, "type",       m_regtype);
          buff.append(", ");
          appendQuoted(buff, "name",       m_serviceName);
          buff.append(", ");
          appendQuoted(buff, "host",       getHostname());
          buff.append(", ");
          appendQuoted(buff, "ip",         getIpAddress());
          buff.append(", ");
          appendQuoted(buff, "port",       String.valueOf(m_port));
          buff.append(", ");
          appendQuoted(buff, "reshost",       getResolvedHostname());
          buff.append(", ");
          appendQuoted(buff, "resip",         getResolvedIpAddress());
          buff.append("}");
          String retval = buff.toString();
          return retval;
     }
   
     /** Utility method for toString(). */
     private static StringBuffer quote(StringBuffer buff, String text) { 
          if (text == null)
               buff.append("null");
          else
               buff.append('"').append(text).append('"');
          return buff;
     }
     /** Utility method for toString(). */
     private static StringBuffer appendQuoted(StringBuffer buff, String name, String value) {
          buff.append(name).append("=");
          quote(buff, value);
          return buff;
     }
   
     /** 
      * Returns true if the given object is of class DiscoveredService
      * and has the same values for all declared members.
      */
     public boolean equals(Object obj) {
          if (this == obj) return true;
          if (!(obj instanceof DiscoveredService)) return false;
          DiscoveredService that = (DiscoveredService)obj;
          //if this.inetAddr != that.inetAddr, return false...
          if (!(     (m_inetAddr == null && that.m_inetAddr == null) 
                    ||      m_inetAddr.equals(that.m_inetAddr)     )) return false;  
          //if this.port != that.port, return false...
          if (m_port != that.m_port) return false;
          //if this.serviceName != that.serviceName, return false...
          if (!(     (m_serviceName == null && that.m_serviceName == null) 
                    ||      m_serviceName.equals(that.m_serviceName))) return false;
          //if this.txtProperties != that.txtProperties, return false...
          if (!(     (m_txtProperties == null && that.m_txtProperties == null)
                    ||      m_txtProperties.equals(that.m_txtProperties))) return false;
          //if this.domain != that.domain, return false...
          if (!(     (m_domain == null && that.m_domain == null)
                    ||      m_domain.equals(that.m_domain))) return false;
          //if this.regtype != that.regtype, return false...
          if (!(     (m_regtype == null && that.m_regtype == null) 
                    ||      m_regtype.equals(that.m_regtype))) return false;
          //otherwise, return true.
          return true;
     }
   
     /**
      * Generates a hashcode based on the m_inetAddr and m_port values.
      * This might lead to more collisions than needed but should be okay
      * since the set of DiscoveredService objects in any given directory should be roughly equal
      * to the number of services advertised, so collisions are of less concern.
      */
     public int hashCode() {
          // generate hash code from inetaddr, it's most unique, if available
          int ipHc = (m_inetAddr == null) ? 1 : m_inetAddr.hashCode();
          // A port of 0 maps to 1 so the product does not collapse every address to hash 0.
          int portHc = (m_port == 0) ? 1 : m_port;
          // Only address and port feed the hash, so equal objects always hash equally, while
          // objects differing only in name or TXT collide.
          ipHc *= portHc;
          return ipHc; 
     }
    
     /** 
      * Compares this against that.
      * Only allows that's of class DiscoveredService; others sort after this.
      */
     public int compareTo(Object obj) {
          if (!(obj instanceof DiscoveredService)) {
               return -1;  //this < obj
          }
          // Checking equals first keeps compareTo at 0 exactly when equals holds.
          if (equals(obj)) return 0;
          DiscoveredService that = (DiscoveredService)obj;
          // compare host:port forms, ignoring case
          String thisHostPort = this.getHostPortForm();
          String thatHostPort = that.getHostPortForm();
          int order = thisHostPort.compareToIgnoreCase(thatHostPort);
          // Unequal services with the same host:port ignoring case are ordered by their other
          // fields and TXT records, so a sorted collection keeps both.
          if (order == 0)
               order = (toString() + m_txtProperties).compareTo(that.toString() + that.m_txtProperties);
          return order;
     }
   
     /** Utility method that returns an object that compares host IP addresses. */
     public static Comparator getIpAddressComparator() {
          return IpAddressComparator.s_instance;
     }
   
     /** Utility method that returns an object that compares urls. */
     public static Comparator getUrlComparator() {
          return UrlComparator.s_instance;
     }
}
