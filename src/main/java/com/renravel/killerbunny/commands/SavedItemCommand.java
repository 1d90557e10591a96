/*
 * Lets the web page save, read, list and remove saved items. saveItem looks up a content item by
 * primary key and stores it, or calls updateReorderForFirstItem when its digest is already saved.
 * The read commands turn DetailItems into maps with getAsMap and return them through
 * sendObjectToWeb under the caller's requestId. All storage calls go through SavedItemDAO or
 * ContentDAO with the application context cast to RenravelApplicationBase.
 */
package com.renravel.killerbunny.commands;

import android.database.Cursor;
import android.util.Log;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.MissingArgumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedItemCommand extends Command {
    private static final String TAG = "SavedItemCommand";

    /**
     * A requestId is required even though nothing is sent back. "id" must arrive as an Integer,
     * and 0 counts as missing.
     */
    public void saveItem(HashMap<String, Object> arguments) throws MissingArgumentException {
        String callback = (String) arguments.get("requestId");
        if ((callback == null) || (callback.equals(""))) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        Integer itemIdArg = (Integer) arguments.get("id");
        if ((itemIdArg == null) || (itemIdArg == 0)) {
            throw new MissingArgumentException("You must specify param: id");
        }
        int itemId = itemIdArg;

        // addMissingColumn runs first on every save, so content_items has parent_fk before the
        // item is loaded.
        DatabaseManager dbMgr = ((RenravelApplicationBase) getActivity().getApplicationContext()).getDatabaseManager();

        // Work around databases where content_items lacks the parent_fk column
        addMissingColumn(dbMgr);

        DetailItem item = ContentDAO.findDetailItemByPk(itemId, dbMgr);

        // Items are matched by digest, so saving the same content twice keeps one saved row and
        // updates it.
        DetailItem savedItem = SavedItemDAO.loadItemByDigest(item.getDigest(), (RenravelApplicationBase)getActivity().getApplicationContext());
        if (savedItem == null) {
            SavedItemDAO.saveItem(item, (RenravelApplicationBase)getActivity().getApplicationContext());
        } else {
            SavedItemDAO.updateReorderForFirstItem(savedItem, (RenravelApplicationBase)getActivity().getApplicationContext());
        }
    }

    /**
     * Add the missing parent_fk column to the content_items table if it does not exist
     *
     * @param dbMgr
     */
    private void addMissingColumn(DatabaseManager dbMgr) {
        // Starts as true and is cleared only when a row names parent_fk; if content_items yields
        // no rows, the column counts as missing.
        boolean columnMissing = true;
        dbMgr.openConnection();

        Cursor tableInfo = dbMgr.query("PRAGMA table_info('content_items')");
        if (tableInfo.moveToFirst()) {
            do {
                int index = tableInfo.getColumnIndex("name");
                String fieldName = tableInfo.getString(index);

                if (fieldName.equals("parent_fk")) {
                    columnMissing = false;
                }
            } while(tableInfo.moveToNext());
        }
        // The cursor is closed before the connection, and the connection is opened again only for
        // the ALTER.
        tableInfo.close();

        dbMgr.closeConnection();

        if (columnMissing) {
            Log.w(TAG, "Table content_items was missing column parent_fk; adding it now");
            
            dbMgr.openConnection();
            dbMgr.query("ALTER TABLE content_items ADD COLUMN 'parent_fk' INTEGER");
            dbMgr.closeConnection();
        }
    }

    public void getSavedItem(HashMap<String, Object> arguments) throws MissingArgumentException, IOException {
        String callback = (String) arguments.get("requestId");
        if ((callback == null) || (callback.equals(""))) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String digest = (String) arguments.get("digest");
        if ((digest == null) || (digest.equals(""))) {
            throw new MissingArgumentException("You must specify param: digest");
        }

        // May be null; it is passed to getAsMap as it is.
        Boolean verbose = (Boolean) arguments.get("verbose");

        // A digest that is not saved is answered with an empty object
        DetailItem item = SavedItemDAO.loadItemByDigest(digest, (RenravelApplicationBase)getActivity().getApplicationContext());
        sendObjectToWeb("SavedItemCommand.getSavedItem", callback, (item == null) ? null : item.getAsMap(verbose));
    }

    /**
     * Answers with a list of maps in the order the DAO returns them; an empty list when nothing is
     * saved.
     */
    public void getSavedItems(HashMap<String, Object> arguments) throws MissingArgumentException, IOException {
        String callback = (String) arguments.get("requestId");
        if ((callback == null) || (callback.equals(""))) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        Boolean verbose = (Boolean) arguments.get("verbose");

        ArrayList<DetailItem> savedItems = SavedItemDAO.loadAllSavedDetailItems((RenravelApplicationBase)getActivity().getApplicationContext());

        List<Map<String, Object>> simpleItems = new ArrayList<Map<String, Object>>();
        for (DetailItem item : savedItems) {
            simpleItems.add(item.getAsMap(verbose));
        }

        sendObjectToWeb("SavedItemCommand.getSavedItems", callback, simpleItems);
    }

    /**
     * Sends nothing back, so no requestId is needed; the item is loaded by digest and then
     * deleted.
     */
    public void removeSavedItem(HashMap<String, Object> arguments) throws MissingArgumentException {
        String digest = (String) arguments.get("digest");
        if ((digest == null) || (digest.equals(""))) {
            throw new MissingArgumentException("You must specify param: digest");
        }

        DetailItem item = SavedItemDAO.loadItemByDigest(digest, (RenravelApplicationBase)getActivity().getApplicationContext());
        SavedItemDAO.deleteItem(item, (RenravelApplicationBase)getActivity().getApplicationContext());
    }
}
