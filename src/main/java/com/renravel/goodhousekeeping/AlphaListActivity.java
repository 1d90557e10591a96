/*
 * Hosts one of three alphabetical lists, chosen by an int extra, on a screen with two tabs, a list
 * and a web view. On create, the extra picks a StainAdapter, CleanAdapter or
 * ApprovedProductsAdapter. That adapter feeds the ListView and also handles its item clicks. A tab
 * click marks that tab selected, records a view under a section path built from the adapter's
 * getParent(), and runs the adapter's tab hook. It then requests a new banner and initialises ads
 * for that section. The sectionName field is shared by create, the tab methods and onRestart, so
 * the last path set is the one reported again on restart.
 */
package com.renravel.goodhousekeeping;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.mocean.BannerAdView;
import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.corelib.AdDisplayLogic;
import com.renravel.corelib.Metrics;

public class AlphaListActivity extends GHBaseActivity {
	public static final String EXTRA_PARENT_KEY = "extraParentKey";
	
	public static final int ADAPTER_TYPE_STAIN    = 0;
	public static final int ADAPTER_TYPE_CLEAN    = 1;
	public static final int ADAPTER_TYPE_APPROVED = 2;

	private AlphaListAdapter currentAdapter;
	
	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState) {
		setContentView(R.layout.alpha_list);
		findViewById(R.id.leftTab).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onLeftTabClick();
			}
		});
		findViewById(R.id.rightTab).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onRightTabClick();
			}
		});
		      
	    WebView webView = (WebView) findViewById(R.id.alphaWebview);
	    webView.getSettings().setJavaScriptEnabled(true);
	    
	    // The default of -1 marks a missing extra. A value other than 0, 1 or 2 also leaves
	    // currentAdapter null, so the activity finishes below.
	    int adapterType = getIntent().getIntExtra(EXTRA_PARENT_KEY, -1);
	    
	    if(adapterType != -1) {
    	    ListView list = (ListView) findViewById(R.id.alphaList);
    	    
    	    switch(adapterType) {
    	    case ADAPTER_TYPE_STAIN:
    	    	currentAdapter = new StainAdapter(this);
       	    	// The stain and cleaning lists get their own row selectors. The approved list
       	    	// keeps the default selector.
       	    	list.setSelector(R.drawable.stain_listselector);
    	    	break;
    	    case ADAPTER_TYPE_CLEAN:
    	    	currentAdapter = new CleanAdapter(this);
    	    	list.setSelector(R.drawable.cleaning_listselector);
    	    	break;
    	    case ADAPTER_TYPE_APPROVED:
    	    	currentAdapter = new ApprovedProductsAdapter(this);
    	    	break;
    	    }
    	    
    	    if(currentAdapter != null) {
    	        list.setAdapter(currentAdapter);
    	        // The adapter also implements OnItemClickListener, so one object serves rows and
    	        // handles taps.
    	        list.setOnItemClickListener(currentAdapter);
    	        
    	        // Passing false selects the left tab and runs the adapter's left-tab hook without
    	        // recording a view metric.
    	        gotoLeftTab(false);
    	    } 
    	}
	    
	    // Without one of the three lists there is nothing to show, so the screen closes.
	    if(currentAdapter == null) {
	    	finish();
	    	return;
	    }
	    
	    BackButtonBehavior.setup(this, R.id.backBtn);
	    
	    // This overwrites the "/LeftTab" path that gotoLeftTab just set. For example, the cleaning
	    // list ends up as "/ContentView/DoItAllCleaning".
	    sectionName = "/ContentView/" + currentAdapter.getParent();
	    setMetricName(sectionName);
	    
	    AdDisplayLogic.getInstance().swapInterstitialForSectionWithFallback((ViewGroup) findViewById(R.id.alphaListLayout), (BannerAdView) findViewById(R.id.alphaBanner), getAdSectionName());
		
		// Reset here so the first onVerifiedResume after create skips the banner request.
		resumedWithExpandable = false;
	}
	
	@Override
	public void onRestart() {
		setMetricName(sectionName);
		super.onRestart();
	}

	/**
	 * Is false after create. The first verified resume only flips it to true, and every later
	 * resume requests a new banner.
	 */
	private boolean resumedWithExpandable;

	@Override
	public void onVerifiedResume() {
		if (resumedWithExpandable) {
			getBannerAd();
		}
		else {
			resumedWithExpandable = true;
		}
		super.onVerifiedResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public View getLeftTab() {
		return findViewById(R.id.leftTab);
	}
	
	public View getRightTab() {
		return findViewById(R.id.rightTab);
	}
	
	public ListView getList() {
		return (ListView)findViewById(R.id.alphaList);
	}
	
	@Override
	public WebView getWebView() {
		WebView webView = (WebView)findViewById(R.id.alphaWebview);
		if(webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
		}
		
		return webView;
	}
	
	private void gotoLeftTab(boolean recordMetric) {
		((Button)findViewById(R.id.leftTab)).setSelected(true);
		((Button)findViewById(R.id.rightTab)).setSelected(false);
		
		// Example: the approved list gives "/ContentView/ApprovedProducts/LeftTab".
		sectionName = "/ContentView/" + currentAdapter.getParent() + "/LeftTab";
		if (recordMetric) {
			Metrics.getInstance().recordView(sectionName);
		}
		
		if(currentAdapter != null) {
			currentAdapter.onLeftTabClick();
		}
		
	}
	private void onLeftTabClick() {
		gotoLeftTab(true);
		getBannerAd();
		// After the tab switches, ads are refreshed for the adapter's section, the same name
		// getAdSectionName returns.
		AdManager.getInstance().initAds(getAdSectionName());
		
	}
	private void gotoRightTab() {
		((Button)findViewById(R.id.leftTab)).setSelected(false);
		((Button)findViewById(R.id.rightTab)).setSelected(true);
		
		// Unlike the left tab, a right-tab switch always records the view.
		sectionName = "/ContentView/" + currentAdapter.getParent() + "/RightTab";
		Metrics.getInstance().recordView(sectionName);

		if(currentAdapter != null) {
			currentAdapter.onRightTabClick();
		}
	}
	
	private void onRightTabClick() {
		gotoRightTab();
		getBannerAd();
		AdManager.getInstance().initAds(getAdSectionName());
	}
	/**
	 * A new banner is requested only when the banner view is not a BannerAdView.
	 */
	void getBannerAd() {
		MoceanAdView adView = (MoceanAdView) findViewById(R.id.alphaBanner);
		if (!(adView instanceof BannerAdView)) {
			AdManager.getInstance().getNewBannerAd((RelativeLayout)findViewById(R.id.alphaListLayout), adView, getAdSectionName());
		}
	}
	
	@Override
	public String getSectionName() {
		return super.getSectionName();
	}
	
	@Override
	protected String getAdSectionName() {
		// Returns null until an adapter has been created. Otherwise it returns the adapter's
		// parent name, such as "DoItAllCleaning".
		return currentAdapter != null ? currentAdapter.getParent() : null;
	}

	@Override
	protected ViewGroup getAdsViewGroup() {
		return (ViewGroup) findViewById(R.id.alphaListLayout);
	}

}
