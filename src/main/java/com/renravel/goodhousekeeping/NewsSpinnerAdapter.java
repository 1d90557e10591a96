/*
 * Supplies the category spinner on the news screen. The items are the children of the
 * "NewsAndTips" content item, loaded once in the constructor, followed by one extra GHContentItem.
 * Both the closed view and the drop-down rows are single TextViews that show the item's title.
 */
package com.renravel.goodhousekeeping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.woven.ContentItem;

import java.util.ArrayList;

public class NewsSpinnerAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "NewsSpinnerAdapter";

	private NewsActivity context;
	private ArrayList<ContentItem> categories;

	public NewsSpinnerAdapter(NewsActivity context) {
		this.context = context;

		DatabaseManager dm = ((RenravelApplicationBase)this.context.getApplication()).getDatabaseManager();
		this.categories = ContentItemDAO.getInstance().findChildren(
				ContentItemDAO.getInstance().findByAppUniqueId(
						"NewsAndTips", dm), dm);

		// The extra last entry is the one NewsListAdapter.setCategory detects with instanceof in
		// order to load every category's articles. It is appended to the list that findChildren
		// returned.
		this.categories.add(new GHContentItem());
	}

	public int getCount() {
		return this.categories.size();
	}

	public Object getItem(int index) {
		return this.categories.get(index);
	}

	public long getItemId(int arg0) {
		// Every entry reports id 0.
		return 0;
	}

	public View getView(int position, View cell, ViewGroup parent) {
		if (cell == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(R.layout.spinner_selection, null);
		}
		// The cast requires the spinner_selection layout's root to be a TextView.
		TextView tv = (TextView) cell;
		tv.setText(this.categories.get(position).getTitle());

		return cell;
	}

	public View getDropDownView(int position, View cell, ViewGroup parent) {
		if (cell == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The platform drop-down layout is used, and its root is cast to a TextView below.
			cell = inflater.inflate(android.R.layout.simple_spinner_dropdown_item,null);
		}

		((TextView) cell).setText(this.categories.get(position).getTitle());

		return cell;
	}
}
