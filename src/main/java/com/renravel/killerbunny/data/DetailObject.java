/*
 * Adds a formatted date, built from the row's time, to a content detail row read from a cursor.
 */
package com.renravel.killerbunny.data;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

import com.renravel.killerbunny.KillerBunny;
import com.renravel.woven.ContentItemDetail;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DetailObject extends ContentItemDetail {

  protected String date;

  public DetailObject(SQLiteCursor cursor) throws SQLiteException {
    super(cursor);
    // time holds seconds since the epoch, so 60 becomes 60000 ms; at zero or below, date stays
    // null.
    if(this.time>0){
    	// Don't convert 0 to a date     
        this.date = KillerBunny.getDateFormatOutput().format(new Date(TimeUnit.SECONDS.toMillis(this.time)));
    }
  }
}
