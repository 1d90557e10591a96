/*
 * Turns a time in seconds into a display string using the app's shared date format and returns it
 * to the web callback named by requestId.
 */
package com.renravel.killerbunny.commands;

import com.renravel.killerbunny.KillerBunny;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.MissingArgumentException;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class FormatCommand extends Command
{
	private static final String TAG = "FormatCommand";
	
    // --------------------------------------------------------------------------
    public void formatDate( HashMap<String, Object> args )
            throws MissingArgumentException, UnsupportedEncodingException
    {    	
       	String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	}
       	
    	// Only an Integer is accepted; any other number type fails the cast.
    	Integer inputDate = (Integer)args.get("time");
    	if ( inputDate == null )
    	{
    		throw new MissingArgumentException( "You must specify param: time" );
    	}
    	
    	//time is given in seconds
    	Date date = new Date(TimeUnit.SECONDS.toMillis(inputDate));
    	// e.g. time 90 becomes 90000 milliseconds, a minute and a half after the epoch, before
    	// KillerBunny's format renders it.
    	sendStringToWeb( "FormatCommand.formatDate", callbackId, KillerBunny.getDateFormatOutput().format(date) );

    }
}
