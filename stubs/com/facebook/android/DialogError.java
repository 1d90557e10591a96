// Stand-in for com.facebook.android.DialogError (the old Facebook Android SDK, not served by Maven
// Central): a sign-in or dialog failure that is reported to a DialogListener.
package com.facebook.android;

public class DialogError extends Throwable {

    /**
     * This takes only a message, where the SDK's constructor also takes an error code and a
     * failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
