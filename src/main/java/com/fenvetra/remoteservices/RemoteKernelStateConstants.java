package com.fenvetra.remoteservices;

/** Constants representing all legal state values for a remote kernel's lifecycle.
 */
public interface RemoteKernelStateConstants {


	/** First defined state value (=ANY_STATE). */
	static final int FIRST_STATE = -1;
	/** A state value not associated with a single actual state; can be used to generically refer to any possible state. */
	static final int ANY_STATE = FIRST_STATE;
	/** First concrete state value (=CONSTRUCTING). */
	static final int FIRST_CONCRETE_STATE = 0;
	/** Flag value: the  kernel is being constructed. */
	static final int CONSTRUCTING   = FIRST_CONCRETE_STATE;
	/** Flag value: the  kernel has been constructed, but is not yet launched. */
	static final int CONSTRUCTED    = FIRST_CONCRETE_STATE + 1;
	/** Flag value: the  kernel is being launched. */
	static final int LAUNCHING      = FIRST_CONCRETE_STATE + 2;
	/** Flag value: the  kernel has been launched. */
	static final int AVAILABLE      = FIRST_CONCRETE_STATE + 3;
	/** Flag value: the kernel has been connected, and is idle. */
	static final int CONNECTED      = FIRST_CONCRETE_STATE + 4;
	/** Flag value: the kernel has been connected, and is busy. */
	static final int CONNECTED_BUSY = FIRST_CONCRETE_STATE + 5;
	/** Flag value: the kernel was connected, but is now disconnected. */
	static final int DISCONNECTED   = FIRST_CONCRETE_STATE + 6;
	/** Flag value: the  kernel has been killed, either by design or by a failure. */
	static final int DEAD           = FIRST_CONCRETE_STATE + 7;
	/** Last defined state value (=DEAD). */
	static final int LAST_STATE = DEAD;


	/** Descriptive names of all the concrete states. Must have 1 entry for each and every concrete state. */
	static final String[] NAMES = {
		"Constructing",
		"Constructed",
		"Launching",
		"Available",
		"Connected",
		"ConnectedBusy",
		"Disconnected",
		"Dead",
	};

	/** Number of RemoteKernel states.
	 *  This is the length of the  {@link #NAMES} array.
	 */
	static final int NUM_STATES = NAMES.length; //array index of each state name == its int value


} //end Interface RemoteKernelStateConstants
