package com.renravel.killerbunny.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;

/**
 * SQLite-backed key/value store of JSON strings in cache.db. Each static helper opens a fresh
 * handle and closes it before returning, so no connection outlives a call.
 */
public class CacheDAO extends SQLiteOpenHelper {
	
	private static final String TAG = "CacheDAO";
	private static final String CACHE_DB_NAME = "cache.db";
	private static final int CACHE_DB_VERSION = 2;
	
	public static final String TABLE_CACHE = "cache";
	public static final String COL_KEY = "itemKey";
	public static final String COL_OBJ = "itemObject";
			
	private static final String CREATE_TABLE_CACHE = "CREATE TABLE cache (" 
						+ COL_KEY + " TEXT PRIMARY KEY, " + COL_OBJ + " TEXT)";
	/**
	 * itemKey is the primary key, so "or replace" overwrites the row for a repeated key instead of
	 * failing.
	 */
	private static final String INSERT = "insert or replace into " + TABLE_CACHE + "(" 
						 + COL_KEY + ", " + COL_OBJ + ") values (?, ?)";

	// ****************************************************
	// SQLiteOpenHelper callbacks
	// ****************************************************
	
	public CacheDAO(Context ctx){
		super(ctx, CACHE_DB_NAME, null, CACHE_DB_VERSION);
	}

	/**
	 * Runs only when cache.db does not exist yet.
	 */
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG,"DB: CacheDAO: onCreate: "+CREATE_TABLE_CACHE);
		db.execSQL(CREATE_TABLE_CACHE);
	}

	/**
	 * Version 1 held itemObject NOT NULL, so a null value could not be saved. Its rows are copied
	 * into the version 2 table, which takes null.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		db.execSQL("ALTER TABLE " + TABLE_CACHE + " RENAME TO cache_v1");
		onCreate(db);
		db.execSQL("INSERT INTO " + TABLE_CACHE + " SELECT " + COL_KEY + ", " + COL_OBJ + " FROM cache_v1");
		db.execSQL("DROP TABLE cache_v1");
	}	
	
	
	// ****************************************************
	// public methods
	// ****************************************************	
	
	/**
	 * Removes all records from the DB cache table. 
	 */
	public void deleteAll(Context context){
		Log.d(TAG,"deleteAll");
		SQLiteDatabase db = prepareCacheDAO(context );
		try{
			db.delete(TABLE_CACHE, null, null);
		}finally{
			db.close();
		}
	}
	
	/**
	 * Store JSON in DB cache with the given key.
	 * If there is already a record with this key, it will be replaced.
	 */
	public static void saveCacheItem(String key, String jsonObj, Context context) throws IOException {		
		Log.d(TAG,"saveCacheItem");
		// Null and empty keys are rejected before any database work.
		if (key == null || key.equals("")) {
			throw new IllegalArgumentException("Key must not be null or empty String");			
		}
		SQLiteDatabase db = prepareCacheDAO( context);
		try{
			SQLiteStatement insertStmt = db.compileStatement(INSERT);
			insertStmt.bindString(1, key);
			if (jsonObj == null) {
				insertStmt.bindNull(2);
			}else{
				insertStmt.bindString(2, jsonObj);
			}
			insertStmt.executeInsert();
			insertStmt.close();
		}finally{
			db.close();
		}
	}
	
	/**
	 * Retrieve the JSON currently stored for the given key (null if doesn't exist)
	 */
	public static String loadCacheItem(String key, Context context){		
		Log.d(TAG,"loadCacheItem");
		String json = null;
		Cursor cursor = null;
		SQLiteDatabase db = prepareCacheDAO( context);
		try{
			cursor = db.query(TABLE_CACHE, null, COL_KEY + "=?", new String[]{ key }, null, null, null);
			// At most one row can match because the key is unique. A missing key leaves json null.
			if (cursor.moveToFirst()) {
				int jIndex = cursor.getColumnIndex(COL_OBJ);
				json = cursor.getString(jIndex);
			}
			cursor.close();
		}finally{
			db.close();
		}
		return json;
	}

	/**
	 * Find out if cache store has data for requested key
	 */
	public static boolean hasCacheItemKey(String key, Context context){		
		Log.d(TAG,"hasCacheItemKey");
		Cursor cursor = null;
		boolean rtnVal = false;
		SQLiteDatabase db = prepareCacheDAO( context);
		try{
			cursor = db.query(TABLE_CACHE, null, COL_KEY + "=?", new String[]{ key }, null, null, null);
			// True exactly when a row with this key exists.
			rtnVal = cursor.moveToFirst();
			cursor.close();
		}finally{
			db.close();
		}
		return rtnVal;
	}

	/**
	 * Manually remove the cached data for the given key
	 */
	public static void removeCacheItem(String key,Context context){		
		Log.d(TAG,"removeCacheItem");
		SQLiteDatabase db = prepareCacheDAO( context);
		try{
			db.delete(TABLE_CACHE, COL_KEY + "=?", new String[]{ key });
		}finally{
			db.close();			
		}				
	}

	private static SQLiteDatabase prepareCacheDAO(Context context) {
		Log.d(TAG, "prepareCacheDAO");
		CacheDAO cdao = new CacheDAO(context);
		// Opens or creates the database, running onCreate on first use. The caller owns the
		// returned handle and must close it.
		return cdao.getWritableDatabase();
	}
	
}
