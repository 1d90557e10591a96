/*
 * A ListAdapter over an ArrayList of ContentItems. The list reads the count, items and view types
 * straight from articles, while getView and configureListActivity are left to each subclass. A
 * subclass sets context and articles before the list uses it, because getCount reads articles
 * directly. Observers are kept in the adapter's own DataSetObservable.
 */
package com.renravel.goodhousekeeping;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.renravel.woven.ContentItem;

import java.util.ArrayList;

/**
 * Base of the adapters that the decor gallery's list swaps between. Each row is an entry of
 * articles, and its listItemType is its view type (GHContentItem's TYPE_ constants). The adapter
 * also handles the list's item clicks.
 */
public abstract class DecorAdapter implements ListAdapter, AdapterView.OnItemClickListener {
    private final DataSetObservable observable = new DataSetObservable();

    protected HomeDecorActivity context;
    protected ArrayList<ContentItem> articles;

    public abstract View getView(int position, View cell, ViewGroup parent);
    public abstract void configureListActivity(HomeDecorActivity context);

    public int getCount() {
        return articles.size();
    }

    public Object getItem(int position) {
        return articles.get(position);
    }

    public long getItemId(int position) {
        // Every id is 0 and hasStableIds is false, so the list can't follow rows across changes by
        // id.
        return 0;
    }

    public boolean hasStableIds() {
        return false;
    }

    public int getItemViewType(int position) {
        // The type has to fall in 0 to ITEM_TYPES - 1, since ListView indexes its recycled views
        // by it.
        return articles.get(position).listItemType;
    }

    public int getViewTypeCount() {
        return GHContentItem.ITEM_TYPES;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public boolean areAllItemsEnabled() {
        // false makes the list ask isEnabled for each row.
        return false;
    }

    /**
     * Only rows of content items open something. The header and gallery rows stand in
     * GHContentItems; a gallery row's thumbnails have their own buttons.
     */
    public boolean isEnabled(int position) {
        return !(articles.get(position) instanceof GHContentItem);
    }

    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // DataSetObservable throws IllegalStateException if the same observer is registered twice.
        observable.registerObserver(dataSetObserver);
    }

    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        observable.unregisterObserver(dataSetObserver);
    }
}
