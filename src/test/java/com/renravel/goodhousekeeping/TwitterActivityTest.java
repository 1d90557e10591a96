/*
 * Checks the tweet list's times and text, and the retweet text a tweet's detail shares. The
 * JVM-wide default time zone is set to UTC before the tweets are formatted, because the shown
 * times depend on it. restoreZone puts the earlier zone back after every test so that later tests
 * aren't affected.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {

    /**
     * Captured when the test instance is built, before the test changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void tweetsShowTheirTimesAndOpenTheDetailThatSharesARetweet() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestHost.start();
        TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.twitterList);
        // There are three tweets. Rows 0 and 1 are one hour apart in the times as formatted in
        // UTC.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Our lab just tested 20 vacuum cleaners: see the winners.",
                ((TextView) list.getChildAt(1).findViewById(R.id.tweet)).getText().toString());
        assertEquals("12:00 PM Dec 15", ((TextView) list.getChildAt(0).findViewById(R.id.tweetDate)).getText().toString());
        assertEquals("1:00 PM Dec 15", ((TextView) list.getChildAt(1).findViewById(R.id.tweetDate)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Twitter", intent.getStringExtra("sectionKey"));
        // The detail is built from the intent the click started, so it must show the clicked
        // tweet's text as its title.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("Our lab just tested 20 vacuum cleaners: see the winners.",
                ((TextView) detail.findViewById(R.id.detailTitle)).getText().toString());

        // DetailActivityTest's helpers register an app for the Twitter package and share the
        // detail to it. The shared text must start with RT and the account handle and end with the
        // tweet's link.
        DetailActivityTest.installSharingApps("com.twitter.android");
        DetailActivityTest.shareTo(detail, "com.twitter.android");
        assertEquals("RT @homecare: Our lab just tested 20 vacuum cleaners: see the winners. http://localhost:18765/tweets/2",
                shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
