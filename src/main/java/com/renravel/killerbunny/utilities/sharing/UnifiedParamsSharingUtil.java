/*
 * Adapts a SharingParams bundle to the base SharingUtil share call, so callers pass one object
 * instead of five separate strings.
 */
package com.renravel.killerbunny.utilities.sharing;

import android.app.Activity;

import com.renravel.corelib.SharingUtil;

/**
 * A library-style share util that accepts a unified sharing params bundle.
 *
 */
public class UnifiedParamsSharingUtil extends SharingUtil
{
	public UnifiedParamsSharingUtil(Activity owningActivity, String sectionKey)
	{
		super(owningActivity, sectionKey);
	}

	public void onShare(SharingParams params)
	{
		// Five fields are forwarded by position in the order the base onShare takes them, and a
		// null params throws a NullPointerException.
		onShare(params.email_subject, params.url, params.twitter_message, params.facebook_message, params.facebook_image);
	}
}
