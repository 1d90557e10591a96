/*
 * Supplies the rows for the home-decor list. It starts with two fixed placeholder rows, a search
 * row of type 3 and a room-select row of type 2. These are followed by the children of the
 * "HomeDecorGallery" content item read from the database. In getView, each item's listItemType
 * picks its view: type 3 reuses the activity's own search box, type 2 inflates the room selector,
 * and type 0 inflates a text row with a tinted background on alternating rows. A search sent from
 * either the keyboard or the button goes to the activity's toSearchResults. A row click passes the
 * item at that position to toDecorGallery.
 */
package com.renravel.goodhousekeeping;

import android.content.Context;
import android.graphics.Color;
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
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.woven.ContentItem;

import java.util.ArrayList;

public class MainDecorAdapter extends DecorAdapter {
    private static final String TAG = "MainDecorAdapter";

    public MainDecorAdapter(HomeDecorActivity context) {
        this.context = context;

        // The header image is set as soon as the adapter is built, before any row is drawn.
        this.context.getTopImage().setImageResource(R.drawable.decor_detail_bg_top);

        // Order matters: the search row sits at index 0 and the room row at index 1, so the
        // database items start at index 2.
        articles = new ArrayList<ContentItem>();

        GHContentItem item = new GHContentItem();
        item.listItemType = 3;
        articles.add(item);

        item = new GHContentItem();
        item.listItemType = 2;
        articles.add(item);
        
        EditText et = (EditText) this.context.getSearchBox().findViewById(R.id.searchText);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both branches return true, so every editor action counts as handled, but only
                // the search action runs a query.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch(v.getText().toString());
                    return true;
                }
                return true;
            }
        });
        
        Button btn = (Button) this.context.getSearchBox().findViewById(R.id.searchBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The query text is read from the searchText sibling found through the button's
                // parent, so the button and the field must share the same parent ViewGroup.
                onSearch(((TextView) ((ViewGroup)v.getParent()).findViewById(R.id.searchText)).getText().toString());
            }
        });
        
        //Load the other items
        DatabaseManager dm = ((RenravelApplicationBase) this.context.getApplication()).getDatabaseManager();
        // The parent item is looked up by its unique id, and its children are appended after the
        // two placeholder rows.
        ContentItem parent = ContentItemDAO.getInstance().findByAppUniqueId("HomeDecorGallery", dm);
        ArrayList<ContentItem> filtered = ContentItemDAO.getInstance().findChildren(parent, dm);
        articles.addAll(filtered);
    }

    private void onSearch(String search) {
        this.context.toSearchResults(search);
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        ContentItem item = articles.get(position);

        if (cell == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (item.listItemType) {
            case 0:
                cell = inflater.inflate(R.layout.az_item, null);
                ((ImageView) cell.findViewById(R.id.azItemArrow)).setImageResource(R.drawable.more_arrow_decor);
                break;
            case 2:
                cell = inflater.inflate(R.layout.or_select_room, null);
                break;
            case 3:
                // Type 3 hands back the activity's existing search box view instead of inflating
                // one, so the listeners attached in the constructor stay on it.
                cell = this.context.getSearchBox();
                break;
            default:
                break;
            }
        }

        switch (item.listItemType) {
        case 0:
            TextView tv = (TextView) cell.findViewById(R.id.azItemText);
            tv.setText(item.getTitle());

            (cell.findViewById(R.id.azItemBG)).setBackgroundColor((position % 2 == 0) ? 0x7FEE6F31 : Color.TRANSPARENT);
            break;
        default:
            break;
        }

        return cell;
    }
    
    @Override
    public void configureListActivity(HomeDecorActivity context) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
        // The position indexes articles directly, placeholder rows included, so position 0 passes
        // the search-row item.
        this.context.toDecorGallery(this.articles.get(position));
    }
}
