package com.renravel.killerbunny.data;

import android.database.sqlite.SQLiteCursor;
import android.util.Log;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.saving.SavedItemSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads and writes the saved-items store through SavedItemSQLiteOpenHelper. Display order 1 is the
 * newest top-level item, and saveItem keeps at most MAX_SAVED_ITEMS.
 */
public class SavedItemDAO {

	public static final int MAX_SAVED_ITEMS = 15;
	private static final String TAG = "SavedItemDAO";
	
	public static long saveItem(DetailItem item, RenravelApplicationBase app){

		// First increment order of all existing saved items
    ArrayList<DetailItem> alreadySaved = loadAllSavedDetailItems(app);
		int i = 1;
		for (DetailItem saved : alreadySaved) {      
		  // Kept items shift to orders 2, 3 and so on. i advances only on a kept item, so once one
		  // passes 15, every later item also gets 16 and is deleted. With 15 already saved, the
		  // last is deleted and the new item makes 15 again.
		  saved.setDisplayOrder(i+1); // Increment saved display order
		  if (saved.getDisplayOrder() > MAX_SAVED_ITEMS) {
        deleteItem(saved, app); // delete saved items past max limit
		  } else {
        updateItem(saved, app);
		    ++i;
		  }
		}
		
		SavedItemSQLiteOpenHelper sqs = new SavedItemSQLiteOpenHelper( app );
		item.setDisplayOrder(1);  // New saved item is first up by default
		long id = sqs.saveItem( item );
		
		// Children loaded here come from the content database in display_order, without detail
		// objects.
		if(item.getChildren().size() < 1){
		  // Not passed in with children so load them before save
      DatabaseManager dbMgr = app.getDatabaseManager();
      item.setChildren(ContentDAO.getChildItems( item.getPrimaryKey(), dbMgr));		  
		}
		
		if(item.getChildren().size() >= 1){
		  // Need saved id before can save children so have to do separately
			Iterator<DetailItem> childIt = item.getChildren().iterator();
			while(childIt.hasNext()){
				sqs.saveItem(childIt.next(), id);
			}
		}			
		return id;		
	}

  /**
   * Saves changes on passed in item
   */
  public static void updateItem( DetailItem item, RenravelApplicationBase app){
    SavedItemSQLiteOpenHelper sqs = new SavedItemSQLiteOpenHelper( app );
    sqs.updateItem(item);
  }
	
  /**
   * Unlike saveItem, this shifts every saved item without trimming to MAX_SAVED_ITEMS.
   */
  public static void updateReorderForFirstItem(DetailItem item, RenravelApplicationBase app) {
    // Increment order of all existing saved items
    ArrayList<DetailItem> alreadySaved = loadAllSavedDetailItems(app);
    int i = 1;
    for (DetailItem saved : alreadySaved) {
      saved.setDisplayOrder(i+1); // Increment saved display order
      updateItem( saved, app);
      ++i;
    }
    SavedItemSQLiteOpenHelper sqs = new SavedItemSQLiteOpenHelper( app );
    item.setDisplayOrder(1);  // Given item is moved to the top
    sqs.updateItem(item);
  }
  
  /**
   * Returns null when no row has this pk. Otherwise it loads the detail and, recursively, each
   * child with its own detail and children.
   */
  public static DetailItem loadItem( int pk, RenravelApplicationBase app ){
	  DetailItem item = null;
	  SavedItemSQLiteOpenHelper sqs = new SavedItemSQLiteOpenHelper( app );
	  try{		    
		sqs.openConnection();
		String sql = "select * from content_items where id = ?";
		SQLiteCursor cursor = sqs.query(sql, String.valueOf(pk));		
		if(cursor.moveToFirst()) {
			item = new DetailItem(cursor);
			item.setSavedItem(true);
		}
		cursor.close();
        sqs.closeConnection();
		// Now load detail if available
        if(item == null){
        	return item;
        }
        sqs.openConnection();
		sql = "select * from content_item_details where id = ?";
		cursor = sqs.query(sql, String.valueOf(item.getDetailFk()));
		if(cursor.moveToFirst()) {
			item.setDetailObj(new DetailObject(cursor));
		}
		cursor.close();
        sqs.closeConnection();
		
		// Now load up children if available
        sqs.openConnection();
		sql = "select * from content_items where parent_fk = ?";
		cursor = sqs.query(sql, String.valueOf(item.getPrimaryKey()));
		if(cursor.moveToFirst()) {
			ArrayList<DetailItem> childItems = new ArrayList<DetailItem>();
			do{
				int childId = cursor.getInt(cursor.getColumnIndex("id"));
				DetailItem childItem = loadItem(childId, app);
				childItems.add(childItem);				
			}while(cursor.moveToNext());
			item.setChildren(childItems);
		}
		cursor.close();
	  }finally{
        sqs.closeConnection();
	  }		
	  return item;		
	}

	/**
	 * Same as loadItem but matched by digest. The first matching row wins, and children are still
	 * loaded by id.
	 */
	public static DetailItem loadItemByDigest( String digest, RenravelApplicationBase app ){
	  DetailItem item = null;
	  SavedItemSQLiteOpenHelper sqs = new SavedItemSQLiteOpenHelper( app );
	  try{		    
		sqs.openConnection();
		String sql = "select * from content_items where digest = ?";
		SQLiteCursor cursor = sqs.query(sql, digest);		
		if(cursor.moveToFirst()) {
			item = new DetailItem(cursor);
			item.setSavedItem(true);
		}
		cursor.close();
        sqs.closeConnection();
		// Now load detail if available
        if(item == null){
        	return item;
        }
        sqs.openConnection();
		sql = "select * from content_item_details where id = ?";
		cursor = sqs.query(sql, String.valueOf(item.getDetailFk()));
		if(cursor.moveToFirst()) {
			item.setDetailObj(new DetailObject(cursor));
		}
		cursor.close();
        sqs.closeConnection();
		
		// Now load up children if available
        sqs.openConnection();
		sql = "select * from content_items where parent_fk = ?";
		cursor = sqs.query(sql, String.valueOf(item.getPrimaryKey()));
		if(cursor.moveToFirst()) {
			ArrayList<DetailItem> childItems = new ArrayList<DetailItem>();
			do{
				int childId = cursor.getInt(cursor.getColumnIndex("id"));
				DetailItem childItem = loadItem(childId, app);
				childItems.add(childItem);				
			}while(cursor.moveToNext());
			item.setChildren(childItems);
		}
		cursor.close();
	  }finally{
        sqs.closeConnection();
	  }		
	  return item;		
	}
	
	/**
	 * Tries to look up a saved item based on a matching time and source url. If results exist for both
	 * time and url then will assume it's the same item.
	 * @param liveItem - Source item from live feed to try and find match for.
	 */
	public static DetailItem loadItemByTimeAndUrl( DetailItem liveItem, RenravelApplicationBase app ){
	  DetailItem item = null;
	  DetailObject liveDetail = liveItem.getDetailObj();
	  if(liveDetail == null){
	    // could happen if our items aren't pre-loaded
	    Log.d(TAG, "loadItemByTimeAndUrl: missing detail for item id: "+liveItem.getPrimaryKey());
	    DatabaseManager dbMgr = app.getDatabaseManager();
      liveDetail = ContentDAO.findDetailForItem(liveItem, dbMgr);
	  }
	  if(liveDetail == null){
	    Log.d(TAG, "loadItemByTimeAndUrl: no detail found; skipping");
	    return item;
	  }
	  SavedItemSQLiteOpenHelper sqs = new SavedItemSQLiteOpenHelper( app );
    try{
      sqs.openConnection();
      String sql = "select * from content_items as ci left outer join content_item_details " +
          "as cid on ci.detail_fk = cid.id where cid.time = ? and cid.source_url = ?";
      // Both values must match exactly. String.valueOf turns a null sourceUrl into the text
      // "null". The matched item gets no detail object or children.
      SQLiteCursor cursor = sqs.query(sql, String.valueOf(liveDetail.time), String.valueOf(liveDetail.sourceUrl));
      if(cursor.moveToFirst()) {
        item = new DetailItem(cursor);
        item.setSavedItem(true);
      }
      cursor.close();
    }finally{
      sqs.closeConnection();
    }
	  return item;
	}
	
	public static ArrayList<DetailItem> loadAllSavedDetailItems( RenravelApplicationBase app ){
	  ArrayList<DetailItem> allItems = new ArrayList<DetailItem>();
	  SavedItemSQLiteOpenHelper sqs = new SavedItemSQLiteOpenHelper( app);
	  try{  
      sqs.openConnection();
	     // Only load top-level items
	      String sql = "select * from content_items where parent_fk is null order by display_order asc"; 
		  SQLiteCursor cursor = sqs.query(sql);
		  if(cursor.moveToFirst()) {
			do{
				// Each top-level item is loaded in full, children included.
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				DetailItem item = loadItem(id, app);
	            allItems.add(item);
	        } while(cursor.moveToNext());
		  }
		  cursor.close();
	  }finally{
	      sqs.closeConnection();
	  }  
      return allItems;
  }
	
	public static void deleteItem(int pk, RenravelApplicationBase app){
		SavedItemSQLiteOpenHelper sqs = new SavedItemSQLiteOpenHelper( app );
		try{	
			sqs.openConnection();
			
			// Load full item so we get all the pks
			DetailItem item = loadItem(pk, app);
			
			// Delete row from items table
			sqs.delete("content_items", "id = ?", String.valueOf(item.getPrimaryKey()));
			
			// Delete from details (if any)
			sqs.delete("content_item_details", "id = ?", String.valueOf(item.getDetailFk()));
						
			// Delete children (if any)
			if(item.getChildren().size() < 1){
				// The return still runs the finally block, closing the connection.
				return;
			}
			for(DetailItem child : item.getChildren()){
				deleteItem( child.getPrimaryKey(), app);
			}
		}finally{
	      sqs.closeConnection();
		}		
	}

	public static void deleteItem(DetailItem item, RenravelApplicationBase app){
		deleteItem( item.getPrimaryKey(), app);
	}

}
