/*
 * Static helpers that read and log display metrics, read the network carrier name, produce a
 * random eight-digit number, and round landscape widths and heights up to a fixed list of screen
 * sizes. The only shared state is the single Random used by getRandomInt.
 */
package com.renravel.adslib.utilities;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.util.Random;

public class Generic {
	private final static Random RANDOM = new Random();

	public static void logScreenDimensions(Activity activity, String sLogKey)
	{	
		DisplayMetrics dm = getDisplayMetrics(activity);
		
		// Logs the DisplayMetrics size and density, then the Display width and height, so the two
		// readings can be compared.
		String str_ScreenSize = "The Android screen dimension: " + dm.widthPixels + " x " + dm.heightPixels + " D: " + dm.density;		
		Log.i(sLogKey, str_ScreenSize);
		
		Display display = activity.getWindowManager().getDefaultDisplay();
	    int width = display.getWidth();
	    int height = display.getHeight();
		
		Log.i(sLogKey, "Default screen dimension: " + String.valueOf(width) + " x " + String.valueOf(height) + " pixels");	
	}
	
	public static DisplayMetrics getDisplayMetrics(Activity activity)
	{
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		
		return metric;
	}
	
	public static String getCarrier(Activity activity){
		TelephonyManager manager = 
		(TelephonyManager)activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}
	
	public static int getRandomInt() {
		// nextInt(90000000) yields 0 to 89,999,999, so the result runs from 10,000,000 to
		// 99,999,999, always eight digits.
		return RANDOM.nextInt(90000000) + 10000000;
	}
	
	/**
	 * Rounds up to the next of 1024, 1280, 1536, 1920, 2048 or 2560; for example, 900 becomes 1024
	 * and 1100 becomes 1280. Widths at or below 854, or above 2560, come back unchanged.
	 */
	public static int roundLandscapeWidth(int iWidthOriginal) {
		int iOutput = iWidthOriginal;
		
		// This is a separate if rather than part of the chain below, but the ranges don't overlap,
		// so at most one branch assigns.
		if (iWidthOriginal > 854 && iWidthOriginal <= 1024) {
			iOutput = 1024;
		}
		if (iWidthOriginal > 1024 && iWidthOriginal <= 1280) {
			iOutput = 1280;
		} else if (iWidthOriginal > 1280 && iWidthOriginal <= 1536) {
			iOutput = 1536;
		} else if (iWidthOriginal > 1536 && iWidthOriginal <= 1920) {
			iOutput = 1920;
		} else if (iWidthOriginal > 1920 && iWidthOriginal <= 2048) {
			iOutput = 2048;
		} else if (iWidthOriginal > 2048 && iWidthOriginal <= 2560) {
			iOutput = 2560;
		}
		
		return iOutput;
	}
	
	/**
	 * Rounds up to 800, 1152, 1200, 1536 or 1600; for example, 720 becomes 800 and 1000 becomes
	 * 1152. Heights at or below 480, or above 1600, come back unchanged.
	 */
	public static int roundLandscapeHeight(int iHeightOriginal) {
		int iOutput = iHeightOriginal;
		
		if (iHeightOriginal > 480 && iHeightOriginal <= 800) {
			// Exactly 768 is kept as is instead of being rounded up to 800.
			if (iHeightOriginal == 768) {
				iOutput = 768;
			} else {
				iOutput = 800;
			}
		} else if (iHeightOriginal > 800 && iHeightOriginal <= 1152) {
			iOutput = 1152;
		} else if (iHeightOriginal > 1152 && iHeightOriginal <= 1200) {
			iOutput = 1200;
		} else if (iHeightOriginal > 1200 && iHeightOriginal <= 1536) {
			iOutput = 1536;
		} else if (iHeightOriginal > 1536 && iHeightOriginal <= 1600) {
			iOutput = 1600;
		}
		
		return iOutput;
	}
}
