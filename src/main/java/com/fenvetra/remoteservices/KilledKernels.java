package com.fenvetra.remoteservices;

/**
 * The reply to a KillAllKernels request: one KilledKernel for each kernel the agent tried to
 *  end.
 */
public class KilledKernels extends Result  {

	public KilledKernels() { }

	/**
	 * A successful result holding the given kernels; a null array counts as empty.
	 */
	public KilledKernels(KilledKernel[] killedKernels)  {
		setKilledKernel(killedKernels);
		setErrorCode(SUCCESS);
	}


	/**
	 * Never null.
	 */
	public KilledKernel[] getKilledKernel()  {  return m_killedKernels;  }

	public void setKilledKernel(KilledKernel[] killedKernels)  {
		// Null becomes an empty array, so the getter never returns null. A given array is kept,
		// not copied.
		if (killedKernels == null) killedKernels = new KilledKernel[0];
		m_killedKernels = killedKernels;
	}

	protected KilledKernel[] m_killedKernels = new KilledKernel[0];

}
