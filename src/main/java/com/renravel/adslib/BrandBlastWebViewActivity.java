package com.renravel.adslib;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.renravel.adslib.webplayer.WebPlayer;
import com.renravel.killerbunny.webplayer.OnPageActionListener;
import com.renravel.killerbunny.webplayer.Route;

import java.lang.reflect.Method;

/**
 *
 * Web view activity in which ads are loaded.
 *
 * <br><br>
 * {@link AdActivity}
 *
 */
public class BrandBlastWebViewActivity extends AdActivity {
    /**
     * The class's TAG
     */
    private static final String TAG = "BrandBlastWebViewActivity";
    /**
     * Receives every result delivered to onActivityResult. Only one listener is held, and setting
     * another replaces it.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    protected class BrandBlastWebViewActionListener implements OnPageActionListener {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished: " + url);
            // The overlay is only hidden when onCreate showed it.
            if(showLoading) {
                findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
            }
            enableDisableNavigationButtons();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG,"onReceivedError: " + description + ":" + failingUrl);
            if (showLoading) {
                findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
            }
        }
    }

    protected static final int MENU_CLOSE = 0;
    protected static final int MENU_REFRESH = 1;
    protected static final int MENU_FORWARD = 2;
    protected static final String Z_CLICK_URL = "http://www.vendor.example/";

    /**
     * Query string appended to every loaded ad URL.
     */
    protected static final String CLIENT_QUERY_STRING = "one_touch_social=%s&photo_upload=%s&app_blast=%s&adlib=%s";
    protected static final String EXTERNAL_BROWSER_PARAMETER = "z_external";

    public static final String URL_KEY = "Click_Url";
    public static final String NAVIGABLE_KEY = "Is_Navigable";

    private boolean mWebViewPaused = false;
    private boolean navigable = true;
    private boolean nonNavigableRedirected = false;
    private boolean showLoading = false;
    private WebView view;
    private WebPlayer player;
    private ActivityResultListener resultListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView so the layout is inflated with the adjusted display
        // metrics.
        fixWonkyGalaxyTab7();

        setContentView(R.layout.brandblast);

        // get a reference to the WebView
        view = (WebView) this.findViewById(R.id.brandblastwebview);
        // WebView timers are shared by every WebView in the process, so a pause left by another
        // instance is undone here.
        view.resumeTimers();

        showLoading = showLoadingOverlay();
        this.findViewById(R.id.loading_layout).setVisibility(showLoading ? View.VISIBLE : View.INVISIBLE);

        player = new WebPlayer(this);

        // set up web play to send page start/stop/error events to us
        player.setOnPageActionListener(new BrandBlastWebViewActionListener());

        // get the external package location
        try {
            // A missing "CommandPackage" entry throws here and is ignored, leaving the WebPlayer
            // default location in place.
            String path = AdManager.getConfig().get("CommandPackage").toString();
            WebPlayer.setDefaultPackageLocation(path);
        } catch(Exception e) {
            // we just won't use an external location - that's ok
        }

        // back button
        findViewById(R.id.bb_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // forward button
        findViewById(R.id.bb_forward_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForwardPressed();
            }
        });

        // close button
        findViewById(R.id.bb_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        findViewById(R.id.bb_z_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onZClick();
            }
        });

        player.setupWebView(view);

        // let's run RTSP with the Adslib video player
        Route rtspRoute = new Route() {
            @Override
            public boolean matchesScheme(String uri) {
                // Uri takes any scheme, where java.net.URL rejects rtsp and rtmp as unknown
                // protocols. A string without a scheme is not treated as video.
                Uri url = Uri.parse(uri);
                return url.getScheme() != null && (isAVideo(url));
            }

            @Override
            public Intent getIntent(String uri) {
                return sendToVideoPlayer(uri);
            }
        };
        // Web links stay in this browser (its back and forward walk them), so the shared routes
        // that hand them to other apps are dropped; only the video route leaves it.
        player.getRoutes().clear();
        // Inserted at the front of the route list rather than appended.
        player.getRoutes().add(0, rtspRoute);

        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // load the URL that we were sent
        String url = this.getIntent().getExtras().getString(URL_KEY);

        // Redirect Resolver
        HttpRedirectResolver resolver = new HttpRedirectResolver(Uri.parse(url), AdManager.getInstance().getUserAgent());
        // The intent that starts this activity must carry extras containing URL_KEY. Only the
        // resolved redirect target is loaded, with the client query string appended.
        resolver.setOnRedirectListener(new HttpRedirectResolver.OnRedirectListener() {
            @Override
            public void onRedirect(Uri uri) {
                String url = uri.toString();

                // Append our query string.
                if (url.indexOf("?") == -1) {
                    // no parameters
                    url += "?";
                } else {
                    // has parameters
                    url += "&";
                }
                url += String.format(CLIENT_QUERY_STRING, AdManager.AD3_ONE_TOUCH_SOCIAL, AdManager.AD3_PHOTO_UPLOAD, AdManager.AD3_APP_BLAST, AdManager.AD3_BRIDGE_VERSION);
                Log.d(TAG, "** loading URL: " + url);
                try {
                    view.loadUrl(url);
                    enableDisableNavigationButtons();
                } catch (NullPointerException e) {
                    // the view may already be destroyed
                }
            }
        });
        navigable = this.getIntent().getExtras().getBoolean(NAVIGABLE_KEY);
        resolver.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // WebView leak workaround.
        try {
            // Clearing the client first stops page callbacks into this activity during teardown.
            // With view set to null, a redirect arriving later falls into the NullPointerException
            // catch in onRedirect.
            this.view.setWebViewClient(null);
            view.destroy();
            view = null;
            player = null;
            System.gc();
        } catch (Exception e) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag keeps pause and resume calls paired, since pauseTimers and resumeTimers act on
        // the whole process.
        if (mWebViewPaused) {
            callHiddenWebViewMethod(view, "onResume");
            view.resumeTimers();
            mWebViewPaused = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!mWebViewPaused) {
            callHiddenWebViewMethod(view, "onPause");
            view.pauseTimers();
            mWebViewPaused = true;
        }
    }

    static void callHiddenWebViewMethod(WebView webview, String name) {
        try {
            // getMethod finds only public methods. Where WebView's onPause or onResume is not
            // public, the call is silently skipped.
            Method method = WebView.class.getMethod(name);
            method.invoke(webview);
        } catch (Exception e) {
            /* It's OK to do nothing here since it means the
             * functionality is probably not available, or that
             * something in the base web code was modified.
            */
        }
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        this.resultListener = listener;
    }

    private boolean isAVideo(Uri oUrl) {
        Log.d(TAG, "******** protocol: " + oUrl.getScheme());
        return oUrl.getScheme().compareToIgnoreCase("rtsp") == 0 || oUrl.getScheme().compareToIgnoreCase("rtmp") == 0 || oUrl.toString().matches(".+\\.(?i:(mov|m4v|flv|mp4|mpg|avi|wmv|ogg|3gp)).*");
    }

    /**
     * Enables or disables the back and forward navigational elements.
     */
    protected void enableDisableNavigationButtons() {

        // Posted to the UI thread so it may be called from page and redirect callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.bb_back_button).setEnabled(view.canGoBack());
                findViewById(R.id.bb_forward_button).setEnabled(view.canGoForward());
            }
        });
    }

    protected Intent sendToVideoPlayer(String uri) {
        Intent i = new Intent(this, VideoActivity.class);
        i.putExtra(VideoActivity.EXTRA_VIDEO_URL, uri);
        return i;
    }

    /**
     * Hides the loading indicator.
     */
    protected void onPageLoad() {
        findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * Allows the user to navigate backward through browser history.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "can go back? " + String.valueOf(view.canGoBack()) + ", has window focus? " + String.valueOf(this.hasWindowFocus()));
        // With no history left, back closes the activity instead of doing nothing.
        if (view.canGoBack()) {
            view.goBack();
        } else {
            saveWasBackgrounded();
            this.finish();
        }
    }


    /**
     * Allows the user to navigate forward through browser history.
     */
    public void onForwardPressed()  {
        Log.d(TAG, "can go forward? " + String.valueOf(view.canGoForward()) + ", has window focus? " + String.valueOf(this.hasWindowFocus()));
        // Forward also closes the activity when there is no forward history.
        if (view.canGoForward()) {
            view.goForward();
        } else {
            saveWasBackgrounded();
            this.finish();
        }
    }

    /**
     * On very old platforms, swallows the back key so that onKeyUp can handle it.
     *
     * @param keyCode
     *      The keycode.
     * @param e
     *      Event.
     * @return
     *      True if the key was consumed here, otherwise the superclass's result.
     */
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // SDK 4 and below lack onBackPressed, so the key down is swallowed and back is handled on
        // key up instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, e);
    }

    /**
     * On very old platforms, handles the back key by navigating back.
     *
     * @param keyCode
     *      The keycode.
     * @param e
     *      Event.
     * @return
     *      True if the key was consumed here, otherwise the superclass's result.
     */
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyUp(keyCode, e);
    }

    /**
     *  Boilerplate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     *  Boilerplate.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     *  Allows the user to return to the main app (close the view).
     *  Allows the user to refresh the web view.
     *  Allows the user to navigate forward.
     *  @param item The selected menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids are the MENU_ constants 0 to 2. Any other id is passed only to the superclass.
        switch (item.getItemId()) {
            case MENU_CLOSE:
                close();
                break;
            case MENU_REFRESH:
                view.reload();
                break;
            case MENU_FORWARD:
                view.goForward();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the page the Z button points to.
     */
    private void onZClick() {
        // Loads inside this same web view, replacing the current page.
        view.loadUrl(Z_CLICK_URL);
    }

    /**
     *  Shutdown the web view.
     */
    private void close() {
        saveWasBackgrounded();
        this.finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped when no listener is set, and the superclass is not called.
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RelativeLayout root = (RelativeLayout) findViewById(R.id.brandBlastRoot);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Overridable method that can tell the activity whether or not we want it to see a fade-in/fade-out loading screen.
     * @return true if we want to present a loading screen, false otherwise. Defaults to true.
     */
    protected boolean showLoadingOverlay() {
        // Read once in onCreate. Subclasses override it to skip the overlay.
        return true;
    }

    protected void fixWonkyGalaxyTab7() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        //Galaxy Tab 7
        if (metrics.density == 1.5F && metrics.densityDpi == DisplayMetrics.DENSITY_HIGH &&
                metrics.widthPixels == 600 && metrics.heightPixels == 1024 &&
                metrics.xdpi < 170.0f && metrics.ydpi < 170.0f)
        {
            // Reached only for a 600x1024 screen reported at 240 dpi whose physical dpi is below
            // 170. Forcing 160 dpi lays out 100dp as 100 px instead of 150 px.
            metrics.densityDpi = DisplayMetrics.DENSITY_MEDIUM;
            metrics.density = 1.0f;
            metrics.scaledDensity = 1.0f;
            getResources().updateConfiguration(getResources().getConfiguration(), metrics);
        }
    }
}
