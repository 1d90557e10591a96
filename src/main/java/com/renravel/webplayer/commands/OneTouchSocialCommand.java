/*
 * Turns web-player commands into Android intents. sharePhoto sends a plain-text share to the
 * Facebook app only, with the photo URL as the text. follow and unfollow both open the given
 * screen name's mobile Twitter page through a chooser. doesUserFollow answers the client's request
 * with a fixed JSON result. The static block registers this command's version with AdManager when
 * the class loads.
 */
package com.renravel.webplayer.commands;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.renravel.adslib.AdManager;
import com.renravel.killerbunny.webplayer.command.Command;

import java.util.HashMap;

public class OneTouchSocialCommand extends Command {
		public static final String LIB_VERSION = "1.0";

		private static final String TWITTER_URL = "https://mobile.twitter.com/%s";
		
		private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
		/**
		 * The photo name and group fill the two placeholders in order, so "Sunset" and "Beach"
		 * give the subject "Sunset from Beach".
		 */
		private static final String FACEBOOK_TITLE = "%s from %s";
		
		private static final String TAG = "OneTouchSocialCommand";

	    static {
	    	AdManager.setOneTouchSocialVersion(LIB_VERSION);
	    }
	      
   
	    @SuppressWarnings("unchecked")
	    public void sharePhoto(HashMap<String, String> args) {
	    	try {
		    	String url = args.get("url").toString();
		    	String photoName = args.get("photoName").toString();
		    	String group = args.get("group").toString();

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, String.format(FACEBOOK_TITLE, photoName, group));
				i.putExtra(Intent.EXTRA_TEXT, url);
				// Delivery is limited to this package, so startActivity throws when the app is
				// missing; the catch below turns that into the "Couldn't post photo!" toast.
				i.setPackage(FACEBOOK_PACKAGE);
				
				this.activity.startActivity(i);  	
	    	} catch (Exception e) {
	    		Log.d(TAG, "Problem sharing photo:", e);
	    		Toast toast = Toast.makeText(activity, "Couldn't post photo!", Toast.LENGTH_SHORT);
	    		toast.show();
	    	}
		}
	    
	    @SuppressWarnings("unchecked")
	    public void follow(HashMap<String, String> args) {
	    	try {
	    		String username = args.get("screenName").toString();
	    		String url = String.format(TWITTER_URL, username);
	    		
	    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    		this.activity.startActivity(Intent.createChooser(i, "View link"));
	    		
	    	} catch (Exception e) {
	    		// Failures are only logged here, so the client gets no callback and the user sees
	    		// no toast.
	    		Log.d(TAG, "Problem following:", e);
	    	}
		}
	    
	    @SuppressWarnings("unchecked")
		public void unfollow(HashMap<String, String> args) {
	    	// No unfollow action exists, so the user is sent to the same profile page as follow.
	    	this.follow(args);
	    }
	    
	    // Always reports that the user does not follow
	    @SuppressWarnings("unchecked")
		public void doesUserFollow(HashMap<String, String> args) {
	    	this.sendClientCallback(args.get("requestId").toString(), "{\"isFollowing\":\"false\"}", "problem determining follow status");
	    }
 }
