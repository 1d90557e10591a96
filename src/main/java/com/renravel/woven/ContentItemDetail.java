/*
 * Reads one detail row by column name, so any query that returns these columns can build it,
 * including rows in the saved-items database. It never moves the cursor.
 */
package com.renravel.woven;

import android.database.sqlite.SQLiteCursor;

/**
 * The detail of a content item, read from one row of content_item_details. The cursor must
 * already be positioned on the row. A column the row lacks leaves "" (0 for time, null for
 * imageData); a NULL value stays null.
 */
public class ContentItemDetail {

    // unix time in seconds
    public long time;
    public String excerpt;
    public String source;
    public String duration;
    public String jumpUrl;
    public String htmlFragment;
    public String sourceUrl;
    public String imageUrl;
    public String imageCaption;
    public byte[] imageData;

    public ContentItemDetail(SQLiteCursor cursor) {
        // getColumnIndex returns -1 for a missing column, which is what picks the defaults here.
        int index = cursor.getColumnIndex("time");
        time = (index != -1) ? cursor.getLong(index) : 0;
        excerpt = getString(cursor, "excerpt");
        source = getString(cursor, "source");
        duration = getString(cursor, "duration");
        jumpUrl = getString(cursor, "jump_url");
        htmlFragment = getString(cursor, "html_fragment");
        sourceUrl = getString(cursor, "source_url");
        imageUrl = getString(cursor, "image_url");
        imageCaption = getString(cursor, "image_caption");
        index = cursor.getColumnIndex("image_data");
        // A missing column and a NULL value both give null for imageData.
        imageData = (index != -1) ? cursor.getBlob(index) : null;
    }

    private static String getString(SQLiteCursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Returns "" when the column is missing, but null when the column is present and its value
        // is NULL.
        return (index != -1) ? cursor.getString(index) : "";
    }
}
