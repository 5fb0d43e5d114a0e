/*
 * Holds a user-facing message as a name plus optional details, reporting level "Message" and not
 * an error.
 */
package com.fenvetra.remoteservices;

public class MessageToUser
{
	private String m_name = "";
	private String m_details = "";
	
	public MessageToUser()
	{
		
	}
	
	public
	MessageToUser(String name)
	{
		this(name, "");
	}
	
	public
	MessageToUser(String name, String details)
	{
		setName(name);
		setDetails(details);
	}
	
	public String
	getDetails()
	{
		return m_details;
	}
	
	public void
	setDetails(String details)
	{
		m_details = details;
	}
	
	public String
	getName()
	{
		return m_name;
	}
	
	public void
	setName(String name)
	{
		m_name = name;
	}
	
	public String
	getLevel()
	{
		return "Message";
	}
	
	public boolean
	isErrorMessage()
	{
		return false;
	}

	public String
	toString()
	{
		// Details are appended only when non-empty: name "Saved" with details "3 files" gives
		// "Saved: 3 files", with "" just "Saved"; null details throw here.
		String retval = m_name;
		if (m_details.length() > 0){
			retval += ": " + m_details;
		}
		return retval;
	}
}
