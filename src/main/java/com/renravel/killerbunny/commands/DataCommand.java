/*
 * Answers content lookups from the web layer by loading DetailItems from the content database and
 * sending their map form to the callback named by requestId. Items are found by primary key, by
 * digest with a fallback to saved items, by tag, or by app unique key. The optional limit and
 * verbose arguments go straight through to the DAO and to getAsMap.
 */
package com.renravel.killerbunny.commands;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.MissingArgumentException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCommand extends Command
{
	private static final String TAG = "DataCommand";
	
    // --------------------------------------------------------------------------
    public void getRootItem( HashMap<String, Object> args )
    			throws MissingArgumentException, IOException
    {
    	String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	}
    	
    	// limit and verbose are optional and may be null; they are forwarded without checks.
    	Integer limit = (Integer)args.get("limit");
    	Boolean verbose = (Boolean)args.get( "verbose" );
    	
    	//the root item is looked up by primary key 1
    	int pk_id = 1;
    	
    	DatabaseManager dbm = ((RenravelApplicationBase)getActivity().getApplicationContext()).getDatabaseManager();
    	
    	DetailItem detailItem = ContentDAO.findRootItemByPk( pk_id, dbm, limit );
	    
	    // The root item is also written to the file getRootItem.json.txt before it is answered.
	    writeObjectToFile( detailItem, "getRootItem.json.txt" );
	    
    	// verbose selects how much of the item goes into the map; getAsMap receives null when it
    	// was not given.
    	HashMap<String,Object> mappedItem = detailItem.getAsMap( verbose );
    	sendObjectToWeb( "DataCommand.getRootItem", callbackId, mappedItem );
    }
    
    // --------------------------------------------------------------------------
    public void getItem( HashMap<String, Object> args )
    			throws MissingArgumentException, IOException
    {
    	String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	}
    	
    	// An id of 0 is treated as missing.
    	Integer pk_id = (Integer)args.get("id");
    	// An id that is not an Integer fails the cast with a ClassCastException before this check.
    	if ( pk_id == null || pk_id == 0 )
    	{
    		throw new MissingArgumentException( "You must specify param: id" );
    	}
    	
    	Integer limit = (Integer)args.get("limit");
    	Boolean verbose = (Boolean)args.get( "verbose" );
    	
    	DatabaseManager dbm = ((RenravelApplicationBase)getActivity().getApplicationContext()).getDatabaseManager();
    	
    	DetailItem detailItem = ContentDAO.findDetailItemByPk( pk_id, dbm, limit );
	    
    	HashMap<String,Object> mappedItem = detailItem.getAsMap( verbose );
    	sendObjectToWeb( "DataCommand.getItem", callbackId, mappedItem );
    }
    
    // --------------------------------------------------------------------------
    public void getItemByDigest( HashMap<String, Object> args )
    			throws MissingArgumentException, IOException
    {
    	String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	}
    	
    	String digest = (String)args.get("digest");
    	if ( digest == null || digest.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: digest" );
    	}
    	
    	Boolean verbose = (Boolean)args.get( "verbose" );
    	
    	DatabaseManager dbm = ((RenravelApplicationBase)getActivity().getApplicationContext()).getDatabaseManager();
    	// Content items are searched first; SavedItemDAO is read only when the content database
    	// has no item with that digest.
    	DetailItem detailItem = ContentDAO.findDetailItemByDigest( digest, dbm );
    	
    	if ( detailItem == null )
    	{
    		detailItem = SavedItemDAO.loadItemByDigest( digest, ((RenravelApplicationBase)getActivity().getApplicationContext()) );
    	}
      
    	// Found in neither, it is answered with an empty object.
    	HashMap<String,Object> mappedItem = ( detailItem == null ) ? null : detailItem.getAsMap( verbose );
    	sendObjectToWeb( "DataCommand.getItemByDigest", callbackId, mappedItem );
    }
 
    // --------------------------------------------------------------------------
    public void getItemsByTag( HashMap<String, Object> args )
    			throws MissingArgumentException, IOException
    {
    	String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	}
    	
    	String tag = (String)args.get("tag");
    	if ( tag == null || tag.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: tag" );
    	}
    	
    	Integer limit = (Integer)args.get("limit");
    	Boolean verbose = (Boolean)args.get( "verbose" );
    	
    	// Sort field and order are optional and passed unchanged; a missing one arrives as null.
    	String sortField = (String)args.get("sort_field");
    	String sortOrder = (String)args.get("sort_order");
	    
    	DatabaseManager dbm = ((RenravelApplicationBase)getActivity().getApplicationContext()).getDatabaseManager();
	    ArrayList<DetailItem> itemList = ContentDAO.findByTags( tag, dbm, limit, sortField, sortOrder );
	    List<Map<String,Object>> mappedItems = new ArrayList<Map<String,Object>>();
	    // The list keeps the order findByTags returned, and every item is mapped with the same
	    // verbose flag.
	    for( DetailItem item : itemList )
	    {
	    	mappedItems.add( item.getAsMap( verbose ) );
	    }
	  
	    sendObjectToWeb( "DataCommand.getItemsByTag", callbackId, mappedItems );
    }
    
    // --------------------------------------------------------------------------
    public void getItemByAppUniqueKey( HashMap<String, Object> args )
    			throws MissingArgumentException, UnsupportedEncodingException
    {
    	String callbackId = (String)args.get("requestId");
    	if ( callbackId == null || callbackId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: requestId" );
    	}
    	
    	String uniqueId = (String)args.get("key");
    	if ( uniqueId == null || uniqueId.equals("") )
    	{
    		throw new MissingArgumentException( "You must specify param: key" );
    	}
    	
    	Integer limit = (Integer)args.get("limit");
    	Boolean verbose = (Boolean)args.get( "verbose" );
    	
    	DatabaseManager dbm = ((RenravelApplicationBase)getActivity().getApplicationContext()).getDatabaseManager();
    	// key is matched against the item's app unique key, the same lookup AdCommand uses for its
    	// key query parameter.
    	DetailItem detailItem = ContentDAO.findDetailItemByKey( uniqueId, dbm, limit );
	    
	    HashMap<String,Object> mappedItem = detailItem.getAsMap( verbose );
    	sendObjectToWeb( "DataCommand.getItemByAppUniqueKey", callbackId, mappedItem );
    }
}
