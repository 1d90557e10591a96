/*
 * Adapts a content item data source to an Android list. Counts, items, ids, view types and enabled
 * state all come straight from the data source, and each row is built and filled by a group
 * formatter.
 */
package com.renravel.zoomlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renravel.corelib.R;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDataSource;
import com.renravel.woven.GroupFormatter;

public class ZoomListAdapter extends BaseAdapter {
    private ContentItemDataSource dataSource;
    private GroupFormatter formatter;

    public ZoomListAdapter(ContentItemDataSource dataSource, GroupFormatter formatter) {
        this.dataSource = dataSource;
        this.formatter = formatter;
    }

    public int getCount() {
        return dataSource.getCount();
    }

    public long getItemId(int position) {
        // The row id is the item's primary key, not its position.
        return dataSource.getArticles().get(position).getPrimaryKey();
    }

    public Object getItem(int position) {
        return dataSource.getArticles().get(position);
    }

    public View getView(int position, View cell, ViewGroup parent) {
        ContentItem item = (ContentItem) getItem(position);
        if (cell == null) {
            // The formatter gets first chance to build a new row, and only when the list offers no
            // recycled one.
            cell = formatter.createSummaryView(cell, parent.getContext());
        }
        // The formatter may return null, so a standard cell layout is inflated instead.
        if (cell == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = vi.inflate( R.layout.standard_table_view_cell, null);
            //last resort
        }
        // The returned view replaces the cell, so the formatter may substitute a different view.
        cell = formatter.formatSummaryView(cell, item );

        return cell;
    }

    @Override
    public int getViewTypeCount()
    {
        return dataSource.getViewTypeCount();
    }

    @Override
    public int getItemViewType( int position) {
        // Android requires this type to fall between zero and one less than getViewTypeCount().
        return dataSource.getItemViewType(position);
    }

    public ContentItemDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return dataSource.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int i) {
        return dataSource.isEnabled(i);
    }

}
