package com.renravel.woven;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import com.renravel.adslib.VideoActivity;
import com.renravel.corelib.CollectionsUtility;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.R;
import com.renravel.corelib.SharingUtil;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.database.FormatterDAO;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one article from the static article list in a WebView held by a ViewFlipper. Swipes and
 * the menu move through the list. Font size is read back from the page through JavaScript alerts.
 */
public abstract class ContentItemDetailActivity extends RenravelActivityBase 
implements ContentGestureDetector.ContentGestureListener, ViewFlipperAnimator.OnFlipDoneListener {
    
    private static final String TAG = "ContentItemDetailActivity";
    
    public static final String EXTRA_ARTICLE_POSITION = "articlePosition";
    public static final String EXTRA_SECTION_TITLE    = "sectionTitle";
    public static final String EXTRA_SECTION_KEY      = "sectionKey";
    
    protected static final String ERROR_MSG = "<html><head></head><body>Error finding content item %d</body></html>";
    
    // User preference font size
    public static final String PREFS_FONT_SIZE = "contentFontSize";
    
    // Font size bounds
    protected static int MAX_FONT_SIZE = 42;
    protected static int MIN_FONT_SIZE = 18;
    
    // Menu stuff
    protected static final int MENU_PREV        = 0;
    protected static final int MENU_NEXT        = 1;
    protected static final int MENU_FONT_BIGGER = 2;
    protected static final int MENU_FONT_SMALLER= 3;
    protected static final int MENU_SHARE       = 4;
    
    /**
     * Static, so it is shared by every instance. It is set through setArticleList before launch,
     * or loaded in checkOnArticles from the section key, and cleared when a screen finishes.
     */
    protected static ArrayList<ContentItem> articles;
    
    protected ContentItem item;
    protected ContentItemDetail detail;
    protected int position;
    protected String sectionKey;
    
    private WebViewClient client;
    protected WebViewTouchListener webViewTouchListener;
    
    protected WebView contentView;
    protected ViewFlipper flipper;
    protected Handler handler;
    protected ContentGestureDetector detector;
    protected ViewFlipperAnimator animator;
    // a flag to know when it's flipping
    protected boolean flipping = false;
    // flag to see if it's ok to go to next/prev board
    // this is only to check if it's at end or start so that the menu stuff works
    protected boolean nextItemEnabled = true;
    protected boolean prevItemEnabled = true;
    
    // Current font size as reported by WebView
    protected int currentFontSize = 0;
    
    // When the font max and min size have been reached, the webview
    // executes JS onJsAlert (that is passed back here) to let us know
    // this value.
    protected boolean isMinFontSize = false;
    protected boolean isMaxFontSize = false;
    
    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState){
        detector = new ContentGestureDetector(this);
        client = new ContentWebClient(this);
        webViewTouchListener = new WebViewTouchListener(this);
        handler = new Handler();
        sectionKey = getSectionKeyFromIntent();
        
        // -1 when no size was saved. onPageFinished only restores sizes above 2, so -1 leaves the
        // page's own size.
        currentFontSize = 
            PreferenceManager.getDefaultSharedPreferences(getApplication()).getInt(PREFS_FONT_SIZE, -1);
        
        log(TAG, "currentFontSize = " + currentFontSize, Log.VERBOSE);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // A screen that is closing lets go of the list it was given, so the next one opened only
        // by its section key loads that section.
        if (isFinishing()) {
            articles = null;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        client = null;
        
        item = null;
        detail = null;
        
        // contentView is null if setWebContentView never ran. The resulting exception is swallowed
        // so destruction still completes.
        try {
            contentView.setWebViewClient(null);
            contentView.setWebChromeClient(null);
            contentView.destroy();
            contentView = null;
        } catch( Exception e ) {
            // want to ignore for now
        }
    }
    
    @Override
    protected void onStartedFromBackground(){
        log(TAG, "onStartedFromBackground", Log.DEBUG);
        
        // Force db to check on bg
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("forceDbCheckFromBg", true);
        edit.commit();
        
        // Skip the next ad update
        mSkipNextAdUpdate = true;
    }
    
    public static void setArticleList( ArrayList<ContentItem> list ) {
        // Static method for passing in list to Acti
        articles = list;
    }
    
    public static String getLabelForResolveInfo( ResolveInfo info, PackageManager pm ) {
        
        String label = null;
        
        if ( info.labelRes != 0 ) {
            label = pm.getText( info.activityInfo.packageName, info.labelRes, info.activityInfo.applicationInfo ).toString();
        }

        if ( label == null && info.activityInfo.labelRes != 0 ) {
            label = pm.getText( info.activityInfo.packageName, info.activityInfo.labelRes, info.activityInfo.applicationInfo).toString();
        }

        if ( label == null ) {
            return pm.getApplicationLabel(info.activityInfo.applicationInfo).toString();
        } else
            return label;
    }
    
    /**
     * Statically used method to parse the url from content webview to see
     * if it's a media file that the android media player can handle
     * 
     * @param url Url to check
     * @return T/F whether the passed in url is maybe a video
     */
    public static boolean isAVideo( String url ) {
        // The URL must be non-null and at least 4 characters long, or substring throws. Extensions
        // match in any case and may be followed by a query. For example, "clip.MP4?x=1" counts as
        // a video.
        boolean moviePattern =
            url.substring(0,4).compareToIgnoreCase("rtsp")== 0 ||
            url.substring(0,4).compareToIgnoreCase("rtmp")== 0 ||
            url.matches(".+\\.(?i:(mov|m4v|flv|mp4|mpg|avi|wmv|ogg|3gp)).*" );
         
        return moviePattern;
    }
    
    
    /**
     * returns youtube url for desktop site, if url is not from youtube the
     * original url is returned.
     * 
     * @param url
     *            video url
     * @param group
     *            a map with all the querystring parameters
     * @return youtube desktop url
     */
    public static String getDesktopYoutubeURL( String url, HashMap<String, String> group) {
        try {
            URL oUrl = new URL(url);
            // Substring match on the host, so "m.youtube.com" also matches. The desktop_uri value
            // is URL-decoded before use. A malformed URL is returned unchanged.
            if (oUrl.getHost().indexOf("youtube.com") != -1) {
                String desktopUrl = group.get("desktop_uri");
                if (desktopUrl != null) {
                    url = URLDecoder.decode(desktopUrl);
                }
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "error on getDesktopYoutubeURL: " + e);
        }
        
        Log.d(TAG, "final url:" + url);
        return url;
    }
    
    /**
     * 
     * @param url
     *            video url
     * @return true if url is an youtube video
     */
    public static boolean isAYouTubeVideo(String url) {
        boolean yt = false;
        try {
            URL oUrl = new URL(url);
            if (oUrl.getHost().indexOf("youtube.com") != -1) {
                yt = true;
            }
        } catch (MalformedURLException e) {
        }
        return yt;
    }

    
    protected int getPositionFromIntent() throws Exception {
        
        Intent intent = getIntent();
        // Defaults to 0 when no position extra is given. sectionKey must be read before
        // checkOnArticles, because the fallback lookup there depends on it.
        int position  = intent.getIntExtra(EXTRA_ARTICLE_POSITION, 0);
        sectionKey = getSectionKeyFromIntent();
        
        checkOnArticles();
        
        return position;
    }
    
    protected String getSectionTitleFromIntent() {
        return getIntent().getStringExtra(EXTRA_SECTION_TITLE);
    }
    
    protected String getSectionKeyFromIntent() {
        return getIntent().getStringExtra(EXTRA_SECTION_KEY);
    }
    
    protected Formatter getDefaultFormatter() throws Exception {
        return new DefaultArticleFormatter(((RenravelApplicationBase)getApplication()).getDatabaseManager());
    }
    
    protected void setWebContentView(WebView view) {
        contentView = view;
        // the timers are resumed for this view
        view.resumeTimers();
        mWebViewPaused = false;
        configContentView(view);
    }
    
    @Override
    protected WebView getWebView() {
        return contentView;
    }
    
    protected void configContentView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        view.setOnTouchListener(webViewTouchListener);
        view.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
        view.setWebViewClient(client);
        // intercepts JS alerts
        view.setWebChromeClient(new AlertInterceptClient(this));
    }
    
    protected void destroyContentView(WebView view) {
        view.setWebViewClient(null);
        view.setWebChromeClient(null);
        view.destroy();
    }
    
    protected void setViewFlipper( ViewFlipper flipper ) {
        this.flipper = flipper;
    }
    
    protected void setPosition( int pos ) {
        setPosition( pos, contentView );
    }
    
    /**
     * pos must be a valid index into articles, or get throws. The flags block moving past either
     * end. With 5 articles, pos 0 disables prev and pos 4 disables next.
     */
    protected void setPosition( int pos, WebView view ) {
        checkOnArticles();
        
        item = articles.get(pos);
        setDetail(view, item.getPrimaryKey());
        
        // now let's set if it's ok to go next or previous list next is the higher offset
        prevItemEnabled = (pos > 0);
        nextItemEnabled = (pos < (articles.size()-1));
        
        position = pos;
    }
    
    /**
     * Order: the subclass hook first, then the children of the item found by sectionKey. With
     * neither, it throws.
     */
    private void checkOnArticles() {
        if( articles == null ) {
            // give the option for subclass to load in articles if not passed in
            boolean articlesFound = onArticlesNotFound();
            if( !articlesFound ) {
                if( sectionKey == null ) {
                    throw new RuntimeException("ContentItemDetailActivity has no articles list, onArticlesNotFound hasn't been overridden, and we don't have a sectionKey.");
                }
                // if still not set, take the one passed in sectionKey as the parent
                DatabaseManager dbManager = ((RenravelApplicationBase)getApplication()).getDatabaseManager();
                ContentItem parentItem = ContentItemDAO.getInstance().findByAppUniqueId(sectionKey, dbManager);
                articles = ContentItemDAO.getInstance().findChildren(parentItem, dbManager);
            }
        }
    }
    
    /**
     * The lookup uses the field item, so setPosition must assign it first. itemPk only appears in
     * the error page. A non-empty formatter name is looked up by name with "BasicArticleFormatter"
     * also passed. A null or empty name uses getDefaultFormatter. Any exception shows the error
     * HTML instead of content.
     */
    protected void setDetail( WebView view, int itemPk ) {
        try {
            DatabaseManager databaseManager = ((RenravelApplicationBase)getApplication()).getDatabaseManager();
            detail = ContentItemDAO.getInstance().findDetail(item, databaseManager);
            Formatter formatter = null;
            String formatterName = item.getFormatterName();
            if( formatterName != null ) {
                if( formatterName.length() > 0 ) {
                    formatter = FormatterDAO
                                        .getInstance()
                                        .findByName(item.getFormatterName(), 
                                                    databaseManager,
                                                    "BasicArticleFormatter");
                } else {
                    formatter = getDefaultFormatter();
                }
            } else {
                formatter = getDefaultFormatter();
            }
            
            
            // With no formatter the view is left as it was.
            if ( formatter != null )
                formatter.formatView(view, item);
        }
        catch( Exception e ) {
            view.loadData(String.format(ERROR_MSG, itemPk), "text/html", "utf-8");
            Log.d(TAG, "Problem loading detail", e);
        }
    }
    
    /**
     * Give subclasses a chance to force articles ot be loaded by overriding this method.
     * @return True if it overrides articles and we can carry on, otherwise false, which will
     *         cause a failure if no sectionKey has been set.
     */
    protected boolean onArticlesNotFound() {
        return false;
    }
    
    protected void onContentItemLoaded(WebView view){}
    
    /**
     * Checks run in a set order. zzext commands come first. Then non-file URLs are refused while
     * offline. Then video, then YouTube, then any other link. A YouTube link ending in .mp4 goes
     * to VideoActivity because isAVideo is tested first.
     */
    protected void onLinkClick( String url ) {
        
        HashMap<String, String> data = CollectionsUtility.parseGetQuery(url);
        
        String ext = data.get("zzext");
        if( ext != null ) {
            if( "share".equalsIgnoreCase(ext) ) {
                if( !isNetworkActive() ) {
                    displayConnectionError();
                } else {
                    onShare();
                }
                
            } else if( "decrease_font".equalsIgnoreCase(ext) ) {
                // Check with WebView if we reached minimum font size
                contentView.loadUrl("javascript:alert(\"font:\"+lastFontSize())");
                setMinMaxFontSize(contentView);
                
            } else if( "increase_font".equalsIgnoreCase(ext) ) {
                // Check with WebView if we reached maximum font size
                contentView.loadUrl("javascript:alert(\"font:\"+lastFontSize())");
                setMinMaxFontSize(contentView);
            } else if( "save".equalsIgnoreCase(ext) ) {
                onSave();
            } else {
                onUnknownZZExt(ext, data, url);
            }
            
        } else if( !url.startsWith("file:") && !isNetworkActive() ) {
            
            displayConnectionError();
            
        } else if ( isAVideo(url) ) {
            // Appends fd=http with the right separator. "a.mp4" becomes "a.mp4?fd=http", and
            // "a.mp4?x=1" becomes "a.mp4?x=1&fd=http".
            String timeStamp = "fd=http";        
            if( url.indexOf("?") == -1 ) timeStamp = "?" + timeStamp;
            else timeStamp = "&" + timeStamp;
    
            url += timeStamp;
            Intent mediaIntent = new Intent(this, VideoActivity.class );
            mediaIntent.putExtra("extraVideoUrl", url );
            this.startActivity(mediaIntent);
            
        } else if (isAYouTubeVideo(url)) {
            url = getDesktopYoutubeURL(url, data);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Targets the YouTube app's activity by name. If it isn't installed, startActivity
            // throws and the browser chooser is used instead.
            intent.setClassName("com.google.android.youtube",
                    "com.google.android.youtube.WatchActivity");
            
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no youtube app, open it up in a browser
                Intent sintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(Intent.createChooser(sintent, "View link"));
            }

            Metrics.getInstance().restart();

        } else {
            // This is for regular web pages etc
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            Intent sintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(Intent.createChooser(sintent, "View link"));
        }
    }
    
    protected void onUnknownZZExt(String ext, HashMap<String, String> data, String url) {
        // NOOP
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt every time the menu opens, so next/prev and the font items follow the current
        // flags.
        menu.clear();
        makeOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
    
    protected void makeOptionsMenu(Menu menu) {
        
        if ( nextItemEnabled ) menu.add(0, MENU_NEXT, 1, "Next Article").setIcon(R.drawable.next_arrow);
        
        if ( prevItemEnabled ) menu.add(0, MENU_PREV, 0, "Prev Article").setIcon(R.drawable.prev_arrow);
        
        menu.add(0, MENU_SHARE, 2, "Share").setIcon(R.drawable.share);
        
        if( !isMinFontSize ) menu.add(0, MENU_FONT_SMALLER, 3, "Smaller Font").setIcon(R.drawable.font_smaller);
        if( !isMaxFontSize ) menu.add(0, MENU_FONT_BIGGER, 4, "Bigger Font").setIcon(R.drawable.font_bigger);
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        respondToOptionsMenu(item);
        return super.onOptionsItemSelected(item);
    }
    
    protected void respondToOptionsMenu( MenuItem item ) {
        switch (item.getItemId()) {
        case MENU_PREV:
            onSwipeRight();
            break;
        case MENU_NEXT:
            onSwipeLeft();
            break;
        case MENU_FONT_BIGGER:
            onFontBigger();
            break;
        case MENU_FONT_SMALLER:
            onFontSmaller();
            break;
        case MENU_SHARE:
            onShare();
            break;
        }
    }
    
    protected void onShare() { 
        SharingUtil share = new SharingUtil( this, this.sectionKey );
        share.onShare(item, detail);
    }
    
    protected void onFontBigger() {
        contentView.loadUrl("javascript:alert(\"font:\"+larger());");
        setMinMaxFontSize(contentView);
    }
    
    protected void onFontSmaller() {
        contentView.loadUrl("javascript:alert(\"font:\"+smaller());");
        setMinMaxFontSize(contentView);
    }
    
    protected void onSave() {
        // noop
    }
    
    
    /**
     * Swiping left moves forward: dir -1 becomes position + 1. The flipping flag ignores swipes
     * until onFlipDone clears it.
     */
    public void onSwipeLeft() {
        if( !flipping && nextItemEnabled ) {
            createNewContentView(-1);
        }
    }
    
    
    public void onSwipeRight() {
        if( !flipping && prevItemEnabled ) {
            createNewContentView( 1 );
        }
    }
    
    public void onSingleTapConfirmed(MotionEvent e) {
    }
    
    public void onDoubleTap(MotionEvent e) {
    }
    
    public void onContentViewScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // NOOP
    }
    
    protected void createNewContentView( int dir ) {
        flipping = true;
        // create a new flipper view with the new screen array, flip, and replace the contentView
        final WebView newContentView = generateWebView();
        configContentView(newContentView);
        
        // change the position
        int pos = 0;
        
        // dir -1 moves to the next article and dir 1 to the previous one. From position 3, dir -1
        // gives 4.
        pos = position + -dir;
        // Loads into the new view before the flip. position changes now, but contentView is only
        // swapped in onFlipDone.
        setPosition( pos, newContentView );
        
        // flip in new page
        animator = new ViewFlipperAnimator(this);
        animator.flipView(flipper, newContentView, contentView, (dir > 0) ? true : false );
    }
    
    protected WebView generateWebView() {
        // this is used to allow for a custom implementation
        return new WebView(this);
    }
    
    /**
     * The old view, already out of the flipper, has its clients detached and is destroyed here. v
     * becomes the view that later font and link calls use.
     */
    public void onFlipDone( View v ) {
        // Flip done
        destroyContentView(contentView);
        contentView = (WebView)v;
        animator = null;
        flipping = false;
    }
    
    /**
     * Messages take the form "key:value". Anything that doesn't split into exactly two parts is
     * ignored, so "log:a:b" is dropped. "font:24" saves 24, and a non-numeric font value is
     * ignored. Unknown keys are ignored too.
     */
    public void onJsAlert(String message) {
        // To be able to track the font size and whether we reached minimum or
        // maximum size we need to run on JS alert to set some values, since
        // we have access to them only within WebView.
        final String[] msg = message.split(":");
        if (msg.length == 2) {
            final String key = msg[0];
            if ("font".equalsIgnoreCase(key)) {
                try {
                    saveFontSize(Integer.parseInt(msg[1]));
                } catch (NumberFormatException e) {
                }
            } else if ("isMin".equalsIgnoreCase(key)) {
                log(TAG, "Is minimum font size? " + msg[1], Log.VERBOSE);
                isMinFontSize = Boolean.parseBoolean(msg[1]);
            } else if ("isMax".equalsIgnoreCase(key)) {
                log(TAG, "Is maximum font size? " + msg[1], Log.VERBOSE);
                isMaxFontSize = Boolean.parseBoolean(msg[1]);
            } else if ("log".equalsIgnoreCase(key)) {
                // This is a JS log entry, print it in LogCat.
                log(TAG, "JavaScript alert: " + msg[1], Log.VERBOSE);
            }
                
        }
    }
    
    protected void saveFontSize(int size) {
        log(TAG, "saveFontSize: " + size, Log.VERBOSE);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFS_FONT_SIZE, size);
        // commit writes synchronously, so the size survives the next launch and is restored in
        // onSuccessfulCreate.
        edit.commit();
        
        currentFontSize = size;
    }
    
    /**
     * Results arrive later through onJsAlert. Until then the isMin/isMax flags keep their earlier
     * values.
     */
    protected void setMinMaxFontSize(WebView view) {
        // Load values in via JavaScript.
        view.loadUrl("javascript:alert(\"isMin:\"+isMin());");
        view.loadUrl("javascript:alert(\"isMax:\"+isMax());");
    }
    
    protected void onWebviewTouch(MotionEvent event) {
        // Give gesture detector a chance to detect user swiping
        detector.onTouch(event);
    }
    
    public interface OptionsMenuFormatter {
        
        public boolean onCreateOptionsMenu(Menu menu);
        
        public boolean onPrepareOptionsMenu(Menu menu);
    }
    
    protected static class ContentWebClient extends WebViewClient {
        
        private final WeakReference<ContentItemDetailActivity> ref;
        
        public ContentWebClient(ContentItemDetailActivity activity) {
            ref = new WeakReference<ContentItemDetailActivity>(activity);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL stops the WebView from navigating itself. All links go
            // through onLinkClick.
            ref.get().onLinkClick(url);
            // Activity handles links
            return true;
        }
        
        @Override
        public void onPageFinished(WebView webview, String url) {
            
            // Restore the text size.
            if ( ref.get().currentFontSize > 2 ) {
                webview.loadUrl("javascript:alert(\"font:\"+reset(" + ref.get().currentFontSize + "))");
            }
            
            // Check with WebView if we reached mimimum or maximum font size
            ref.get().setMinMaxFontSize(webview);
            
            ref.get().onContentItemLoaded( webview );
        }
    }
    
    protected static class AlertInterceptClient extends WebChromeClient {
        
        private WeakReference<ContentItemDetailActivity> ref;
        
        public AlertInterceptClient( ContentItemDetailActivity activity ) {
            ref = new WeakReference<ContentItemDetailActivity>(activity);
        }
        
        @Override
        public boolean onJsAlert(
                WebView view, String url, String message, JsResult result) {
            ref.get().onJsAlert(message);
            // Confirming and returning true lets the page's alert() return without a dialog being
            // shown.
            result.confirm();
            return true;
        }
        
    }
    
    protected static class WebViewTouchListener implements View.OnTouchListener {
        
        private WeakReference<ContentItemDetailActivity> ref;
        
        public WebViewTouchListener( ContentItemDetailActivity activity ) {
            ref = new WeakReference<ContentItemDetailActivity>(activity);
        }
        
        public boolean onTouch(View v, MotionEvent event) {
            ref.get().onWebviewTouch(event);
            // Returning false leaves the touch to the WebView for scrolling. The gesture detector
            // only observes it.
            return false;
        }
    }
    
}
