package com.fenvetra.remoteservices;

/**
 * The reply to a GetServerProperties request: the properties of the agent's machine, its
 *  configuration and its running kernels.
 */
public class ServerPropertiesResult extends Result  {

	/**
	 * Starts with no properties; the error code is as Result leaves it.
	 */
	public ServerPropertiesResult() { }

	/**
	 * A successful result for the given properties.
	 */
	public ServerPropertiesResult(ServerProperties serverProperties)  {
		setServerProperties(serverProperties);
		setErrorCode(SUCCESS);
	}


	public ServerProperties getServerProperties()  {  return m_serverProperties;  }

	/**
	 * Null is kept as is, so the getter may return null.
	 */
	public void setServerProperties(ServerProperties serverProperties)  {  m_serverProperties = serverProperties;  }

	protected ServerProperties m_serverProperties;

}
