package com.fenvetra.remoteservices.result;

import com.fenvetra.remoteservices.Result;

/**
 * The reply to a GetCPUHistory request: the CPU usage samples the agent's hardware monitor took,
 *  one each poll period, oldest first.
 */
public class CPUHistoryResult extends Result  {

	public CPUHistoryResult() { }

	/**
	 * A successful result holding the given samples; a null array counts as empty.
	 */
	public CPUHistoryResult(double[] samples)  {
		setSamples(samples);
		setErrorCode(SUCCESS);
	}


	/**
	 * CPU usage of the whole machine in percent (0 to 100), oldest first. Never null.
	 */
	public double[] getSamples()  {  return m_samples;  }

	public void setSamples(double[] samples)  {
		// Null becomes an empty array, so getSamples never returns null.
		if (samples == null) samples = new double[0];
		m_samples = samples;
	}

	/**
	 * Starts empty, so a result from the no-argument constructor has no null samples either.
	 */
	protected double[] m_samples = new double[0];

}
