/*
 * Checks that ZoomListAdapter takes its count, view types and enabled rows from the caller's
 * ContentItemDataSource and fills each cell through the caller's GroupFormatter. Rows gives three
 * items, with row 0 a separate, disabled header type. Titles writes the item's title into the
 * standard cell's text view. The test asks for views as a list would, first with no cell to reuse
 * and then handing the returned cell back, and checks that the cell is reused and refilled.
 */
package com.renravel.zoomlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renravel.corelib.R;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDataSource;
import com.renravel.woven.GroupFormatter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoomListAdapterTest {

    /** Another app's rows: a header, then the items. */
    static class Rows implements ContentItemDataSource {
        /**
         * Row 0 is both the header and the item "Stains"; getView is asked only for rows 1 and 2.
         */
        final List<ContentItem> items = Arrays.asList(item("Stains"), item("Ink"), item("Wine"));

        public List<ContentItem> getArticles() {
            return items;
        }

        public int getCount() {
            return items.size();
        }

        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            // Type 1 is the header and type 0 is every other row. Both stay below
            // getViewTypeCount, which is 2, as Android's adapter contract requires.
            return position == 0 ? 1 : 0;
        }

        public boolean areAllItemsEnabled() {
            // This is false because row 0 is disabled, which tells a list to ask isEnabled row by
            // row.
            return false;
        }

        public boolean isEnabled(int position) {
            return position > 0;
        }
    }

    /** Another app's formatter: the standard cell, with the title in its text. */
    static class Titles implements GroupFormatter {
        public View createSummaryView(View cell, Context context) {
            // This returns null, yet the test finds zoomListItemText in the cell, so it relies on
            // the adapter making its standard cell itself.
            return null;
        }

        public View formatSummaryView(View cell, ContentItem item) {
            ((TextView) cell.findViewById(R.id.zoomListItemText)).setText(item.getTitle());
            return cell;
        }
    }

    @Test
    public void showsTheCallersRowsInStandardCellsThroughItsFormatter() {
        ZoomListAdapter adapter = new ZoomListAdapter(new Rows(), new Titles());
        // The layout is used only as the parent argument to getView.
        FrameLayout list = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals(3, adapter.getCount());
        assertEquals(2, adapter.getViewTypeCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertFalse(adapter.areAllItemsEnabled());
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(2));

        // With no view to reuse, the adapter makes a cell, and the formatter fills it with row 1's
        // title, "Ink".
        View cell = adapter.getView(1, null, list);
        assertEquals("Ink", ((TextView) cell.findViewById(R.id.zoomListItemText)).getText().toString());
        // Handing the cell back as convertView must return the same object, now refilled with row
        // 2's title, "Wine".
        assertSame(cell, adapter.getView(2, cell, list));
        assertEquals("Wine", ((TextView) cell.findViewById(R.id.zoomListItemText)).getText().toString());
    }

    /**
     * The title is set in an instance initializer because an anonymous subclass cannot declare a
     * constructor to take it.
     */
    private static ContentItem item(final String name) {
        return new ContentItem() {
            {
                title = name;
            }
        };
    }
}
