/*
 * Checks that AdAwareListView keeps the ad updates of an AdBlocker adapter blocked while it
 * measures, even when a header view stands between the list and the adapter, and unblocks them
 * once measuring ends. AdRows records the block flag each time it builds a row, so the whole
 * measure pass can be inspected afterwards.
 */
package com.renravel.adslib.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdAwareListViewTest {

    /** Another app's adapter with ads in its rows: it notes whether ads were blocked per row made. */
    static class AdRows extends ArrayAdapter<String> implements AdBlocker {
        /**
         * Set only through setBlockAdUpdates, which the list calls around its measuring.
         */
        boolean blocked;
        final List<Boolean> blockedWhileMaking = new ArrayList<Boolean>();

        AdRows() {
            super(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
                    new String[] { "ad", "Ink", "Wine" });
        }

        public boolean getBlockAdUpdates() {
            return blocked;
        }

        public void setBlockAdUpdates(boolean blockRefresh) {
            blocked = blockRefresh;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            blockedWhileMaking.add(blocked);
            return super.getView(position, convertView, parent);
        }
    }

    @Test
    public void adsStayBlockedWhileTheListMeasuresThroughItsHeaders() {
        AdAwareListView list = new AdAwareListView(RuntimeEnvironment.getApplication());
        // With a header, ListView wraps the adapter in a HeaderViewListAdapter, so the list must
        // find the AdBlocker behind that wrapper.
        list.addHeaderView(new TextView(RuntimeEnvironment.getApplication()));
        AdRows adapter = new AdRows();
        list.setAdapter(adapter);

        // An AT_MOST height makes ListView measure its children to find its own height, which
        // builds each of the three rows.
        list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(480, MeasureSpec.AT_MOST));

        // One entry per AdRows row, all true; the header does not come from AdRows and adds
        // nothing.
        assertEquals("[true, true, true]", adapter.blockedWhileMaking.toString());
        // Blocking is switched off again once measure returns.
        assertFalse(adapter.getBlockAdUpdates());
    }
}
