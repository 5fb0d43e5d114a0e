package com.fenvetra.remoteservices;

/**
 * The reply to a GetKernelsInfo request: one KernelResult for each requested link name, in the
 *  order of the request.
 */
public class KernelResults extends Result  {

	public KernelResults() { }

	/**
	 * A successful result holding the given kernel results; a null array counts as empty.
	 */
	public KernelResults(KernelResult[] kernelResults)  {
		setKernelResult(kernelResults);
		setErrorCode(SUCCESS);
	}


	/**
	 * Never null.
	 */
	public KernelResult[] getKernelResult()  {  return m_kernelResults;  }

	public void setKernelResult(KernelResult[] kernelResults)  {
		// Null becomes an empty array, so the getter never returns null. A given array is kept,
		// not copied.
		if (kernelResults == null) kernelResults = new KernelResult[0];
		m_kernelResults = kernelResults;
	}

	protected KernelResult[] m_kernelResults = new KernelResult[0];

}
