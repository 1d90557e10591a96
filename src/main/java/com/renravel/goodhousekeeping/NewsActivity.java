/*
 * Runs the news and tips screen, with a category spinner above a list of articles; both adapters
 * fill themselves from the database. Picking a category reloads the list and records a metrics
 * view for that filter. For every selection except the first, it also requests a new banner and
 * re-initialises ads. Two flags coordinate this. initialSelection skips the ad refresh for the
 * first selection, which the spinner fires by itself after setup. resumedWithExpandable makes
 * onVerifiedResume fetch a banner only when an earlier resume has already happened with no
 * category selected since then.
 */
package com.renravel.goodhousekeeping;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.mocean.BannerAdView;
import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.corelib.AdDisplayLogic;
import com.renravel.corelib.Metrics;
import com.renravel.woven.ContentItem;

public class NewsActivity extends GHBaseActivity {
    private static final String TAG = "NewsActivity";

    private NewsListAdapter listAdapter;
    private NewsSpinnerAdapter spinAdapter;
    private boolean initialSelection;
    private boolean resumedWithExpandable;

    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
        log(TAG, "onSuccessfulCreate", Log.DEBUG);
        setContentView(R.layout.news_tips);

        ListView list = (ListView) findViewById(R.id.newsList);
        // The same adapter instance serves as both the data source and the click listener.
        list.setAdapter(listAdapter = new NewsListAdapter(this));
        list.setOnItemClickListener(listAdapter);
        list.setSelector(R.drawable.news_listselector);

        Spinner cats = (Spinner) findViewById(R.id.newsSpinner);
        cats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                onCategorySelected(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The spinner adapter is kept in a field because onCategorySelected reads the selected
        // category from it.
        cats.setAdapter(spinAdapter = new NewsSpinnerAdapter(this));

        BackButtonBehavior.setup(this, R.id.backBtnNews);
        
        sectionName = "/ContentView/NewsAndTips";
        setMetricName(sectionName);
        
        AdDisplayLogic.getInstance().swapInterstitialForSectionWithFallback((ViewGroup) this.findViewById(R.id.newsLayout), (BannerAdView) findViewById(R.id.newsBanner), getAdSectionName());
        // Both flags are reset on every create, so a recreated activity again skips the ad refresh
        // on its first selection.
        resumedWithExpandable = false;
        initialSelection = true;
    }

	@Override
	public void onVerifiedResume() {
		// The first resume only arms the flag; a later resume with no category change in between
		// fetches a banner.
		if (resumedWithExpandable) {
			getBannerAd();
		} else {
			resumedWithExpandable = true;
		}
		
		super.onVerifiedResume();
	}

    protected void onCategorySelected(int position) {
        log(TAG, "onCategorySelected: " + position, Log.VERBOSE);
        listAdapter.setCategory((ContentItem) spinAdapter.getItem(position));
        // A category titled "Tips", for example, gives "/ContentView/NewsAndTips/Filter/Tips".
        sectionName = "/ContentView/NewsAndTips/Filter/" + ((ContentItem) spinAdapter.getItem(position)).getTitle();
        Metrics.getInstance().recordView(sectionName);
        if (!initialSelection) {
        	getBannerAd();
        	AdManager.getInstance().initAds(getAdSectionName());
        } else {
        	initialSelection = false;
        }
        // Cleared after each selection, so the next resume only re-arms the flag instead of
        // fetching another banner.
        resumedWithExpandable = false;
    }
    
    private void getBannerAd() {
    	MoceanAdView adView = (MoceanAdView)findViewById(R.id.newsBanner);
    	// A new banner is requested only when the view in the newsBanner slot is not already a
    	// BannerAdView.
    	if (!(adView instanceof BannerAdView)) {
	    	AdManager.getInstance().getNewBannerAd((RelativeLayout) this.findViewById(R.id.newsLayout), adView, getAdSectionName());
    	}
    }

	@Override
	protected String getAdSectionName() {
		// Used both by the ad calls in this class and by the base class override.
		return "NewsAndTips";
	}

	@Override
	protected ViewGroup getAdsViewGroup() {
		return (ViewGroup) this.findViewById(R.id.newsLayout);
	}

	@Override
	protected WebView getWebView() {
		return null;
	}
}
