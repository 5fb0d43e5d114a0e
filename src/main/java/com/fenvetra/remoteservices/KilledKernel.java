package com.fenvetra.remoteservices;

/**
 * The reply to a KillKernel request: on success, the information of the kernel that the agent
 *  ended.
 */
public class KilledKernel extends Result  {

	/**
	 * Starts with no kernel; the error code is as Result leaves it.
	 */
	public KilledKernel() { }

	/**
	 * A successful result for the given kernel.
	 */
	public KilledKernel(RemoteKernelInformation kernelInfo)  {
		setKernelInfo(kernelInfo);
		setErrorCode(SUCCESS);
	}


	public RemoteKernelInformation getKernelInfo()  {  return m_kernelInfo;  }

	/**
	 * Null is kept as is, unlike the array setters of the list results.
	 */
	public void setKernelInfo(RemoteKernelInformation kernelInfo)  {  m_kernelInfo = kernelInfo;  }

	protected RemoteKernelInformation m_kernelInfo;

}
