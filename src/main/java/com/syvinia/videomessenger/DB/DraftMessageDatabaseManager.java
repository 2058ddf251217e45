/*
 * Singleton that handles draft rows through its own DatabaseHelper, separate from the one
 * ContactDatabaseManager creates. init must run before getInstance returns non-null. Creation and
 * update post string events on the default EventBus so listeners can refresh. Every failure is
 * printed and turns into a null or unchanged result.
 */
package com.syvinia.videomessenger.DB;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

public class DraftMessageDatabaseManager {
    static private DraftMessageDatabaseManager instance;
    private DatabaseHelper helper;

    public static void init(Context ctx) {
        if (null==instance) {
            instance = new DraftMessageDatabaseManager(ctx);
        }
    }

    public static DraftMessageDatabaseManager getInstance() {
        return instance;
    }

    private DraftMessageDatabaseManager(Context ctx) {
        helper = new DatabaseHelper(ctx);
    }

    private DatabaseHelper getHelper() {
        return helper;
    }

    // Initialize a new DraftMessage
    public DraftMessage newDraftMessage() {
        DraftMessage draftMessage = new DraftMessage();

        try {
            // The row is inserted blank to obtain its id, and ADD,DRAFT goes out before the caller
            // sets any fields, so listeners see an empty draft until updateDraftMessage runs.
            getHelper().getDraftMessageDao().create(draftMessage);
            EventBus.getDefault().post("ADD,DRAFT");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return draftMessage;
    }

    // Return all draftMessages from database
    public List<DraftMessage> getAllDraftMessages() {
        // Null only when the query throws; an empty table gives an empty list.
        List<DraftMessage> draftMessages = null;
        try {
            draftMessages = getHelper().getDraftMessageDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return draftMessages;
    }
    
    public DraftMessage getDraftMessageWithId(long id) {
        DraftMessage draftMessage = null;
        try {
            // The DAO key type is String, so the numeric id is converted before the lookup.
            draftMessage = getHelper().getDraftMessageDao().queryForId(Long.toString(id));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return draftMessage;
    }

    public DraftMessage getDraftMessageWithFilename(String filename) {
        DraftMessage draftMessage = null;
        try {
            QueryBuilder<DraftMessage, String> queryBuilder = getHelper().getDraftMessageDao().queryBuilder();
            // Matches the unique video_file column, so at most one row comes back for a non-null
            // filename.
            queryBuilder.where().eq(DraftMessage.VIDEO_FILE_FIELD, filename);
            PreparedQuery<DraftMessage> preparedQuery = queryBuilder.prepare();
            List<DraftMessage> draftMessagesList = getHelper().getDraftMessageDao().query(preparedQuery);
            if (draftMessagesList.size() > 0) {
                draftMessage = draftMessagesList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return draftMessage;        
    }

    // Update the DraftMessage in the database
    public void updateDraftMessage(DraftMessage item) {
        try {
            getHelper().getDraftMessageDao().update(item);
            // Posted only after the update succeeds, since an exception skips this line.
            EventBus.getDefault().post("UPDATE,DRAFT");
        } catch (SQLException e) {
            e.printStackTrace();
        }            
    }

    // Delete the DraftMessage in the database
    public void deleteDraftMessage(DraftMessage item) {
        try {
            // Posts no EventBus event, unlike creation and update.
            getHelper().getDraftMessageDao().delete(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }                
    }

}
