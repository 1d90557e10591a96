package com.renravel.adslib;

import java.util.HashMap;

/**
 * Ad settings holder. Null fields mean unset; only conversionTrackerInstallURL and adsEnabled have
 * defaults.
 */
public class AdManagerConfig {
	// Identifies the device platform; the reachability host is used to determine if we're online or not.
	public String deviceId;
	public String reachabilityHost;
	
	// appCode identifies the app to the ad server.
	public String appCode;
	
	public String platform;
	
	// The URL where first-run conversion information will be reported.
	public String conversionTrackerInstallURL = "http://tracker.example/convertbot/installation/record";
	
	// You can set adsEnabled to false, and no ads will be shown.
	public boolean adsEnabled = true;
	
	// Optional explicit DFP ID
	public String admobPublisherID;
	
	// A hashmap of section IDs to DFP ad section configuration
	// Eg:
	// key: app_relaunch_ad_section_id
	// value: HashMap<String,String> value
	// 	key: AdSectionID
	// 	value: ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX
	public HashMap<String,HashMap<?,?>> advertisingSectionConfig;
}
