/*
 * Handles ad requests from the web layer: openAdLink follows an ad URL's HTTP redirects and opens
 * the final target, and getAdConfig answers a request with a merged map of ad parameters.
 * HttpRedirectResolver resolves the target asynchronously, and its listener hands it to
 * onAdRedirectResolved, which picks an in-app web view, an external chooser or a video player by
 * scheme. getAdConfig layers config defaults, per-type defaults and device values. It then adds a
 * section and keywords taken from the content item the web view is showing, via
 * setKeywordsTagsSection and getKeywordsOrTagsFromItems.
 */
package com.renravel.killerbunny.commands;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.renravel.adslib.BrandBlastWebViewActivity;
import com.renravel.adslib.HttpRedirectResolver;
import com.renravel.adslib.VideoActivity;
import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.utilities.Generic;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.MissingArgumentException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class AdCommand extends Command
{
	private static final String TAG = "AdCommand";
	
    // --------------------------------------------------------------------------
    public void openAdLink( HashMap<String, Object> args )
            throws MissingArgumentException
    {
    	// url is the only argument; the method returns before any redirect is followed, sends
    	// nothing back to the web, and its outcome shows only as the activity that opens.
    	String url = (String)args.get("url");
    	
    	if ( url == null || url.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: url" );
    	}
    	
    	// Each call builds its own resolver, and the listener is set before execute() so the
    	// resolved target can be delivered.
    	HttpRedirectResolver resolver = new HttpRedirectResolver( Uri.parse( url ) );
    	resolver.setOnRedirectListener( new HttpRedirectResolver.OnRedirectListener()
		{
			@Override
			public void onRedirect(Uri target)
			{
				onAdRedirectResolved(target);
			}	
		} );
    	resolver.execute();
    }
    
    // --------------------------------------------------------------------------
    public void getAdConfig( HashMap<String, Object> args )
    			throws MissingArgumentException, UnsupportedEncodingException
    {    	 
    	// All three arguments are required: requestId routes the answer to the waiting web
    	// callback, adArea is the fallback content key, and adType selects the config section
    	// named adType plus "Type", e.g. adType Banner reads BannerType.
    	String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	}
    	
    	String adArea = (String)args.get("adArea");
    	if ( adArea == null || adArea.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: adArea" );
    	}
    	
    	String adType = (String)args.get("adType");
    	if ( adType == null || adType.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: adType" );
    	}
     	
    	// The Advertising section wins; AndroidAdvertising is read only when Advertising is
    	// absent.
    	HashMap<?, ?> advertisingConfig = (HashMap<?, ?>) ConfigManager.getInstance().hashmapForKey("Advertising");
    	if ( advertisingConfig == null )
    	{
    		advertisingConfig = (HashMap<?, ?>) ConfigManager.getInstance().hashmapForKey("AndroidAdvertising");
    	}

    	if ( advertisingConfig == null )
    	{
    		// With neither section present nothing is sent, so the web callback for requestId gets
    		// no answer.
    		Log.w( TAG, "No config found for ads" );
    	}
    	else
    	{
    		@SuppressWarnings("unchecked")
			HashMap<String, Object> advertisingDefaults = new HashMap<String, Object>((HashMap<String, Object>)advertisingConfig.get("Defaults"));
    		
    		@SuppressWarnings("unchecked")
			HashMap<String, Object> advertisingConfigForAdType = (HashMap<String, Object>)advertisingConfig.get(adType + "Type");
    		
    		@SuppressWarnings("unchecked")
			HashMap<String, Object> adTypeDefaults = (advertisingConfigForAdType == null) ? null : (HashMap<String, Object>)advertisingConfigForAdType.get("Defaults");
    		
    		// Merge order sets precedence: type defaults override global defaults here, and the
    		// device params below override both. A type without a section keeps the global defaults.
    		if ( adTypeDefaults != null )
    			advertisingDefaults.putAll(adTypeDefaults);
    		
    		HashMap<String, Object> additionalParams = new HashMap<String, Object>();
    		// Device and request values sent in every answer; latitude, longitude, min_size and
    		// max_size are fixed zeros and adlib is always 3.0.
    		additionalParams.put( "appname", getActivity().getApplication().getPackageName() );
    		// scale is the display density factor, e.g. 2.0 on a screen with twice the baseline
    		// pixel density.
    		additionalParams.put( "scale", Generic.getDisplayMetrics( getActivity() ).density );
    		additionalParams.put( "latitude", 0 );
    		additionalParams.put( "longitude", 0 );
    		additionalParams.put( "adlib", 3.0 );
    		additionalParams.put( "carrier", Generic.getCarrier(getActivity()) );
    		additionalParams.put( "min_size", 0 );
    		additionalParams.put( "max_size", 0 );
    		
    		// A fresh value from Generic.getRandomInt on every call, sent as cb.
    		int rand = Generic.getRandomInt();
    		additionalParams.put( "cb", rand );    		
    		
    		//for keywords, tags and section only            		    		
    		setKeywordsTagsSection( additionalParams, adArea );       		

    		// Logged before the merge, so the log shows the device values plus section and
    		// keywords but not the config defaults.
    		Log.d( TAG, "Additional params map: " + getGsonParser().toJson( additionalParams ) );
    		
    		// Added last, so a config default with the same name as a device key, e.g. carrier, is
    		// replaced by the device value.
    		advertisingDefaults.putAll(additionalParams);
    		sendObjectToWeb( "AdCommand.getAdConfig", callbackId, advertisingDefaults );
    	}
    }
    
    // --------------------------------------------------------------------------
    private void setKeywordsTagsSection( HashMap<String, Object> additionalParams, String adArea )
    {
    	// Reaching the database requires the application context to be a RenravelApplicationBase.
    	DatabaseManager dbm = ((RenravelApplicationBase)getActivity().getApplicationContext()).getDatabaseManager();
   		DetailItem currentDetailItem;
   		DetailItem currentRootParent;

   		try
   		{
	   		//need to extract the digest, id or key parameter in the url
	   		Uri currentUri = Uri.parse( getWebView().getUrl() );
	   		// Only the first query parameter present is used, in the order digest, id, key, e.g. a
	   		// URL ending in ?id=42&key=news looks up primary key 42 and ignores key.
	   		if ( currentUri.getQueryParameter("digest") != null )
	   		{
	   			currentDetailItem = ContentDAO.findDetailItemByDigest( currentUri.getQueryParameter("digest"), dbm );
	   			// For digest and id the section is the parent item's app unique key.
	   			currentRootParent = ContentDAO.findDetailItemByPk( currentDetailItem.getParentFk(), dbm );
	   			additionalParams.put( "section", currentRootParent.getAppUniqueKey() );
	   			String kw = getKeywordsOrTagsFromItems( currentDetailItem, currentRootParent );
	   			if ( kw != null )
	   				additionalParams.put( "keywords", kw );
	   		}
	   		else if ( currentUri.getQueryParameter("id") != null )
	   		{
	   			currentDetailItem = ContentDAO.findDetailItemByPk( Integer.parseInt(currentUri.getQueryParameter("id")), dbm );
	   			currentRootParent = ContentDAO.findDetailItemByPk( currentDetailItem.getParentFk(), dbm );
	   			additionalParams.put( "section", currentRootParent.getAppUniqueKey() );
	   			String kw = getKeywordsOrTagsFromItems( currentDetailItem, currentRootParent );
	   			if ( kw != null )
	   				additionalParams.put( "keywords", kw );
	   		}
	   		else if ( currentUri.getQueryParameter("key") != null )
	   		{
	   			currentDetailItem = ContentDAO.findDetailItemByKey( currentUri.getQueryParameter("key"), dbm );
	   			currentRootParent = ContentDAO.findDetailItemByPk( currentDetailItem.getParentFk(), dbm );
	   			// Here section is the found item's own key, not its parent's.
	   			additionalParams.put( "section", currentDetailItem.getAppUniqueKey() );  
	   			String kw = getKeywordsOrTagsFromItems( currentDetailItem, currentRootParent );
	   			if ( kw != null )
	   				additionalParams.put( "keywords", kw );
	   		}
	   		else
	   		{
	    		//we dont have a detail item to info, just need to make section = root for keywords and tags
	    		additionalParams.put( "section", "root" );
	   		}
	   	}
   		catch(Exception e)
   		{
   			// Any exception above, such as a non-numeric id or a lookup that returns no item,
   			// lands here, and the section and keywords come from the item whose key is adArea and
   			// its parent.
   			currentDetailItem = ContentDAO.findDetailItemByKey( adArea, dbm );
   			currentRootParent = ContentDAO.findDetailItemByPk( currentDetailItem.getParentFk(), dbm );
   			additionalParams.put( "section", currentDetailItem.getAppUniqueKey() );  
   			String kw = getKeywordsOrTagsFromItems( currentDetailItem, currentRootParent );
   			if ( kw != null )
   				additionalParams.put( "keywords", kw );
   		}
    }
    
    // --------------------------------------------------------------------------
    private String getKeywordsOrTagsFromItems( DetailItem currentDetailItem, DetailItem currentParent )
    {
    	// Returns keywords when the item or its parent has any, otherwise tags, otherwise null;
    	// item values come first and parent values follow after a comma, and either item may be
    	// null.
    	String keywordsKey = null;
		String keywordsTags = null;
		String returnString = null;
		
		String item_kw = null;
		String item_tags = null;
		String parent_kw = null;
		String parent_tags = null;
		
		if ( currentDetailItem != null )
		{
			item_kw = currentDetailItem.getKeywords();
			item_tags = currentDetailItem.getTags();
		}
		
		if ( currentParent != null )
		{
			parent_kw = currentParent.getKeywords();
			parent_tags = currentParent.getTags();;
		}
		
		if ( item_kw == null && 
				item_tags == null &&
				parent_kw == null &&
				parent_tags == null )
		{
			// With nothing found the caller leaves keywords unset.
			return returnString;
		}
		
		// Tags are used only when neither item has keywords, e.g. item tags a and parent tags b
		// give "a,b", and no item tags with parent tags b give "b".
		if ( item_kw == null && parent_kw == null )
		{
			if ( item_tags != null && parent_tags != null )
			{
				item_tags += ( "," + parent_tags );
			}
			else if (item_tags == null && parent_tags != null )
			{
				item_tags = parent_tags;
			}
			keywordsTags = item_tags;
		}
		
		// Keywords, when present, replace tags entirely, e.g. item keywords x, no parent keywords
		// and item tags t give "x".
		if ( item_kw != null || parent_kw != null )
		{
			if ( item_kw != null && parent_kw != null )
			{
				item_kw += ( "," + parent_kw );
			}
			else if (item_kw == null && parent_kw != null )
			{
				item_kw = parent_kw;
			}
			keywordsKey = item_kw;
		}
		
		returnString = keywordsKey != null ? keywordsKey : keywordsTags;

		return returnString;
    }
    
    // --------------------------------------------------------------------------
    protected void onAdRedirectResolved( Uri target )
    {
    	try
    	{
    		// Dispatches on the resolved scheme. Any other scheme is ignored. A null scheme throws
    		// and is only logged.
    		String scheme = target.getScheme();
    		// orgUrl keeps the full resolved URL so that the custom schemes below can be rewritten
    		// to http.
    		String orgUrl = target.toString();
    		// Plain web links open in BrandBlastWebViewActivity with navigation allowed; its
    		// result returns to the activity with request code 10.
    		if ( scheme.equals( "http" ) || scheme.equals( "https" ) )
    		{
    			Intent viewIntent = new Intent( getActivity(), BrandBlastWebViewActivity.class );
    			viewIntent.putExtra( "Click_Url", orgUrl );
    			viewIntent.putExtra( "Is_Navigable", true );
    			getActivity().startActivityForResult( viewIntent, 10 );
    		}
    		else if ( scheme.equals( "zzbrowser" ) )
    		{
    			orgUrl = orgUrl.replace( "zzbrowser", "http" );
    			Intent viewIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( orgUrl ) );
    			getActivity().startActivity( Intent.createChooser( viewIntent, "View Link" ) );
    		}
    		else if ( scheme.equals( "zzbrandblast" ) )
    		{
        		// Opens in the same in-app web view as http, after the scheme is rewritten to
        		// http.
        		orgUrl = orgUrl.replace( "zzbrandblast", "http" );
    			Intent viewIntent = new Intent( getActivity(), BrandBlastWebViewActivity.class );
    			viewIntent.putExtra( "Click_Url", orgUrl );
    			viewIntent.putExtra( "Is_Navigable", true );
    			getActivity().startActivityForResult( viewIntent, 10 );
    		}
    		else if ( scheme.equals( "zzvideo" ) )
    		{
        		// zzvideo links become http and are passed to VideoActivity as extraVideoUrl.
        		orgUrl = orgUrl.replace( "zzvideo", "http" );
    			
        		Intent viewIntent = new Intent( getActivity(), VideoActivity.class );
        		viewIntent.putExtra( "extraVideoUrl", orgUrl );
    			getActivity().startActivityForResult( viewIntent, 10 );
    		}
    	}
    	catch( Exception e )
    	{
    		// Failures are only logged, so the user sees no error and nothing is sent to the web.
    		Log.d( TAG, "Problem dealing with ad click:", e );
    	}
    }
}
