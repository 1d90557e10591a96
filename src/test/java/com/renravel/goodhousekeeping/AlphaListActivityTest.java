/*
 * Exercises AlphaListActivity's sections, chosen by the integer parent key in the intent: 0 opens
 * the stain list, 1 the cleaning list and 2 approved products, while any other or missing key
 * makes the activity finish. The helpers read rows straight from the list's adapter. Position 0 is
 * the search row and position 1 is the filter row or the results banner; item rows have view type
 * 0. Tests change state through the filter buttons, the left and right tabs and the search box,
 * then compare the item texts. DetailActivityTest also uses open() to reach a detail screen.
 */
package com.renravel.goodhousekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlphaListActivityTest {

    /** Opens the list as the home screen's tile does, with its "extraParentKey". */
    static AlphaListActivity open(int parentKey) throws Exception {
        TestHost.start();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AlphaListActivity.class);
        i.putExtra(AlphaListActivity.EXTRA_PARENT_KEY, parentKey);
        return Robolectric.buildActivity(AlphaListActivity.class, i).setup().get();
    }

    /** The text of each item row as the list shows it. */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // View type 0 marks an item row; the search row, filter row and results banner have
            // other types and are skipped.
            if (adapter.getItemViewType(i) == 0) {
                rows.add(((TextView) row(list, i).findViewById(R.id.azItemText)).getText().toString());
            }
        }
        return rows;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh view with no recycled one, so each call shows the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static void search(ListView list, String text) {
        // The search box sits in row 0. This helper sets the text and fires the keyboard's search
        // action instead of pressing the button.
        EditText box = (EditText) row(list, 0).findViewById(R.id.searchText);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void aListWithoutAKnownTypeCloses() throws Exception {
        // Key 3 is outside the known range, and the second intent carries no key at all; both must
        // leave the activity finishing after setup.
        assertTrue(open(3).isFinishing());
        Intent noType = new Intent(RuntimeEnvironment.getApplication(), AlphaListActivity.class);
        assertTrue(Robolectric.buildActivity(AlphaListActivity.class, noType).setup().get().isFinishing());
    }

    @Test
    public void stainBustersFiltersSearchesAndOpensTheDetail() throws Exception {
        AlphaListActivity activity = open(0);
        ListView list = activity.getList();
        assertEquals(Arrays.asList("Blood", "Chocolate", "Coffee"), rows(list));
        assertTrue(activity.getLeftTab().isSelected());
        // Row 3 is the second item, after the search and filter rows, and it carries the stripe
        // color.
        assertEquals("stripes start on the second item", 0x7F7FB039,
                ((ColorDrawable) row(list, 3).getBackground()).getColor());

        View filters = row(list, 1);
        // The dkBtn filter narrows the rows to its letter range and marks only its own button
        // selected.
        filters.findViewById(R.id.dkBtn).performClick();
        assertEquals(Arrays.asList("Grass", "Ink"), rows(list));
        assertTrue(filters.findViewById(R.id.dkBtn).isSelected());
        assertFalse(filters.findViewById(R.id.acBtn).isSelected());

        activity.getRightTab().performClick();
        // The right tab shows a numbered list in the form "index) name", spanning items outside
        // the filtered range.
        assertEquals(Arrays.asList("1) Coffee", "2) Grass", "3) Red Wine"), rows(list));
        activity.getLeftTab().performClick();
        assertEquals("the left tab comes back to the last range", Arrays.asList("Grass", "Ink"), rows(list));

        // "ust" finds Rust by substring, although Rust was outside the D–K rows just shown, so a
        // search covers the whole section.
        search(list, "ust");
        assertEquals(Arrays.asList("Rust"), rows(list));
        assertEquals("the results banner follows the search box", 2, list.getAdapter().getItemViewType(1));
        search(list, "_");
        // As a LIKE wildcard, the underscore would match any single character. A count of 2 leaves
        // only the search row and the results banner, so no item matched.
        assertEquals("LIKE wildcards in the text are matched literally", 2, list.getAdapter().getCount());
        // After the "ine" search, blank text is submitted with the search button rather than the
        // editor action, and the "ine" results must survive it.
        search(list, "ine");
        ((EditText) row(list, 0).findViewById(R.id.searchText)).setText("  ");
        row(list, 0).findViewById(R.id.searchBtn).performClick();
        assertEquals("a blank search keeps the results", Arrays.asList("Red Wine"), rows(list));

        // Position 2 is the first item after the search row and results banner. articlePosition 0
        // shows that the detail index counts items only, not header rows.
        list.performItemClick(null, 2, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContextualDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(0, detail.getIntExtra("articlePosition", -1));
        assertEquals("StainBusters", detail.getStringExtra("sectionKey"));
        assertEquals(Color.BLACK, detail.getIntExtra(DetailActivity.EXTRA_TITLE_COLOR, -1));
        assertEquals(R.drawable.left_arrow_stain, detail.getIntExtra(DetailActivity.EXTRA_LEFT_ARROW_RES, -1));
        assertEquals(R.drawable.right_arrow_stain, detail.getIntExtra(DetailActivity.EXTRA_RIGHT_ARROW_RES, -1));
        assertEquals(R.drawable.share_stain_states, detail.getIntExtra(DetailActivity.EXTRA_SHARE_BTN_RES, -1));
    }

    @Test
    public void cleaningListsItsOwnItemsAndThemesTheDetail() throws Exception {
        AlphaListActivity activity = open(1);
        ListView list = activity.getList();
        assertEquals(Arrays.asList("Bathtub", "Carpet"), rows(list));
        assertEquals(0x7F00A3C2, ((ColorDrawable) row(list, 3).getBackground()).getColor());
        // The arrow ImageView exists in cleaning rows but holds no drawable.
        assertNull("cleaning rows have no arrow", ((ImageView) row(list, 2).findViewById(R.id.azItemArrow)).getDrawable());

        // lqBtn is the cleaning list's range filter; like dkBtn, it narrows the rows to its
        // letters.
        row(list, 1).findViewById(R.id.lqBtn).performClick();
        assertEquals(Arrays.asList("Microwave", "Oven"), rows(list));
        activity.getRightTab().performClick();
        assertEquals(Arrays.asList("1) Microwave", "2) Oven"), rows(list));

        activity.getLeftTab().performClick();
        search(list, "ven");
        assertEquals(Arrays.asList("Oven"), rows(list));

        list.performItemClick(null, 2, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("DoItAllCleaning", detail.getStringExtra("sectionKey"));
        assertEquals(0, detail.getIntExtra("articlePosition", -1));
        assertEquals(R.drawable.left_arrow_clean, detail.getIntExtra(DetailActivity.EXTRA_LEFT_ARROW_RES, -1));
        assertEquals(R.drawable.share_clean_states, detail.getIntExtra(DetailActivity.EXTRA_SHARE_BTN_RES, -1));
    }

    @Test
    public void approvedProductsShowsTheInstitutePageOnTheRightTab() throws Exception {
        AlphaListActivity activity = open(2);
        ListView list = activity.getList();
        WebView page = activity.getWebView();
        // The institute page starts hidden; only the right tab reveals it, in place of the list.
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(Arrays.asList("Air Purifier"), rows(list));
        // isEnabled(2) being false means the first item row in this section cannot be tapped.
        assertFalse("approved products open no detail", list.getAdapter().isEnabled(2));
        search(list, "soap");
        assertEquals(Arrays.asList("Dish Soap"), rows(list));

        activity.getRightTab().performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        // The page is loaded from a string with the asset folder as its base URL, so relative
        // references resolve to bundled assets.
        assertEquals("file:///android_asset/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("The Research Institute"));

        activity.getLeftTab().performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        // Returning to the left tab restores the unfiltered items, not the earlier "soap" result.
        assertEquals(Arrays.asList("Air Purifier"), rows(list));
    }
}
