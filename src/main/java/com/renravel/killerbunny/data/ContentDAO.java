/*
 * Reads the content tree from the content_items and content_item_details tables through a
 * DatabaseManager and builds DetailItem objects from it. Lookups by id, unique key or digest fetch
 * one item row, then attach its children via findChildren and, in the findDetailItem methods, the
 * item's own detail row via findDetailForItem. findChildren and findByTags also attach a detail to
 * each listed item, one extra query per row. Every method here takes the ContentDAO class lock,
 * directly or through the overload it calls, so calls run one at a time and nested calls re-enter
 * the lock. Each query opens the connection, reads its cursor fully and closes it again before the
 * next helper runs.
 */
package com.renravel.killerbunny.data;

import android.database.sqlite.SQLiteCursor;

import com.renravel.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Iterator;

public class ContentDAO {
    
    private static final String TAG = "ContentDAO";
    
    /**
     * Loads the item with the given id plus its children, capped at childItemLimit, but unlike
     * findDetailItemByPk it attaches no detail object to the root itself. Returns null when no row
     * has that id, and findChildren is then not run.
     */
    public synchronized static DetailItem findRootItemByPk(int rootPk, DatabaseManager dbMgr, Integer childItemLimit){
        DetailItem rootItem = null;
        try {
            dbMgr.openConnection();
            String sql = "select * from content_items where id = ?";
            SQLiteCursor cursor = dbMgr.query(sql,String.valueOf(rootPk));
			if(cursor.moveToFirst()) {
				rootItem = new DetailItem(cursor); 
	        }
	        cursor.close();
	        // The connection is closed before findChildren runs, since that method opens and
	        // closes one of its own for each query it makes.
	        dbMgr.closeConnection();
	        if(rootItem != null){
	          ArrayList<DetailItem> children = findChildren(rootItem,dbMgr,childItemLimit);
	          rootItem.setChildren(children);         
	        }
        }finally{
            dbMgr.closeConnection();
        }
        return rootItem;
    }    
        
    /**
     * Top-level items are the children of the row whose id is 1.
     */
    public synchronized static ArrayList<DetailItem> getTopLevelItems(DatabaseManager dbMgr){
        return getChildItems(1, dbMgr);
    }
    
    /**
     * Returns the direct children of pk sorted by display_order, with no limit and no detail
     * objects attached, or an empty list when there are none. Unlike findChildren it needs only
     * the parent's key, not a loaded item.
     */
    public synchronized static ArrayList<DetailItem> getChildItems(int pk, DatabaseManager dbMgr){
     ArrayList<DetailItem> rtnVal = new ArrayList<DetailItem>();
     try{
       dbMgr.openConnection();
       String sql = "select * from content_items where parent_fk = ? order by display_order";
       SQLiteCursor cursor = dbMgr.query(sql,String.valueOf(pk));
       if(cursor.moveToFirst()) {
         do{
        	 DetailItem childNode = new DetailItem(cursor);
           rtnVal.add(childNode);
         } while( cursor.moveToNext());
       }
       cursor.close();
     }finally{
       dbMgr.closeConnection();
     }  
      return rtnVal;
   }    
    
    /**
     * Same flow as findRootItemByPk, plus the item's own detail row found through its detail_fk;
     * each child carries its detail too. A null or non-positive childItemLimit means all children.
     */
    public synchronized static DetailItem findDetailItemByPk(int pk, DatabaseManager dbMgr, Integer childItemLimit){
        DetailItem item = null;
        try {
            dbMgr.openConnection();
            String sql = "select * from content_items where id = ?";
            SQLiteCursor cursor = dbMgr.query(sql,String.valueOf(pk));
			if(cursor.moveToFirst()) {
				item = new DetailItem(cursor); 
	        }
	        cursor.close();
	        dbMgr.closeConnection();
	        if(item != null){
	          ArrayList<DetailItem> children = findChildren(item,dbMgr,childItemLimit);
	          item.setChildren(children);   
	          DetailObject detail = findDetailForItem(item,dbMgr);
	          item.setDetailObj(detail);
	        }
        }finally{
            dbMgr.closeConnection();
        }
        return item;
    }
    
    /**
     * Not itself synchronized, but it only delegates to the three-argument form, which takes the
     * class lock.
     */
    public static DetailItem findDetailItemByPk(int pk, DatabaseManager dbMgr){
        return findDetailItemByPk(pk, dbMgr, null);
    }
    
      public synchronized static DetailItem findDetailItemByKey(String key, DatabaseManager dbMgr, Integer childItemLimit){        
        DetailItem item = null;
         
         try{
          dbMgr.openConnection();
          // If several rows share the key, only the row the cursor returns first is used.
          String sql = "select * from content_items where app_unique_key = ?";
          SQLiteCursor cursor = dbMgr.query(sql, key);       
          if(cursor.moveToFirst()){
              item = new DetailItem(cursor);
          }
          cursor.close();
          dbMgr.closeConnection();
          if(item != null){
              ArrayList<DetailItem> children = findChildren(item,dbMgr,childItemLimit);
              item.setChildren(children);
              DetailObject detail = findDetailForItem(item,dbMgr);
              item.setDetailObj(detail);
          }
       }finally{
          dbMgr.closeConnection();
       }
        
         return item;      
    }
      
      public synchronized static DetailItem findDetailItemByKey(String key, DatabaseManager dbMgr){
          return findDetailItemByKey(key, dbMgr, null);
      }
      
      /**
       * Looks an item up by its digest column; children are loaded with no limit.
       */
      public synchronized static DetailItem findDetailItemByDigest(String digest, DatabaseManager dbMgr){
    	  DetailItem item = null;

          try{
            dbMgr.openConnection();
            String sql = "select * from content_items where digest = ?";
            SQLiteCursor cursor = dbMgr.query(sql, digest);       
            if(cursor.moveToFirst()){
                item = new DetailItem(cursor);
            }
            cursor.close();
            dbMgr.closeConnection();
            if(item != null){
             ArrayList<DetailItem> children = findChildren(item,dbMgr);
             item.setChildren(children);   
             DetailObject detail = findDetailForItem(item,dbMgr);
             item.setDetailObj(detail);
            }
           }finally{
            dbMgr.closeConnection();
           }
          
           return item;  
            
      }
      
      public synchronized static ArrayList<DetailItem> findChildren(DetailItem parent, DatabaseManager dbMgr, Integer childItemLimit){
    	  ArrayList<DetailItem> rtnVal = new ArrayList<DetailItem>();
         try{
           // The left join keeps children that have no detail row; their time is null, and SQLite
           // orders nulls as smallest, so with desc they come last.
           String sql = "select content_items.*, content_item_details.time from content_items left outer join " +    		   "content_item_details on content_items.detail_fk = content_item_details.id where " +
    		   "content_items.parent_fk = ? order by content_item_details.time desc";
           // The limit is appended as text, for example childItemLimit 5 ends the query with "desc
           // limit 5"; null, zero or a negative value leaves all rows.
           if(childItemLimit!=null && childItemLimit > 0)
           {
        	   sql += " limit "+childItemLimit;
           }
           dbMgr.openConnection();
           SQLiteCursor cursor = dbMgr.query(sql, String.valueOf(parent.getPrimaryKey()));
           if(cursor.moveToFirst()){
               do{
                   DetailItem childNode = new DetailItem(cursor);                   
                   rtnVal.add(childNode);
               } while(cursor.moveToNext());
           }
           cursor.close();
           dbMgr.closeConnection();
           // This pass runs after the cursor and connection are closed, and findDetailForItem
           // opens the connection again for each child; temp ends up holding the same items in the
           // same order.
           ArrayList<DetailItem> temp = new ArrayList<DetailItem>();
           Iterator<DetailItem> it = rtnVal.iterator();
           while(it.hasNext())
           {
        	   DetailItem currItem =  it.next();
        	   DetailObject detail = findDetailForItem(currItem,dbMgr);
               currItem.setDetailObj(detail);
        	   temp.add(currItem);
           }
           rtnVal = temp;
         }finally{
           dbMgr.closeConnection();
         }

         return rtnVal;      
      }
      public synchronized static ArrayList<DetailItem> findChildren(DetailItem parent, DatabaseManager dbMgr){
    	    return findChildren(parent, dbMgr,null);
      }
      
      /**
       * Looks up the detail row whose id equals the item's detail_fk and returns null when no such
       * row exists.
       */
      public synchronized static DetailObject findDetailForItem(DetailItem item,DatabaseManager dbMgr){
        DetailObject rtnVal = null;    	  
        try{
           String sql = "select * from content_item_details where id = ?";
           dbMgr.openConnection();
           SQLiteCursor cursor = dbMgr.query(sql, String.valueOf(item.getDetailFk()));
           if(cursor.moveToFirst()) {
               rtnVal = new DetailObject(cursor);
         }
         cursor.close();
        }finally{
          dbMgr.closeConnection();
        }
        return rtnVal;      
      }  
    
	/**
	* Returns all of the Items that match the tag.
	* @param tags
	*
	* @param sortField valid field
	* @param sortOrder ASC|DESC
    */
	public synchronized static ArrayList<DetailItem> findByTags(String tags, DatabaseManager dbMgr, Integer childItemLimit, String sortField, String sortOrder ){
		// tags is bound as the whole LIKE pattern, so the caller supplies any % or _ wildcards;
		// without them only a full match of the tags column, ignoring ASCII case, is returned.
		ArrayList<DetailItem> rtnVal = new ArrayList<DetailItem>();
		ArrayList<DetailItem> temp;
		SQLiteCursor cursor = null;      
		try{
			dbMgr.openConnection();
			String sql = "select content_items.*, content_item_details.time from content_items left outer join " +    		   "content_item_details on content_items.detail_fk = content_item_details.id where tags like ?";
			// A custom sort needs both sortField and sortOrder, with sortOrder equal to ASC or
			// DESC in any case; anything else, for example sortOrder "up", falls back to newest
			// detail time first.
			boolean hasSortCriteria = (sortField!= null && sortOrder != null && (sortOrder.equalsIgnoreCase("ASC") || sortOrder.equalsIgnoreCase("DESC")));
					if(!hasSortCriteria)
					{
						sql += " order by content_item_details.time desc";
						// Same limit rule as findChildren: only a positive childItemLimit adds a
						// limit clause.
						if(childItemLimit != null && childItemLimit > 0)
						{
						   sql += " limit "+childItemLimit;
						}
						    cursor =  dbMgr.query(sql, tags );
			}else
			{
				// sortOrder is appended as text only after the ASC/DESC check above. A column name
				// cannot be bound, so sortField goes in as a quoted identifier, its quotes doubled.
				sql += " order by \"" + sortField.replace("\"", "\"\"") + "\" "+sortOrder;
				if(childItemLimit != null && childItemLimit > 0)
				{
					   sql += " limit "+childItemLimit;
				}
			    cursor =  dbMgr.query(sql, tags );
			}
			if(cursor.moveToFirst()) {
				do{
	                DetailItem item = new DetailItem(cursor);
	                rtnVal.add(item);
	            } while(cursor.moveToNext());
			}         
			cursor.close();
			dbMgr.closeConnection();
			// As in findChildren, each matched item gets its detail row in a separate query after
			// the connection is closed.
			temp = new ArrayList<DetailItem>();
	        Iterator<DetailItem> it = rtnVal.iterator();
	        while(it.hasNext())
	        {
	       	 DetailItem currItem =  it.next();
	       	 DetailObject detail = findDetailForItem(currItem,dbMgr);
	         currItem.setDetailObj(detail);
	       	 temp.add(currItem);
	        }
		}finally{
			dbMgr.closeConnection();
		}

	  return temp;      
	}
	/**
	 * Default sort, newest detail time first, with the given limit.
	 */
	public synchronized static ArrayList<DetailItem> findByTags(String tags, DatabaseManager dbMgr,Integer childItemLimit ){
	    return findByTags(tags, dbMgr, childItemLimit, null, null);
	}
	/**
	 * No limit and the default sort.
	 */
	public synchronized static ArrayList<DetailItem> findByTags(String tags, DatabaseManager dbMgr){
	    return findByTags(tags, dbMgr,null,null, null);
	}
}
