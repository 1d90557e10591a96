// Stand-in for com.urbanairship.push.PushManager (the Urban Airship push SDK, not served by Maven
// Central). A push service is not rebuilt here: shared() gives the one PushManager, whose
// PushPreferences keep quiet time in SharedPreferences. Those need a Context, and none of the
// SDK calls the app makes carries one, so the application must hand its own in through
// setContext(Context), as it does for ConfigManager and Metrics in its constructor. A Context kept
// this way is replaced by the next application's, so each Robolectric test sees its own.
package com.urbanairship.push;

import android.content.Context;

public class PushManager {

    private static final PushManager instance = new PushManager();

    private static Context context = null;

    public static void setContext(Context myContext) {
        context = myContext;
    }

    public static PushManager shared() {
        return instance;
    }

    private PushManager() {
    }

    /**
     * setContext must have been called first, or a RuntimeException is thrown.
     */
    public PushPreferences getPreferences() {
        if (context == null) {
            throw new RuntimeException("context not set on com.urbanairship.push.PushManager. Use PushManager.setContext(Context myContext)");
        }
        return new PushPreferences(context);
    }
}
