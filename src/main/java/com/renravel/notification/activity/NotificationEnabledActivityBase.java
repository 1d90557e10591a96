package com.renravel.notification.activity;

import com.urbanairship.push.PushNotificationBuilder;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.notification.utilities.NotificationUtil;

/**
 * Activity base that installs its own push notification builder while
 * resumed and restores the previously active builder when paused.
 */
public abstract class NotificationEnabledActivityBase extends RenravelActivityBase {
	
	protected PushNotificationBuilder mDefaultNotificationBuilder = null;
	protected PushNotificationBuilder mNotificationBuilder = null;
	
    private static final String TAG = "NotificationEnabledActivityBase";
	
    @Override
    public void onVerifiedResume() {
    	log(TAG, "onVerifiedResume", LOG_LEVEL_3);
        super.onVerifiedResume();

        log(TAG, "Adding noticiation received dialog action", LOG_LEVEL_3);

        // if invalid then get the latest
        if (mNotificationBuilder == null) {
        	// The builder is created once and reused on later resumes.
        	mNotificationBuilder = getNotificationBuilder();
        }
        
        // get the current default notification builder
        mDefaultNotificationBuilder = NotificationUtil.getNotificationBuilder();

        // install this activity's notification builder
        NotificationUtil.setNotificationBuilder(mNotificationBuilder);
    }

    @Override
    public void onPause() {
    	log(TAG, "onPause", LOG_LEVEL_3);
        super.onPause();

        log(TAG, "Removing notification received dialog action", LOG_LEVEL_3);
        
        // return the notification builder back
        NotificationUtil.setNotificationBuilder(mDefaultNotificationBuilder);
    }
    
    @Override
    public abstract PushNotificationBuilder getNotificationBuilder(); 
}
