/*
 * Gives a content list its rows and tells it how many view types there are and which rows can be
 * selected.
 */
package com.renravel.woven;

import java.util.List;

/**
 * The rows of a list of content items and how the list shows them.
 */
public interface ContentItemDataSource {

    public List<? extends ContentItem> getArticles();

    public int getCount();

    public int getViewTypeCount();

    /**
     * Values must lie from 0 to getViewTypeCount() minus one.
     */
    public int getItemViewType(int position);

    public boolean areAllItemsEnabled();

    public boolean isEnabled(int position);
}
