package com.renravel.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.renravel.woven.AbstractFormatter;
import com.renravel.woven.Formatter;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton. Formatters are cached by name through soft references, so the garbage collector may
 * clear entries, which are then rebuilt from the database.
 */
public class FormatterDAO extends AbstractDAO
{
	private static final String TAG = FormatterDAO.class.getSimpleName();
	private static final String FIND_BY_NAME_SQL = "select * from format_descriptors where name = ?";
	
    private static FormatterDAO instance = null;
    private ConcurrentHashMap<String, SoftReference<Formatter>> cache = null;
    
    public static synchronized FormatterDAO getInstance() {
        if (instance == null)
            instance = new FormatterDAO();

        return instance;
    }
    
    private FormatterDAO() {
    	cache = new ConcurrentHashMap<String, SoftReference<Formatter>>();
    }
    
    public void addFormatterToCache(String name, Formatter formatter)
    {
    	cache.put(name, new SoftReference<Formatter>(formatter));
    }
    
    /**
     * Finds the formatter with the given name, from the cache or the database.
     * @param name 
     * @param databaseManager
     * @param defClass fallback formatter class, used when the stored type yields no formatter. Could be null.
     * @return the formatter, or null if none could be created
     */
    public Formatter findByName(String name, DatabaseManager databaseManager, String defClass)
	{
		Formatter formatter = null;
		
		// first check objects in memory
		if (cache.containsKey(name)) {
			
			SoftReference<Formatter> ref = cache.get(name);
			formatter = ref.get();
			
			if (formatter != null)
				Log.d(TAG, String.format("Found formatter %s in cache", name));
		}
		
		// in case we don't find the formatter in the cache, then we have to hit the database
		if (formatter == null)
		{
			try {
			    databaseManager.openConnection();
			    
	    		SQLiteCursor cursor = null;
	    		
	    		try {
	    			cursor = databaseManager.query(FIND_BY_NAME_SQL, name);
		    	    
			    	// Only the first row with this name is used.
			    	if ( cursor.moveToNext() ) {
			    		
			    		int columnIndex = cursor.getColumnIndex("formatter_type");
			    		String classname = cursor.getString(columnIndex);
			    		
			    		formatter = AbstractFormatter.createFormatterFromClassname(classname, cursor, databaseManager);
			    		// Falls back to defClass when the stored formatter_type yields no
			    		// formatter.
			    		if (formatter == null && defClass != null)
			    			formatter = AbstractFormatter.createFormatterFromClassname(defClass, cursor, databaseManager);
			    	}
			    	else {
			    		Log.d(TAG, String.format("formatter %s doesn't exist.", name));
			    	}
	    		}
	    		catch (SQLiteException ex) {
	    			try {
	    				// On an SQL error the formatter is built from defClass with a null cursor.
	    				// Any exception from that is only logged.
	    				formatter = AbstractFormatter.createFormatterFromClassname(defClass, null, databaseManager);
	    			}
	    			catch (Exception ex2) {
	    				Log.d(TAG, "Exception!", ex2);
	    			}
	    		}
	    		catch (DataObjectException ex) {
	    			Log.d(TAG, "Exception!", ex);
	    		}
	    		finally {
				    if ( cursor != null ) {
				    	cursor.close();
				    }
	    		}
			}
	    	finally {
			    // Closes the connection whether the lookup succeeded, returned nothing or threw.
			    databaseManager.closeConnection();
	    	}
	    	
	    	// cache this object in memory to speed up subsequent queries
	    	if (formatter != null) {
	    		cache.put(name, new SoftReference<Formatter>(formatter));
	    	}
		}
		
		return formatter;
	}
}
