/*
 * Runs the home decor gallery in one ListView whose adapter is swapped between the main gallery, a
 * category gallery and search results; each adapter also serves as the list's click listener.
 * Every switch rewrites sectionName and the ad section name. Except for the main gallery built in
 * create, each switch also requests a banner, initializes ads and records a metric view. Back from
 * a category or search returns to the main gallery, back from the main gallery finishes, and the
 * search box is inflated once in create and handed out through getSearchBox.
 */
package com.renravel.goodhousekeeping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.mocean.BannerAdView;
import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.corelib.AdDisplayLogic;
import com.renravel.corelib.Metrics;
import com.renravel.woven.ContentItem;

public class HomeDecorActivity extends GHBaseActivity {
    private static final String TAG = "HomeDecorActivity";
    /**
     * The adapter now on the list; its type decides whether back finishes or returns to the main
     * gallery.
     */
    private DecorAdapter currentAdapter;
    private static final String BASE_AD_SECTION = "HomeDecorGallery";
    /**
     * Inflated once without a parent, restyled for decor, and cleared in onDestroy.
     */
    private View searchBox;
    
    /**
     * False until the first onVerifiedResume after create, so the resume that follows create
     * requests no banner, while every later resume does.
     */
    private boolean resumedWithExpandable;
    
    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
        log(TAG, "onSuccessfuleCreate", Log.DEBUG);
        setContentView(R.layout.home_decor);
        searchBox = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_box, null);
        searchBox.findViewById(R.id.searchText).setBackgroundResource(R.drawable.textbox_decor);
        searchBox.findViewById(R.id.searchBtn).setBackgroundResource(R.drawable.search_decor_states);

        setAdSectionName(BASE_AD_SECTION);
        // false skips the metric, banner and ad init here; create sets up the ad area itself with
        // the interstitial swap below.
        toMainDecorGallery(false);
        decorBackButtonSetup();
        log(TAG, "adSectionName = " + getAdSectionName(), Log.DEBUG);
		AdDisplayLogic.getInstance().swapInterstitialForSectionWithFallback((ViewGroup)findViewById(R.id.decorLayout), 
				(BannerAdView)findViewById(R.id.decorBanner), getAdSectionName());
        resumedWithExpandable = false;
    }
    
    @Override
    public void onVerifiedResume() {
        if (resumedWithExpandable) {
            getBannerAd();
        } else {
            resumedWithExpandable = true;
        }
        super.onVerifiedResume();
    }
    
    private void decorBackButtonSetup() {
    	View backButton = findViewById(R.id.backBtnDecor);
    	backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (currentAdapter instanceof MainDecorAdapter) {
					finish();
				} else {
					toMainDecorGallery(true);
				}
			}
		});
    }
    
    @Override
    public void onBackPressed() {
    	log(TAG, "onBackPressed", Log.DEBUG);
    	// From a category or search list, back returns to the main gallery and records its view;
    	// only from the main gallery does it finish, matching the on-screen back button.
    	if (currentAdapter instanceof MainDecorAdapter) {
    		finish();
    	} else {
    		toMainDecorGallery(true);
    	}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released after super so the inflated search box is not held past destruction.
        searchBox = null;
    }
    
    public View getSearchBox() {
        return searchBox;
    }
    
    public ImageView getTopImage() {
        return (ImageView)findViewById(R.id.decorHeader);
    }
    
    // This screen has no web content
    @Override
    public WebView getWebView() {
        return null;
    }

    public void toSearchResults(String search) {
        log(TAG, "toSearchResults", Log.DEBUG);
        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token is null while the search box is not attached to a window, and the keyboard is
        // then left alone.
        IBinder binder = searchBox.getApplicationWindowToken();
        if (binder != null) {
            manager.hideSoftInputFromWindow(binder, 0);
        }
        currentAdapter = new SearchDecorAdapter(this, search);
        
        ListView list = (ListView)findViewById(R.id.decorList);
        list.setAdapter(currentAdapter);
        list.setOnItemClickListener(currentAdapter);
        list.setSelector(R.drawable.gallery_listselector);
        
        list.setVisibility(View.VISIBLE);
        findViewById(R.id.emptyTextView).setVisibility(View.INVISIBLE);
        
        // For example, "blue rooms" gives "/ContentView/HomeDecorGallery/Search/blue rooms" and
        // the ad section "HomeDecorGallerySearch"; the query appears only in the metric name.
        sectionName = "/ContentView/" + BASE_AD_SECTION + "/" + "Search" + "/" + search;
        setAdSectionName(BASE_AD_SECTION + "Search");
        getBannerAd();
        initAd();
        setMetricName(sectionName);
        Metrics.getInstance().recordView(sectionName);
    }

    public void toDecorGallery(ContentItem parent) {
        log(TAG, "toDecorGallery", Log.DEBUG);
        currentAdapter = new DecorGalleryAdapter(this, parent);
        
        ListView list = (ListView)findViewById(R.id.decorList);
        list.setAdapter(currentAdapter);
        list.setOnItemClickListener(currentAdapter);
        list.setSelector(R.drawable.gallery_listselector);
        
        // With no active network the list is hidden and the empty text is shown in its place; the
        // adapter is set either way.
        ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null) {
            list.setVisibility(View.VISIBLE);
            findViewById(R.id.emptyTextView).setVisibility(View.INVISIBLE);
        } else {
            list.setVisibility(View.INVISIBLE);
            findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
        }
        
        // Spaces are stripped, so "Living Rooms" gives "/ContentView/HomeDecorGallery/LivingRooms"
        // and the ad section "HomeDecorGalleryLivingRooms".
        String sectionSuffix = parent.getTitle().replaceAll(" ", "");
        sectionName = "/ContentView/" + BASE_AD_SECTION + "/" + sectionSuffix;
        setAdSectionName(BASE_AD_SECTION + sectionSuffix);
        getBannerAd();
        initAd();
        setMetricName(sectionName);
        Metrics.getInstance().recordView(sectionName);
    }
    
    private void toMainDecorGallery(boolean recordMetric) {
        log(TAG, "toMainDecorGallery", Log.DEBUG);
        currentAdapter = new MainDecorAdapter(this);
        
        ListView list = (ListView)findViewById(R.id.decorList);
        list.setAdapter(currentAdapter);
        list.setOnItemClickListener(currentAdapter);
        list.setSelector(R.drawable.gallery_listselector);
        
        list.setVisibility(View.VISIBLE);
        findViewById(R.id.emptyTextView).setVisibility(View.INVISIBLE);
        
        // The section names are always reset, but the view, banner and ad init happen only when
        // recordMetric is true, as on back navigation.
        sectionName = "/ContentView/" + BASE_AD_SECTION;
        setMetricName(sectionName);
        setAdSectionName(BASE_AD_SECTION);
        if (recordMetric) {
            Metrics.getInstance().recordView(sectionName);
	        getBannerAd();
	        initAd();
        }
    }

    private void getBannerAd() {
        log(TAG, "getBannerAd: " + getAdSectionName(), Log.DEBUG);
        MoceanAdView adView = (MoceanAdView) findViewById(R.id.decorBanner);
        // A new banner is requested unless the view is already a BannerAdView of the current ad
        // section.
        if (!(adView instanceof BannerAdView) || !getAdSectionName().equals(adView.getSectionName())) {
            AdManager.getInstance().getNewBannerAd((RelativeLayout)findViewById(R.id.decorLayout), adView, getAdSectionName());
        }
    }

    private void initAd() {
        log(TAG, "initAd: " + getAdSectionName(), Log.DEBUG);
        AdManager.getInstance().initAds(getAdSectionName());
    }

    /**
     * Writes the inherited adSectionName field, which getAdSectionName returns and which every
     * banner and ad call here reads.
     */
    private void setAdSectionName(String section) {
        adSectionName = section;
    }
    
    @Override
    protected String getAdSectionName() {
        return adSectionName;
    }

    @Override
    protected ViewGroup getAdsViewGroup() {
        return (ViewGroup)findViewById(R.id.decorLayout);
    }
}
