/*
 * Shares a detail item under its parent's title: onShare loads the parent by the item's parent key
 * from the app database and passes both items to ContextualSharingUtil.
 */
package com.renravel.goodhousekeeping;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.woven.ContentItem;

public class ContextualDetailActivity extends DetailActivity {
	
	@Override
	protected void onShare() {
		ContextualSharingUtil share = new ContextualSharingUtil(this, sectionKey);
		ContentItem parentItem = ContentItemDAO.getInstance().findByPk(item.getParentFk(), ((RenravelApplicationBase)getApplication()).getDatabaseManager());
		share.onShare(item, detail, parentItem);
	}
	
}
