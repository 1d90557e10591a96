/*
 * Turns a parent item's children into a gallery made of one title row followed by rows of three
 * images. The constructor fills articles with placeholder items whose listItemType picks the row
 * layout: 2 for the title and 0 for an image row. The real children are kept separately in
 * actualArticles. getView maps each image row back to three child indices. Each image button
 * stores its child index as a tag, so a tap opens DetailActivity at that index within the full
 * child list.
 */
package com.renravel.goodhousekeeping;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.utilityviews.RemoteImageView;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;

import java.util.ArrayList;

public class DecorGalleryAdapter extends DecorAdapter {
	private static final String TAG = "DecorGalleryAdapter";

	private ContentItem parent;
	private ArrayList<ContentItem> actualArticles;
	
	public DecorGalleryAdapter(HomeDecorActivity context, ContentItem parent) {
		this.context = context;
		this.context.getTopImage().setImageResource(R.drawable.decor_detail_bg_blank_top);
		this.parent = parent;

		// The first entry is always the title row, so image rows start at position 1.
		articles = new ArrayList<ContentItem>();
		ContentItem item = new GHContentItem();
		// Title Item
		item.listItemType = 2;
		articles.add(item);
		
		DatabaseManager dm = ((RenravelApplicationBase) this.context.getApplication()).getDatabaseManager();
		actualArticles  = ContentItemDAO.getInstance().findChildren(parent, dm);
		
		// Example: 7 children give ceil(7 / 3.0) = 3 image rows, so articles holds 4 entries. With
		// no children, only the title row remains.
		int l = (int) Math.ceil(actualArticles.size() / 3.0);
		for(int i=0;i<l;i++) {
			item = new GHContentItem();
			// Img Row
			item.listItemType = 0;
			articles.add(item);
		}
		
		Log.d(TAG, "total items: " + String.valueOf(actualArticles.size()) + ", articles size: " + String.valueOf(articles.size()) + ", l: " + String.valueOf(l));
	}
	
	@Override
	public View getView(int position, View cell, ViewGroup parent) {
		ContentItem item = articles.get(position);
		// A layout is inflated only when no recycled cell is passed in. Type 3 reuses the
		// activity's search box instead.
		if(cell == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch(item.listItemType) {
			case 0:
				cell = inflater.inflate(R.layout.gallery_row, null);
				break;
			case 2:
				cell = inflater.inflate(R.layout.decor_gallery_title, null);
				((TextView)cell).setText(this.parent.getTitle());
				break;
			case 3:
				cell = context.getSearchBox();
				break;
			}
		}
		
		switch(item.listItemType) {
		case 0:
			// The title row is subtracted first. Example: position 3 maps to children 6, 7 and 8.
			int actualPosition = (position - 1) * 3;
			configImage(actualPosition, (RemoteImageView)cell.findViewById(R.id.slideIndexImg0), (Button)cell.findViewById(R.id.slideBtn0));
			configImage(actualPosition + 1, (RemoteImageView)cell.findViewById(R.id.slideIndexImg1), (Button)cell.findViewById(R.id.slideBtn1));
			configImage(actualPosition + 2, (RemoteImageView)cell.findViewById(R.id.slideIndexImg2), (Button)cell.findViewById(R.id.slideBtn2));
			break;
		}
		
		return cell;
	}

	private void configImage(int position, RemoteImageView img, Button btn) {
		// Slots past the last child become INVISIBLE, not GONE, so the row keeps its three-slot
		// spacing.
		if(position < actualArticles.size()) {
			img.setVisibility(View.VISIBLE);
			ContentItem item = actualArticles.get(position);

			// Clearing the old drawable stops a recycled row from showing its previous image while
			// the new one loads.
			img.setImageDrawable(null);
			img.loadWithImageAtUrl(item.getIconUrl());
			
			btn.setVisibility(View.VISIBLE);
			btn.setTag(position);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the position is used, so the parent view and the clicked view are
					// passed as null.
					onItemClick(null, null, (Integer)v.getTag(), 0);	
				}
			});
		}
		else {
			img.setVisibility(View.INVISIBLE);
			btn.setVisibility(View.INVISIBLE);
		}

	}
	
	@Override
	public void configureListActivity(HomeDecorActivity activity) {
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View clicked, int position, long id) {
		// The static article list is set before startActivity, and "articlePosition" indexes into
		// it.
		ContentItemDetailActivity.setArticleList(actualArticles);
		Intent i = new Intent(context, DetailActivity.class);
		i.putExtra("articlePosition", position);
		i.putExtra("sectionKey", "HomeDecorGallery");
		i.putExtra("extraLeftArrowRes", R.drawable.left_arrow_decor);
		i.putExtra("extraRightArrowRes", R.drawable.right_arrow_decor);
		i.putExtra("extraTitleColor", 0xFFEE6F31);
		i.putExtra("extraShare", true);
		i.putExtra("extraShareBtnRes", R.drawable.save_decor_states);
		context.startActivity(i);
	}
	
}
