package com.fenvetra.remoteservices;

/**
 * The most basic result of any request to an Agent, which holds the success/failure state of the server's
 *  code-level response to the client, as well as a description of any error that occurred.
 */
public class Result  {
	
	public Result() { }
	
	public Result(String errorName, String errorDetails)  {
		// The two-argument form records the error as SERVER_ERROR.
		setError(errorName, errorDetails); 
	}
	
	
	/**
	 * General purpose method to obtain a new Result instance that indicates a successful
	 *  request state. 
	 */
	public static Result createSuccess() {
		Result retval = new Result();
		// A new Result starts as INCOMPLETE, so success must be set explicitly.
		retval.setErrorCode(Result.SUCCESS);
		return retval;
	}
	
	
	
	/**
	 * XML-serialization compatibility. 
	 * @return {@link RemoteServicesProperties#getAppFormatId()}. 
	 */
	public String getAppfmt()  {  return  RemoteServicesProperties.instance().getAppFormatId();  }
	
	/**
	 * Ignored on purpose; the value always comes from the package properties.
	 */
	public void setAppfmt(String appfmt) { } //n.b. should never change
	
	
	/**
	 * XML-serialization compatibility. 
	 * @return {@link #SERIALIZATION_ID}.
	 */
	public String getFmtver() { return SERIALIZATION_ID; }
	
	public void setFmtver(String fmtver) { } //should never change
	
	public static final String SERIALIZATION_ID = "0";
	

	/**
	 * Populate all this object's error properties.
	 * @param errorCode error code to set
	 * @param errorName error name to set
	 * @param errorDetails error details to set
	 */
	public void setError(int errorCode, String errorName, String errorDetails) { 
		// Null name or details are stored as empty strings by the setters below.
		setErrorName(errorName);
		setErrorDetails(errorDetails);
		setErrorCode(errorCode);
	}
	
	
	public void setError(String errorName, String errorDetails)  {  setError(SERVER_ERROR, errorName, errorDetails);  }
	
	public void setError(Exception exn)  {  setError("", exn);  }

	
	public void setError(String messagePrefix, Exception exn)  {  
		String fullClassName = exn.getClass().getName();
		// exn.toString() usually holds the class name and message, so the details look like prefix
		// plus "java.io.IOException: msg".
		String errorDetails = messagePrefix  +  exn.toString();
		setError(EXCEPTION, fullClassName, errorDetails);  
	}

	
	public int getErrorCode()  { return m_errorCode; }
	
	public void setErrorCode(int errorCode)  {  m_errorCode = errorCode;  }
	
	
	/**
	 * INCOMPLETE also counts as failed, as does any code other than SUCCESS.
	 */
	public boolean isFailed()  {  return m_errorCode != SUCCESS;  }
	
	
	public boolean isSuccess()  {  return m_errorCode == SUCCESS;  }
	
	
	
	public String getErrorDetails() { return m_errorDetails; }
	
	public void setErrorDetails(String errorDetails) { 
		if (errorDetails == null) errorDetails = "";
		m_errorDetails = errorDetails; 
	}

	
	
	public String getErrorName()  {  return  m_errorName;  }
	
	public void setErrorName(String errorName) {
		if (errorName == null) errorName = "";
		m_errorName = errorName;  
	}
	
	
	public boolean equals(Object obj) {
		if (this == obj) return true;  //optimization
		if (!(obj instanceof Result)) return false;
		Result that = (Result)obj;
		if (m_errorCode != that.m_errorCode) return false;
		// Fields may still be null on a Result never given an error, so both null and non-null
		// cases are compared.
		if (m_errorName == null ? (that.m_errorName != null) : !m_errorName.equals(that.m_errorName)) return false;
		if (m_errorDetails == null ? (that.m_errorDetails != null) : !m_errorDetails.equals(that.m_errorDetails)) return false;
		return true;
	}
	
	
	/**
	 * Hash code consistent with equals(), combining the error code, name and details.
	 */
	public int hashCode() {
		// Null fields hash as 1 so the product below is not zeroed by a missing name or details.
		int nameHc = (m_errorName == null) ? 1 : m_errorName.hashCode();
		int detailsHc = (m_errorDetails == null) ? 1 : m_errorDetails.hashCode();
		// The +2 keeps INCOMPLETE (-1) and SUCCESS (0) from giving 1 and 0, which would hide the
		// code; e.g. SUCCESS with both fields null gives 2.
		return (m_errorCode + 2)  *  nameHc  *  detailsHc;
	}
	
	

	/**
	 * The request has not yet completed. 
	 */
 	public static final int INCOMPLETE = -1;
 	
	/**
	 * A successful response of some kind. 
	 */
 	public static final int SUCCESS = 0;
	
	/**
	 * The code-level request processing bombed in a "big way", e.g. through an uncaught 
	 *  Exception. 
	 */
	public static final int EXCEPTION = 1;
	
	
	/**
	 * An error attributed to the client. 
	 */
	public static final int CLIENT_ERROR = 2;
	
	
	/** An error attributed to the server. */
	public static final int SERVER_ERROR = 3;
	
	
	//instance fields
	
	protected int m_errorCode = INCOMPLETE;
	protected String m_errorName;
	protected String m_errorDetails;
	/**
	 * The agent URL is not part of equals or hashCode.
	 */
	protected String m_agentUrl;
	
	public String getAgentUrl()  {  return m_agentUrl;  }
	
	public void setAgentUrl(String agentUrl)  {  m_agentUrl = agentUrl;	 } 
		
	
}
