package com.fenvetra.remoteservices.result;

import com.fenvetra.remoteservices.Result;

/**
 * The reply to an InstallPasswords request, naming the host whose license the passwords were
 *  meant for.
 */
public class InstallLicenseResult extends Result  {

	/**
	 * The hostname stays null until setHostname is called.
	 */
	public InstallLicenseResult() { }


	/**
	 * Null until the agent or the client fills it in.
	 */
	public String getHostname()  {  return m_hostname;  }

	public void setHostname(String hostname)  {  m_hostname = hostname;  }

	protected String m_hostname;

}
