/*
 * Builds the home screen. After inflating the main layout it wires each tile to a helper that
 * starts another screen. It also hooks the ZGallery view to metrics, so opening the gallery
 * records "/ContentView/ZGallery" and closing it records the home view again. Three of the helpers
 * open the same AlphaListActivity and differ only in the adapter type they pass under
 * "extraParentKey". The gallery is paused in onPause and resumed in onVerifiedResume, each time
 * before the base class call. No ad container and no web view are supplied, so both of those
 * getters return null.
 */
package com.renravel.goodhousekeeping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.corelib.Metrics;
import com.renravel.zgallery.ZGallery;

public class MainActivity extends GHBaseActivity {
    @Override
    public void onSuccessfulCreate(Bundle savedInstanceState) {
        // The layout must be set first, because every findViewById below looks up views inside it;
        // before this call they would come back null and the listener setup would throw.
        setContentView(R.layout.mainlayout);

        // Set before setMetricName at the end of this method, which receives this value.
        sectionName = "/ContentView/Home";

        //basic click listeners
        findViewById(R.id.stainBuster).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onStainClick();
            }
        });
        findViewById(R.id.doitallCleaning).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCleanClick();
            }
        });
        findViewById(R.id.homeDecorGallery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHomeDecorClick();
            }
        });
        findViewById(R.id.newsTips).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNewsTipsClick();
            }
        });
        
        findViewById(R.id.twitterMain).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onTwitterClick();
            }
        });
        findViewById(R.id.infoMain).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSettingsClick();
            }
        });
        findViewById(R.id.mainSeal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSealClick();
            }
        });
        
        ((ZGallery) findViewById(R.id.zgallery)).setOnZGalleryActionListener(new ZGallery.OnZGalleryActionListener() {
            public void onOpen() {
                Metrics.getInstance().recordView("/ContentView/ZGallery");
            }
            public void onClose() {
                Metrics.getInstance().recordView("/ContentView/Home");
            }
        });
        
        // Runs after all listeners are attached, using the section path assigned above.
        setMetricName(sectionName);
    }

    //click listener helpers
    private void onStainClick() {
        // The stain, clean and seal tiles all open AlphaListActivity, and the ADAPTER_TYPE
        // constant under "extraParentKey" decides which list it shows.
        Intent i = new Intent(this, AlphaListActivity.class);
        i.putExtra("extraParentKey", AlphaListActivity.ADAPTER_TYPE_STAIN);
        startActivity(i);
    }

    private void onCleanClick() {
        Intent i = new Intent(this, AlphaListActivity.class);
        i.putExtra("extraParentKey", AlphaListActivity.ADAPTER_TYPE_CLEAN);
        startActivity(i);
    }
    
    private void onHomeDecorClick() {
        Intent i = new Intent(this, HomeDecorActivity.class);
        startActivity(i);
    }
    
    private void onNewsTipsClick() {
        Intent i = new Intent(this, NewsActivity.class);
        startActivity(i);
    }

    private void onTwitterClick() {
        Intent i = new Intent(this, TwitterActivity.class);
        startActivity(i);
    }
    
    private void onSettingsClick() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }
    
    private void onSealClick() {
        Intent i = new Intent(this, AlphaListActivity.class);
        i.putExtra("extraParentKey", AlphaListActivity.ADAPTER_TYPE_APPROVED);
        startActivity(i);
    }
    
    @Override
    protected void onPause() {
    	((ZGallery) findViewById(R.id.zgallery)).pause();
    	super.onPause();
    }
    
    @Override
    protected void onVerifiedResume() {
    	((ZGallery) findViewById(R.id.zgallery)).resume();
    	super.onVerifiedResume();
    }

	@Override
	protected String getAdSectionName() {
		// The ad section name "Home" is separate from the metrics path "/ContentView/Home".
		return "Home";
	}

	@Override
	protected ViewGroup getAdsViewGroup() {
		// Returns null because no ad container view is given for this screen.
		return null;
	}

	@Override
	protected WebView getWebView() {
		return null;
	}
}
