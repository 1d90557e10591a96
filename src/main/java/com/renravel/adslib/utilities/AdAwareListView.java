/*
 * ListView that turns on ad-update blocking in its adapter during each measure pass, when that
 * adapter implements AdBlocker. It first unwraps a WrapperListAdapter, such as the one ListView
 * adds for header or footer views, so the flag reaches the inner adapter. A missing adapter, or
 * one that is not an AdBlocker, is measured normally.
 */
package com.renravel.adslib.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * List view extended to force measures to ignore ad loading within
 * a ListAdapter
 */
public class AdAwareListView extends ListView {
private static final String TAG = "AdAwareListView";
	
	public AdAwareListView(Context context) {
		super(context);
	}

	public AdAwareListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AdAwareListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		ListAdapter adapter;
		try {
			// A non-wrapper adapter throws ClassCastException; a null adapter passes the cast,
			// then throws NullPointerException. Both fall back to getAdapter.
			adapter = ((WrapperListAdapter)this.getAdapter()).getWrappedAdapter();
		} catch (Exception e) {
			adapter = this.getAdapter();
		}
		
		blockAds(adapter, widthMeasureSpec, heightMeasureSpec);
	}
	
	private void blockAds(ListAdapter adapter, int widthMeasureSpec, int heightMeasureSpec) {
		// No adapter set yet: nothing to block
		if (adapter == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		try {
			AdBlocker adBlocker = (AdBlocker)adapter;
			
			// Blocking is on only around super.onMeasure, then turned off again.
			adBlocker.setBlockAdUpdates(true);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			adBlocker.setBlockAdUpdates(false);
			
		} catch (ClassCastException e) {
			Log.d(TAG, "Adapter does not ad block");
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
