package com.renravel.woven;

import android.content.Context;
import android.view.View;

/**
 * Makes and fills the summary cells of a list of content items.
 */
public interface GroupFormatter {

    /**
     * Returns a new cell, or null for the standard cell.
     */
    public View createSummaryView(View cell, Context context);

    /**
     * Shows the item in the cell and returns the cell to use.
     */
    public View formatSummaryView(View cell, ContentItem item);
}
