// Stand-in for com.facebook.android.Facebook (the old Facebook Android SDK, not served by Maven
// Central). A sign-in service is not rebuilt here: no session can be signed in. authorize answers
// through the listener's onError that signing in is not possible, and dialog answers through
// onFacebookError that it cannot run. The client keeps the access token and expiry it is given, and
// isSessionValid tells whether such a token is there and not expired.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken = null;
    /** Expiry in milliseconds since the epoch; 0 means the token does not expire. */
    private long accessExpires = 0;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        // This always fails at once through onError, where the SDK would start its sign-in
        // activity or show a login dialog.
        listener.onError(new DialogError("Facebook sign-in is not available (app id " + appId + ")"));
    }

    /**
     * No sign-in activity is ever started, so there is no result to take in.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        // This always reports failure without showing anything, where the SDK opens a web dialog
        // for the action.
        listener.onFacebookError(new FacebookError("Facebook dialog \"" + action
                + "\" cannot run without a signed-in session"));
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }
}
