/*
 * Acquires one device location by polling the platform's last known location every 500 ms until a
 * stop rule is met, while a separate timeout reports failure. init() registers network and GPS
 * update listeners and a GPS status listener, then schedules the poll and the abort on one
 * Handler. The status listener keeps sat_count current, and needToStop() weighs it against the
 * tick count. Whichever comes first, a stop or the timeout, calls clearAcquisitionTask() and then
 * one of the LocationResult callbacks. These callbacks run on the thread whose Looper the Handler
 * was built on.
 */
package com.renravel.killerbunny.utilities;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Iterator;

public class LocationHelper {
	private LocationManager myLocationManager;
	private Location bestLocation = null;
	private Context context;
	private LocationResult locationResult;
	private Handler handler = new Handler();
	/**
	 * Milliseconds before abortRunnable fires; set it before init(), since init() schedules the
	 * abort with the current value.
	 */
	private int acquisitionTimeout = 25000;
	private boolean gps_enabled = false;
	/**
	 * Poll ticks since init(); each tick lasts ITERATION_TIMEOUT_STEP ms.
	 */
	private int counts = 0;
	private int sat_count = 0;
	private boolean done = false;
	private static final int ITERATION_TIMEOUT_STEP = 500;
	
	// GPS needs to see at least 3 satellites
	private static final int MIN_GPS_SAT_COUNT = 3;

	/**
	 * done = true turns a pending abortRunnable into a no-op, and the pending poll is removed, so
	 * nothing is reported after this. The null check lets repeat calls skip the unregistering and
	 * only reset the counters.
	 */
	public void clearAcquisitionTask() {
		handler.removeCallbacks(pollRunnable);
		if (myLocationManager != null) {
			myLocationManager.removeUpdates(gpsLocationListener);
			myLocationManager.removeUpdates(networkLocationListener);
			myLocationManager.removeGpsStatusListener(gpsStatusListener);
			myLocationManager = null;
		}
		sat_count = 0;
		done = true;
	}

	/**
	 * Without GPS, the first location found ends polling. With GPS, polling needs more than 4
	 * ticks (over 2 s) and at least MIN_GPS_SAT_COUNT satellites, or else 40 ticks (20 s), after
	 * which the location found so far, a network fix for example, is taken.
	 */
	private Boolean needToStop() {
		if (gps_enabled) {
			if (counts > 4) {
				if (sat_count >= MIN_GPS_SAT_COUNT) {
					return true;
				} else if (counts >= 40) {
					return true;
				} else{
					return false;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	private Runnable pollRunnable = new Runnable() {
		public void run() {
			boolean needToStop = false;
			// Ticks are counted even while no location is known, but a null location always
			// reschedules, so only abortRunnable ends a run that never finds one.
			counts++;

			if (counts > 120)
				needToStop = true;

			bestLocation = LocationHelper.getLocation(context);

			if (bestLocation == null) {
				handler.postDelayed(this, ITERATION_TIMEOUT_STEP);
			} else {
				// The 120-tick cap, the rule in needToStop() or done can each stop polling.
				// Clearing happens before the callback, so no further poll and no timeout report
				// follow.
				if (needToStop || needToStop() || done) {
					clearAcquisitionTask();
					locationResult.gotLocation(bestLocation);
				} else { // we need to continue to check for optimal GPS signal
							// strength
					handler.postDelayed(this, ITERATION_TIMEOUT_STEP);
				}
			}
		}
	};

	private Runnable abortRunnable = new Runnable() {
		public void run() {
			if (!done) {
				clearAcquisitionTask();
				locationResult.onTimeout();
			}
		}
	};

	private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				try {
					// Counts every satellite the status lists, whether or not it is used in a fix.
					GpsStatus gpsStatus = myLocationManager.getGpsStatus(null);
					Iterable<GpsSatellite> satellites = gpsStatus
							.getSatellites();
					sat_count = 0;
					Iterator<GpsSatellite> satI = satellites.iterator();
					while (satI.hasNext()) {
						@SuppressWarnings("unused")
						GpsSatellite gpsS = satI.next();
						sat_count++;
					}

				} catch (Exception e) {
					e.printStackTrace();
					// On failure the count is set to 4, which meets MIN_GPS_SAT_COUNT, so
					// needToStop() stops waiting for satellites.
					sat_count = 4;
				}
			}
		}
	};

	/**
	 * Callbacks do nothing. Registering both listeners asks each provider for updates with no
	 * minimum time or distance, while positions are read through getLastKnownLocation in the poll.
	 */
	private final LocationListener gpsLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final LocationListener networkLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public void init(Context ctx, LocationResult result) {
		context = ctx;
		locationResult = result;
		myLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		gps_enabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Resets the location and the tick count for this run; sat_count is zeroed in
		// clearAcquisitionTask instead.
		bestLocation = null;
		counts = 0;
		myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
		myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
		myLocationManager.addGpsStatusListener(gpsStatusListener);
		
		handler.postDelayed(pollRunnable, ITERATION_TIMEOUT_STEP);
		handler.postDelayed(abortRunnable, acquisitionTimeout);
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);

		public abstract void onTimeout();
	}

	public static Location getLocation(Context context) {
		Location location = null;
		try {
			// Get the location manager
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			// Picks the best enabled provider for coarse accuracy; any failure, such as having no
			// provider, is caught and yields null.
			String strLocationProvider = lm.getBestProvider(criteria, true);
			location = lm.getLastKnownLocation(strLocationProvider);
			if (location == null) {
				location = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			location = null;
		}

		return location;
	}
	
	public void setAcquisitionTimeout(int timeout) {
		acquisitionTimeout = timeout;
	}
	
	public int getAcquisitionTimeout() {
		return acquisitionTimeout;
	}
}
