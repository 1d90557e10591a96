/*
 * A URL rule: matchesScheme claims a URL, and getIntent builds the Intent started for it.
 */
package com.renravel.killerbunny.webplayer;

import android.content.Intent;

public interface Route
{
	boolean matchesScheme(String urlStr);
	Intent getIntent(String urlStr);
}
