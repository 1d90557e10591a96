// Stand-in for com.facebook.android.FacebookError (the old Facebook Android SDK, not served by Maven
// Central): an error that the sign-in service reports to a DialogListener.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
