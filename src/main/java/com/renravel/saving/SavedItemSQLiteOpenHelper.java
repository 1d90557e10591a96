/*
 * Copies content items and their detail rows into a database of their own, so saved items can be
 * read back later. Each save or update opens a connection, writes and closes it in a finally
 * block. query and delete instead use whatever connection openConnection left open, and
 * closeConnection ends it together with the last cursor. A detail row is inserted before its item,
 * so the item can store the new detail id.
 */
package com.renravel.saving;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.DetailObject;

/**
 * The saved-items database: content_items and content_item_details laid out as in the content
 * database, so saved rows read back through the same DetailItem and DetailObject constructors.
 * Saved rows get ids of their own; a saved item points at its saved detail row and a saved child
 * at its saved parent.
 */
public class SavedItemSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "saved_items.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Set only between openConnection and closeConnection; query and delete need it non-null.
	 */
	private SQLiteDatabase db;
	/**
	 * Only the most recent query's cursor is kept, and closeConnection closes that one.
	 */
	private SQLiteCursor cursor;

	public SavedItemSQLiteOpenHelper(RenravelApplicationBase app) {
		super(app, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// parent_fk and detail_fk hold ids of rows in this same database, never ids from the
		// content database.
		db.execSQL("create table content_items (id integer primary key autoincrement, parent_fk integer, "
				+ "detail_fk integer, component_type text, app_unique_key text, title text, subtitle text, "
				+ "icon_data blob, icon_url text, display_order integer, formatter_name_fk text, extra_data blob, "
				+ "database_url text, tags text, keywords text, digest text, component_name text)");
		db.execSQL("create table content_item_details (id integer primary key autoincrement, time integer, "
				+ "html_fragment text, excerpt text, jump_url text, source_url text, image_url text, "
				+ "image_caption text, image_data blob, source text, duration text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void openConnection() {
		db = getWritableDatabase();
	}

	/** Closes the last cursor and the database; safe to call again. */
	public void closeConnection() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		// close() closes the helper's database, which invalidates any cursor still in a caller's
		// hands.
		close();
		db = null;
	}

	/** Runs a query on the connection that openConnection() opened. */
	public SQLiteCursor query(String sql, String... bindings) {
		// The cursor stays readable only until the next closeConnection, including the one inside
		// saveItem or updateItem.
		cursor = (SQLiteCursor) db.rawQuery(sql, bindings);
		return cursor;
	}

	/** Deletes rows on the connection that openConnection() opened. */
	public int delete(String table, String whereClause, String... whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	/**
	 * Saves a top-level item with its detail row.
	 * @return the saved item's id
	 */
	public long saveItem(DetailItem item) {
		// A null parent is stored as NULL in parent_fk, which marks a top-level item.
		return insertItem(item, null);
	}

	/**
	 * Saves a child item with its detail row under the saved item parentId.
	 * @return the saved child's id
	 */
	public long saveItem(DetailItem child, long parentId) {
		return insertItem(child, parentId);
	}

	/** Writes the item's fields over its saved row. */
	public void updateItem(DetailItem item) {
		try {
			// Opening here and closing in finally also closes any connection or cursor a caller
			// left open.
			openConnection();
			// Only the content_items row changes; parent_fk and detail_fk are not in itemValues,
			// so the row keeps its links, and the detail row is left alone.
			db.update("content_items", itemValues(item), "id = ?", new String[] { String.valueOf(item.getPrimaryKey()) });
		} finally {
			closeConnection();
		}
	}

	private long insertItem(DetailItem item, Long parentId) {
		try {
			openConnection();
			ContentValues values = itemValues(item);
			values.put("parent_fk", parentId);
			DetailObject detail = item.getDetailObj();
			if (detail != null) {
				ContentValues detailValues = new ContentValues();
				detailValues.put("time", detail.time);
				detailValues.put("html_fragment", detail.htmlFragment);
				detailValues.put("excerpt", detail.excerpt);
				detailValues.put("jump_url", detail.jumpUrl);
				detailValues.put("source_url", detail.sourceUrl);
				detailValues.put("image_url", detail.imageUrl);
				detailValues.put("image_caption", detail.imageCaption);
				detailValues.put("image_data", detail.imageData);
				detailValues.put("source", detail.source);
				detailValues.put("duration", detail.duration);
				// insertOrThrow returns the new detail id for detail_fk; on failure it throws, and
				// the finally block still closes the connection.
				values.put("detail_fk", db.insertOrThrow("content_item_details", null, detailValues));
			} else {
				// the content database's detail id means nothing here
				values.putNull("detail_fk");
			}
			// Returns the autoincrement id of the new item row, which callers pass to
			// saveItem(child, parentId) for the item's children.
			return db.insertOrThrow("content_items", null, values);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Holds only the plain fields shared by insert and update, leaving out id and the two foreign
	 * keys.
	 */
	private static ContentValues itemValues(DetailItem item) {
		ContentValues values = new ContentValues();
		values.put("component_type", item.getComponentType());
		values.put("app_unique_key", item.getAppUniqueKey());
		values.put("title", item.getTitle());
		values.put("subtitle", item.getSubtitle());
		values.put("icon_data", item.getIconData());
		values.put("icon_url", item.getIconUrl());
		values.put("display_order", item.getDisplayOrder());
		values.put("formatter_name_fk", item.getFormatterName());
		// ContentItem reads extra_data as a blob in the default charset
		values.put("extra_data", item.getExtraData() == null ? null : item.getExtraData().getBytes());
		values.put("database_url", item.getDatabaseUrl());
		values.put("tags", item.getTags());
		values.put("keywords", item.getKeywords());
		values.put("digest", item.getDigest());
		values.put("component_name", item.getComponentName());
		return values;
	}
}
