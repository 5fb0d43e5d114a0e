package com.fenvetra.remoteservices;

/**
 * The result of launching several kernels at once: one LaunchedKernel for each requested
 *  launch, in the order of the request, each with its own success or error.
 */
public class LaunchedKernelsResult extends Result  {

	public LaunchedKernelsResult() { }

	/**
	 * A successful result holding the given launches; a null array counts as empty.
	 */
	public LaunchedKernelsResult(LaunchedKernel[] launchedKernels)  {
		setLaunchedKernel(launchedKernels);
		// Success covers the batch as a whole; each element carries its own error code and must be
		// checked on its own.
		setErrorCode(SUCCESS);
	}


	/**
	 * Never null.
	 */
	public LaunchedKernel[] getLaunchedKernel()  {  return m_launchedKernels;  }

	public void setLaunchedKernel(LaunchedKernel[] launchedKernels)  {
		// Null becomes an empty array, so the getter never returns null.
		if (launchedKernels == null) launchedKernels = new LaunchedKernel[0];
		m_launchedKernels = launchedKernels;
	}

	protected LaunchedKernel[] m_launchedKernels = new LaunchedKernel[0];

}
