/*
 * Holds one content row read from an Android SQLite cursor, with its keys, text, icon, ordering
 * and lookup fields. The cursor constructor reads each known column by name and falls back to a
 * default when that column is absent or cannot be read. Only the parent and detail foreign-key
 * numbers are read; the parent and detail objects start as null, and setParent can attach a parent
 * later. Getters expose the stored values, and a few setters let callers replace the formatter
 * name, digest, component name or parent after loading.
 */
package com.renravel.woven;

import android.database.sqlite.SQLiteCursor;

import com.renravel.database.DatabaseManager;

public class ContentItem {
    private static final String TAG = "ContentItem";
    
    // PK ID of this ContentItem
    protected int pk;
    // PK ID of the Parent catagory of this Item
    // This is a db Foregin Key lookup
    protected int parent_fk;
    // Parent category
    protected ContentItem parent;
    // PK ID of the ContentItemDetail for this item
    // This is a db Foregin Key lookup
    protected int detail_fk;
    // Details
    protected ContentItemDetail detail;
    // Componet type as string
    protected String componentType;
    // Unique app key
    protected String appUniqueKey;
    
    // Main title of item
    protected String title;
    
    protected String subtitle;
    
    // raw icon data
    protected byte[] iconData;
    // Url of icon
    protected String iconUrl;
    
    // order in list
    protected int displayOrder;
    
    protected String formatterName;
    
    protected String extraData;
    // Url of database
    protected String databaseUrl;
    
    protected String tags;
    protected String keywords;
    
    protected String digest;
    protected String componentName;
    
    // -1 until a time is set
    protected long time = -1;
    
    // type of this item within a list
    public int listItemType = 0;
    
    // database manager
    protected DatabaseManager databaseManager;
    
    // Empty constructor for subclasses
    public ContentItem() {}
    
    /**
     * Each column is read inside its own try block, because getColumnIndexOrThrow throws when a
     * column is missing. A missing or unreadable column therefore resets only its own field. For
     * example, a query without a "subtitle" column gives subtitle "" while title is still read.
     * The fallback runs only on an exception. A column that is present but holds SQL NULL goes
     * through getString or getBlob instead, and those return null.
     */
    public ContentItem( SQLiteCursor cursor ) {
        int indexTemp;
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "id" );
            pk = cursor.getInt( indexTemp );
        } catch( Exception e ) {
            pk = 0;
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "parent_fk" );
            parent_fk = cursor.getInt( indexTemp );
        } catch( Exception e ) {
            parent_fk = 0;
        }
        // Only the foreign keys come from the row. The parent and detail objects are not fetched
        // here and stay null until something assigns them.
        this.parent = null;
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "detail_fk" );
            detail_fk = cursor.getInt( indexTemp );
        } catch( Exception e ) {
            detail_fk = 0;
        }
        this.detail = null;
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "component_type" );
            componentType = cursor.getString( indexTemp );
        } catch( Exception e ) {
            componentType = "";
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "app_unique_key" );
            appUniqueKey = cursor.getString( indexTemp );
        } catch( Exception e ) {
            appUniqueKey = "";
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "title" );
            title = cursor.getString( indexTemp );
        } catch( Exception e ) {
            title = "";
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "subtitle" );
            subtitle = cursor.getString( indexTemp );
        } catch( Exception e ) {
            subtitle = "";
        }
        // get the icon data as raw bytes
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "icon_data" );
            // A missing column gives an empty array, not null. A present column with a NULL value
            // still yields null from getBlob, so callers may see either.
            iconData = cursor.getBlob( indexTemp );
        } catch( Exception e ) {
            iconData = new byte[0];
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "icon_url" );
            iconUrl = cursor.getString( indexTemp );
        } catch( Exception e ) {
            iconUrl = "";
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "display_order" );
            displayOrder = cursor.getInt( indexTemp );
        } catch( Exception e ) {
            displayOrder = 0;
        }
        // formatter name comes directly from db
        try {
            // The column holds the formatter name itself as a string, not a numeric key, so no
            // lookup is needed before use.
            indexTemp = cursor.getColumnIndexOrThrow( "formatter_name_fk" );
            formatterName = cursor.getString( indexTemp );
        } catch( Exception e ) {
            formatterName = "";
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "extra_data" );
            // extra_data is stored as a blob and turned into text with the platform default
            // charset. A NULL blob gives null, but a missing column gives "", so the two cases
            // stay distinguishable.
            byte[] data = cursor.getBlob(indexTemp);
            extraData = (data != null) ? new String(data) : null;
        } catch( Exception e ) {
            extraData = "";
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "database_url" );
            // From here on, the fields fall back to null rather than "" when a column is absent.
            // Callers must null-check databaseUrl, tags, keywords, digest and componentName.
            databaseUrl = (indexTemp != -1) ? cursor.getString( indexTemp ) : null;
        } catch( Exception e ) {
            databaseUrl = null;
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "tags" );
            tags = (indexTemp != -1) ? cursor.getString(indexTemp) : null;
        } catch( Exception e ) {
            tags = null;
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "keywords" );
            keywords = (indexTemp != -1) ? cursor.getString(indexTemp) : null;
        } catch( Exception e ) {
            keywords = null;
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "digest" );
            digest = (indexTemp != -1) ? cursor.getString(indexTemp) : null;
        } catch( Exception e ) {
            digest = null;
        }
        try {
            indexTemp = cursor.getColumnIndexOrThrow( "component_name" );
            componentName = (indexTemp != -1) ? cursor.getString(indexTemp) : null;
        } catch( Exception e ) {
            componentName = null;
        }
    }
    
    public int getPrimaryKey() {
        return pk;
    }
    
    public int getParentFk() {
        return parent_fk;
    }
    
    /**
     * Fills the parent that the cursor constructor leaves null. parent_fk is not changed, so the
     * stored key and the attached object can differ if a mismatched item is passed.
     */
    public void setParent( ContentItem parent ) {
        this.parent = parent;
    }
    
    public int getDetailFk() {
        return detail_fk;
    }
    
    public String getComponentType() {
        return componentType;
    }
    
    public String getAppUniqueKey() {
        return appUniqueKey;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getSubtitle() {
        return subtitle;
    }
    
    /**
     * Returns the stored array itself, so changes made by the caller are seen by this item.
     */
    public byte[] getIconData() {
        return iconData;
    }
    
    public String getIconUrl() {
        return iconUrl;
    }
    
    public String getFormatterName() {
        return formatterName;
    }
    
    /**
     * Replaces the name loaded from formatter_name_fk. Later reads of getFormatterName return this
     * value instead of the database one.
     */
    public void setFormatterName( String formatterName ) {
        this.formatterName = formatterName;
    }
    
    public String getTags() {
        return tags;
    }
    
    public String getKeywords() {
        return keywords;
    }
    
    public String getExtraData() {
        return extraData;
    }
    
    public int getDisplayOrder() {
        return displayOrder;
    }
    
    public String getDatabaseUrl() {
        return databaseUrl;
    }
    
    public String getDigest() {
        return digest;
    }
    
    /**
     * Overwrites the digest loaded from the row. Null is accepted and is the same value used when
     * the column was absent.
     */
    public void setDigest(String digest) {
        this.digest = digest;
    }
    
    public String getComponentName() {
        return componentName;
    }
    
    public void setComponentName( String componentName ) {
        this.componentName = componentName;
    }
    
}
