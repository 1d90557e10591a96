/*
 * Keeps one process-wide push notification builder in a static field with no locking. It is null
 * until the first set call, and each set replaces the previous builder outright.
 */
package com.renravel.notification.utilities;

import com.urbanairship.push.PushNotificationBuilder;

/**
 * Holds the notification builder that incoming pushes are shown with. Activities install their
 * own while in front and put the previous one back when they leave.
 */
public class NotificationUtil {

    private static PushNotificationBuilder notificationBuilder = null;

    public static PushNotificationBuilder getNotificationBuilder() {
        // Returns the same instance that was stored, or null if nothing has been set yet.
        return notificationBuilder;
    }

    public static void setNotificationBuilder(PushNotificationBuilder builder) {
        notificationBuilder = builder;
    }
}
