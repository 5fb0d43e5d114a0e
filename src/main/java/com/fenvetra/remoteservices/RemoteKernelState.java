package com.fenvetra.remoteservices;

import java.util.HashMap;
import java.util.Map;

/**
 *  Encapsulation of the state/health of an underlying remote application kernel.
 */
public class RemoteKernelState implements RemoteKernelStateConstants, Cloneable {


	/*-------------------------
	 * Instance variables
	 *------------------------*/

	/** The current state value */
	protected int m_value = CONSTRUCTING;

	/** 0-1 percentage */
	protected double m_percentDone = 0.0;



	/*-------------------------
	 * Constructors
	 *------------------------*/

	/**
	 *  Default constructor.
	 */
	public RemoteKernelState() { }

	/**
	 *  Construct an instance with the specified state value.
	 *  @param value the new value of this instance
	 */
	public RemoteKernelState(int value)  { setValue(value); }


	/**
	 *  Construct an instance with the specified state and percent-done values.
	 *  @param value the new value of this instance
	 *  @param percentDone The new value of this instance's percent-done property
	 */
	public RemoteKernelState(int value, double percentDone)  {
		// The state is set before the percentage, so a switch from idle to busy clears any earlier
		// progress first and the given value then replaces it.
		setValue(value);
		setPercentDone(percentDone);
	}

	/**
	 *  Constructs an instance having the specified String
	 *  name, if any. If no such name is recognized, then
	 *  the created state is the default (constructing) state.
	 *  @param stateName The name of the created state
	 */
	public RemoteKernelState(String stateName) {
		if (stateName == null)
			stateName = "";
		else
			stateName = stateName.trim();
		//allow > 1 variant for state name (e.g. "CONNECTED_BUSY", "ConnectedBusy").
		Map nameMap = obtainStateNameMap();
		// Names are matched exactly after trimming, so "connected busy" or "connectedbusy" fall
		// through and leave the state at CONSTRUCTING.
		Object entry = nameMap.get(stateName);
		// A null or unknown name maps to nothing here, and the instance keeps its default
		// CONSTRUCTING value.
		if (entry instanceof Integer) {  //stateName refers to legit state?
			int newval = ((Integer)entry).intValue();
			setValue(newval);
		}
	}

	/* Maps legit KernelState string names to int values.
	 */
	private static HashMap s_stateNameMap = new HashMap();
	/**
	 * Builds the shared lookup once, under the map's own lock, on first use by any thread.
	 */
	private static Map obtainStateNameMap() {
		synchronized (s_stateNameMap) {
			if (s_stateNameMap.size() == 0) {
				// Each concrete state gets two keys, its display name and an upper-case form, both
				// mapping to its index in NAMES; for example "Dead" and "DEAD" both map to 7.
				for (int i = 0; i < NAMES.length; i++) {
					s_stateNameMap.put(NAMES[i], new Integer(i));
					// "ConnectedBusy" upper-cases to "CONNECTEDBUSY", so it is given the
					// underscored key "CONNECTED_BUSY" to match the constant name instead.
					s_stateNameMap.put(
							NAMES[i].equals("ConnectedBusy") ? "CONNECTED_BUSY" : NAMES[i].toUpperCase(),
									new Integer(i)
					);
				}
			}
		}  //end sync block
		// Callers read this map outside the lock; it is only written while it is empty.
		return s_stateNameMap;
	} //end method



	/*-------------------------
	 * Accessors
	 *------------------------*/

	/**
	 *  Return the current state value
	 *  @return the state return the state value
	 */
	public int getValue()  { return m_value; }


	/**
	 *  Set the new state value, ignoring out-of-range values.
	 *  @param value the new state value
	 */
	synchronized public void setValue(int value)  {
		// Accepts ANY_STATE (-1) through DEAD (7); anything else is silently ignored and the
		// current state is kept.
		if (value >= ANY_STATE && value < NUM_STATES) {
			//Reset pct.complete value if newly busy:
			if (isIdle() && value == CONNECTED_BUSY)
				m_percentDone = 0.0;
			m_value = value;
		}
	}


	/**
	 *  Return whether the kernel is connected,
	 *  whether idle or busy, but not available.
	 *  @return true if kernel is connected, else false
	 */
	synchronized public boolean isConnected() {
		// CONNECTED and CONNECTED_BUSY are adjacent, so this range is exactly those two states.
		return m_value >= CONNECTED && m_value <= CONNECTED_BUSY;
	}

	/**
	 *  Return whether the kernel is live.
	 *  @return true if the kernel is alive, else false
	 */
	synchronized public boolean isAlive()  {
		// True for LAUNCHING, AVAILABLE, CONNECTED and CONNECTED_BUSY; ANY_STATE, CONSTRUCTING,
		// CONSTRUCTED, DISCONNECTED and DEAD are not alive.
		return m_value > CONSTRUCTED  &&  m_value < DISCONNECTED;
	}


	/**
	 *  Return true if the kernel is idle, else false
	 *  @return true if the kernel is idle, else false
	 */
	public boolean isIdle() { return m_value == CONNECTED; }

	/**
	 *  Return true if the kernel is busy, else false
	 *  @return true if the kernel is busy, else false
	 */
	public boolean isBusy() { return m_value == CONNECTED_BUSY; }


	/**
	 *  Return the percent-done value, 0-1.
	 *  @return the percent-done amount, in 0 to 1.
	 */
	public double getPercentDone() { return m_percentDone; }

	/**
	 *  Set the progress percentage of this state, clamping out-of-range values to 0-1.
	 *  @param pct The 0-1 percentage value to set.
	 */
	public void setPercentDone(double pct) {
		// Clamps rather than rejects: -0.5 becomes 0.0 and 1.5 becomes 1.0.
		double newval = pct;
		if (newval < 0.0) newval = 0.0;
		else if (newval > 1.0) newval = 1.0;
		m_percentDone = newval;
	}


	/**
	 *  Get the text for this state (same as toString()).
	 *  @return the text for this state (same as toString()).
	 */
	public String getText() { return toString(); }


	/**
	 *  Convert this object to a String representation.
	 *  @return a String representation of this object
	 */
	public String toString() {
		// ANY_STATE is -1 and has no slot in NAMES, so it is named before the array is indexed.
		if (m_value == ANY_STATE) return "ANY_STATE";
		if (m_value >= NAMES.length) return "UNKNOWN";
		return NAMES[m_value];
	}

	/**
	 *  Clone this object. Cloned objects do not
	 *  share state with the source object.
	 *  @return a clone of this object
	 */
	protected Object clone() throws CloneNotSupportedException {
		// Only the state value is carried over; the copy's percent-done starts again at 0.0.
		RemoteKernelState newstate = new RemoteKernelState(m_value);
		return newstate;
	}

	/**
	 *  Return true if the specified object is
	 *  a RemoteKernel state instance with the same value.
	 *  @param obj the object to compare with
	 *  @return true if the objects are the same, else false
	 */
	public boolean equals(Object obj) {
		// Equality and hashCode use only the state value, so two states differing only in
		// percent-done compare equal.
		if (!(obj instanceof RemoteKernelState)) return false;
		RemoteKernelState that = (RemoteKernelState)obj;
		return this.m_value == that.m_value;
	}

	/**
	 *  Get an identifying hash code.
	 *  @return hash code object identifying this object.
	 *  Required for proper functioning in collection objects that
	 *  recognize equals() relationships, if equals() is also overridden.
	 */
	public int hashCode() { return m_value; }

}
