/*
 * Exposes a key-value cache to the web layer: each method checks its arguments and calls the
 * matching CacheDAO method with the application context. load and hasKey answer the web callback
 * named by requestId, while save and remove send nothing back.
 */
package com.renravel.killerbunny.commands;

import android.util.Log;

import com.renravel.killerbunny.data.CacheDAO;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.MissingArgumentException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class CacheCommand extends Command
{
	private static final String TAG = "CacheCommand";
	
	// --------------------------------------------------------------------------
    public void save( HashMap<String, Object> args )
    			throws MissingArgumentException, IOException
    {
    	Log.d( TAG, "save" );
    	
    	String key = (String)args.get("key");
    	if ( key == null || key.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: key" );
    	}
    	
    	// value is not checked, so a missing value is saved as null; only an empty or missing key
    	// is rejected.
    	String value = (String)args.get("value");
    	        	
    	CacheDAO.saveCacheItem( key, value, getActivity().getApplicationContext() );
    }
    
    // --------------------------------------------------------------------------
    public void load( HashMap<String, Object> args )
    			throws MissingArgumentException, UnsupportedEncodingException
    {
    	Log.d( TAG, "load" );
    	
    	String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	}
    	
    	String key = (String)args.get("key");
    	if ( key == null || key.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: key" );
    	}
    	
    	// Whatever loadCacheItem returns is sent unchanged as a string reply under
    	// CacheCommand.load.
    	String value = CacheDAO.loadCacheItem( key, getActivity().getApplicationContext() );
    	     	
    	sendStringToWeb( "CacheCommand.load", callbackId, value );
    }
 
    // --------------------------------------------------------------------------
    public void hasKey( HashMap<String, Object> args )
    			throws MissingArgumentException
    {
    	Log.d( TAG, "hasKey" );
    	
    	String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	}
    	
    	String key = (String)args.get("key");
    	if ( key == null || key.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: key" );
    	}
    	
    	// Answered as a boolean primitive rather than as a string or object.
    	boolean hasKey = CacheDAO.hasCacheItemKey( key, getActivity().getApplicationContext() );
    	    	
    	sendPrimitiveToWeb( "CacheCommand.hasKey", callbackId, hasKey );
    }

    // --------------------------------------------------------------------------
	public void remove(HashMap<String, Object> args)
			throws MissingArgumentException 
	{
    	Log.d( TAG, "remove" );
    	
    	String key = (String)args.get("key");
    	if ( key == null || key.equals("") )
    		throw new MissingArgumentException( "You must specify param: key" );
    	// No reply is sent, so the web side cannot learn from this call whether the key existed.
    	CacheDAO.removeCacheItem( key, getActivity().getApplicationContext() );
	}
}
