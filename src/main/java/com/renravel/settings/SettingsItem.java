/*
 * Describes one settings row through three public fields. The list adapter reads them, and the
 * row's listener both builds its cell and handles its clicks.
 */
package com.renravel.settings;

import android.view.View;
import android.view.ViewGroup;

/**
 * One row of the settings list: its view type, its layout and what it does.
 */
public class SettingsItem {

    /**
     * Makes the row's cell and acts on its clicks.
     */
    public interface ItemEventListener {
        /**
         * Receives the item that was clicked along with its cell, so one listener can serve many
         * rows.
         */
        public void onItemClick(SettingsItem item, View cell, ViewGroup parent);

        /**
         * Returns the cell to show, reusing the given one when it is not null.
         */
        public View onFormat(SettingsItem item, View cell, ViewGroup parent);
    }

    public int type;
    public int layoutId;
    public ItemEventListener listener;
}
