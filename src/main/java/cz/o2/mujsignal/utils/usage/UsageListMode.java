package cz.o2.mujsignal.utils.usage;

/**
 * List mode that determines how the app displays usage statistics.<br/><br/>
 *
 * <strong>UID</strong> mode lists usage of individual apps<br/>
 * <strong>NETWORK</strong> mode lists usage of individual connections<br/>
 * <strong>INTERVAL</strong> mode lists consumption by time interval
 */
public enum UsageListMode {
	/**
	 * Code may switch on these constant names, so renaming one affects every caller.
	 */
	UID, NETWORK, INTERVAL;
}
