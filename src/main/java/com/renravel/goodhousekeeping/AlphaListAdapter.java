/*
 * Base for the list adapters, which act both as the ListView's adapter and as its item-click
 * listener. Subclasses supply the data, the row views, the tab hooks, a parent name used for
 * metric and ad sections, and a configureListActivity hook. Observers that the ListView registers
 * are kept in a DataSetObservable, and the notify methods fan out to them so the list redraws.
 */
package com.renravel.goodhousekeeping;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public abstract class AlphaListAdapter implements ListAdapter, AdapterView.OnItemClickListener {
	private final DataSetObservable observable = new DataSetObservable();
	
	public abstract int getViewTypeCount();
	public abstract int getItemViewType(int position);
	public abstract int getCount();
	public abstract boolean areAllItemsEnabled();
	public abstract Object getItem(int position);
	public abstract View getView(int position, View cell, ViewGroup parent);
	public abstract boolean isEnabled(int position);
	public abstract void onLeftTabClick();
	public abstract void onRightTabClick();
	protected abstract String getParent();
	protected abstract void configureListActivity();
	
	/**
	 * Every row reports id 0, which is consistent with hasStableIds returning false.
	 */
	public long getItemId(int position) { return 0; }
	public boolean hasStableIds() { return false; }
	
	@Override
	public boolean isEmpty() { return getCount() == 0; }
	
	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
		observable.registerObserver(dataSetObserver);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
		observable.unregisterObserver(dataSetObserver);
	}
	
	public void notifyDataSetChanged() {
       // Tells registered observers, such as the ListView, to re-read getCount and rebuild visible
       // rows.
       observable.notifyChanged();
	}
	
	public void notifyDataSetInvalidated() {
	    observable.notifyInvalidated();
	}
}
