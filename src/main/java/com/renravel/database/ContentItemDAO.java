package com.renravel.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Singleton. Every finder opens a connection on the given manager and closes it before returning,
 * so no connection stays open across calls.
 */
public class ContentItemDAO extends AbstractDAO
{
	private static final String TAG = ContentItemDAO.class.getSimpleName();
    private static ContentItemDAO instance = null;
    
    public static synchronized ContentItemDAO getInstance() {
        if (instance == null)
            instance = new ContentItemDAO();

        return instance;
    }  
	
    private ContentItemDAO() {}
    
    
	/** Returns the ContentItem with the provided primary key. If no object is found, then this method will return null. */
	public ContentItem findByPk(int pk, DatabaseManager databaseManager)
	{
		ContentItem contentItem = null;
		
		try {
		    databaseManager.openConnection();
		    
            // pk is an int, so concatenating it adds only digits to the SQL.
            String sql = ("select * from content_items where id = " + String.valueOf(pk));
    		SQLiteCursor cursor = databaseManager.query(sql, (String[])null);
    				    	    	    
    	    // Only the first row is used; id is expected to be unique.
    	    while (cursor.moveToNext()) {
    	    	contentItem = new ContentItem(cursor);
                break;  
    	    }
    	    
    	    cursor.close();
		}
	    catch (SQLiteException sqle) { /* return value will be null */ }
	    
	    // Reached on success and after SQLiteException. Any other exception skips this close.
	    databaseManager.closeConnection();
    	
        return contentItem;  
	}
	
	
	
	/** Find ContentItem by its app unique key. */
	public ContentItem findByAppUniqueId(String uniqueKey, DatabaseManager databaseManager)
	{
		ContentItem contentItem = null;
	    
	    try {
	    	String sql = "select * from content_items where app_unique_key = ?";
			databaseManager.openConnection();
			// The key is bound as a parameter. A null key is bound as the text "null", because
			// String.valueOf turns null into "null".
			SQLiteCursor cursor = databaseManager.query(sql, String.valueOf(uniqueKey));
	    								    	    	    
		    while (cursor.moveToNext()) {
		    	contentItem = new ContentItem(cursor);			                
	    	    break;	    	    
		    }
		   
	    	cursor.close();
	    }
	    catch(SQLiteException sqle) { /* return value will be null */ }	 
	    
	    databaseManager.closeConnection();
	    
	    return contentItem;
	}
	
	
	/** Returns a list of ContentItem children for the given parent. */
	public ArrayList<ContentItem> findChildren(ContentItem parent, DatabaseManager databaseManager)
	{   
        return findChildrenByPk(parent.getPrimaryKey(), databaseManager);
	}
	
    /** Returns a list of ContentItem children for the given PK, ordered by display_order. */
    public ArrayList<ContentItem> findChildrenByPk(int parentPk, DatabaseManager databaseManager)
    {
		// Returns an empty list, never null, when there are no rows or on SQLiteException.
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		
		try {
	    
		    String sql = "select * from content_items where parent_fk = " + String.valueOf(parentPk) + " order by display_order";
		    
		    databaseManager.openConnection();
		    SQLiteCursor cursor = databaseManager.query(sql, (String[])null);
		    	    
		    while (cursor.moveToNext()) {
                ContentItem obj = new ContentItem(cursor);	    	    
		    	items.add(obj); 
    	    }
		    
		    cursor.close();
		}
		catch(SQLiteException e) { /*return empty ArrayList*/ }
		
	    databaseManager.closeConnection();
		
		return items;
    }	
	
	
	/** Returns the parent ContentItem for a given child node. */
	public ContentItem findParent(ContentItem item, DatabaseManager databaseManager)
	{
		ContentItem parent = null;
		
		try {
			String sql = "select * from content_items where id = " + String.valueOf(item.getParentFk());
			databaseManager.openConnection();
			SQLiteCursor cursor = databaseManager.query(sql, (String[])null);
	    	    	    
		    while (cursor.moveToNext()) {
		    	parent = new ContentItem(cursor);	    	    
	    	    break; // should only have one parent	    	    
		    }
		    
		    cursor.close();
		}
		catch(SQLiteException e) { /*return empty object*/ }
		
	    databaseManager.closeConnection();
		
		return parent;
	}
    
	
	public ContentItemDetail findDetail(ContentItem item, DatabaseManager databaseManager)
	{
		ContentItemDetail detailedItem = null;		
		
		try {
			String sql = "select * from content_item_details where id = " + String.valueOf(item.getDetailFk());
			databaseManager.openConnection();
			SQLiteCursor cursor = databaseManager.query(sql, (String[])null);			    	    	    
			    
			while (cursor.moveToNext()) {
				detailedItem = new ContentItemDetail(cursor); 
			    break;	    	    
			}
			
			cursor.close();
		}
		catch(SQLiteException e) { /* return value will be null */ }
		
	    databaseManager.closeConnection();
            
	    return detailedItem;
	}
	
	
	
	/** Returns an ArrayList containing the top level nodes in the content package. */
	public ArrayList<ContentItem> findTopLevelItems(DatabaseManager databaseManager)
    {
		// Top-level items are the children of the root row with pk 1, the same row
		// isValidContentDB checks.
		return findChildrenByPk(1, databaseManager); //find children of ROOT (pk 1)
    }
	
	
	/** Find content with the provided list of tags. */
	public ArrayList<ContentItem> findByTags(String[] tags, DatabaseManager databaseManager)
	{
		// A null parent adds no parent_fk condition.
		return findByTagsInParent(tags, null, null, null, 0, databaseManager);
	}

	
	/** Finds all children with a given tag(s) of the supplied parent. */
	public ArrayList<ContentItem> findByTagsInParent(String[] tags, ContentItem parent, DatabaseManager databaseManager)
	{
		return findByTagsInParent(tags, parent, null, null, 0, databaseManager);
	}

	
	/** Find children of the parent item with a given tag(s). You can provide an optional orderby string, a groupby and/or a limit (0 for no limit). */
	public ArrayList<ContentItem> findByTagsInParent(String[] tags, ContentItem parent, String orderBy, String groupBy, int limit, DatabaseManager databaseManager)
	{
		//select * from content_items where parent_fk = 22 and tags glob '*|mutton-league|*' and tags glob '*|math-class|*' order by display_order
		
		SQLiteCursor cursor;
        StringBuilder sql = new StringBuilder();
        
        sql.append("select * from content_items where");
        
        if (parent != null) {
        	sql.append(" parent_fk = ");
        	sql.append(parent.getPrimaryKey());
        }
        
		int l = tags.length;
		String delim = "";
		String[] bindings = new String[l];
		
		// Only the first condition goes without a leading "and". When a parent is given, parent_fk
		// is that first condition.
		if (parent != null)
			delim = " and";
        
		for (int i = 0; i<l; i++) {
    		// Tags are stored '|'-delimited. Each tag is bound and matched as *|tag|* with glob,
    		// which is case-sensitive. For example, "math-class" matches
    		// "|mutton-league|math-class|".
    		sql.append(delim + " tags glob '*|' || ? || '|*'");
    		bindings[i] = String.valueOf(tags[i]);
    		delim = " and";
    	}
		
		// groupBy and orderBy are appended verbatim, not bound, so they must be valid SQL
		// expressions.
		if (groupBy != null)
			sql.append(" group by " + groupBy);
		else 
			sql.append(" group by title "); //remove potential duplicate titles
		
		sql.append(" order by ");
		
		if (orderBy == null)
			sql.append("display_order");
		else
			sql.append(orderBy);
		
		// A limit of 0 or less adds no limit clause.
		if (limit > 0) {
			sql.append(" limit ");
			sql.append(limit);
		}
		
		// Stays null when the query throws, so callers get null rather than an empty list.
		ArrayList<ContentItem> items = null;
		
		try {
			databaseManager.openConnection();
		    cursor = databaseManager.query(sql.toString(), bindings);

		    items = new ArrayList<ContentItem>();
		    			    	    
		    while (cursor.moveToNext()) {
		    	ContentItem obj = new ContentItem(cursor);			                
		    	items.add(obj);	    	    
		    }
		    
        	cursor.close();
		}
		catch(SQLiteException e) {
			
			Log.d(TAG, "Exception in findByTagsInParent:", e);
		}
		
	    databaseManager.closeConnection();
		
		return items;
	}
	
	
	public ArrayList<ContentItem> searchTitleInParent(ContentItem item, String substring, DatabaseManager databaseManager)
	{
		ArrayList<ContentItem> items = null;
		
	    try {
			// The substring is bound, but % and _ inside it still act as wildcards unless escaped
			// with a backslash, as the escape clause declares.
			String sql = "select * from content_items where parent_fk = " + String.valueOf(item.getPrimaryKey()) + " and title like '%' || ? || '%' escape '\\'";
			databaseManager.openConnection();
			SQLiteCursor cursor = databaseManager.query(sql, String.valueOf(substring));
	    	    
		    items = new ArrayList<ContentItem>();
		    	    
		    while (cursor.moveToNext()) {
		    	ContentItem obj = new ContentItem(cursor);			                
		    	items.add(obj);	    	    
		    }   	    
		    
		    cursor.close();
	    }
	    catch (Exception ex) {
	    	    Log.d(TAG, "Exception in searchTitleInParent:", ex);
	    }
	    
	    databaseManager.closeConnection();
		
		return items;	
	}
	
	
	public long getTimeForContentItem(ContentItem item, DatabaseManager databaseManager) 
	{
		// Stays -1 when there is no detail row or on SQLiteException.
		Long result = -1L;
		
		try {
			String sql = "select time from content_item_details where id = " + String.valueOf(item.getDetailFk());
			databaseManager.openConnection();
			SQLiteCursor cursor = databaseManager.query(sql, (String[])null);
			while( cursor.moveToNext ()) {
				result = cursor.getLong(cursor.getColumnIndex("time"));
				break;
			}
			
			cursor.close();
		} catch(SQLiteException e) {}

		databaseManager.closeConnection();

	    return result.longValue();
	}
	
	
	/** Returns the date associated with the content item in the database. */
	public Date getDateForContentItem( ContentItem item, DatabaseManager databaseManager )
	{
		// The stored time is in seconds. For example, 1,000 s gives 1,000,000 ms, and the -1
		// fallback gives one second before the epoch.
		return new Date( getTimeForContentItem( item, databaseManager ) * TimeUnit.SECONDS.toMillis( 1 ) );
	}
	
	
	/** Returns the date associated with the content item detail in the database. */
	public Date getDateForContentItemDetail( ContentItemDetail detail )
	{
		// detail.time is in seconds, as in the database.
		return new Date( detail.time * TimeUnit.SECONDS.toMillis( 1 ) );
	}

}
