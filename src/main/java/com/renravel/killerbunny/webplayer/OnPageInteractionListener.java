/*
 * Notified of each bridge call from the page, before the matching command runs.
 */
package com.renravel.killerbunny.webplayer;

public interface OnPageInteractionListener
{
	void onBridgeExec(String commandName, String params);
	void onBridgeExec(String commandName);
}
