/*
 * Single-method callback; SidecarAdView implements it to set its ad size limits.
 */
package com.renravel.adslib.utilities;

public interface OnInitListener
{
	void onInit();
}
