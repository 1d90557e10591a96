/*
 * Supplies the rows of a settings list and handles taps on them. The constructor adds up to three
 * built-in rows from config; apps then add their own rows. Each row's listener formats its cell in
 * getView and handles its tap in onItemClick. The about rows start aboutClass with the config key
 * to show, and the feedback row builds an email from the SendFeedback entry.
 */
package com.renravel.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.renravel.corelib.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the settings list. A built-in row appears only when its config entry names an existing
 * layout. Built-in rows come in the order partner, AboutRenravel, feedback; app rows are appended or
 * inserted after that.
 */
public class SettingsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	private static final String TAG = "SettingsAdapter";
	/**
	 * Row types also serve as ListView view types, so they must stay below getViewTypeCount; every
	 * app row shares type 3.
	 */
	private static final int TYPE_ABOUT_PARTNER = 0;
	private static final int TYPE_ABOUT_RENRAVEL = 1;
	private static final int TYPE_SEND_FEEDBACK = 2;
	private static final int TYPE_APP_SPECIFIC = 3;

	public static final String SEND_FEEDBACK_KEY = "SendFeedback";
	public static final String SEND_FEEDBACK_TO_KEY = "To";
	public static final String SEND_FEEDBACK_SUBJECT_KEY = "Subject";
	public static final String SEND_FEEDBACK_BODY_KEY = "Body";

	/**
	 * Rows in display order; a row's index here is its adapter position.
	 */
	private ArrayList<SettingsItem> items;
	/**
	 * Activity class started for both about rows; it reads EXTRA_CONFIG_KEY, as AboutActivityBase
	 * does.
	 */
	private Class<?> aboutClass;
	protected Activity context;
	
	protected Activity getContext()
	{
		return context;
	}

	protected void setContext(Activity context)
	{
		this.context = context;
	}

	public SettingsAdapter(Activity context, Class<?> aboutCls)
	{
		Resources resources = context.getResources();
        this.context = context;
        aboutClass = aboutCls;
        items = new ArrayList<SettingsItem>();

		// Zero means there is no config entry, no Layout value or no layout of that name, and the
		// row is left out.
		int layoutId = getLayoutId(AboutActivityBase.ABOUT_PARTNER_CONFIG_KEY, resources);
		if (layoutId != 0)
		{
			SettingsItem si = new SettingsItem();
			si.type = TYPE_ABOUT_PARTNER;
			si.layoutId = layoutId;
			si.listener = new SettingsItem.ItemEventListener()
			{
				@Override
				public void onItemClick(SettingsItem settingsItem, View cell, ViewGroup parent)
				{
					onAboutPartnerClick();
				}
	
				@Override
				public View onFormat(SettingsItem settingsItem, View cell, ViewGroup parent)
				{
					return formatAboutCell(settingsItem, cell);
				}
	
			};
			items.add(si);
		}

		layoutId = getLayoutId(AboutActivityBase.ABOUT_RENRAVEL_CONFIG_KEY, resources);
		if (layoutId != 0)
		{
			SettingsItem si = new SettingsItem();
			si.type = TYPE_ABOUT_RENRAVEL;
			si.layoutId = layoutId;
			si.listener = new SettingsItem.ItemEventListener()
			{
				@Override
				public void onItemClick(SettingsItem settingsItem, View cell, ViewGroup parent)
				{
					onAboutRenravelClick();
				}
	
				@Override
				public View onFormat(SettingsItem settingsItem, View cell, ViewGroup parent)
				{
					return formatAboutCell(settingsItem, cell);
				}
	
			};
			items.add(si);
		}

		layoutId = getLayoutId(SEND_FEEDBACK_KEY, resources);
		if (layoutId != 0)
		{
			SettingsItem si = new SettingsItem();
			si.type = TYPE_SEND_FEEDBACK;
			si.layoutId = layoutId;
			si.listener = new SettingsItem.ItemEventListener()
			{
				@Override
				public void onItemClick(SettingsItem settingsItem, View cell, ViewGroup parent)
				{
					onSendFeedbackClick();
				}
	
				@Override
				public View onFormat(SettingsItem settingsItem, View cell, ViewGroup parent)
				{
					return formatAboutCell(settingsItem, cell);
				}
	
			};
			items.add(si);
		}
	}

	/**
	 * Resolves the entry's Layout value by name to a layout in the app's package. For example,
	 * Layout "row_feedback" gives that layout's id only if such a layout exists, otherwise 0.
	 */
	private int getLayoutId(String layoutKey, Resources resources)
	{
		int result = 0;
		HashMap <?,?> configData = ConfigManager.getInstance().hashmapForKey(layoutKey);
		if (configData != null)
		{
			Object key = configData.get("Layout");
			if (key != null)
				result = resources.getIdentifier(key.toString(), "layout", context.getPackageName());
		}
		return result;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		SettingsItem si = items.get(position);
		// Without a listener the recycled view passes through unchanged.
		View result = convertView;
		if (si.listener != null)
			result = si.listener.onFormat(si, convertView, parent);
		return result;
	}

	@Override
	public int getViewTypeCount()
	{
		// Matches the four TYPE_ constants; Android requires every getItemViewType result to be
		// below this count.
		return 4;
	}

	@Override
    public int getItemViewType(int position) 
	{
        return items.get(position).type;
    }

	/**
	 * Appends after the built-in rows and any app rows added earlier.
	 */
	public void addSettingsItem(int inLayoutId, SettingsItem.ItemEventListener listener)
	{
		SettingsItem item = createSettingsItem(inLayoutId, listener);
		items.add(item);
	}
	
	/**
	 * atIndex counts the built-in rows, and how many there are depends on config. With all three
	 * present, index 3 puts the row right after feedback. An index above the current size throws
	 * IndexOutOfBoundsException.
	 */
	public void addSettingsItem(int inLayoutId, SettingsItem.ItemEventListener listener, int atIndex)
	{
		SettingsItem item = createSettingsItem(inLayoutId, listener);
		items.add(atIndex, item);
	}
	
	private SettingsItem createSettingsItem(int inLayoutId, SettingsItem.ItemEventListener listener) 
	{
		SettingsItem item = new SettingsItem();
		item.type = TYPE_APP_SPECIFIC;
		item.layoutId = inLayoutId;
		item.listener = listener;		
		return item;
	}

	/**
	 * A recycled cell is reused as is; this works because ListView recycles cells only within a
	 * view type, and each built-in type has a single layout.
	 */
	private View formatAboutCell(SettingsItem si, View cell)
	{
		if (cell == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(si.layoutId, null);
		}
		return cell;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View cell, int position, long id)
	{
		SettingsItem si = items.get(position);
		// The row is found by position alone, so items must stay in step with what the list shows.
		si.listener.onItemClick(si, cell, parent);
	}
	
	/**
	 * Both about handlers start the same activity and differ only in the config key they pass.
	 */
	protected void onAboutPartnerClick() 
	{
		Intent intent = new Intent(context, aboutClass);
		intent.putExtra(AboutActivityBase.EXTRA_CONFIG_KEY, AboutActivityBase.ABOUT_PARTNER_CONFIG_KEY);
		context.startActivity(intent);
	}

	protected void onAboutRenravelClick()
	{
		Intent intent = new Intent(context, aboutClass);
		intent.putExtra(AboutActivityBase.EXTRA_CONFIG_KEY, AboutActivityBase.ABOUT_RENRAVEL_CONFIG_KEY);
		context.startActivity(intent);
	}
	
	protected void onSendFeedbackClick()
	{
		// A missing entry or a missing To, Subject or Body value throws inside the try and is only
		// logged, so the tap does nothing visible.
		HashMap <?,?> hm = ConfigManager.getInstance().hashmapForKey(SEND_FEEDBACK_KEY);
		try
		{
			String to = hm.get(SEND_FEEDBACK_TO_KEY).toString();
			String subject = hm.get(SEND_FEEDBACK_SUBJECT_KEY).toString();
			String body = hm.get(SEND_FEEDBACK_BODY_KEY).toString();
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			i.putExtra(android.content.Intent.EXTRA_TEXT, body);
			context.startActivity(Intent.createChooser(i, "Send feedback"));
		}
		catch (Exception e)
		{
			Log.d(TAG, "Problem sending feedback", e);
		}
	}

}
