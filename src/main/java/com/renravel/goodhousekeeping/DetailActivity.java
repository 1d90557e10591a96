/*
 * Shows one content item's HTML in a web view inside a view flipper, with a title, arrow buttons
 * and a share button that are configured from intent extras. onSuccessfulCreate wires the views
 * and listeners, and setDetail loads each item's detail record into the shared detail field.
 * onShare, onSavePicture and SaveImageTask later read that field. When the EXTRA_SHARE extra is
 * true, the share button and a Save menu item start a background image save instead of sharing.
 * Arrow visibility and the options menu follow the prevItemEnabled and nextItemEnabled flags.
 */
package com.renravel.goodhousekeeping;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.urbanairship.push.PushNotificationBuilder;
import com.renravel.adslib.AdManager;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.SharingUtil;
import com.renravel.database.ContentItemDAO;
import com.renravel.goodhousekeeping.util.ResourceUtil;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;

import java.io.IOException;

public class DetailActivity extends ContentItemDetailActivity {
    private static final String TAG = "DetailActivity";
    public static final String EXTRA_TITLE_COLOR = "extraTitleColor";
    public static final String EXTRA_LEFT_ARROW_RES = "extraLeftArrowRes";
    public static final String EXTRA_RIGHT_ARROW_RES = "extraRightArrowRes";
    public static final String EXTRA_SHARE_BTN_RES = "extraShareBtnRes";
    public static final String EXTRA_SHARE = "extraShare";
    
    /**
     * Item id for the Save option; makeOptionsMenu adds it only when saveEnabled is true, and
     * respondToOptionsMenu sends it to onSavePicture.
     */
    protected static final int MENU_SAVE = 5;
    
    private MediaScannerConnection connection;
    /**
     * Copied from the EXTRA_SHARE extra during create; it picks the share button's action, adds
     * the Save menu item and selects the image branch of onShare.
     */
    private boolean saveEnabled = false;
    /**
     * Path handed to the media scanner in onImageSaveSuccess; while it is null that method does
     * nothing.
     */
    private String imagePath;
    
	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState) {
		log(TAG, "onSuccessfulCreate", Log.DEBUG);
	    // The layout must be set here because every findViewById call below looks up views in it.
	    setContentView(R.layout.detail);
	    super.onSuccessfulCreate(savedInstanceState);
	    WebView wv = (WebView)findViewById(R.id.contentItemDetailView);
	    setWebContentView(wv);
        WebSettings wvSettings = wv.getSettings();
        wvSettings.setTextSize(WebSettings.TextSize.LARGER);
	    setViewFlipper((ViewFlipper)findViewById(R.id.detailFlipper));
	    // -1 marks a missing position; in that case the title text and position are left as they
	    // were before this step.
	    int contentPos = getIntent().getIntExtra("articlePosition", -1);
	    if (contentPos != -1) {
	        ContentItem item = articles.get(contentPos);
	        TextView tv = (TextView)findViewById(R.id.detailTitle);
	        tv.setText(item.getTitle());
            setPosition(contentPos);
	    }
	    
	    Intent intent = getIntent();
	    // -1 also serves as the missing marker here; as an ARGB color int it equals opaque white,
	    // so a white value leaves the layout's title color in place.
	    int titleColor = intent.getIntExtra(EXTRA_TITLE_COLOR, -1);
	    if (titleColor != -1) {
	        TextView tv = (TextView) findViewById(R.id.detailTitle);
	        tv.setTextColor(titleColor);
	    }
	    
        // Each arrow extra both skins its button and attaches its click handler; without the extra
        // the button keeps the layout's look and gets no listener here. The left arrow, shown only
        // when prevItemEnabled is true, calls the same handler as a rightward swipe, and the right
        // arrow mirrors this.
        int res = intent.getIntExtra(EXTRA_LEFT_ARROW_RES, -1);
        if (res != -1) {
            View leftButton = findViewById(R.id.leftSwipeButton);
            leftButton.setBackgroundResource(res);
            leftButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onSwipeRight();
                }
            });
        }
        
        res = intent.getIntExtra(EXTRA_RIGHT_ARROW_RES, -1);
        if (res != -1) {
            View rightButton = findViewById(R.id.rightSwipeButton);
            rightButton.setBackgroundResource(res);
            rightButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onSwipeLeft();
                }
            });
        }
        
        // This only restyles the button; its click action is chosen below from EXTRA_SHARE.
        res = intent.getIntExtra(EXTRA_SHARE_BTN_RES, -1);
        if (res != -1) {
            findViewById(R.id.detailShare).setBackgroundResource(res);
        }
        
        saveEnabled = intent.getBooleanExtra(EXTRA_SHARE, false);
        
        Button shareButton = (Button) findViewById(R.id.detailShare);
        if (saveEnabled) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onSavePicture();
                }
            });
        } else {
            shareButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onShare();
                }
            });
        }
	    
	    BackButtonBehavior.setup(this, R.id.backBtnDetail);
	    
	    // For example, section key "Decor" gives "/ContentView/Decor/Detail", which onFlipDone
	    // records as a view each time a flip finishes.
	    sectionName = "/ContentView/" + getSectionKeyFromIntent() + "/Detail";
	    setMetricName(sectionName);
	}

	@Override
	public void onFlipDone(View newView) {
		log(TAG, "onFlipDone", Log.DEBUG);
		// Metrics and ads are refreshed after super so they run for every completed flip, and the
		// title is re-read from the item field so it follows the page now shown.
		super.onFlipDone(newView);
	    Metrics.getInstance().recordView(sectionName);
	    AdManager.getInstance().initAds(getAdSectionName());
	    
	    TextView tv = (TextView) findViewById(R.id.detailTitle);
	    tv.setText(item.getTitle());
	}
	
	// Helper function for setting the detail view for a ContentItem (not the View)
    @Override
    protected void setDetail(WebView view, int itemPk) {
        // Text size is applied to whichever web view is passed in, not only the one set up in
        // create.
        WebSettings wvSettings = view.getSettings();
        wvSettings.setTextSize(WebSettings.TextSize.LARGER);
        try {
            // The lookup result replaces the shared detail field; if the lookup throws, the field
            // keeps its previous value, and the share and save paths read that field.
            detail = ContentItemDAO.getInstance().findDetail(item, ((GHApplication)getApplication()).getDatabaseManager());
            // Using the asset folder as the base URL lets relative links and images in the
            // fragment resolve against files bundled under assets.
            view.loadDataWithBaseURL("file:///android_asset/", detail.htmlFragment, "text/html", "utf-8", null);
        } catch (Exception e) {
            // Any failure shows a minimal page naming the key; for example, itemPk 42 gives "Error
            // finding content item 42".
            view.loadData(String.format("<html><head></head><body>Error finding content item %d</body></html>", itemPk), "text/html", "utf-8");
            Log.d(TAG, "Problem loading detail", e);
        }
    }

    @Override
    protected void onShare() {
        log(TAG, "onShare", Log.DEBUG);
        // There are three cases: the "TwitterDetail" ad section shares the item title and source
        // URL with a "Retweet" label, image mode shares the caption and image URL, and everything
        // else falls back to the base share.
        if (adSectionName.equals("TwitterDetail")) {
            SharingUtil share = new SharingUtil(this, sectionKey);
            share.onShare(item.getTitle(), detail.sourceUrl, "Retweet", detail.source);
        }
        else if (saveEnabled) {
            SharingUtil share = new SharingUtil(this, sectionKey);  
            // Joins the caption parts; for example, "Blue Kitchen <br><br>New cabinets" becomes
            // "Blue Kitchen: New cabinets".
            String title = detail.imageCaption.replace(" <br><br>", ": ");  
            // Escape encoded percent signs once more for the shared URL
            String shareURL = detail.imageUrl.replace("%25", "%2525"); 
            share.onShare(title, shareURL, null);
        } else {
            super.onShare();
        }
    }
    
    protected void onSavePicture() {
        log(TAG, "onSavePicture", Log.DEBUG);
        // Saving only starts when external storage reports mounted; any other state, such as
        // removed or read-only, shows the prompt instead.
        if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0) {
            onSaveRedirected(detail.imageUrl);
        } else {
            Toast t = Toast.makeText(this, "Please insert an SD card and try again.", Toast.LENGTH_SHORT);
            t.show();
        }
    }
    
	/**
	 * Shows a start toast on the UI thread, saves on a worker thread, then reports the Boolean
	 * result with a second toast back on the UI thread.
	 */
	private class SaveImageTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			Toast.makeText(DetailActivity.this, "Saving image.", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(String... urlRedirects) {
			String photoCredit;

			// The credit gets a prefix only when the source is non-empty, so "Studio" becomes
			// "photo credit: Studio"; otherwise the source is passed unchanged.
			if (detail.source.length() > 0) {
				photoCredit = "photo credit: " + detail.source;
			} else {
				photoCredit = detail.source;
			}

			ResourceUtil resourceUtil = new ResourceUtil(DetailActivity.this);
			Boolean saved;
			// Only the first URL argument is used, and only an IOException turns into a false
			// result; other exceptions are not caught here.
			try {
				resourceUtil.saveImage(urlRedirects[0], getResources()
						.getString(R.string.app_name), photoCredit,
						R.layout.decor_capture, R.id.decorImg, R.id.photoCredit);
				saved = true;
			} catch (IOException e) {
				Log.e(getClass().getName(), e.getMessage());
				saved = false;
			}
			return saved;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				Toast.makeText(DetailActivity.this, "Image successfully saved.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(DetailActivity.this, "Failed saving image",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
    
    private void onSaveRedirected(String urlRedirect) {
        log(TAG, "onSaveRedirected", Log.VERBOSE);
        // A fresh task is built per call because an AsyncTask instance can be executed only once.
        new SaveImageTask().execute(urlRedirect);
    }
    
    protected void onImageSaveFail() {
        log(TAG, "onImageSaveFail", 1);
        Toast t = Toast.makeText(this, "Error downloading image", Toast.LENGTH_SHORT);
        t.show();
    }
    
    protected void onImageSaveSuccess() {
        log(TAG, "onImageSaveSuccess", Log.DEBUG);
        if (imagePath != null) {
            // The connection is stored in the field before connect() because the connected
            // callback reads that field to scan imagePath; the completion callback then clears it
            // and shows the saved toast.
            connection = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
                
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    connection = null;
                    onScanComplete();
                }
                
                @Override
                public void onMediaScannerConnected() {
                    connection.scanFile(imagePath, "*/*");
                }
            });
            connection.connect();
        }
    }
    
    protected void onScanComplete() {
        log(TAG, "onScanComplete", Log.VERBOSE);
        Toast.makeText(this, "Image saved!", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void setPosition(int pos, WebView view) {
        // Arrow visibility is read from prevItemEnabled and nextItemEnabled after the base call
        // returns; INVISIBLE keeps each arrow's space, so the layout does not shift.
        super.setPosition(pos, view);
        View arrowButton = findViewById(R.id.leftSwipeButton);
        arrowButton.setVisibility(prevItemEnabled ? View.VISIBLE : View.INVISIBLE);
        arrowButton = findViewById(R.id.rightSwipeButton);
        arrowButton.setVisibility(nextItemEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void makeOptionsMenu(Menu menu) {
        // The third argument is display order: Prev 0, Next 1, Share 2, Save 3, Smaller Font 4,
        // Bigger Font 5. The font items appear only while the size can still move in that
        // direction.
        if (nextItemEnabled) {
            menu.add(0, MENU_NEXT, 1, "Next Article").setIcon(R.drawable.next_arrow);
        }
        if (prevItemEnabled) {
            menu.add(0, MENU_PREV, 0, "Prev Article").setIcon(R.drawable.prev_arrow);
        }
        menu.add(0, MENU_SHARE, 2, "Share").setIcon(R.drawable.share);
        if (saveEnabled) {
            menu.add(0, MENU_SAVE, 3, "Save").setIcon(R.drawable.save);
        }
        if (!isMinFontSize) {
            menu.add(0, MENU_FONT_SMALLER, 4, "Smaller Font").setIcon(R.drawable.font_smaller);
        }
        if (!isMaxFontSize) {
            menu.add(0, MENU_FONT_BIGGER, 5, "Bigger Font").setIcon(R.drawable.font_bigger);
        }
    }

    @Override
    protected void respondToOptionsMenu(MenuItem item) {
        // Only the Save id is handled here; every other id is passed to super.
        if (item.getItemId() == MENU_SAVE) {
            onSavePicture();
        } else {
            super.respondToOptionsMenu(item);
        }
    }

    @Override
    protected String getAdSectionName() {
        // For example, section key "Decor" gives the ad section "DecorDetail".
        return getSectionKeyFromIntent() + "Detail";
    }
    
    @Override
    protected ViewGroup getAdsViewGroup() {
        return (ViewGroup)findViewById(R.id.detailLayout);
    }
    
    @Override
    public PushNotificationBuilder getNotificationBuilder() {
        return null;
    }
    
    @Override
    public boolean isNotificationAware() {
        return false;
    }
}
