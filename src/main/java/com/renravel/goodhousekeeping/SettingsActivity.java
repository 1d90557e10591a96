/*
 * Shows the settings list through a SettingsAdapter, with a subscribe row added whose tap records
 * a metric and opens a configured URL in a viewing activity. The screen supplies no ad container
 * or web view, and it sets its metric name to the settings section path.
 */
package com.renravel.goodhousekeeping;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.Metrics;
import com.renravel.settings.SettingsAdapter;
import com.renravel.settings.SettingsItem;

public class SettingsActivity extends GHBaseActivity {
	// OVERRIDE METHODS
	@Override
	protected ViewGroup getAdsViewGroup() {
		return null;
	}

	@Override
	protected WebView getWebView() {
		return null;
	}
	
	@Override
	protected String getAdSectionName() {
		return "Settings";
	}
	
	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState) {
		setContentView(R.layout.settings_list);
		SettingsAdapter adapter = new SettingsAdapter(this, GHAboutActivity.class);
		// The listener handles both the subscribe row's tap and building its view.
		adapter.addSettingsItem(R.layout.subscribe_item, new SettingsItem.ItemEventListener() {
			@Override
			public void onItemClick(SettingsItem item, View cell, ViewGroup parent) {
				onSubscribeClick();
			}
			
			@Override
			public View onFormat(SettingsItem item, View cell, ViewGroup parent) {
				return formatSubscribe(cell);
			}
		}, 0);
		
		ListView list = (ListView)findViewById(R.id.settingsList);
		list.setAdapter(adapter);
		// The adapter also acts as the list's click listener, so taps reach it directly.
		list.setOnItemClickListener(adapter);
		
		BackButtonBehavior.setup(this, R.id.backBtnSettings);
		// sectionName is inherited; the same path is passed on as the metric name.
		sectionName = "/ContentView/Settings";		
		setMetricName(sectionName);
	}
	
	private View formatSubscribe(View cell) {
		// Inflates the subscribe layout only when no recycled cell is given; otherwise the cell is
		// returned as it is.
		if (cell == null) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(R.layout.subscribe_item, null);
		}
		
		return cell;
	}
	
	private void onSubscribeClick() {
		Metrics.getInstance().recordView("/ContentView/Settings/Subscribe");

		// Reads the Url entry from the Subscribe config map and opens it with an ACTION_VIEW
		// intent, so any app that handles the URI may show it.
		String url = ConfigManager.getInstance().hashmapForKey("Subscribe").get("Url").toString();
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
}
