/*
 * Exercises HomeDecorActivity's room galleries, picture search, per-screen ad sections and back
 * navigation. The decorList first holds the search row, a room row and one row per room. A room
 * tap swaps in a title row and thumbnail rows of up to three pictures each. A search swaps in
 * results whose rows from position 2 on hold picture buttons. The helpers idle the main looper
 * before reading the list so that posted adapter changes are applied, and resultCount counts only
 * visible picture buttons. A picture tap opens DetailActivity with EXTRA_SHARE, where the share
 * button saves the picture.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.adslib.mocean.BannerAdView;
import com.renravel.adslib.mocean.MoceanAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeDecorActivityTest {

    private HomeDecorActivity openDecor() throws Exception {
        TestHost.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeDecorActivity.class);
        return Robolectric.buildActivity(HomeDecorActivity.class, intent).setup().get();
    }

    private static ListView list(HomeDecorActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.decorList);
        // Idling first lets any posted adapter swap finish, so callers see the current adapter and
        // children.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static void search(HomeDecorActivity activity, String text) {
        ((EditText) activity.getSearchBox().findViewById(R.id.searchText)).setText(text);
        activity.getSearchBox().findViewById(R.id.searchBtn).performClick();
    }

    /** The number of pictures that the search results show. */
    private static int resultCount(HomeDecorActivity activity) {
        ListView list = list(activity);
        int count = 0;
        // Rows 0 and 1 are skipped; each later row has three picture slots, and only the visible
        // ones are counted.
        for (int row = 2; row < list.getAdapter().getCount(); row++) {
            View cell = list.getAdapter().getView(row, null, list);
            for (int id : new int[] { R.id.slideBtn0, R.id.slideBtn1, R.id.slideBtn2 }) {
                count += cell.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void roomGalleryThumbnailSavesThePictureWithItsCredit() throws Exception {
        HomeDecorActivity activity = openDecor();
        ListView list = list(activity);
        assertEquals("search box, room row, Kitchens, Living Rooms", 4, list.getAdapter().getCount());

        // Position 2 is the first room, Kitchens, after the search and room rows.
        list.performItemClick(list.getChildAt(2), 2, 0);
        list = list(activity);
        assertEquals("Kitchens", ((TextView) list.getChildAt(0)).getText().toString());
        // Four pictures at three per row need two thumbnail rows: the second holds one picture and
        // two hidden slots, hence slideBtn1 is INVISIBLE there.
        assertEquals("title row and two rows of thumbnails for four pictures", 3, list.getAdapter().getCount());
        final ImageView thumb = (ImageView) list.getChildAt(1).findViewById(R.id.slideIndexImg0);
        // Thumbnails load asynchronously, so the test polls for the first drawable.
        TestHost.waitFor("the thumbnail", () -> thumb.getDrawable() != null);
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.slideBtn1).getVisibility());

        list.getChildAt(1).findViewById(R.id.slideBtn0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(DetailActivity.EXTRA_SHARE, false));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("Sunny Yellow Kitchen", ((TextView) detail.findViewById(R.id.detailTitle)).getText().toString());

        // Keeps the credit view of the capture layout that the save inflates.
        final TextView[] credit = new TextView[1];
        detail.getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return onCreateView(name, context, attrs);
            }

            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // Returning null for every other tag lets the inflater create those views itself.
                // TextViews are built here so that the one whose attrs give the photoCredit id can
                // be kept.
                TextView view = name.equals("TextView") ? new TextView(context, attrs) : null;
                if (view != null && view.getId() == R.id.photoCredit) {
                    credit[0] = view;
                }
                return view;
            }
        });

        // With storage removed, the save is refused with a toast; once storage is mounted, a save
        // starts and announces itself by toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        detail.findViewById(R.id.detailShare).performClick();
        assertEquals("Please insert an SD card and try again.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        detail.findViewById(R.id.detailShare).performClick();
        assertEquals("Saving image.", ShadowToast.getTextOfLatestToast());
        // The save finishes asynchronously, so the test polls for the success toast.
        TestHost.waitFor("the save", () -> "Image successfully saved.".equals(ShadowToast.getTextOfLatestToast()));
        // The file goes into a "Home Care" folder on external storage, named "Home Care_" plus hex
        // digits and dashes and ending in .png. Exactly one file means exactly one save.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Home Care").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Home Care_[-0-9a-f]+\\.png"));
        // The captured credit must read "photo credit: " followed by the picture's credit.
        assertEquals("photo credit: Lisa Smith", credit[0].getText().toString());
        // The picture is saved as the capture layout drawn at the screen's size.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, size.outWidth);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, size.outHeight);
    }

    @Test
    public void searchNeedsEveryTermAndABlankSearchNarrowsNothing() throws Exception {
        HomeDecorActivity activity = openDecor();

        search(activity, "cabinets");
        // "cabinets" appears in the excerpts of two pictures.
        assertEquals("in two excerpts", 2, resultCount(activity));
        // Adding a term narrows the results, so every term must match; no picture matches both
        // "kitchen" and "pillows".
        search(activity, "navy cabinets");
        assertEquals(1, resultCount(activity));
        search(activity, "kitchen pillows");
        assertEquals("no picture has both", 0, resultCount(activity));
        search(activity, "sunny");
        assertEquals(1, resultCount(activity));
        ListView list = list(activity);
        list.getAdapter().getView(2, null, list).findViewById(R.id.slideBtn0).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Sunny Yellow Kitchen", ((TextView) detail.findViewById(R.id.detailTitle)).getText().toString());

        // An empty search applies no term filter and returns all six pictures across every room.
        search(activity, "");
        assertEquals("every picture of every room", 6, resultCount(activity));
    }

    private static String bannerSection(HomeDecorActivity activity) {
        return ((MoceanAdView) activity.findViewById(R.id.decorBanner)).getSectionName();
    }

    @Test
    public void searchAndARoomGalleryEachGetABannerOfTheirOwnSection() throws Exception {
        final HomeDecorActivity activity = openDecor();
        // The banner replaces the decorBanner slot once it is ready, so the test waits for its
        // type.
        TestHost.waitFor("the banner", () -> activity.findViewById(R.id.decorBanner) instanceof BannerAdView);
        // Each screen sets its own section name: the room list uses HomeDecorGallery, a search
        // appends Search, and a room appends its name.
        assertEquals("HomeDecorGallery", bannerSection(activity));

        search(activity, "sunny");
        assertEquals("HomeDecorGallerySearch", bannerSection(activity));
        // Back from a search restores the room list's section.
        activity.onBackPressed();
        assertEquals("HomeDecorGallery", bannerSection(activity));
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertEquals("HomeDecorGalleryKitchens", bannerSection(activity));
    }

    @Test
    public void backGoesToTheRoomsThenLeavesAndOfflineRoomsShowTheMessage() throws Exception {
        HomeDecorActivity activity = openDecor();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the platform's signal that no connection is up, so rooms are
        // opened offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ListView list = list(activity);
        // Position 3 is the second room. Offline, the list is hidden and the empty-text view is
        // shown in its place.
        list.performItemClick(list.getChildAt(3), 3, 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.decorList).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyTextView).getVisibility());

        // Back from a room or a search returns to the room list and its MainDecorAdapter; only
        // back from the room list finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(list(activity).getAdapter() instanceof MainDecorAdapter);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.decorList).getVisibility());

        search(activity, "kitchen");
        // The on-screen back button behaves like the system back here.
        activity.findViewById(R.id.backBtnDecor).performClick();
        assertFalse(activity.isFinishing());
        assertTrue(list(activity).getAdapter() instanceof MainDecorAdapter);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
