/*
 * Runs a home decor gallery search and shows the results as a list: two header rows (the
 * activity's search box and a results graphic), then one gallery row per three matches. The
 * constructor splits the search text on single spaces and adds one AND-ed group of LIKE tests per
 * term, so every term must appear in at least one of five text columns. Matching items are kept in
 * actualArticles, while the inherited articles list holds only row placeholders. getView maps each
 * gallery row back to three result indexes, and a tap on an image passes that result index to
 * onItemClick. onItemClick opens the detail screen over actualArticles.
 */
package com.renravel.goodhousekeeping;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.utilityviews.RemoteImageView;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;

import java.util.ArrayList;

public class SearchDecorAdapter extends DecorAdapter {
	// TAGS
	private static final String TAG = "SearchDecorAdapter";
	
	// DATA
	private ArrayList<ContentItem> actualArticles;
	/**
	 * Number of matched items read so far; while reading, it decides when a new gallery row
	 * placeholder is needed.
	 */
	private int articlesLength;
	
	// CONSTRUCTOR
	public SearchDecorAdapter(HomeDecorActivity context, String search) {
		super();
		this.context = context;
		
		this.context.getTopImage().setImageResource(R.drawable.decor_detail_bg_top);
		
		articlesLength = 0;
		DatabaseManager dm = ((RenravelApplicationBase)this.context.getApplication()).getDatabaseManager();
		// Consecutive or leading spaces yield empty terms, whose clauses become LIKE '%%' and
		// match any non-null value, so they do not narrow the results.
		String[] terms = search.split(" ");
		
		// Selects the grandchildren of the item keyed HomeDecorGallery. The LEFT OUTER JOIN keeps
		// items with no detail row, but their cid columns are NULL, so only their title or
		// subtitle can match a term.
		String query = "SELECT * FROM content_items ci LEFT OUTER JOIN content_item_details cid ON ci.detail_fk = cid.id WHERE parent_fk IN (SELECT id FROM content_items WHERE parent_fk = (SELECT id FROM content_items WHERE app_unique_key = \"HomeDecorGallery\"))";
		
		// now lets build up the query
		StringBuilder builder = new StringBuilder();
		builder.append(query);
		for (String term : terms) {
			// quote single quotes so the term stays inside the SQL string literal
			String escaped = term.replace("'", "''");
			builder.append(" AND (ci.title LIKE '%");
			builder.append(escaped);
			builder.append("%' OR ci.subtitle LIKE '%");
			builder.append(escaped);
			builder.append("%' OR cid.excerpt LIKE '%");
			builder.append(escaped);
			builder.append("%' OR cid.html_fragment LIKE '%");
			builder.append(escaped);
			builder.append("%' OR cid.image_caption LIKE '%");
			builder.append(escaped);
			builder.append("%')");
		}
		query = builder.toString();
		
		try {
			// Both lists are created inside the try, so if the query fails the adapter still has
			// its two header rows and an empty result list.
			this.articles = new ArrayList<ContentItem>();
			this.actualArticles = new ArrayList<ContentItem>();

			// The two header rows fill positions 0 and 1, which is why getView subtracts 2 to find
			// the gallery row index.
			ContentItem item = new GHContentItem();
			item.listItemType = GHContentItem.TYPE_SEARCH_ITEM;	// search header
			articles.add(item);

			item = new GHContentItem();
			item.listItemType = GHContentItem.TYPE_RESULTS_GRAPHIC_ITEM;	// search result text
			articles.add(item);

			dm.openConnection();
			SQLiteCursor cursor = dm.query(query, null);

			while(cursor.moveToNext()) {
				// one gallery row holds three images
				if (articlesLength % 3 == 0) {
					// The placeholder is added before the count goes up, so one is added at counts
					// 0, 3, 6 and so on; 7 matches give 3 gallery rows.
					item = new GHContentItem();
					item.listItemType = GHContentItem.TYPE_BASE_ITEM;	// gallery row

					articles.add(item);
				}

				articlesLength++;

				// Builds the item from the cursor's current row; only these real items go into
				// actualArticles.
				item = new ContentItem(cursor);
				actualArticles.add(item);
			}
		} catch (Exception e) {
			Log.d(TAG, "Error while searching home decor:", e);
		}
		
		// Sits outside the try, so the connection is closed after a normal read and after a caught
		// exception alike.
		dm.closeConnection();
		
		EditText et = (EditText)this.context.getSearchBox().findViewById(R.id.searchText);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					SearchDecorAdapter.this.onSearch(v.getText().toString());
				}
				// Returns true for every editor action, not only search, so the event is always
				// treated as handled.
				return true;
			}
		});
		
		Button btn = (Button)this.context.getSearchBox().findViewById(R.id.searchBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the query from the searchText view next to the button in the same parent
				// layout.
				SearchDecorAdapter.this.onSearch(((TextView)((ViewGroup)v.getParent()).findViewById(R.id.searchText)).getText().toString());
			}
		});
	}
	
	// METHODS
	private void onSearch(String search) {
		// Hands the new search to the activity rather than filtering this adapter in place.
		context.toSearchResults(search);
	}
	
	// ADAPTER METHODS
	@Override
	public View getView(int position, View cell, ViewGroup parent) {
		ContentItem item = articles.get(position);

		// Views are built only when the list gives no recycled cell; a reused cell keeps the
		// layout of its row type.
		if (cell == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch(item.listItemType) {
			case GHContentItem.TYPE_BASE_ITEM:
				cell = inflater.inflate(R.layout.gallery_row, null);
				break;

			case GHContentItem.TYPE_RESULTS_GRAPHIC_ITEM:
				cell = inflater.inflate(R.layout.search_results, null);
				
				ImageView img = (ImageView)cell.findViewById(R.id.searchResults);
				img.setImageResource(R.drawable.search_results_decor);
				break;

			case GHContentItem.TYPE_SEARCH_ITEM:
				// The search header reuses the activity's existing search box view, the same one
				// the constructor added listeners to.
				cell = context.getSearchBox();
				break;
			}
		}

		switch(item.listItemType) {
		case GHContentItem.TYPE_BASE_ITEM:
			// For example, with 7 matches the row at position 4 covers indexes 6, 7 and 8; only
			// index 6 exists, so the other two slots are hidden by configImage.
			int actualPosition = (position - 2) * 3;
			configImage(actualPosition,
					(RemoteImageView)cell.findViewById(R.id.slideIndexImg0),
					(Button)cell.findViewById(R.id.slideBtn0));
			configImage(actualPosition + 1,
					(RemoteImageView)cell.findViewById(R.id.slideIndexImg1),
					(Button)cell.findViewById(R.id.slideBtn1));
			configImage(actualPosition + 2,
					(RemoteImageView)cell.findViewById(R.id.slideIndexImg2),
					(Button)cell.findViewById(R.id.slideBtn2));
			break;
		}

		return cell;
	}
	
	/**
	 * Shows one gallery slot if the index is inside actualArticles, otherwise hides both the image
	 * and its button.
	 */
	private void configImage(int position, RemoteImageView img, Button btn) {
		if (position < actualArticles.size()) {
			img.setVisibility(View.VISIBLE);
			
			ContentItem item = actualArticles.get(position);
			// Clears any image left from a recycled cell before the remote load starts.
			img.setImageDrawable(null);
			img.loadWithImageAtUrl(item.getIconUrl());
			
			btn.setVisibility(View.VISIBLE);
			// The tag carries the result index so the shared click code below knows which item was
			// tapped.
			btn.setTag(position);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Parent and view are passed as null because onItemClick uses only the
					// position.
					SearchDecorAdapter.this.onItemClick(null, null, (Integer) v.getTag(), 0);
				}
			});
		} else {
			img.setVisibility(View.INVISIBLE);
			btn.setVisibility(View.INVISIBLE);
		}
	}
	
	// OVERRIDE METHODS
	@Override
	public void configureListActivity(HomeDecorActivity activity) {
		// This isn't going to configure anything
	}
	
	/**
	 * Here position is an index into actualArticles, not a list row, because the detail screen
	 * gets only the real results with no header rows.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View clicked, int position, long id) {
		// no adding the header, you already know what this is...
		ContentItemDetailActivity.setArticleList(actualArticles);
		Intent i = new Intent(context, DetailActivity.class);
		i.putExtra("articlePosition", position);
		i.putExtra("sectionKey", "HomeDecorGallery");
		i.putExtra("extraLeftArrowRes", R.drawable.left_arrow_decor);
		i.putExtra("extraRightArrowRes", R.drawable.right_arrow_decor);
		i.putExtra("extraTitleColor", 0xFFEE6F31);
		i.putExtra("extraShare", true);
		context.startActivity(i);
	}
}
