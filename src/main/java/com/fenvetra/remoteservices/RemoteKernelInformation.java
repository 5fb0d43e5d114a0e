/*
 * Carries descriptive data about one remote kernel: link name, URL, process id, protocol, state,
 * launch date, version strings, machine and system identifiers, and a free-form decorations map.
 * The string-based constructor converts state text into a RemoteKernelState and launch date text
 * into a Date, logging rather than throwing on an unreadable date. Equality compares the eleven
 * descriptive fields but not the decorations, and the hash uses only the link name, which equal
 * objects always share.
 */
package com.fenvetra.remoteservices;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A class which carries kernel-related information.
 */
public class RemoteKernelInformation
{
	private Logger m_logger = LogbackFactory.getLogger(getClass());
	protected String m_linkname;
	protected String m_url;
	protected String m_pid = null;
	/**
	 * Default used by the no-argument constructor; the string constructor overwrites it with its
	 * argument, even null.
	 */
	protected String m_protocol = "TCPIP";
	protected RemoteKernelState m_state = new RemoteKernelState();
	protected Date m_launchDate;
	protected String m_version;
	protected String m_versionNumber;
	protected String m_machineId;
	protected String m_machineName;
	protected String m_systemId;
	/**
	 * Mutable and handed out live through getDecorations.
	 */
	protected HashMap m_decorations = new HashMap();
	
	public RemoteKernelInformation()
	{
		
	}
	
	public RemoteKernelInformation(String linkname, String url, String pid, String protocol, String state,
		String launchDateText, String versionNumber)
	{
		setLinkname(linkname);
		setUrl(url);
		// Because setPid writes only while the pid is null, a non-null pid passed here cannot be
		// replaced later.
		setPid(pid);
		setProtocol(protocol);
		setState(new RemoteKernelState(state));
		setLaunchDate(dateFromText(launchDateText));
		setVersionNumber(versionNumber);
	}

	private Date
	dateFromText(String launchDateText)
	{
		// Returns null when the text is neither epoch milliseconds nor in the default locale's
		// DateFormat; the error is logged, not thrown.  A null text (no launch date) gives null.
		Date retval = null;
		if (launchDateText == null){
			return retval;
		}
		try {
			// Numeric text is always read as epoch milliseconds, so "1500" gives 1.5 seconds after
			// the epoch; only non-numeric text reaches DateFormat.
			long tstamp = Long.parseLong(launchDateText);
			retval = new Date(tstamp);
		} catch (NumberFormatException nfe){
			DateFormat format = DateFormat.getInstance();
			try {
				retval = format.parse(launchDateText);
			} catch (ParseException pe){
				m_logger.error("Can't deduce date from string \"" + launchDateText + "\"", pe);
			}
		}
		return retval;
	}

	public String
	getLinkname()
	{
		return m_linkname;
	}
	
	public void
	setLinkname(String linkname)
	{
		m_linkname = linkname;
	}
	
	public String
	getPid()
	{
		return m_pid;
	}
	
	public void
	setPid(String pid)
	{
		// Write-once: the first non-null pid sticks and later calls are ignored, while a null
		// argument leaves it open for a later value.
		if (m_pid == null){
			m_pid = pid;
		}
	}

	public String
	getProtocol()
	{
		return m_protocol;
	}
	
	public void
	setProtocol(String protocol)
	{
		m_protocol = protocol;
	}

	public String
	getUrl()
	{
		return m_url;
	}
	
	public void
	setUrl(String url)
	{
		m_url = url;
	}

	public Date
	getLaunchDate()
	{
		return m_launchDate;
	}
	
	public void
	setLaunchDate(Date launchDate)
	{
		m_launchDate = launchDate;
	}

	public String
	getVersion()
	{
		return m_version;
	}
	
	public void
	setVersion(String version)
	{
		m_version = version;
	}

	public String
	getVersionNumber()
	{
		return m_versionNumber;
	}
	
	public void
	setVersionNumber(String versionNumber)
	{
		m_versionNumber = versionNumber;
	}
	
	public String
	getMachineId()
	{
		return m_machineId;
	}
	
	public void
	setMachineId(String machineId)
	{
		// Null becomes empty so the id is never null once this setter has run, though it is null
		// before any call.
		if (machineId == null){
			machineId = "";
		}
		
		m_machineId = machineId;
	}
	
	public String
	getMachineName()
	{
		return m_machineName;
	}
	
	public void
	setMachineName(String machineName)
	{
		m_machineName = machineName;
	}
	
	public String
	getSystemId()
	{
		return m_systemId;
	}
	
	public void
	setSystemId(String systemId)
	{
		m_systemId = systemId;
	}

	public RemoteKernelState
	getState()
	{
		return m_state;
	}
	
	public void
	setState(RemoteKernelState state)
	{
		m_state = state;
	}

	public Map
	getDecorations()
	{
		// Recreated lazily if the protected field was set to null; the live map is returned, so a
		// caller's changes affect this object.
		if (m_decorations == null){
			m_decorations = new HashMap();
		}
		return m_decorations;
	}
	
	public void
	setDecorations(Map decorations)
	{
		// Entries are copied into the existing map rather than keeping the argument, so later
		// changes to the argument are not seen here.
		m_decorations.clear();
		m_decorations.putAll(decorations);
	}
	
	public void
	addDecoration(Object key, Object value)
	{
		m_decorations.put(key, value);
	}
	
	public boolean
	equals(Object obj)
	{
		if (this == obj){
			return true;
		}
		// Decorations are not compared, so two objects that differ only in decorations are equal.
		if (! (obj instanceof RemoteKernelInformation)){
			return false;
		} else {
			RemoteKernelInformation that = (RemoteKernelInformation)obj;
			if (m_linkname == null ? (that.m_linkname != null) : ! m_linkname.equals(that.m_linkname)){
				return false;
			}
			if (m_url == null ? that.m_url != null : ! m_url.equals(that.m_url)){
				return false;
			}
			if (m_pid == null ? that.m_pid != null : ! m_pid.equals(that.m_pid)){
				return false;
			}
			if (m_protocol == null ? that.m_protocol != null : ! m_protocol.equals(that.m_protocol)){
				return false;
			}
			if (m_state == null ? that.m_state != null : ! m_state.equals(that.m_state)){
				return false;
			}
			if (m_launchDate == null ? that.m_launchDate != null : ! m_launchDate.equals(that.m_launchDate)){
				return false;
			}
			if (m_version == null ? that.m_version != null : ! m_version.equals(that.m_version)){
				return false;
			}
			if (m_versionNumber == null ? that.m_versionNumber != null : ! m_versionNumber.equals(that.m_versionNumber)){
				return false;
			}
			if (m_machineId == null ? that.m_machineId != null : ! m_machineId.equals(that.m_machineId)){
				return false;
			}
			if (m_machineName == null ? that.m_machineName != null : ! m_machineName.equals(that.m_machineName)){
				return false;
			}
			if (m_systemId == null ? that.m_systemId != null : ! m_systemId.equals(that.m_systemId)){
				return false;
			}
			return true;
		}
	}
	
	public int
	hashCode()
	{
		// Uses the link name alone, with 1 for null, which stays consistent with equals because
		// equal objects have equal link names.
		return (m_linkname == null ? 1 : m_linkname.hashCode());
	}
}
