/*
 * Builds the share title as "parent title: item title", for example "Kitchen: Ovens", and passes
 * the detail's source URL and excerpt to the base onShare.
 */
package com.renravel.goodhousekeeping;

import android.app.Activity;

import com.renravel.corelib.SharingUtil;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

public class ContextualSharingUtil extends SharingUtil {

	public ContextualSharingUtil(Activity activity, String key){
		super(activity, key);
	}
	
	public void onShare(ContentItem item, ContentItemDetail detail, ContentItem parentItem){
		onShare(parentItem.getTitle() + ": " + item.getTitle(), detail.sourceUrl, detail.excerpt);
	}

}
