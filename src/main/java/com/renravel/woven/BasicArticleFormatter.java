/*
 * Renders an article into a WebView, either by loading its jump URL or by wrapping its HTML in a
 * preamble and postscript taken from the data map and filling in placeholders. formatView fetches
 * the item's detail, picks the content, passes it through formatHtml, substitutes the font size
 * and loads the page. Subclasses can change the date shown by overriding getDetailDate.
 */
package com.renravel.woven;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.renravel.database.ContentItemDAO;
import com.renravel.database.DataObjectException;
import com.renravel.database.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BasicArticleFormatter extends AbstractFormatter {

	private static final String TAG = "BasicArticleFormatter";

	public static final String KEY_HTML_PREAMBLE = "HTMLPreamble";
	public static final String KEY_HTML_POSTSCRIPT = "HTMLPostscript";
	protected static final String CONTENTITEM_PUBDATE_PLACEHOLDER = "@date@";
	protected static final String CONTENTITEM_FONTSIZE_PLACEHOLDER = "@font_size@";
	public static SimpleDateFormat FORMAT = new SimpleDateFormat(
			"h:mm a zzz, E, MMM d, yyyy");
	/**
	 * Optional format for detail dates; while it is null, getDetailDateString uses FORMAT.
	 */
	public static SimpleDateFormat DETAIL_FORMAT;

	public static String getDateString(Date d) {
		return FORMAT.format(d);
	}

	protected BasicArticleFormatter(DatabaseManager db) {
		super(db);
	}

	public BasicArticleFormatter(SQLiteCursor cursor, DatabaseManager db)
			throws DataObjectException {
		super(cursor, db);
	}

	public String getDetailDateString(Date d) {
		if (DETAIL_FORMAT == null)
			return FORMAT.format(d);
		else
			return DETAIL_FORMAT.format(d);
	}

	/**
	 * Add HTML preamble and postscript.
	 */
	public String formatHtml(String html, HashMap<?, ?> data,
			ContentItem contentItem, DatabaseManager db) {
		Object preamble = data.get(KEY_HTML_PREAMBLE);
		Object postscript = data.get(KEY_HTML_POSTSCRIPT);
		StringBuilder htmlBuilder = new StringBuilder();
		if (preamble != null) {
			htmlBuilder.append(preamble);
		}
		htmlBuilder.append(html);
		if (postscript != null) {
			htmlBuilder.append(postscript);
		}
		// Only the date placeholder is replaced here; formatView fills the font-size placeholder
		// afterwards.
		return htmlBuilder
				.toString()
				.replace(CONTENTITEM_PUBDATE_PLACEHOLDER,
						getDetailDateString(getDetailDate(contentItem, db)));
	}

	protected Date getDetailDate(ContentItem contentItem, DatabaseManager db) {
		return ContentItemDAO.getInstance().getDateForContentItem(contentItem,
				db);
	}

	public View formatView(View view, ContentItem contentItem) {

		ContentItemDetail detail = ContentItemDAO.getInstance().findDetail(
				contentItem, databaseManager);

		// A non-empty jump URL is loaded directly, so no preamble, postscript or placeholder
		// substitution applies to it.
		if (detail.jumpUrl != null && !detail.jumpUrl.equals("")) {
			// jumpURL always take precedent
			((WebView) view).loadUrl(detail.jumpUrl);

		} else {
			// online content is first choice
			String html = detail.htmlFragment;

			if (html == null || html.length() == 0) {
				// fall back to using the excerpt if needed
				html = detail.excerpt;

				if (html == null || html.length() == 0) {
					// fall back to using the title if needed
					html = contentItem.getTitle();
				}

				if (html == null || html.length() == 0) {
					// all things failed, in which we will show an empty
					// message
					html = "(no content to display)";
				}

			}

			// With the assets folder as base URL, relative links and images in the HTML resolve
			// against the app's bundled assets.
			String sourceUrl = "file:///android_asset/";

			html = formatHtml(html, getData(), contentItem, databaseManager);
			
			// The view's context must be an Activity and the view itself a WebView, or the casts
			// throw.
			Application app = ((Activity) view.getContext()).getApplication();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			int fontsize = prefs.getInt("contentFontSize", -1);
			// A stored size is substituted only when it is above 3. With no stored value (-1), the
			// @font_size@ text stays in the page.
			if (fontsize > 3) {
				html = html.replace(CONTENTITEM_FONTSIZE_PLACEHOLDER, String.valueOf(fontsize));
			}

			((WebView) view).loadDataWithBaseURL(sourceUrl, html, "text/html",
					"utf-8", null);
		}

		return view;
	}

}
