/*
 * Tells the activity that opened an ad whether the user left the app while the ad was up. onStart
 * sets wasBackgrounded on any start that follows neither the first start nor a launch made through
 * the two overrides below. saveWasBackgrounded puts the flag into the result.
 */
package com.renravel.adslib;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the activities that ads open with startActivityForResult(intent, 10). Like
 * RenravelActivityBase, it counts a restart that did not follow a launch of its own as a return
 * from the background; saveWasBackgrounded() hands that on to the caller as the result.
 */
public class AdActivity extends Activity {

	/** True from the first start until this activity launches another one. */
	private boolean wasStartedFromBackground = false;

	/** True once the app went to the background while this activity was up. */
	private boolean wasBackgrounded = false;

	@Override
	protected void onStart() {
		super.onStart();
		if (!wasStartedFromBackground) {
			wasStartedFromBackground = true;
		} else {
			// restarted without having launched anything: the user had left the app
			wasBackgrounded = true;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Cleared after the launch, so the onStart on coming back from that activity is not taken
		// for a return from the background.
		wasStartedFromBackground = false;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		wasStartedFromBackground = false;
	}

	/**
	 * Sets the result RESULT_OK with the "wasBackgrounded" extra that
	 * RenravelActivityBase.onActivityResult reads. Call before finish().
	 */
	protected void saveWasBackgrounded() {
		Intent data = new Intent();
		data.putExtra("wasBackgrounded", wasBackgrounded);
		// wasBackgrounded is never reset, so once set it is reported by every later call.
		setResult(RESULT_OK, data);
	}
}
