/*
 * Base for formatters that are built from database rows and configured by a property-list
 * dictionary. A static registry maps a type string to a subclass. createFormatterFromClassname
 * instantiates that subclass through its public (SQLiteCursor, DatabaseManager) constructor, which
 * reads the name, type and serialized data columns. Layout names are resolved to resource ids
 * through a process-wide cache. Colour strings in the data map are parsed once and stored back
 * into that same map.
 */
package com.renravel.woven;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.util.Log;

import com.renravel.corelib.R;
import com.renravel.database.AbstractDataObject;
import com.renravel.database.DataObjectException;
import com.renravel.database.DatabaseManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public abstract class AbstractFormatter extends AbstractDataObject implements Formatter {

	private static final String TAG = AbstractFormatter.class.getSimpleName();

	/**
	 * Shared by all formatters; only non-zero ids are stored, so a name that is not found is
	 * looked up again on every call.
	 */
	private static HashMap<String, Integer> resourceIdMap = new HashMap<String, Integer>();
	
	private static HashMap<String, Class<? extends AbstractFormatter>> formatterClassMap = new HashMap<String, Class<? extends AbstractFormatter>>();

	static {
		// Registered when the class is initialised. Other types must be added through
		// addFormatterClass before rows naming them are loaded, and adding the same type again
		// replaces the earlier class.
		addFormatterClass("BasicArticleFormatter", BasicArticleFormatter.class);
		}
	
	public static void addFormatterClass(String type,
			Class<? extends AbstractFormatter> formatter) {
		formatterClassMap.put(type, formatter);
	}
	
	public static AbstractFormatter createFormatterFromClassname(
			String classname, SQLiteCursor cursor, DatabaseManager databaseManager)
		throws DataObjectException
	{
		// Maps the formatter type to a registered Java class.
		AbstractFormatter formatter = null;
		try
		{
			Class<? extends AbstractFormatter> klass = formatterClassMap.get(classname);

			if (klass == null)
			{
				Log.d(TAG, "No formatter found for type:" + classname);
				throw new DataObjectException();
			}
			Constructor<?> constructor = klass.getConstructor(
					new Class[] { SQLiteCursor.class, DatabaseManager.class });
			formatter = (AbstractFormatter) constructor.newInstance(
					new Object[] { cursor, databaseManager });
		}
		catch (InvocationTargetException targetException)
		{
			// Only an exception thrown inside the subclass constructor arrives here. Its cause is
			// rethrown unchanged, so callers see the subclass's own DataObjectException or runtime
			// error.
			Log.e(TAG, "Error instantiating formatter object", targetException);
			if (targetException.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) targetException.getCause();
			}
			throw (DataObjectException) targetException.getCause();
		}
		catch (Exception e)
		{
			// Every other failure, such as an unregistered type or a subclass without the public
			// constructor, is logged and null is returned.
			Log.e(TAG, "Error loading formatter class through reflection", e);
		}
		return formatter;
	}

	protected static int mapLayoutNameToResourceId(String name, Context context) {
		int resourceId = 0;
		if (name != null) {
			// Check cache first
			if (resourceIdMap.containsKey(name)) {
				resourceId = resourceIdMap.get(name);
			} else {
				// slower look up from actual resources
				try {
					// The app's own package is searched first. If it has no such layout, the
					// same-named field of the library's R.layout class is read by reflection.
					resourceId = context.getResources().getIdentifier(
							underscore(name), "layout",
							context.getPackageName());
					if (resourceId == 0) {
						Class res = R.layout.class;
						Field field = res.getField(underscore(name));
						resourceId = field.getInt(null);
					}
				} catch (Exception e) {
					Log.d(TAG, String.format(
							"Was not able to find layout resource by name: %s",
							name));
				}
				// cache it if we found something
				if (resourceId != 0) {
					resourceIdMap.put(name, new Integer(resourceId));
				}
			}
		}
		return resourceId;
	}

	// Converts a camel-case or dashed name to lower-case underscored form.
	private static String underscore(String camelCaseWord) {
		if (camelCaseWord == null) {
			return null;
		}
		String result = camelCaseWord.trim();
		if (result.length() == 0) {
			return "";
		}
		// For example, HTMLPage becomes html_page, ArticleView becomes article_view, and
		// basic-article becomes basic_article.
		return result.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
				.replaceAll("([a-z\\d])([A-Z])", "$1_$2")
				.replace('-', '_').toLowerCase();
	}

	private String name = null;
	private String originalType = null;
	private HashMap<String, Object> data = null;

	public AbstractFormatter(SQLiteCursor cursor, DatabaseManager db)
			throws DataObjectException {
		super(db);

		// name
		int index = cursor.getColumnIndex("name");
		name = cursor.getString(index);

		// formatter_type
		index = cursor.getColumnIndex("formatter_type");
		originalType = cursor.getString(index);

		// data
		index = cursor.getColumnIndex("format_data");
		String plist = new String(cursor.getBlob(index));
		try {
			// The format_data blob holds property-list XML that becomes the map read by
			// getColorForKey and by subclasses; malformed XML aborts construction.
			data = (HashMap<String, Object>) Plist.fromXml(plist);
		} catch (XmlParseException e) {
			throw new DataObjectException(
					"Error deserializing Formatter object with name=" + name, e);
		}
	}

	protected AbstractFormatter(DatabaseManager db) {
		super(db);
		data = new HashMap<String, Object>();
		name = "AbstractFormatter";
		originalType = "AbstractFormatter";
	}

	public String getName() {
		return name;
	}

	public String getOriginalType() {
		return originalType;
	}

	public HashMap<String, Object> getData() {
		return data;
	}

	public int getColorForKey(String key, int defaultColor) {
		int color = defaultColor;
		// Parsed colours are cached in the data map under this prefixed key, so later calls skip
		// parsing. A failed parse is not cached and is tried again.
		String computedKey = "COMPUTED_" + key;
		if (getData().containsKey(computedKey)) {
			Integer val = (Integer) getData().get(computedKey);
			if (val != null) {
				color = (int) val;
			}
		} else {
			// Only process if it's not been done before
			String colorString = (String) getData().get(key);
			if (colorString != null && colorString.length() > 0) {
				// Nine-character values move their last two hex digits to the front, so #FF000080
				// becomes #80FF0000, the order Color.parseColor reads. Names ending in Color lose
				// that suffix, so redColor becomes red.
				if (colorString.startsWith("#") && colorString.length() == 9) // HACK: not standard coding,
					// need to take into account
					// we use RGBA instead of native android ARGB
					colorString = String.format("#%s%s", colorString
							.substring(7, 9), colorString.substring(1, 7));
				else if (colorString.equals("clearColor"))
					colorString = "#00000000";
				else if (colorString.endsWith("Color"))
					colorString = colorString.substring(0, colorString.length() - 5);

				try {
					color = Color.parseColor(colorString);
					getData().put(computedKey, new Integer(color));
				} catch (Exception e) {
					Log.d(TAG, String.format("Error parsing color %s",
							colorString), e);
				}
			}
		}
		return color;
	}
}
