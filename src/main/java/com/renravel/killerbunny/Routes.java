/*
 * Builds the starting route list for the web players. Its one default route matches http, https,
 * tel and mailto links, ignoring case, and turns them into ACTION_VIEW intents for the system's
 * apps.
 */
package com.renravel.killerbunny;

import android.content.Intent;
import android.net.Uri;

import com.renravel.killerbunny.webplayer.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * The scheme intercept routes the web players start with.
 */
public class Routes {

	/** Hands web links, phone numbers and mail addresses to the system's own apps. */
	private static final Route EXTERNAL_ROUTE = new Route() {
		public boolean matchesScheme(String urlStr) {
			// Uri.parse doesn't throw, and a string without a scheme gives null here, which
			// matches none of the four.
			String scheme = Uri.parse(urlStr).getScheme();
			return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
					|| "tel".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme);
		}

		public Intent getIntent(String urlStr) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
		}
	};

	/**
	 * @return a new list for the caller to add its own routes to, holding the default routes
	 */
	public static List<Route> getRoutes() {
		// A fresh list on each call, so one caller's additions never reach another; the route
		// object itself is shared.
		List<Route> routes = new ArrayList<Route>();
		routes.add(EXTERNAL_ROUTE);
		return routes;
	}
}
