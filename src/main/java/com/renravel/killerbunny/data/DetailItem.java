/*
 * Wraps one content row, read from a cursor by the ContentItem constructor, together with its
 * child items, an optional detail object and a flag for whether it came from the saved-items
 * store. getAsMap flattens the item, its detail and, recursively, its children into string-keyed
 * maps, in a verbose or a terse form.
 */
package com.renravel.killerbunny.data;

import android.database.sqlite.SQLiteCursor;

import com.renravel.woven.ContentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailItem extends ContentItem {
    
    /**
     * Starts empty so getAsMap and callers get a list even when no children were loaded.
     */
    private ArrayList<DetailItem> children = new ArrayList<DetailItem>();
    private DetailObject detailObj;
    private boolean savedItem;
    
    public DetailItem(SQLiteCursor cursor){
        super(cursor);
        
        // extraData is filled from the cursor by the superclass constructor; each NUL character is
        // removed, so "a\0b" becomes "ab", while null stays null.
        if (extraData != null) {  // Strip embedded NUL characters
          extraData = extraData.replace("\0", "");
        }
    }
    
    public void setChildren( ArrayList<DetailItem> children ){
        this.children = children;
    }
    
    public ArrayList<DetailItem> getChildren(){
        return this.children;
    }
    
    public void setDisplayOrder(int order) {
      this.displayOrder = order;
    }
    
    public void setExtraData(String extraData) {
      this.extraData = extraData;
    }
    
    public void setDetailObj(DetailObject detailObj) {
        this.detailObj = detailObj;
    }
    public DetailObject getDetailObj() {
        return detailObj;
    }
    public void setSavedItem(boolean savedItem) {
      this.savedItem = savedItem;
    }
    public boolean isSavedItem() {
      return savedItem;
    }
    
    public Map<String, Object> getAsMap(){
    	return getAsMap(true);
    }
    
    /**
     * Same as above but leaves out the verbose-only fields.
     */
    public Map<String, Object> getAsTerseMap(){
    	return getAsMap(false);
    }	
    
    /**
     * A null verbose is treated as true, so the result then matches getAsMap().
     */
    public HashMap<String, Object> getAsMap(Boolean verbose){
      if(verbose == null)
      {
    	  verbose=true;
      }
      HashMap<String, Object> rtnMap = new HashMap<String, Object>();	
      rtnMap.put("saved_item", this.savedItem);
      rtnMap.put("id", this.pk);
      rtnMap.put("parent_fk", this.parent_fk);
      rtnMap.put("component_name", this.componentName);
      rtnMap.put("app_unique_key", this.appUniqueKey);
      rtnMap.put("title", this.title);
      rtnMap.put("digest", this.digest);
      rtnMap.put("icon_url", this.iconUrl);
      rtnMap.put("tags", this.tags);
      rtnMap.put("extra_data", this.extraData);
      
      // The verbose block writes the item's own time; when a detail object exists, its time
      // overwrites that key, and in terse mode time appears only from the detail.
      if (verbose) {
        rtnMap.put("parent", this.parent);
        rtnMap.put("detail_fk", this.detail_fk);
        rtnMap.put("component_type", this.componentType);
        rtnMap.put("subtitle", this.subtitle);
        rtnMap.put("icon_data", this.iconData);
        rtnMap.put("display_order", this.displayOrder);
        rtnMap.put("formatter_name", this.formatterName);
        rtnMap.put("database_url", this.databaseUrl);
        rtnMap.put("keywords", this.keywords);
        rtnMap.put("time", this.time);
      }
      
      if( getDetailObj() != null ){
        rtnMap.put("date", getDetailObj().date);      	
        rtnMap.put("time", getDetailObj().time);
        rtnMap.put("excerpt", getDetailObj().excerpt);
        rtnMap.put("source", getDetailObj().source);
        rtnMap.put("duration", getDetailObj().duration);
        if (verbose) {
          rtnMap.put("jump_url", getDetailObj().jumpUrl);
          rtnMap.put("html_fragment", getDetailObj().htmlFragment);      	
          rtnMap.put("source_url", getDetailObj().sourceUrl);
          rtnMap.put("image_url", getDetailObj().imageUrl);
          rtnMap.put("image_caption", getDetailObj().imageCaption);
          rtnMap.put("image_data", getDetailObj().imageData);
        }
      }
      // An empty children list is put in as the item's own list, not a copy; otherwise each child
      // is mapped with the same verbose flag, so a terse map stays terse at every depth.
      if(getChildren().isEmpty()){
        rtnMap.put("children", getChildren());
      }else{
        List<Map<String, Object>> childMapList = new ArrayList<Map<String, Object>>();
        for(DetailItem child : getChildren()){
          childMapList.add(child.getAsMap(verbose));
        }
        rtnMap.put("children", childMapList);
      }      
      return rtnMap;      
    }
}
