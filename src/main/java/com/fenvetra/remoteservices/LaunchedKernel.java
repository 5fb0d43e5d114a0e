package com.fenvetra.remoteservices;

/**
 * The reply to a LaunchKernel request: on success, the information of the kernel that the agent
 *  launched, whose link name is the kernel's id in later requests.
 */
public class LaunchedKernel extends Result  {

	public LaunchedKernel() { }

	/**
	 * A successful result for the given kernel.
	 */
	public LaunchedKernel(RemoteKernelInformation kernelInfo)  {
		setKernelInfo(kernelInfo);
		setErrorCode(SUCCESS);
	}


	/**
	 * A failed result with no kernel, recording the error as SERVER_ERROR like
	 *  {@link Result#Result(String, String)}.
	 */
	public static LaunchedKernel createError(String errorName, String errorDetails)  {
		LaunchedKernel retval = new LaunchedKernel();
		// The kernel stays null, so getKernelId returns null for this result.
		retval.setError(errorName, errorDetails);
		return retval;
	}


	/**
	 * The id that killKernel and getKernelInfo take: the link name of the launched kernel, or
	 *  null when there is no kernel.
	 */
	public String getKernelId()  {
		// A failed launch holds no kernel information, hence the null check before asking for the
		// link name.
		return (m_kernelInfo == null) ? null : m_kernelInfo.getLinkname();
	}


	public RemoteKernelInformation getKernelInfo()  {  return m_kernelInfo;  }

	public void setKernelInfo(RemoteKernelInformation kernelInfo)  {  m_kernelInfo = kernelInfo;  }

	protected RemoteKernelInformation m_kernelInfo;

}
