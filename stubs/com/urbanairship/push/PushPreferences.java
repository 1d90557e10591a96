// Stand-in for com.urbanairship.push.PushPreferences (the Urban Airship push SDK, not served by
// Maven Central): the quiet-time settings, kept in the SharedPreferences file "com.urbanairship.push"
// so that they are saved and read back for real. No pushes arrive here for them to silence.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class PushPreferences {

    private static final String QUIET_ENABLED = "quiet_time_enabled";
    private static final String QUIET_START = "quiet_time_start";
    private static final String QUIET_END = "quiet_time_end";

    private final SharedPreferences prefs;

    PushPreferences(Context context) {
        prefs = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
    }

    public boolean isQuietTimeEnabled() {
        return prefs.getBoolean(QUIET_ENABLED, false);
    }

    public void setQuietTimeEnabled(boolean enabled) {
        prefs.edit().putBoolean(QUIET_ENABLED, enabled).commit();
    }

    /**
     * The start and end of quiet time, or null when none was saved.
     */
    public Date[] getQuietTimeInterval() {
        if (!prefs.contains(QUIET_START) || !prefs.contains(QUIET_END)) {
            return null;
        }
        return new Date[] { new Date(prefs.getLong(QUIET_START, 0)), new Date(prefs.getLong(QUIET_END, 0)) };
    }

    public void setQuietTimeInterval(Date start, Date end) {
        prefs.edit().putLong(QUIET_START, start.getTime()).putLong(QUIET_END, end.getTime()).commit();
    }
}
