// Stand-in for com.urbanairship.push.PushNotificationBuilder (the Urban Airship push SDK, not served
// by Maven Central). A push service is not rebuilt here and no notification is ever built, so the
// type carries no members; the app's activities only hand builders around (or null).
package com.urbanairship.push;

/**
 * The SDK's interface declares methods that build the notification and pick its id; this one
 * declares none.
 */
public interface PushNotificationBuilder {
}
