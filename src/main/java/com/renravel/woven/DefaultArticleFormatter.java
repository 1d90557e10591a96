/*
 * Formats items that name no formatter, and adds nothing to BasicArticleFormatter beyond passing
 * the database manager on.
 */
package com.renravel.woven;

import com.renravel.database.DatabaseManager;

/**
 * The formatter for items that name none: a BasicArticleFormatter with no format data, so the
 * article's HTML is shown without preamble or postscript.
 */
public class DefaultArticleFormatter extends BasicArticleFormatter {

    public DefaultArticleFormatter(DatabaseManager db) {
        super(db);
    }
}
