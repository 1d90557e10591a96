/*
 * Static helpers used across the app. They log screen size, read display metrics and the network
 * operator name, draw a random eight-digit number, hash a file to lowercase hex, format a seconds
 * count as a play time, and narrow a key event to a fixed set of handled key codes. Each method
 * stands alone and keeps no state beyond the shared Random.
 */
package com.renravel.killerbunny.utilities;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Generic {

	/**
	 * One generator shared by every getRandomInt call.
	 */
	private static final Random RANDOM = new Random();
	
	public static void logScreenDimensions(final Activity activity, final String tag) {
		
		// Get the screen resolution
		DisplayMetrics dm = getDisplayMetrics(activity);

		String screenSize = "The Android screen dimension: " + dm.widthPixels + " x " + dm.heightPixels +
				" D: " + dm.density;
		Log.i(tag, screenSize);

		// Logs a second reading, taken from the Display's own width and height, next to the
		// DisplayMetrics values above.
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		screenSize = "Default screen dimension: " + String.valueOf(width) + " x " +
				String.valueOf(height) + " pixels";
		Log.i(tag, screenSize);		
	}
	
	public static DisplayMetrics getDisplayMetrics(final Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric;
	}
	
	public static String getCarrier(final Activity activity) {
		TelephonyManager manager = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}
	
	public static int getRandomInt() {
		// nextInt(90000000) gives 0 to 89999999, so adding 10000000 yields 10000000 to 99999999,
		// always eight digits.
		return (RANDOM.nextInt(90000000) + 10000000);
	}
	
	public static String generateHash(File file, String hashType)
			throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance(hashType);
		String result = "";

		// The whole file is held in one array sized by file.length(), cast to int.
		byte[] b = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		fis.read(b);
		fis.close();

		md.update(b);
		byte[] mdbytes = md.digest();

		for (int i = 0; i < mdbytes.length; i++) {
			// toHexString sign-extends negative bytes: -128 gives "ffffff80", which the substring
			// below cuts to "80", and 5 gives "5", padded to "05". Each byte therefore becomes
			// exactly two lowercase hex characters.
			String temp = Integer.toHexString(mdbytes[i]);
			if (temp.length() == 1) {
				temp = "0" + temp;
			}
			temp = temp.substring(temp.length() - 2);
			result += temp;
		}

		return result;
	}
	
	/**
	 * Formats a value of seconds into a string representing m:ss.
	 * 
	 * @param input number of seconds
	 * @return the formatted playtime
	 */
	public static String formatSecondsToPlaytime(long input) {
		// Minutes are not wrapped into hours, so 125 gives "2:05" and 3725 gives "62:05"; the
		// seconds part is the input minus its whole minutes, zero-padded to two digits.
		return String.format("%1$d:%2$02d", TimeUnit.SECONDS.toMinutes(input),
				TimeUnit.SECONDS.toSeconds(input)
						- TimeUnit.MINUTES
								.toSeconds(TimeUnit.SECONDS.toMinutes(input)));
	}
	
	public static int getPushedButtonIdForEvent(KeyEvent event) {
		
		// Each of the 22 keys listed below returns its own key code, and any other key leaves
		// KEYCODE_UNKNOWN, so the result is either the event's code or KEYCODE_UNKNOWN.
		int pushedButtonId = KeyEvent.KEYCODE_UNKNOWN;
		
		switch (event.getKeyCode()) {

			case KeyEvent.KEYCODE_BACK: {
				pushedButtonId = KeyEvent.KEYCODE_BACK;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_UP: {
				pushedButtonId = KeyEvent.KEYCODE_DPAD_UP;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				pushedButtonId = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				pushedButtonId = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				pushedButtonId = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_CENTER: {
				pushedButtonId = KeyEvent.KEYCODE_DPAD_CENTER;
				break;
			}
			case KeyEvent.KEYCODE_B: {
				pushedButtonId = KeyEvent.KEYCODE_B;
				break;
			}
			case KeyEvent.KEYCODE_D: {
				pushedButtonId = KeyEvent.KEYCODE_D;
				break;
			}
			case KeyEvent.KEYCODE_P: {
				pushedButtonId = KeyEvent.KEYCODE_P;
				break;
			}
			case KeyEvent.KEYCODE_S: {
				pushedButtonId = KeyEvent.KEYCODE_S;
				break;
			}
			case KeyEvent.KEYCODE_SPACE: {
				pushedButtonId = KeyEvent.KEYCODE_SPACE;
				break;
			}
			case KeyEvent.KEYCODE_ENTER: {
				pushedButtonId = KeyEvent.KEYCODE_ENTER;
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
				pushedButtonId = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_STOP: {
				pushedButtonId = KeyEvent.KEYCODE_MEDIA_STOP;
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_NEXT: {
				pushedButtonId = KeyEvent.KEYCODE_MEDIA_NEXT;
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
				pushedButtonId = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_REWIND: {
				pushedButtonId = KeyEvent.KEYCODE_MEDIA_REWIND;
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
				pushedButtonId = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
				break;
			}
			case KeyEvent.KEYCODE_ESCAPE: {
				pushedButtonId = KeyEvent.KEYCODE_ESCAPE;
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PLAY: {
				pushedButtonId = KeyEvent.KEYCODE_MEDIA_PLAY;
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PAUSE: {
				pushedButtonId = KeyEvent.KEYCODE_MEDIA_PAUSE;
				break;
			}
			case KeyEvent.KEYCODE_BOOKMARK: {
				pushedButtonId = KeyEvent.KEYCODE_BOOKMARK;
				break;
			}
		}
		
		return pushedButtonId;
	}
}
