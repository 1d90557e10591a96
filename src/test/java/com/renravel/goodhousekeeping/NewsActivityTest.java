/*
 * Checks the news screen's category spinner, the article list it filters, and the step from a row
 * to DetailActivity, using the content that TestHost.start installed. A new spinner selection
 * refills the list only after the main looper runs. Each selection is therefore followed by an
 * idle before the titles are read.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.renravel.woven.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    /**
     * Joins each adapter item's title with a trailing '|', so a whole list compares as one string.
     * For example, items A and B give "A|B|".
     */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((ContentItem) list.getAdapter().getItem(i)).getTitle()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void categoriesAndAllNewsListTheirArticlesAndOpenTheDetail() throws Exception {
        TestHost.start();
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = (Spinner) activity.findViewById(R.id.newsSpinner);
        final ListView list = (ListView) activity.findViewById(R.id.newsList);
        // There are three spinner entries, with "All News" last at index 2. The list starts on
        // entry 0.
        assertEquals(3, spinner.getCount());
        assertEquals("All News", ((TextView) spinner.getAdapter().getView(2, null, spinner)).getText().toString());
        assertEquals("Spring Cleaning Checklist|Five Uses for Vinegar|", titles(list));

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Best Paint Colors This Year|How to Organize a Closet|", titles(list));
        // The filter's page view reaches the tracker in the background, so it is polled.
        TestHost.waitFor("the filter's page view", () -> GoogleAnalyticsTracker.getInstance()
                .getDispatchedPageViews().contains("/ContentView/NewsAndTips/Filter/Home News"));
        // The row's thumbnail also loads in the background and is polled until its drawable is
        // set.
        final ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.newsThumb);
        TestHost.waitFor("the thumbnail", () -> thumb.getDrawable() != null);

        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spring Cleaning Checklist|Five Uses for Vinegar|Best Paint Colors This Year|How to Organize a Closet|",
                titles(list));

        // Position 3 in the All News list is its fourth title. The detail built from the started
        // intent must show that same article.
        list.performItemClick(list.getChildAt(3), 3, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("How to Organize a Closet", ((TextView) detail.findViewById(R.id.detailTitle)).getText().toString());
    }
}
