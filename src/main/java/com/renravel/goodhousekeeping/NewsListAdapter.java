/*
 * Backs the article list on the news screen. setCategory replaces the list: for a GHContentItem it
 * gathers the children of every child of "NewsAndTips", and for any other item only that item's
 * children, then it invalidates the view. Each row shows a remote thumbnail and a title on
 * alternating backgrounds. A click passes the articles, from the first type-0 item onward, to
 * ContentItemDetailActivity as a static list. It then opens DetailActivity at the matching offset,
 * with news-specific colour and arrow extras.
 */
package com.renravel.goodhousekeeping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.utilityviews.RemoteImageView;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;

import java.util.ArrayList;

public class NewsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = "NewsListAdapter";

    private NewsActivity context;
    private ArrayList<ContentItem> articles;

    public NewsListAdapter(NewsActivity context) {
        this.context = context;
        articles = new ArrayList<ContentItem>();
    }

    public void setCategory(ContentItem item) {
        DatabaseManager dm = ((RenravelApplicationBase)this.context.getApplication()).getDatabaseManager();
        
        if (item instanceof GHContentItem) {
            ArrayList<ContentItem> cats = ContentItemDAO.getInstance().findChildren(ContentItemDAO.getInstance().findByAppUniqueId("NewsAndTips", dm), dm);
            // A new list is built instead of clearing the old one, so any list handed out earlier
            // is left untouched.
            this.articles = new ArrayList<ContentItem>();
            for (ContentItem cat : cats) {
            	this.articles.addAll(ContentItemDAO.getInstance().findChildren(cat, dm));
            }
        } else {
            this.articles = ContentItemDAO.getInstance().findChildren(item, dm);
        }

        // Tells the ListView the old data is no longer valid, so it redraws from the new list.
        this.notifyDataSetInvalidated();
    }

    public int getCount() {
        return articles.size();
    }

    public Object getItem(int pos) {
        return articles.get(pos);
    }

    public long getItemId(int arg0) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View cell, ViewGroup parent) {
        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = inflater.inflate(R.layout.news_item, null);
        }

        ContentItem item = articles.get(position);

        RemoteImageView img = (RemoteImageView) cell.findViewById(R.id.newsThumb);
        // The image is cleared before loading, so a recycled row does not show the previous
        // thumbnail while the new one arrives.
        img.setImageDrawable(null);
        img.loadWithImageAtUrl(item.getIconUrl());

        TextView tv = (TextView) cell.findViewById(R.id.newsTitle);
        tv.setText(item.getTitle());

        // The tint alternates the opposite way from the decor list: even rows are clear and odd
        // rows are tinted.
        cell.setBackgroundColor((position % 2 == 0) ? Color.TRANSPARENT : 0x7F93278F);

        return cell;
    }

    public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
        // find the index of the first item with list item type 0
        int start = 0;
        // Post-increment scan. For types [2, 0, …], index 0 fails and start becomes 1; index 1
        // matches, start becomes 2, and the decrement below brings it back to 1. At least one
        // type-0 item must exist, or the scan runs past the end and get throws.
        while (articles.get(start++).listItemType != 0) {
        }
        start--;
        
        ArrayList<ContentItem> content = new ArrayList<ContentItem>();
        content.addAll(articles.subList(start, articles.size()));
        // The static list is set before the activity starts, so the detail screen can read it on
        // launch.
        ContentItemDetailActivity.setArticleList(content);
        Intent i = new Intent(context, DetailActivity.class);
        // This converts the list position to an index in the trimmed list; for example, position 3
        // with start 1 gives 2.
        i.putExtra("articlePosition", position-start);
        i.putExtra("sectionKey", "NewsAndTips");
        addDetailExtras(i);
        context.startActivity(i);
    }

    protected void addDetailExtras(Intent i) {
        // Uses the same colour as the odd-row tint, but fully opaque.
        i.putExtra("extraTitleColor", 0xFF93278F);
        i.putExtra("extraLeftArrowRes", R.drawable.left_arrow_news);
        i.putExtra("extraRightArrowRes", R.drawable.right_arrow_news);
        i.putExtra("extraShareBtnRes", R.drawable.share_news_states);
    }
}
