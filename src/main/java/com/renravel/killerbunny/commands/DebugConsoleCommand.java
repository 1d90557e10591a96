/*
 * Writes messages from the web layer to the Android log under the DebugConsoleCommand tag: error
 * logs at error level with an "Error: " prefix and log at debug level with a "Log: " prefix.
 */
package com.renravel.killerbunny.commands;

import android.util.Log;

import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.MissingArgumentException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class DebugConsoleCommand extends Command
{
	private static final String TAG = "DebugConsoleCommand";
	
    // --------------------------------------------------------------------------
    public void error( HashMap<String, Object> args )
            throws MissingArgumentException, UnsupportedEncodingException
    {    	
    	// The message is read from the key args and must be a non-empty string; nothing is sent
    	// back.
    	String message = (String)args.get("args");
    	if ( message == null || message.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: args" );
    	}
    	
    	Log.e( TAG, "Error: " + message );
    }
    
    // --------------------------------------------------------------------------
    public void log( HashMap<String, Object> args )
            throws MissingArgumentException, UnsupportedEncodingException
    {    	
    	String message = (String)args.get("args");
    	if ( message == null || message.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: args" );
    	}
    	
    	Log.d( TAG, "Log: " + message );
    }
}
