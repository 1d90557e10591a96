package com.renravel.woven;

import android.view.View;

/**
 * Shows a content item in a view.
 */
public interface Formatter {

    /**
     * Fills the view with the item's content and returns the view.
     */
    public View formatView(View view, ContentItem contentItem);
}
