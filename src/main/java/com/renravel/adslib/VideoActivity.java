/*
 * Plays one video full screen from a URL passed in the launching intent. onCreate sets up the
 * VideoView with a MediaController, then hands the URL and the AdManager user agent to an
 * HttpRedirectResolver. Its callback, run on the UI thread, starts the resolved Uri or shows a
 * blocking error dialog when the Uri is null. The playback position is carried across onPause and
 * onResume in mPosition. Back, playback completion and the error dialog all call
 * saveWasBackgrounded and then finish.
 */
package com.renravel.adslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends AdActivity {
   
    private static final String TAG = "VideoView";
    
    /**
     * Playback position in milliseconds, written in onPause and sought to in onResume; reset to 0
     * in onCreate so a fresh start seeks to the beginning.
     */
    private int mPosition;
    
    /**
     * Intent extra key holding the video URL as a string; onCreate parses it with Uri.parse.
     */
    public static final String EXTRA_VIDEO_URL = "extraVideoUrl";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = 0;
        // requestWindowFeature has to come before setContentView, otherwise Android throws when
        // the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.video);
        VideoView video = (VideoView)findViewById(R.id.videoPlayer);
        
        // The controller is anchored to the video view and drives it, giving play, pause and seek
        // controls.
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        controller.setMediaPlayer(video);
        video.setMediaController(controller);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoPrepared();
            }});
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onVideoComplete();
            }});
        
        // The URL is not played directly: the resolver follows it to a final Uri, and playback
        // begins only in onRedirect.
        HttpRedirectResolver resolver = new HttpRedirectResolver(Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URL)),
                AdManager.getInstance().getUserAgent());
        resolver.setOnRedirectListener(new HttpRedirectResolver.OnRedirectListener() {
            @Override
            public void onRedirect(final Uri uri) {
                // runOnUiThread moves the view work onto the UI thread, whichever thread calls
                // onRedirect; the view is looked up again here instead of being captured from
                // onCreate.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(uri != null) {
                            VideoView video = (VideoView)findViewById(R.id.videoPlayer);
                            video.setVideoURI(uri);
                            video.start();
                        }
                        else {
                            // A null Uri is treated as a failure; the dialog cannot be dismissed
                            // with back, and its OK button ends the activity.
                            createUnrecoverableErrorDialog("Could not play video", "Video Error").show();
                        }
                    }});
            }});
        resolver.execute();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        VideoView video = (VideoView)findViewById(R.id.videoPlayer);
        mPosition = video.getCurrentPosition();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        VideoView video = (VideoView)findViewById(R.id.videoPlayer);
        // Any IllegalStateException from seekTo is ignored, so onResume completes even while the
        // player has no media yet.
        try {
            video.seekTo(mPosition);
        } catch (IllegalStateException ignored) { }
    }
    
    @Override
    public void onBackPressed() {
        VideoView video = (VideoView)findViewById(R.id.videoPlayer);
        video.setVisibility(View.INVISIBLE);
        saveWasBackgrounded();
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Up to API level 4 (Donut) the platform has no onBackPressed callback, so the back key
        // down is consumed here and the press is handled in onKeyUp; later levels use the default
        // handling, which calls onBackPressed.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT && keyCode == KeyEvent.KEYCODE_BACK ) || super.onKeyDown(keyCode, e);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        boolean handled;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT && keyCode == KeyEvent.KEYCODE_BACK ) {
            onBackPressed();
            handled = true;
        }
        else {
            handled = super.onKeyUp(keyCode, e);
        }
        return handled;
    }
    
    /**
     * Called from the prepared listener; hides the loading spinner layout once the media is ready
     * to play.
     */
    public void onVideoPrepared() {
        ViewGroup spinner = (ViewGroup)findViewById(R.id.videoSpinnerLayout);
        spinner.setVisibility(View.GONE);
    }
    
    /**
     * Called from the completion listener, so the activity closes itself when the video ends.
     */
    public void onVideoComplete() {
        saveWasBackgrounded();
        finish();
    }
    
    /**
     * Builds the alert without showing it; both the cancel listener and the OK button call
     * saveWasBackgrounded and then finish, so dismissing it either way ends the activity.
     */
    protected Dialog createUnrecoverableErrorDialog(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
                saveWasBackgrounded();
                finish();
        }});
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                saveWasBackgrounded();
                finish();
            }});
        return builder.create();
}
}
