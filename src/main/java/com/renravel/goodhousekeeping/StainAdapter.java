/*
 * Drives the stain busters list, which has two tabs: the left tab lists items by letter range, and
 * the right tab lists the items tagged TopTen, numbered. The list data is rebuilt from the
 * database by each filter, tab or search call, and the adapter is then told to redraw.
 * Alphabetical and search lists begin with shared header views (the search box, then the A-Z
 * filter or a results graphic); the top ten list has no headers. currentFormatter is chosen by the
 * tab handlers and decides how content rows look. getParent, getStripeColor, setArrowImage and
 * addDetailExtras are the hooks a subclass can override to style another section.
 */
package com.renravel.goodhousekeeping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.adslib.AdManager;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.AbstractDAO;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;

import java.util.ArrayList;

public class StainAdapter extends AlphaListAdapter {
	// TAGS
	private static final String TAG = "StainAdapter";
	
	// UTILITY STATIC METHODS
	public static boolean isBlank(String str) {
		int strLen;

		// Stores the length while checking it, so the loop below reuses it.
		if (str == null || (strLen = str.length()) == 0)
			return true;

		for (int i = 0; i < strLen; i++) {
			if (Character.isWhitespace(str.charAt(i)) == false)
				return false;
		}

		return true;
	}
	
	// INNER INTERFACES
	private static interface ItemFormatter {
		/**
		 * Fills a content row; position is the row's list index, which includes any header rows
		 * above it.
		 */
		abstract public void formatBaseItem(View cell, ContentItem item, int position);
		/**
		 * Fills the search results graphic row.
		 */
		abstract public void formatResultsItem(View cell);
	}
	
	// GLOBAL VARS
	protected AlphaListActivity context;
	/**
	 * Inflated once and returned as the cell for every A-Z filter row, so its selected-button
	 * state carries over between rebuilds.
	 */
	protected View azFilter;
	/**
	 * Single shared search box view; onSearch always reads the query from this view.
	 */
	protected View searchBox;
	private ArrayList<ContentItem> articles;
	/**
	 * Remembers the last letter range so the left tab can restore it; null until a filter first
	 * runs.
	 */
	private String lastAlphaTag;
	/**
	 * Set only by the tab handlers, so a tab must be chosen before any content row is drawn.
	 */
	private ItemFormatter currentFormatter;
	private ItemFormatter alphaFormatter;
	private ItemFormatter topTenFormatter;
	
	// CONSTRUCTOR
	public StainAdapter(AlphaListActivity context) {
		super();
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Each range button selects itself and reloads the list for its range.
		azFilter = inflater.inflate(R.layout.az_layout, null);
		azFilter.findViewById(R.id.acBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterAC();
			}
		});
		azFilter.findViewById(R.id.dkBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterDK();
			}
		});
		azFilter.findViewById(R.id.lqBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterLQ();
			}
		});
		azFilter.findViewById(R.id.rzBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterRZ();
			}
		});
		
		searchBox = inflater.inflate(R.layout.search_box, null);
		EditText et = (EditText)searchBox.findViewById(R.id.searchText);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					StainAdapter.this.onSearch(v);
				}
				return true;
			}
		});
		
		Button btn = (Button)searchBox.findViewById(R.id.searchBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StainAdapter.this.onSearch((TextView)((ViewGroup)v.getParent()).findViewById(R.id.searchText));
			}
		});
		
		// In alphabetical lists the content starts at position 2 after two headers, so odd
		// positions get the stripe: the first item is clear, the second striped.
		alphaFormatter = new ItemFormatter() {
			@Override
			public void formatBaseItem(View cell, ContentItem item, int position) {
				TextView tv = (TextView)cell.findViewById(R.id.azItemText);
				tv.setText(item.getTitle());

				View bg = cell.findViewById(R.id.azItemBG);
				bg.setBackgroundColor(((position % 2 != 0) ? getStripeColor() : Color.TRANSPARENT));
				
				setArrowImage(cell);
			}

			@Override
			public void formatResultsItem(View cell) {
				ImageView img = (ImageView)cell.findViewById(R.id.searchResults);
				img.setImageResource(R.drawable.search_results_stain);
			}
		};
		
		// The top ten list has no header rows, so position 0 is the first item, labelled "1) ",
		// and even positions are striped.
		topTenFormatter = new ItemFormatter() {
			@Override
			public void formatBaseItem(View cell, ContentItem item, int position) {
				TextView tv = (TextView)cell.findViewById(R.id.azItemText);
				tv.setText(String.valueOf(position + 1) + ") " + item.getTitle());

				View bg = cell.findViewById(R.id.azItemBG);
				bg.setBackgroundColor(((position % 2 == 0) ? getStripeColor() : Color.TRANSPARENT));
				
				setArrowImage(cell);
			}

			// A search made while this formatter is active leaves the results graphic without an
			// image.
			@Override
			public void formatResultsItem(View cell) {
				// Do nothing
			}
		};
		
		// Runs last because it styles searchBox, which must already be inflated.
		this.configureListActivity();
	}
	
	@Override
	protected String getParent() {
		return "StainBusters";
	}
	
	protected int getStripeColor() {
		// Subclasses override this to stripe their rows in their own color.
		return 0x7F7FB039;
	}
	
	// METHODS
	protected void filterAC() {
		// Each of the four range methods marks only its own button as selected, then reloads the
		// list for its range tag.
		azFilter.findViewById(R.id.acBtn).setSelected(true);
		azFilter.findViewById(R.id.dkBtn).setSelected(false);
		azFilter.findViewById(R.id.lqBtn).setSelected(false);
		azFilter.findViewById(R.id.rzBtn).setSelected(false);
		
		filterByTag("A-C");
	}
	
	protected void filterDK() {
		azFilter.findViewById(R.id.acBtn).setSelected(false);
		azFilter.findViewById(R.id.dkBtn).setSelected(true);
		azFilter.findViewById(R.id.lqBtn).setSelected(false);
		azFilter.findViewById(R.id.rzBtn).setSelected(false);
		
		filterByTag("D-K");
	}
	
	protected void filterLQ() {
		azFilter.findViewById(R.id.acBtn).setSelected(false);
		azFilter.findViewById(R.id.dkBtn).setSelected(false);
		azFilter.findViewById(R.id.lqBtn).setSelected(true);
		azFilter.findViewById(R.id.rzBtn).setSelected(false);
		
		filterByTag("L-Q");
	}
	
	protected void filterRZ() {
		azFilter.findViewById(R.id.acBtn).setSelected(false);
		azFilter.findViewById(R.id.dkBtn).setSelected(false);
		azFilter.findViewById(R.id.lqBtn).setSelected(false);
		azFilter.findViewById(R.id.rzBtn).setSelected(true);
		
		filterByTag("R-Z");
	}
	
	protected void filterByTag(String tag) {
		// Replaces the whole list: the search header, the A-Z filter row, then the items under the
		// section's parent item that carry the tag.
		lastAlphaTag = tag;
		articles = new ArrayList<ContentItem>();

		ContentItem item = new GHContentItem();
		item.listItemType = GHContentItem.TYPE_SEARCH_ITEM;
		articles.add(item);

		item = new GHContentItem();
		item.listItemType = GHContentItem.TYPE_AZ_ITEM;
		articles.add(item);

		DatabaseManager dm = ((RenravelApplicationBase)context.getApplication()).getDatabaseManager();
		ArrayList<ContentItem> filtered = ContentItemDAO.getInstance().findByTagsInParent(new String[] { tag }, ContentItemDAO.getInstance().findByAppUniqueId(getParent(), dm), dm);

		articles.addAll(filtered);
		// Invalidated rather than just changed, because the row count and row types change
		// entirely.
		notifyDataSetInvalidated();
	}
	
	protected void filterTopTen() {
		DatabaseManager dm = ((RenravelApplicationBase)context.getApplication()).getDatabaseManager();
		ArrayList<ContentItem> filtered = ContentItemDAO.getInstance().findByTagsInParent(new String[] { "TopTen" }, ContentItemDAO.getInstance().findByAppUniqueId(getParent(), dm), dm);
		// Here the list holds only results with no header rows, which both topTenFormatter's
		// numbering and onItemClick rely on.
		articles = filtered;
		notifyDataSetInvalidated();
	}
	
	protected void onSearch(TextView v) {
		// hide the keyboard when you hit "search"
		InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token is null if the view is not attached to a window; in that case the keyboard is
		// left as it is.
		IBinder binder = v.getApplicationWindowToken();
		if (binder != null) {
			manager.hideSoftInputFromWindow(binder, 0);
		}
		
		// Reads from the adapter's own search box whichever view started the search; v is used
		// only for the window token.
		String search = ((TextView)searchBox.findViewById(R.id.searchText)).getText().toString();

		// A blank query leaves the list and the formatter unchanged.
		if (!isBlank(search)) {
			// The escaped text is used both in the title search and in the metric path, such as
			// section + "/Search/" + text.
			search = AbstractDAO.escapeString(search);
			articles = new ArrayList<ContentItem>();

			ContentItem item = new GHContentItem();
			item.listItemType = GHContentItem.TYPE_SEARCH_ITEM;
			articles.add(item);

			item = new GHContentItem();
			item.listItemType = GHContentItem.TYPE_RESULTS_GRAPHIC_ITEM;
			articles.add(item);

			DatabaseManager dm = ((RenravelApplicationBase)context.getApplication()).getDatabaseManager();
			
			ContentItem parent = ContentItemDAO.getInstance().findByAppUniqueId(getParent(), dm);
			ArrayList<ContentItem> filtered = ContentItemDAO.getInstance().searchTitleInParent(parent, search, dm);
			
			articles.addAll(filtered);
			notifyDataSetInvalidated();
			
			Metrics.getInstance().recordView(context.getSectionName() + "/Search/" + search);

			// After each non-blank search the banner ad is requested and ads are set up again for
			// the activity's ad section.
			context.getBannerAd();
			AdManager.getInstance().initAds(context.getAdSectionName());		
		}
	}
	
	// ADAPTER METHODS
	@Override
	public int getCount() {
		// articles is null until a filter or search first runs; the caught exception then makes
		// the count 0.
		int i = 0;
		
		try {
			i = articles.size();
		} catch(Exception e) {}
		
		return i;
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public int getItemViewType(int pos) {
		// The item type is used as the view type, so every listItemType must lie between 0 and
		// ITEM_TYPES - 1, as Android's adapter contract needs.
		return articles.get(pos).listItemType;
	}

	@Override
	public View getView(int position, View cell, ViewGroup parent) {
		ContentItem item = articles.get(position);

		// Header cells are the shared searchBox and azFilter views, not newly inflated ones.
		if (cell == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch(item.listItemType) {
			case GHContentItem.TYPE_BASE_ITEM:
				cell = inflater.inflate(R.layout.az_item, null);
				break;

			case GHContentItem.TYPE_AZ_ITEM:
				cell = azFilter;
				break;

			case GHContentItem.TYPE_RESULTS_GRAPHIC_ITEM:
				cell = inflater.inflate(R.layout.search_results, null);
				break;

			case GHContentItem.TYPE_SEARCH_ITEM:
				cell = searchBox;
				break;
			}
		}

		// Header views need no binding per position; only content rows and the results graphic go
		// through the current formatter.
		switch(item.listItemType) {
		case GHContentItem.TYPE_BASE_ITEM:
			currentFormatter.formatBaseItem(cell, item, position);
			break;

		case GHContentItem.TYPE_RESULTS_GRAPHIC_ITEM:
			currentFormatter.formatResultsItem(cell);
			break;
		}

		return cell;
	}
	
	@Override
	public int getViewTypeCount() {
		return GHContentItem.ITEM_TYPES;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only content rows can be clicked; the header rows are disabled.
		return (articles.get(position).listItemType == GHContentItem.TYPE_BASE_ITEM);
	}
	
	// OVERRIDE METHODS
	@Override
	protected void configureListActivity() {
		// Applies the stain section's drawables to the activity tabs and to the shared search box.
		this.context.getLeftTab().setBackgroundResource(R.drawable.left_stain_tab_states);
		this.context.getRightTab().setBackgroundResource(R.drawable.right_stain_tab_states);
		
		searchBox.findViewById(R.id.searchBtn).setBackgroundResource(R.drawable.search_stain_states);
		searchBox.findViewById(R.id.searchText).setBackgroundResource(R.drawable.textbox_stain);
	}
	
	protected void setArrowImage(View cell) {
		ImageView arrow = (ImageView)cell.findViewById(R.id.azItemArrow);
		arrow.setImageResource(R.drawable.more_arrow_stain);
	}
	
	@Override
	public void onLeftTabClick() {
		// The formatter is set before filtering, so the rebuilt rows are drawn in alphabetical
		// style. With no saved tag it starts at A-C, and an unknown tag reloads nothing.
		currentFormatter = alphaFormatter;
		
		if (lastAlphaTag == null) {
			filterAC();
		} else if (lastAlphaTag.equals("A-C")) {
			filterAC();
		} else if (lastAlphaTag.equals("D-K")) {
			filterDK();
		} else if (lastAlphaTag.equals("L-Q")) {
			filterLQ();
		} else if (lastAlphaTag.equals("R-Z")) {
			filterRZ();
		}
	}
	
	@Override
	public void onRightTabClick() {
		// The formatter is switched before the list is replaced, so the numbering and stripes
		// match the headerless top ten list.
		currentFormatter = topTenFormatter;
		filterTopTen();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View clicked, int position, long id) {
		// Finds the first content row. Since clicks come only from enabled content rows, at least
		// one exists. With two headers, start ends at 3 after the post-increment and 2 after the
		// decrement, so a tap on row 5 becomes article 3.
		int start = 0;
		// skip the header rows to the first content item
		while(articles.get(start++).listItemType != GHContentItem.TYPE_BASE_ITEM);
		start--;

		ArrayList<ContentItem> content = new ArrayList<ContentItem>();
		// Copies from the first content row to the end, so the detail list excludes the header
		// rows; this assumes headers only come before content.
		content.addAll(articles.subList(start, articles.size()));

		ContentItemDetailActivity.setArticleList(content);
		Intent i = new Intent(context, ContextualDetailActivity.class);
		i.putExtra("articlePosition", position - start);
		i.putExtra("sectionKey", getParent());
		
		addDetailExtras(i);
		
		context.startActivity(i);		
	}
	
	/**
	 * Subclasses override this to give the detail page their own title color, arrows and share
	 * button.
	 */
	protected void addDetailExtras(Intent i) {
		// extras for the stain busters detail page
		i.putExtra("extraTitleColor", Color.BLACK);
		i.putExtra("extraLeftArrowRes", R.drawable.left_arrow_stain);
		i.putExtra("extraRightArrowRes", R.drawable.right_arrow_stain);
		i.putExtra("extraShareBtnRes", R.drawable.share_stain_states);
	}
}
