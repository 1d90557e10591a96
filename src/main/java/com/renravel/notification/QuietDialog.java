/*
 * A dialog that edits the push quiet-time settings held in PushManager's shared preferences. On
 * create, the stored enabled flag sets the checkbox and whether the start and end time pickers can
 * be used. A stored two-date interval also fills in the pickers. Ticking the checkbox saves the
 * flag at once and toggles both pickers. The times are saved only when the dialog stops, and only
 * while quiet time is enabled.
 */
package com.renravel.notification;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;
import com.renravel.corelib.R;

import java.util.Date;

public class QuietDialog extends Dialog {

    public QuietDialog(Context context) {
        super(context);
    }

    public QuietDialog(Context context, int theme) {
        super(context, theme);
    }

    public QuietDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.quiet_time);
        setCancelable(true);
        setTitle(R.string.quiet_time);
        
        PushPreferences prefs = PushManager.shared().getPreferences();
        
        CheckBox cbEnabled = (CheckBox) findViewById(R.id.quietEnabled);
        // The checkbox and both pickers read the same stored flag, so they start out in agreement.
        boolean enabled = prefs.isQuietTimeEnabled();
        cbEnabled.setChecked(enabled);
        cbEnabled.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                onEnabledClicked(checked);
            }
        });
        
        TimePicker time = (TimePicker) findViewById(R.id.quietStart);
        time.setEnabled(enabled);

        time = (TimePicker) findViewById(R.id.quietEnd);
        time.setEnabled(enabled);

        // The pickers are filled only when the stored interval has exactly two dates. Otherwise
        // they keep their default time.
        Date[] interval = prefs.getQuietTimeInterval();
        if(interval != null && interval.length == 2) {
            time = (TimePicker) findViewById(R.id.quietStart);
            time.setCurrentHour(interval[0].getHours());
            time.setCurrentMinute(interval[0].getMinutes());

            time = (TimePicker) findViewById(R.id.quietEnd);
            time.setCurrentHour(interval[1].getHours());
            time.setCurrentMinute(interval[1].getMinutes());
        }
    }
    
    @Override
    protected void onStop() {
        PushPreferences prefs = PushManager.shared().getPreferences();
        // When quiet time is off, the stored interval is left as it was, so it comes back the next
        // time quiet time is enabled.
        if(prefs.isQuietTimeEnabled()) {
            // Only the hour and minute come from the pickers. The date and seconds are those of
            // the current moment. For example, a picker set to 22:30 gives today's date at 22:30.
            Date start = new Date();
            Date end = new Date();
            
            TimePicker time = (TimePicker) findViewById(R.id.quietStart);
            // Focus moves to a neighbouring view before the read, so a value still being typed in
            // the picker's field is committed first.
            View view = time.focusSearch(View.FOCUS_DOWN);
            view.requestFocus();
            start.setHours(time.getCurrentHour());
            start.setMinutes(time.getCurrentMinute());
            
            time = (TimePicker) findViewById(R.id.quietEnd);
            view = time.focusSearch(View.FOCUS_UP);
            view.requestFocus();
            end.setHours(time.getCurrentHour());
            end.setMinutes(time.getCurrentMinute());
            
            prefs.setQuietTimeInterval(start, end);
        }
    }
    
    /**
     * The flag is saved right away, not in onStop. Turning quiet time on or off therefore persists
     * even if the times are never saved.
     */
    private void onEnabledClicked(Boolean checked) {
        PushPreferences prefs = PushManager.shared().getPreferences();
        prefs.setQuietTimeEnabled(checked);
        
        TimePicker time = (TimePicker) findViewById(R.id.quietStart);
        time.setEnabled(checked);

        time = (TimePicker) findViewById(R.id.quietEnd);
        time.setEnabled(checked);
    }
}
