/*
 * A process-wide static slot for the IAdManager, null until assigned.
 */
package com.renravel.adslib;

/**
 * Holds the ad manager that ad views register with; AdManager sets it when it loads.
 */
public class AdManagerAbstractor {

	public static IAdManager manager;
}
