package com.renravel.goodhousekeeping;

import com.urbanairship.push.PushNotificationBuilder;
import com.renravel.corelib.RenravelActivityBase;

/*
GH doesn't use push notifications so sub-classing RenravelActivityBase and implementing the
abstract methods isNotificationAware() and getNotificationBuilder().
*/
public abstract class GHBaseActivity extends RenravelActivityBase {
    
    /**
     * Returning false and null opts every subclass out of push handling.
     */
    @Override
    public boolean isNotificationAware() {
        return false;
    }

    @Override
    public PushNotificationBuilder getNotificationBuilder() {
        return null;
    }
}
