/*
 * Plays one audio Uri at a time through a single shared MediaPlayer, with mCurrentFile naming the
 * Uri that is loaded or being loaded. start shows a modal loading dialog, then creates and starts
 * the player on an AsyncTask. Its onPostExecute dismisses the dialog and either shows a failure
 * toast or tells the listener that playback started. toggleStart picks start, pause, resume or
 * release-then-start from the current Uri and the player state. After each state change, the
 * registered OnNotificationEvent learns whether audio is playing. Volume comes from the default
 * shared preferences and is applied at start or on request.
 */
package com.renravel.corelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * A singleton that manages audio playback
 */
public class AudioManager {

	private static final String TAG = "AudioManager";
	public static String LOADING_MESSAGE = "Loading. Please wait...";
	private static final String PREFS_AUDIO_VOLUME = "prefsAudioVolume";

	private static AudioManager mInstance;

	private MediaPlayer mPlayer;
	/**
	 * Set before the player exists, so a non-null Uri with a null mPlayer means a load is in
	 * flight or never produced a player.
	 */
	private Uri mCurrentFile;
	private OnNotificationEvent mOnNotificationEvent;
	private ProgressDialog mLoadingDialog;

	// gets the static singleton instance
	public static AudioManager getInstance() {
		if (mInstance == null)
			mInstance = new AudioManager();

		return mInstance;
	}

	public static float getVolume(Context context) {
		Log.d(TAG, "AudioManager: getVolume");
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The volume is stored as an int from 0 to 10 and defaults to 5. setVolume takes 0 to 1,
		// so a stored 5 becomes 0.5f.
		Integer savedVolume = settings.getInt(PREFS_AUDIO_VOLUME, 5);
		return savedVolume / 10f;
	}

	private AudioManager() {
	}

	public boolean isCurrentlyPlaying(Uri url) {
		if (isPlaying()) {
			// The Uri is compared only while the player is playing, so a paused player holding the
			// same Uri gives false.
			return mCurrentFile.equals(url);
		}
		return false;

	}

	public boolean isPlaying() {
		if (mCurrentFile != null && mPlayer != null) {
			return mPlayer.isPlaying();
		}

		return false;
	}

	public void start(Context context, Uri url) {
		Log.d(TAG, "AudioManager: start");
		
		if (mCurrentFile == null) {
			mCurrentFile = url;
		} else if (mCurrentFile.equals(url)) {
			// The same Uri returns here even when it is paused or still loading; only toggleStart
			// resumes a paused file.
			return;
		} else {
			// Releases the old player and clears the current Uri before switching to the new one.
			release(context);
			mCurrentFile = url;
		}

		// The dialog is shown on the calling thread before the task runs; onPostExecute dismisses
		// it on both outcomes.
		startLoadingDialog(context);

		AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {
			private Context context;

			@Override
			protected Boolean doInBackground(Object... params) {
				// Kept in a field because onPostExecute needs the Context for release and the
				// toast.
				context = (Context) params[0];
				// MediaPlayer.create prepares synchronously and returns null on failure; the next
				// call then throws, and the catch turns that into false.
				mPlayer = MediaPlayer.create(context, (Uri) params[1]);

				try {
					mPlayer.setOnPreparedListener(prepListener);
					mPlayer.setOnCompletionListener(completeListener);
					mPlayer.setOnSeekCompleteListener(seekListener);

					// A stored 7, for example, gives 0.7f on both channels.
					float savedVolume = getVolume((Context) params[0]);
					mPlayer.setVolume(savedVolume, savedVolume);

					mPlayer.setLooping(false);
					mPlayer.start();

					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					// Clearing the Uri lets a retry with the same Uri get past start's equality
					// check; release does nothing if no player was created.
					mCurrentFile = null;
					release(context);
					
					Toast t = Toast.makeText(context,
							R.string.couldntPlayAudio, Toast.LENGTH_SHORT);
					t.show();
					
				} else {
					mOnNotificationEvent.onPlayStart();
				}
				mLoadingDialog.dismiss();
			}
		};

		task.execute(context, url);
	}

	private void startLoadingDialog(Context context) {
		Log.d(TAG, "AudioManager: startLoadingDialog");
		
		mLoadingDialog = ProgressDialog.show(context, "", LOADING_MESSAGE,
				true);
		mLoadingDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mPlayer != null) {
					mPlayer.release();
				}
			}
		});
		mLoadingDialog.show();
	}

	public void updateVolumeFromPrefs(Context context) {
		Log.d(TAG, "AudioManager: updateVolumeFromPrefs");
		
		if (mPlayer != null) {
			// Does nothing until a player exists; otherwise the stored level is applied at once,
			// without restarting playback.
			float savedVolume = getVolume(context);
			mPlayer.setVolume(savedVolume, savedVolume);
			Log.d(TAG, "Setting music volume to " + savedVolume);
		}
	}

	public void pause(Context context) {
		Log.d(TAG, "AudioManager: pause");
		
		// Keeps the player and its Uri, so toggleStart can resume from the same position.
		if (mCurrentFile != null && mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			executeOnNotificationEvent();
		}
	}

	public void stop(Context context) {
		Log.d(TAG, "AudioManager: stop");
		
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				// Unlike release, this keeps the player object and mCurrentFile.
				mPlayer.stop();
			}
			executeOnNotificationEvent();
		}
	}

	public void release(Context context) {
		Log.d(TAG, "AudioManager: release");
		
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			// mCurrentFile is cleared before the notification call, which needs a non-null Uri, so
			// release sends no listener callback.
			mCurrentFile = null;
			executeOnNotificationEvent();
			// A null player makes isPlaying false and sends later calls down their no-player
			// branches.
			mPlayer = null;
		}
	}

	public void toggleStart(Context context, Uri url) {
		Log.d(TAG, "AudioManager: toggleStart");
		
		// With no Uri loaded, this starts from scratch.
		if (mCurrentFile == null) {
			start(context, url);
		} else if (mPlayer == null) {
			start(context, url);
		} else if (mPlayer.isPlaying()) {
			// Playing the same Uri pauses it; a different Uri replaces the player.
			if (isCurrentlyPlaying(url)) {
				pause(context);
			} else {
				release(context);
				start(context, url);
			}
		} else {
			// The player is not playing: a different Uri replaces it, and the same Uri resumes and
			// reports onPlayStart.
			if (!mCurrentFile.equals(url)) {
				release(context);
				start(context, url);
			} else {
				mPlayer.start();
				executeOnNotificationEvent();
			}
		}
	}

	private void executeOnNotificationEvent() {
		Log.d(TAG, "AudioManager: executeOnNotificationEvent");
		
		// Fires only with a listener, a Uri and a player, and reports the player's actual state
		// rather than the requested action.
		if (mOnNotificationEvent != null && mCurrentFile != null
				&& mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mOnNotificationEvent.onPlayStart();
			} else {
				mOnNotificationEvent.onPlayStop();
			}
		}
	}

	public void setOnNotificationEventListener(OnNotificationEvent listener) {
		mOnNotificationEvent = listener;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////

	private OnPreparedListener prepListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "AudioManager: OnPreparedListener$onPrepared");
			
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();
		}
	};

	private OnCompletionListener completeListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "AudioManager: OnCompletionListener$onCompletion");
			
			// Looping is off, so this runs once when each file reaches its end.
			mOnNotificationEvent.onPlayStop();
		}
	};

	private OnSeekCompleteListener seekListener = new OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Log.d(TAG, "*** On seek complete!");
		}
	};

	/**
	 * Implemented by the caller to reflect playback state; registered through
	 * setOnNotificationEventListener.
	 */
	public interface OnNotificationEvent {

		public void onPlayStart();

		public void onPlayStop();
	}
}
