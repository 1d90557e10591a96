package com.renravel.adslib.utilities;

/**
 * Interface to associate to an Adapter to enable blocking of ad re-measurements
 */
public interface AdBlocker {
	/**
	 * Returns current state of blocking ad refreshes
	 */
	public boolean getBlockAdUpdates();

	/**
	 * Enable/disable blocking of refreshes.
	 */
	public void setBlockAdUpdates(boolean blockRefresh);
}
