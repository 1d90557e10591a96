/*
 * Reuses the stain list layout with every row disabled, a blanked arrow and its own stripe colour.
 * The right tab swaps the list for an HTML page. The constructor loads a content item by a fixed
 * unique id, then that item's detail, from the app database. It renders the detail's HTML fragment
 * in the activity's web view, with the app assets folder as the base URL so relative references
 * resolve there.
 */
package com.renravel.goodhousekeeping;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

public class ApprovedProductsAdapter extends StainAdapter {
	private static final String TAG = "ApprovedProductsAdapter";

	private ContentItem item;
	private ContentItemDetail detail;

	public ApprovedProductsAdapter(AlphaListActivity context) {
		super(context);
		// The constructor runs after AlphaListActivity calls setContentView, so getWebView finds
		// the view here.
		DatabaseManager dm = ((RenravelApplicationBase) this.context.getApplication()).getDatabaseManager();
		item = ContentItemDAO.getInstance().findByAppUniqueId("GHRI", dm);
		detail = ContentItemDAO.getInstance().findDetail(item, dm);
		// A transparent background lets the screen's own background show behind the page.
		this.context.getWebView().setBackgroundColor(Color.TRANSPARENT);
		this.context.getWebView().loadDataWithBaseURL("file:///android_asset/", detail.htmlFragment, "text/html", "utf-8", null);
	}
    
	@Override
	public String getParent() {
		return "ApprovedProducts";
	}
	
	@Override
	protected void setArrowImage(View cell) {
		((ImageView)cell.findViewById(R.id.azItemArrow)).setImageResource(R.color.transparent);
	}

	@Override
	protected int getStripeColor() {
		return 0x7FC9C000;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Always false, so no row reacts to taps.
		return false;
	}
	
	@Override
	public void onLeftTabClick() {
		context.getList().setVisibility(View.VISIBLE);
		context.getWebView().setVisibility(View.GONE);
		// The list is shown and the web view hidden before the inherited left-tab behaviour runs.
		super.onLeftTabClick();
	}

	@Override
	public void onRightTabClick() {
		context.getList().setVisibility(View.GONE);
		WebView wv = context.getWebView();
		wv.setVisibility(View.VISIBLE);
		// This does not call the superclass, so the right tab only shows the page, with enlarged
		// text.
		wv.getSettings().setTextSize(WebSettings.TextSize.LARGER);
	}
	@Override
	protected void configureListActivity() {
		// Themes the tab backgrounds and the inherited search box to match this list.
		context.getLeftTab().setBackgroundResource(R.drawable.left_ghri_tab_states);
		context.getRightTab().setBackgroundResource(R.drawable.right_ghri_tab_states);
		
		searchBox.findViewById(R.id.searchBtn).setBackgroundResource(R.drawable.search_ghri_states);
		searchBox.findViewById(R.id.searchText).setBackgroundResource(R.drawable.textbox_ghri);
	}
}
