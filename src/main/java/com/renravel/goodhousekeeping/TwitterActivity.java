/*
 * Lists the child content items of one root item, each row showing its title and a formatted date
 * on alternating backgrounds. Tapping a row hands the whole list to the detail screen and opens it
 * at that row. onSuccessfulCreate loads the items from the database once into articles, which the
 * adapter, getView and onItemClick all index by list position. Ads are set up once at create; on
 * each resume after the first, getBannerAd may request a new banner, and resumedWithExpandable
 * decides whether it does.
 */
package com.renravel.goodhousekeeping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.mocean.BannerAdView;
import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.corelib.AdDisplayLogic;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TwitterActivity extends GHBaseActivity implements OnItemClickListener {
	
	/**
	 * Loaded once in onSuccessfulCreate; list positions from the adapter and from clicks index
	 * straight into it.
	 */
	private ArrayList<ContentItem> articles;
	/**
	 * Pattern "h:mm a MMM d" gives, for 15:05 on the 7th of January in an English locale, "3:05 PM
	 * Jan 7".
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * False after create, so the first resume only flips it; only later resumes ask for a new
	 * banner.
	 */
	private boolean resumedWithExpandable;
	
	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState) {
		setContentView(R.layout.twitter_list);

		DatabaseManager databaseManager = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
		// The root item is found by its app unique id, and its children become the rows.
		ContentItem rootItem = ContentItemDAO.getInstance().findByAppUniqueId("Twitter", databaseManager);
		articles = ContentItemDAO.getInstance().findChildren(rootItem, databaseManager);
		dateFormat = new SimpleDateFormat("h:mm a MMM d");
		ListView listView = (ListView) findViewById(R.id.twitterList);
		ListAdapter adapter = new BaseAdapter() {
			public int getCount() {
				return articles.size();
			}

			public Object getItem(int position) {
				return articles.get(position);
			}

			public long getItemId(int position) {
				// Every row reports id 0; onItemClick relies on the position, not the id.
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Row building lives on the activity so it can use articles, dateFormat and the
				// database manager.
				return TwitterActivity.this.getView(position, convertView, parent);
			}

		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setSelector(R.drawable.twitter_listselector);
		BackButtonBehavior.setup(this, R.id.backBtnTwitter);
		
        // Section name used for the metrics report
        sectionName = "/ContentView/Twitter";
        
        //Set the metric name
        setMetricName(sectionName);
        
        
        /*
		 * Displays the interstitial (full screen ad) or banner (thin ad) using AdSDK
		 * Calling this function will swap a view between interstitial and banner
		 * based on server configuration.
		 */
		AdDisplayLogic.getInstance().swapInterstitialForSectionWithFallback(
				(ViewGroup) findViewById(R.id.twitterListLayout),
				(BannerAdView) findViewById(R.id.twitterBanner),
				getAdSectionName());
        
        // Cleared at the end of create so that the resume which follows it skips the banner
        // request.
        resumedWithExpandable = false;
	}
	
	@Override
	public void onVerifiedResume() {
		// Pairs with the reset in onSuccessfulCreate: first resume sets the flag, every later one
		// calls getBannerAd before the base resume runs.
		if (resumedWithExpandable)
			getBannerAd();
		else
			resumedWithExpandable = true;
		
		super.onVerifiedResume();
	}
	
	/**
	 * Reuses convertView when the list passes one in, otherwise inflates a new row; each bind
	 * reads the row's date from the database again.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) TwitterActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the row is not attached here; the list attaches the
			// returned view.
			convertView = layoutInflater.inflate(R.layout.twitter_item, null);
		}
		ContentItem articleInfo = articles.get(position);
		TextView tweetView = (TextView) convertView.findViewById(R.id.tweet);
		tweetView.setText(articleInfo.getTitle());

		DatabaseManager databaseManager = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
		TextView dateView = (TextView) convertView.findViewById(R.id.tweetDate);
		Date date = ContentItemDAO.getInstance().getDateForContentItem(articleInfo, databaseManager);
		dateView.setText(dateFormat.format(date));

		// Even positions get the tinted colour and odd ones are transparent: row 0 tinted, row 1
		// clear, row 2 tinted.
		convertView.setBackgroundColor(position % 2 != 0 ? Color.TRANSPARENT : 0x7F42B6D7);
		return convertView;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The full list is stored before starting the detail screen, so the "articlePosition"
		// extra indexes into the same items shown here.
		ContentItemDetailActivity.setArticleList(articles);

		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("articlePosition", position);
		intent.putExtra("sectionKey", "Twitter");
		
		//We can also do some optional configuration specially for this category
		intent.putExtra("extraLeftArrowRes", R.drawable.left_arrow_clean);
		intent.putExtra("extraRightArrowRes", R.drawable.right_arrow_clean);
		intent.putExtra("extraShareBtnRes", R.drawable.share_clean_states);
		// Besides the section key and start position, the extras pass arrow, share-button and
		// title-colour settings for this section.
		intent.putExtra("extraTitleColor", 0);
		startActivity(intent);
	}
	
	private void getBannerAd() {
		MoceanAdView moceanView = (MoceanAdView) findViewById(R.id.twitterBanner);
		// A new banner is requested only when the banner view is not a BannerAdView.
		if (!(moceanView instanceof BannerAdView)) {
			RelativeLayout adStage = (RelativeLayout) findViewById(R.id.twitterListLayout);
			AdManager.getInstance().getNewBannerAd(adStage, moceanView,
					getAdSectionName());
		}
	}

	@Override
	protected String getAdSectionName() {
		return "Twitter";
	}

	@Override
	protected ViewGroup getAdsViewGroup() {
		return (ViewGroup) findViewById(R.id.twitterListLayout);
	}

	@Override
	protected WebView getWebView() {
		// This screen has no web view, so the base class gets null.
		return null;
	}
	
}
