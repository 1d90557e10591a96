/*
 * Answers a web request for the device position with a lat/long map, or with null when none is
 * obtained. A location cached by LocationHelper is answered at once. Otherwise a cancelable
 * progress dialog runs while a new LocationHelper acquires a fix, and its result callback, the
 * dialog's cancel listener and the timeout path each end in sendLocationInfoToWeb. Replies go
 * under the name getLocation.
 */
package com.renravel.killerbunny.commands;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;

import com.renravel.killerbunny.utilities.LocationHelper;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.MissingArgumentException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class LocationCommand extends Command
{
    public void getLocation( HashMap<String, Object> args )
			throws MissingArgumentException 
	{
    	final String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	
    	Location cached_location = LocationHelper.getLocation( getActivity().getApplicationContext() );
    	if ( cached_location != null )
    	{
    		sendLocationInfoToWeb( cached_location, callbackId );
    	}
    	else
    	{
    		final LocationHelper helper = new LocationHelper();
	    	
	    	final ProgressDialog dialog = ProgressDialog.show( getActivity(), "", "Acquiring location. Please wait...", true );
			dialog.setCancelable( true );
			// Cancelling, by the user or through onTimeout, stops acquisition and answers null, so
			// closing the dialog by cancel still replies to the web.
			dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{			
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					helper.clearAcquisitionTask();
					sendLocationInfoToWeb( null, callbackId );
				}
			});
			
			dialog.show();
			
	    	LocationHelper.LocationResult locationHandler = new LocationHelper.LocationResult()
			{
				@Override
				public void gotLocation( Location location )
				{
					// dismiss(), not cancel(): the cancel listener would answer null first
			        dialog.dismiss();					
			        sendLocationInfoToWeb( location, callbackId );
				}

				@Override
				public void onTimeout()
				{
					// cancel() runs the cancel listener, which answers null, before the timeout
					// message is shown.
					dialog.cancel();
					showTimeoutDialog();									
				}			
			};		
			
			helper.init( getActivity().getApplicationContext(), locationHandler );	
    	}
	}
	
	private void showTimeoutDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		// The dialog is not cancelable, so only the OK button closes it; its listener adds nothing
		// to the default dismissal.
		builder.setMessage( "Unable to acquire your location. Please try entering your postal code." )
		  .setCancelable(false)
		  .setPositiveButton("OK", new DialogInterface.OnClickListener()
		  {
		      @Override
		      public void onClick( DialogInterface dialog, int id )
		      {	}
		  });
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void sendLocationInfoToWeb( Location location, String callbackId )
	{
        if ( location == null )
        {
        	// No position is answered as a null primitive.
        	sendPrimitiveToWeb( "getLocation", callbackId, null );
        }
        else
        {
        	HashMap<String, Object> val = new HashMap<String, Object>();
        	// Keys are lat and long, in degrees as Location reports them.
        	val.put("lat", location.getLatitude() );
        	val.put("long", location.getLongitude() );
        	try
        	{
	        	sendObjectToWeb( "getLocation", callbackId, val );	        
        	}
        	catch( UnsupportedEncodingException e )
        	{
        		// An encoding failure is answered as null, the same as no location.
        		sendPrimitiveToWeb( "getLocation", callbackId, null );
        	}
        }
	}
}
