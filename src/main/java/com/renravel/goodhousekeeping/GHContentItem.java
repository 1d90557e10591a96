/*
 * Content item with type codes 0 to 3, ITEM_TYPES holding their count of 4, a public background
 * resource id, and a title fixed to "All News" whatever the item's data.
 */
package com.renravel.goodhousekeeping;

import com.renravel.woven.ContentItem;

public class GHContentItem extends ContentItem {
    
    public static final int TYPE_BASE_ITEM = 0;
    public static final int TYPE_AZ_ITEM = 1;
    public static final int TYPE_RESULTS_GRAPHIC_ITEM = 2;
    public static final int TYPE_SEARCH_ITEM = 3;
    public static final int ITEM_TYPES = 4;
    public int bgResId;
    
    public GHContentItem() {
        super();
    }

    @Override
    public String getTitle() {
        return "All News";
    }
}
