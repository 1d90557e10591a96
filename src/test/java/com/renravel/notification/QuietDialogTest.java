/*
 * Checks that QuietDialog opens on the quiet time saved in the push preferences, with its pickers
 * disabled while quiet time is off. Ticking the box saves the enabled flag at once, but picker
 * changes reach the preferences only when the dialog is dismissed. TestHost.prepare() runs first
 * because PushManager.getPreferences throws until a Context has been set. The dialog is built on a
 * Robolectric activity, and the main looper is idled so its views are filled before they are read.
 */
package com.renravel.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.renravel.corelib.R;
import com.renravel.goodhousekeeping.TestHost;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuietDialogTest {

    @Test
    public void showsTheStoredQuietTimeAndSavesItsChangesOnStop() throws Exception {
        TestHost.prepare();
        PushPreferences prefs = PushManager.shared().getPreferences();
        // Saves 22:15 to 7:30. The at() dates keep today's date and the current seconds, so the
        // test asserts only hours and minutes.
        prefs.setQuietTimeInterval(at(22, 15), at(7, 30));

        QuietDialog dialog = new QuietDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox enabled = (CheckBox) dialog.findViewById(R.id.quietEnabled);
        TimePicker start = (TimePicker) dialog.findViewById(R.id.quietStart);
        TimePicker end = (TimePicker) dialog.findViewById(R.id.quietEnd);
        // Quiet time was never enabled here, so the box starts unticked and the pickers start
        // disabled.
        assertFalse(enabled.isChecked());
        assertFalse(start.isEnabled());
        assertEquals(22, (int) start.getCurrentHour());
        assertEquals(30, (int) end.getCurrentMinute());

        // The click writes the enabled flag straight away and turns both pickers on.
        enabled.performClick();
        assertTrue(prefs.isQuietTimeEnabled());
        assertTrue(start.isEnabled() && end.isEnabled());
        // Start goes from 22:15 to 21:15 and end goes from 7:30 to 7:45, but the saved start still
        // reads 22 until the dialog stops.
        start.setCurrentHour(21);
        end.setCurrentMinute(45);
        assertEquals("the times wait for the dialog to stop", 22, prefs.getQuietTimeInterval()[0].getHours());

        // Dismissing stops the dialog, and that is when both pickers are written back, which gives
        // 21:15 and 7:45.
        dialog.dismiss();
        Date[] saved = prefs.getQuietTimeInterval();
        assertEquals(21, saved[0].getHours());
        assertEquals(15, saved[0].getMinutes());
        assertEquals(7, saved[1].getHours());
        assertEquals(45, saved[1].getMinutes());
    }

    /**
     * Date's deprecated setters work in the default time zone, the same zone getHours and
     * getMinutes read in the assertions.
     */
    private static Date at(int hours, int minutes) {
        Date date = new Date();
        date.setHours(hours);
        date.setMinutes(minutes);
        return date;
    }
}
