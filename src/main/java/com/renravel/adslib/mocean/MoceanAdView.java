package com.renravel.adslib.mocean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.adserver.adview.AdServerView;
import com.adserver.adview.AdServerViewCore;
import com.renravel.adslib.AdManager;
import com.renravel.adslib.AdManagerAbstractor;
import com.renravel.adslib.BrandBlastWebViewActivity;
import com.renravel.adslib.HttpRedirectResolver;
import com.renravel.adslib.Initable;
import com.renravel.adslib.R;
import com.renravel.adslib.VideoActivity;
import com.renravel.adslib.utilities.Generic;
import com.renravel.adslib.utilities.OnInitListener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class provides a foundational UI class for MOCEAN ad views. Each ad type (banner,  app wall,
 * full screen, etc.) extends this ad view framework to ensure each ad behaves according to it's specs
 * and has similar properties/parameters.
 */
public abstract class MoceanAdView extends ViewGroup implements Initable {
    
    private static final String TAG = "MoceanAdView";
    
    /**
     * Read only when init builds a new AdServerView, so a change reaches only ads created after
     * it.
     */
    private static int sDefaultLogLevel = 3;
    
    /**
     * The platform-specific ad view which to which this class extends.
     */
    protected AdServerView ad;

    /**
     * Supply this ad view with the parameters required in order to connect to and return data from
     * MOCEAN's servers.
     */
    protected HashMap<?, ?> config;

    /**
     * A value used to determine if the ad server has returned an ad or not.
     */
    protected boolean callTimeout;

    /**
     * The callback to be called in order to provide information on whether the ad request was successful or not.
     */
    protected OnAdLoadResultListener onAdLoadResultListener;

    private TextView previewText;

    /**
     * Callback used to provide information regarding whether an ad was returned from the server.
     *
     */
    public static interface OnAdLoadResultListener {
        /**
         * Called in the event that an ad is successfully returned from the ad server.
         */
        void onSuccess();
        
        /**
         * Called in the event that an ad was not successfully returned from the ad server.
         * @param message An explanation of why an ad was not successfully returned from the ad server.
         */
        void onFailure( String message );
    }
    
    /**
     * Guards close so unregisterAd runs at most once, whether close is called directly or from
     * finalize.
     */
    protected boolean mClosed = false;

    /**
     * The code of the ad section from which this ad should pull data.
     */
    protected String sectionName;

    protected AdParams adParams;
    protected static final int EDIT_BACKGROUND_COLOR = 0xFF666666;
    /**
     * Both placeholders are replaced throughout the resolved click URL in onAdRedirectResolved
     * before it is dispatched.
     */
    protected static final String UDID_REPLACEMENT_STRING = "__UDID__";
    protected static final String FROMAPP_REPLACEMENT_STRING = "__FROMAPP__";
    /**
     * The download error handler ignores this message, as it does null or empty ones, and leaves
     * any failure report to the timeout check.
     */
    protected static final String MOCEAN_ERROR_EMPTY_RESPONSE = "empty server response";
    protected static final String MOCEAN_ERROR_INVALID_PARAMS = "invalid params";
    /**
     * Delay of the single timeout check scheduled by init, in milliseconds: 10,000 ms is 10
     * seconds.
     */
    protected static final int AD_TIMEOUT = 1000 * 10;

    /**
     * The current screen width in pixels.
     */
    protected int screenWidth;

    /**
     * The current screen height in pixels.
     */
    protected int screenHeight;

    /**
     * The current screen density as expressed by Android. It represents a multiplier needed to
     * convert density-independent pixels (dp) into pixels (px) for the current physical device.
     */
    protected float screenDensity;
    protected int previewWidth;
    protected int previewHeight;
    /**
     * Cancelled in onDetachedFromWindow, and a cancelled java.util.Timer accepts no new tasks.
     */
    protected Timer timeoutTimer;
    /**
     * Measure, layout and draw all go through this field, so it must be non-null before the first
     * measure pass. setup sets it in edit mode, and onSetup must set it otherwise.
     */
    protected DrawingBehavior currentBehavior;
    protected OnAnimationEndListener animationEndListener;
    
    /**
     * Sets the default logging level of all MOCEAN ads. Only takes effect when creating 
     * subsequent MOCEAN ad views. This has no effect on already initiated MOCEAN ad views.
     *
     * @param logLevel One of {@link AdServerViewCore#LOG_DEBUG}, {@link AdServerViewCore#LOG_INFO},
     * {@link AdServerViewCore#LOG_WARNING}, {@link AdServerViewCore#LOG_ERROR}.
     * {@link AdServerViewCore#LOG_ASSERT}, or {@link AdServerViewCore#LOG_SILENT}
     *
     */
    public static void setDefaultLogLevel( int logLevel ) {
        sDefaultLogLevel = logLevel;
    }
    
    /**
     * Instantiates a new MoceanAdView when constructed in code (not XML).
     *
     */
    public MoceanAdView(Context context) {
        super(context);
        // callTimeout starts true so the timeout check reports failure unless onAdLoadSuccess, or
        // a download error that reports its own failure, clears it first.
        timeoutTimer = new Timer();
        callTimeout = true;
        setup(null);
    }

    /**
     *Instantiates a new MoceanAdView when constructed from a layout.
     *
     * @param context The context of the calling activity.
     * @param attrs An object passed into the view from either an XML file or a calling class.
     */
    public MoceanAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        timeoutTimer = new Timer();
        callTimeout = true;
        // Attributes are parsed before setup so a section from XML is already in place when
        // onSetup runs.
        parseAttrs( attrs );
        setup( null );
    }

    /**
     * Instantiates a new MoceanAdView when constructed from a layout with a styele
     *
     * @param context
     * @param attrs
     * @param defStyle Default style.
     */
    public MoceanAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        timeoutTimer = new Timer();
        callTimeout = true;
        parseAttrs( attrs );
        setup( null );
    }

    /**
     * Instantiates a new MoceanAdView when a previous ad view has been removed from the view hierarchy.
     *
     * @param context
     * @param reusedAd
     */
    public MoceanAdView(Context context, AdServerView reusedAd) {
        super(context);
        timeoutTimer = new Timer();
        callTimeout = true;
        // setup stores reusedAd in adParams, and createAd uses it instead of building a new
        // AdServerView.
        setup(reusedAd);
    }

    protected void parseAttrs( AttributeSet attrs ) {
        // Index 0 is the first attribute of the MoceanAdView styleable. A missing value leaves
        // sectionName unchanged.
        TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.MoceanAdView );
        String section = a.getString( 0 );
        if ( section != null ) {
            Log.d( TAG, "Ad section:" + section );
            sectionName = section;
        }
        a.recycle();
    }

    /**
     * 
     * @param context The current context in which this ad is being executed
     * @param anchor The view that should be used as an anchor for new ads being inserted. Note: If
     * the anchor is a MOCEAN ad view, the view assumed to actually contain the ad (rather than any
     * other ads) may vary.
     * @param parentLayout The view group, assumed to be a RelativeLayout, to which the fallback ad should be added
     * @param adClass The MoceanAd class that should be added in its place
     */
    public void initializeFallbackAd(final Context context, final View anchor, final ViewGroup parentLayout, final Class<? extends MoceanAdView> adClass) {
        // Any missing argument returns before the listener is replaced, so failures still reach
        // the previous listener.
        if ( context == null ) {
            return;
        }
        
        if ( parentLayout == null ) {
            return;
        }
        
        if( adClass == null ) {
            return;
        }
        
        // if we have null as our anchor param, just inject ourself as the anchor param
        final View fallbackAnchor = anchor == null ? this : anchor;
        final MoceanAdView previousAd = this;
        
        // Replaces any current listener. A later setOnAdLoadResultListener call removes this
        // fallback handling.
        this.setOnAdLoadResultListener( new OnAdLoadResultListener() {
            
            @Override
            public void onSuccess() {
                Log.d( TAG, "Ad success" );
            }
            
            @Override
            public void onFailure( String message ) {
                Log.d( TAG, "Ad failure; requesting a fallback ad (via initializeFallbackAd)" );
                // onFailure can arrive on the Timer thread from the timeout task, so the swap is
                // posted to the main looper.
                Handler handler = new Handler( Looper.getMainLooper() );
                handler.post( new Runnable() {

                    @Override
                    public void run() {
                        AdManager.getInstance().unregisterAd( previousAd );
                        // The fallback uses this view's section name, read when the swap runs, not
                        // when the listener was installed.
                        AdManager.getInstance().initNewAd(parentLayout, adClass, fallbackAnchor, context, getSectionName());
                    }
                    
                });
            }
        } );
    }
    
    /**
     * Used to get the ad type, but keeping the member function protected.
     * 
     */
    public AdManager.MoceanAdType getAdTypePublic() {
        return getAdType();
    }
    
    /**
     * Runs from every constructor, inside the MoceanAdView constructor, so subclass field
     * initializers have not run yet when calculatePreviewDimensions and onSetup execute. A
     * subclass field set there must not carry its own initializer, or that initializer overwrites
     * the value afterwards.
     */
    protected final void setup(AdServerView reusedAd) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        screenDensity = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d(TAG, String.format("Setting density %1$f, width %2$d, & height %3$d", screenDensity, screenWidth, screenHeight));
        Log.d(TAG, String.format("View width %1$d, height %2$d", this.getWidth(), this.getHeight()  ) );        
        adParams = new AdParams();
        adParams.reusedAd = reusedAd;
        calculatePreviewDimensions();

        // In the layout editor no ad is created. The view takes the preview size and shows its
        // class name.
        if (isInEditMode()) {
            setBackgroundColor(0xaaaaaaaa);

            currentBehavior = new DrawingBehavior() {

                @Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    onPreviewMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                @Override
                public void onLayout(boolean changed, int l, int t, int r, int b) {
                    onPreviewLayout(changed, l, t, r, b);
                }

                @Override
                public void onDraw(Canvas canvas) {

                }

            };

            TextView editText = new TextView(getContext());
            editText.setText(getClass().getName());
            editText.setTextColor(0xFF000000);
            addView(editText);
            previewText = editText;
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            // Hidden until init makes it visible.
            setVisibility(View.GONE);
            // Registration depends on a manager being present. close unregisters through
            // AdManager.getInstance() either way.
            if (AdManagerAbstractor.manager != null) {
                AdManagerAbstractor.manager.registerAd(this);
            }

            onSetup();
        }
    }

    protected abstract AdManager.MoceanAdType getAdType();

    /**
     * Configures the ad view in preparation of making a server request. This allows you to create
     * handlers/bindings to allow action based off of the state of the server request.
     * 
     * @param listener Allows you to add additional initialization onto the ad during instantiation.
     * @see {@link OnInitListener}
     */
    public void init(OnInitListener listener) {
        // The first call builds and adds the AdServerView, and later calls only refresh it.
        // Exceptions are logged and passed to onAdLoadError, but not to the listener.
        try {
            //The ad doesn't currently exist from the server
            if(ad == null){
                Log.d( TAG, "ad = null" );
                // A null config reports failure and returns before setVisibility, so the view
                // stays GONE.
                config = AdManager.getInstance().configForSection(getAdType(), sectionName);
                if( config == null ) {
                    this.onAdLoadError("Config is null");
                    this.onAdLoadResultListenerFailure( "Config is null" );
                    return;
                }
                
                //Instantiate and return new ad from server
                createAd(adParams);

                // The listener runs after createAd, so ad is non-null, but before addView.
                if(listener != null)
                    listener.onInit();

                //Sets the interval for updating the ad view (disabled)
                ad.setUpdateTime(0);
                ad.setLogLevel(sDefaultLogLevel);
                addView(ad);


                // One-shot check 10 s after the first init. If no load reached 100% by then,
                // failure is reported on the Timer thread.
                timeoutTimer.schedule( new TimerTask() {

                    @Override
                    public void run() {
                        Log.d(TAG,  "Running timeout check - call timeout? " + String.valueOf( callTimeout ) );
                        if ( callTimeout ) {
                            MoceanAdView.this.onAdLoadError( "Timeout reached; unable to launch ads" );
                            MoceanAdView.this.onAdLoadResultListenerFailure( "Timeout reached; unable to launch ads" );
                        }
                    }
                }, AD_TIMEOUT /* Timeout after 10 seconds of waiting for ads */ );
            }else{
                //Ad has been found, update ad data with new server request
                Log.d( TAG, "init: updateAd" );
                updateWithCacheBusting();
            }

            // Reached on both paths, but not after a null config or an exception.
            setVisibility(View.VISIBLE);
        }catch (Exception e) {
            Log.d(TAG, "Problem configuring ad:", e);
            onAdLoadError(e.getMessage());
        }
    }

    /**
     * Reloads the ad on which this function is being called. Assumes the ad has been loaded
     * successfully from the MOCEAN server. Prevents caching as well, forcing a refetching of
     * the data from MOCEAN's ad servers.
     */
    public void updateWithCacheBusting() {
        Log.d( TAG, "updateWithCacheBusting" );
        if (ad != null) {
            ad.setBackgroundColor(Color.TRANSPARENT);
            // Rebuilds the custom parameters so "cb" gets a fresh random value and each request
            // differs from the last.
            setCustomParams();
            update();
        }
    }
    
    /**
     * Requires ad to be non-null. Hashtable rejects null values, so a null section name, version
     * or package name makes put throw NullPointerException.
     */
    protected void setCustomParams() {
        Hashtable<String,String> customParams = new Hashtable<String, String>();
        customParams.put("section", this.sectionName);
        customParams.put("adlib", AdManager.AD3_BRIDGE_VERSION);
        customParams.put("appname", AdManager.getInstance().packageName);
        customParams.put("cb", String.valueOf(Generic.getRandomInt()));
        
        ad.setCustomParameters(customParams);
    }

    /**
     * config must contain SiteId and ZoneId whose string forms parse as int. Otherwise the
     * exception propagates to init's catch.
     */
    protected void createAd(AdParams params) {
        Log.d(TAG, "createAd");
        ad = (params.reusedAd == null) ? new AdServerView(getContext()) : params.reusedAd;
        ad.setSite(Integer.parseInt(config.get("SiteId").toString()));
        ad.setZone(Integer.parseInt(config.get("ZoneId").toString()));
        ad.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        ad.setLocationDetection(AdManager.getInstance().useLocation());
        
        // Initial scale is a percentage: density 1.5 gives 150 and density 2.0 gives 200, so
        // content keeps its dp size.
        float scaleFactor = 100;
        int initialScale = (int) (screenDensity * scaleFactor);
        ad.setInitialScale(initialScale);
        
        ad.getSettings().setSupportZoom(true);
        ad.setVerticalScrollBarEnabled(false);
        ad.setHorizontalScrollBarEnabled(false);
        
        ad.setBackgroundColor(Color.TRANSPARENT);
        
        setCustomParams();
        
        // The drawable is looked up in the library package first, then in the host app's package.
        // An identifier of 0 means not found, and then no default image is set.
        Object offlineAdImage = config.get("OfflineAdImage");
        if(!(this instanceof RichMediaAdView) && offlineAdImage != null){//Only set the default image if not a RichMedia ad and is part of the config
            String defaultImageName = offlineAdImage.toString();
            int defaultImage = getContext().getResources().getIdentifier(defaultImageName, "drawable", "com.renravel.adslib");
            if(defaultImage == 0){
                defaultImage = getContext().getResources().getIdentifier(defaultImageName, "drawable", getContext().getPackageName());
            }
            if(defaultImage != 0){//If that drawable exists
                ad.setDefaultImage(defaultImage);
            }
        }
    	try{
    		TelephonyManager manager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
            ad.setCarrier(manager.getNetworkOperatorName());
    	} catch (Exception e) {
    		//carrier is optional; ignore failures
    	}

        ad.setOnAdDownload(new AdServerViewCore.OnAdDownload() {

            @Override
            public void begin(AdServerView adView) {
                Log.d(TAG, "Begin downloading ad");
            }

            @Override
            public void end(AdServerView adView) {
                Log.d(TAG, "End downloading ad");
            }

            @Override
            public void error(AdServerView adView, String errorStr) {
                Log.d(TAG, "Error downloading ad: " + errorStr);
                // Ignored errors do not reach the listener, and the timeout check still fires if
                // no success arrives.
                if ( errorStr == null || errorStr.length() == 0 || errorStr.equals( MOCEAN_ERROR_EMPTY_RESPONSE ) ) {
                    return;
                }
                MoceanAdView.this.onAdLoadError( errorStr );
                // Reported here, so the timeout check must not report it again.
                MoceanAdView.this.callTimeout = false;
                MoceanAdView.this.onAdLoadResultListenerFailure( "Unable to fetch ad: " + errorStr );
            }
        });

        ad.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "Ad load progress: " + newProgress);
                // 100 is the end of a page load. After the client is swapped, further progress
                // events no longer reach onAdLoadSuccess.
                if( newProgress == 100 ) {
                    //Replace this progress watcher with a plain WebChromeClient
                    ad.setWebChromeClient(new WebChromeClient());

                    // Handle success of the new webview
                    onAdLoadSuccess();
                }
            }
        });

        ad.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes move events so the ad cannot be dragged or scrolled.
                // Taps still reach the WebView.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        //Handle ad click event
        ad.setOnAdClickListener(new AdServerViewCore.OnAdClickListener() {

            @Override
            public void click(AdServerView adView, String url) {
                Log.d(TAG, "Ad click; url: " + url);


                // The click URL is followed through redirects, and the handler receives the final
                // Uri.
                HttpRedirectResolver redirector = new HttpRedirectResolver( Uri.parse( url ) );
                redirector.setOnRedirectListener( new HttpRedirectResolver.OnRedirectListener() {
                    
                    @Override
                    public void onRedirect( Uri uri ) {
                        onAdRedirectResolved(uri);
                    }
                });
                
                redirector.execute();
            }
        });
    }

    /**
     * Marks this ad view as closed and unregisters it from the {@link AdManager}. Has no effect
     * if the ad view has already been closed.
     */
    @Override
    public void close() {
        if (!this.mClosed) {
            this.mClosed = true;
            Log.d( TAG, "close, section = " + this.getSectionName() + ", type = " + this.getAdType().key );
            AdManager.getInstance().unregisterAd(this);
        }
    }

    /**
     * Runs on the finalizer thread, so unregisterAd may be called off the main thread. mClosed
     * skips the call if close already ran.
     */
    @Override
    public void finalize() {
        Log.d( TAG, "finalize, section = " + this.getSectionName() + ", type = " + this.getAdType().key );
        this.close();
    }

    /**
     * Handles detachment of the view from the current view hierarchy. This should automatically be
     * called when the parent view group has decided it wants to remove the ad view.
     * 
     * Also cancels the pending ad timeout check.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timeoutTimer != null) {
            // Cancelling drops the pending timeout task, so a detached view reports no timeout
            // failure.
            timeoutTimer.purge();
            timeoutTimer.cancel();
        }
    }
    
    protected void onAdLoadSuccess() {
        Log.d( TAG, "onAdLoadSuccess");
        // Clearing the flag makes the pending timeout check a no-op.
        this.callTimeout = false;
        onAdLoadResultSuccess();
    }
    
    protected void onAdLoadError( String errorString ) {
        Log.d(TAG, "onAdLoadError: " + errorString);
        // Leaves the timeout check armed, so it still reports failure when it fires.
        this.callTimeout = true;
    }

    private void onAdLoadResultListenerFailure(String errorMessage) {
        if ( onAdLoadResultListener != null ) {
            onAdLoadResultListener.onFailure( errorMessage );
        }
    }
    
    private void onAdLoadResultSuccess() {
        if ( onAdLoadResultListener != null ) {
            onAdLoadResultListener.onSuccess();
        }
    }
    
    /**
     * Parses the url of the ad after the server returns data.
     * 
     * @param adUrl The url provided by the ad server. This is not the url to which the ad is linking.
     */
    protected void onAdRedirectResolved(Uri adUrl) {
        // A URI without a scheme, or a null placeholder value from AdManager, throws inside this
        // try. Such clicks are only logged.
        try {

            String scheme = adUrl.getScheme();
            String urlString = adUrl.toString();

            urlString = urlString.replace(UDID_REPLACEMENT_STRING, AdManager.getInstance().getUdid());
            urlString = urlString.replace(FROMAPP_REPLACEMENT_STRING, AdManager.getInstance().packageName);

            // Comparisons are case-sensitive, and unlisted schemes are ignored. The Activity casts
            // require the view's context to be an Activity; otherwise the click is only logged.
            if (scheme.equals("http")) {
                Intent intent = new Intent(this.getContext(), BrandBlastWebViewActivity.class);
                intent.putExtra(BrandBlastWebViewActivity.URL_KEY, urlString);
                intent.putExtra(BrandBlastWebViewActivity.NAVIGABLE_KEY, true);
                ((Activity) this.getContext()).startActivityForResult(intent, 10);
            } else if (scheme.equals("zzbrowser")) {
                String redirectUrl = urlString.replace("zzbrowser", "http");
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                this.getContext().startActivity(Intent.createChooser(intent, "View Link"));
            } else if (scheme.equals("zzbrandblast")) {
                String redirectUrl = urlString.replace("zzbrandblast", "http");
                Intent intent = new Intent(this.getContext(), BrandBlastWebViewActivity.class);
                intent.putExtra(BrandBlastWebViewActivity.URL_KEY, redirectUrl);
                intent.putExtra(BrandBlastWebViewActivity.NAVIGABLE_KEY, true);
                ((Activity) this.getContext()).startActivityForResult(intent, 10);
            } else if (scheme.equals("zzvideo")) {
                String redirectUrl = urlString.replace("zzvideo", "http");
                Intent intent = new Intent(this.getContext(), VideoActivity.class);
                intent.putExtra(VideoActivity.EXTRA_VIDEO_URL, redirectUrl);
                ((Activity) this.getContext()).startActivityForResult(intent, 10);
            } else if (scheme.equals("mailto")) { // for direct email linking
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlString));
                ((Activity) this.getContext()).startActivityForResult(Intent.createChooser(intent, "View link"), 10);
            } else if (scheme.equals("tel")) { // for direct phone number dialing
                Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(urlString));
                ((Activity) this.getContext()).startActivityForResult(intent, 10);
            }

        } catch (Exception e) {
            Log.d(TAG, "Problem dealing with ad click:" , e);
        }
    }

    /**
     * Used to sets the section name of the ad. This is a secondary method used to adjust ads after
     * they have been constructed. Should only be used if the ad was not set when constructed.
     * 
     * @param sectionName The string representing the section code that can be found in your MOCEAN
     * dashboard.
     */
    public void setSectionName( String sectionName ) {
        this.sectionName = sectionName;
    }

    /**
     * Gets the section name of the ad.
     * 
     * @return The string representing the section code that can be found in your MOCEAN dashboard.
     */
    public String getSectionName() {
        return this.sectionName;
    }

    /**
     * Detaches the AdServerView so it can be passed to the reusedAd constructor of another view.
     * This view keeps its reference. Returns null if init never created an ad.
     */
    public AdServerView removeAd() {
        this.removeView(this.ad);
        return this.ad;
    }
    
    /**
     * Final so subclasses change drawing by swapping currentBehavior rather than by overriding.
     */
    protected final void onDraw(Canvas canvas) {
        currentBehavior.onDraw(canvas);
    }
    
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        currentBehavior.onLayout(changed, l, t, r, b);
        if( changed ) {
            Log.d( TAG, "new layout (" + l + ", " + t + ", " + r + ", " + b + ")" );
        }
    }
    
    @Override
    protected final void onAnimationEnd() {
        if( animationEndListener != null ) {
            animationEndListener.onAnimationEnd();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d( TAG,"widthSpec width: " + MeasureSpec.getSize(widthMeasureSpec) + " heightSpec height: " + MeasureSpec.getSize(heightMeasureSpec) );
        currentBehavior.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void onPreviewMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and takes the fixed preview size.
        setMeasuredDimension(previewWidth, previewHeight);
    }

    private void onPreviewLayout(boolean changed, int l, int t, int r, int b) {
        // previewText exists only in edit mode, the only mode that installs this behavior.
        previewText.layout(0, 0, previewWidth, previewHeight);
    }
    
    /**
     * Called during construction, before onSetup. Must set previewWidth and previewHeight.
     */
    protected abstract void calculatePreviewDimensions();

    /**
     * This function hosts the setup of all classes that extend it. In order avoid reposting all the code
     * in your ad view class constructor, post your non constructor needs in this function.
     */
    protected abstract void onSetup();

    /**
     * A function to add ad-specific data to the server request Sample usage:
     * 
     * <pre class="code">
     * <code class="java">
     * banner.setKeywords(&quot;news,sports,baseball,nytimes,espn&quot;);
     * banner.update();
     * </code>
     * </pre>
     * 
     * @param keyword Comma separated list of keywords without spaces
     */
    public void setKeywords(String keyword) {
        // Requires init to have created ad first.
        ad.setKeywords(keyword);
    }

    /**
     * Sends a request to MOCEAN's ad servers to bridge new data from the specified section. To give
     * specific section data. Sample usage:
     * 
     * <pre class="code">
     * <code class="java">
     * banner.update();
     * </code>
     * </pre>
     */
    public void update() {
        // Requires init to have created ad first.
        ad.update();
    }
    
    protected interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Sets the firing behavior of a listener that determines whether or not a successful ad was recieved.
     *
     * @param onAdLoadResultListener The {@link OnAdLoadResultListener} that's called upon when ad loading is complete.
     */
    public void setOnAdLoadResultListener(OnAdLoadResultListener onAdLoadResultListener) {
        // Replaces the fallback listener installed by initializeFallbackAd.
        this.onAdLoadResultListener = onAdLoadResultListener;
    }

    /**
     * Gets the current listener in charge of firing upon observing that a request to the MOCEAN ad server has completed.
     * 
     * @return The current {@link OnAdLoadResultListener}.
     */
    public OnAdLoadResultListener getOnAdLoadResultListener() {
        return onAdLoadResultListener;
    }
    
    protected interface DrawingBehavior {
        void onMeasure( int widthMeasureSpec, int heightMeasureSpec ); 
        void onLayout(boolean changed, int l, int t, int r, int b);
        void onDraw( Canvas canvas );
    }
    
    /**
     * A null reusedAd makes createAd build a new AdServerView.
     */
    protected class AdParams {
        protected AdServerView reusedAd;
    }
}
