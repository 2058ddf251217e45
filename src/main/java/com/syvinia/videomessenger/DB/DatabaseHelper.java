/*
 * Opens the app's SQLite database through ORMLite, creates the five entity tables and migrates
 * older schemas. Each DAO getter builds its DAO on first call and caches it in a field. If
 * creation fails the field stays null and null is returned, so the next call tries again. Upgrades
 * run versioned ALTER statements and then onCreate to add any table still missing.
 */
package com.syvinia.videomessenger.DB;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.syvinia.videomessenger.Util.RavidLog;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME ="ravid_v2.sqlite";
    /**
     * Raising this number triggers onUpgrade on existing installs; each new schema change needs
     * its own "oldVersion <" step there.
     */
    private static final int DATABASE_VERSION = 15;

    private Dao<VideoMessage, String> messageDao = null;
    private Dao<DraftMessage, String> draftMessageDao = null;
    private Dao<Contact, String> contactDao = null;
    private Dao<MessageRecipient, String> messageRecipientDao = null;
    private Dao<Multipart, String> multipartDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists lets onUpgrade call this method again without failing on
            // tables that already exist.
            TableUtils.createTableIfNotExists(connectionSource, VideoMessage.class);
            TableUtils.createTableIfNotExists(connectionSource, MessageRecipient.class);
            TableUtils.createTableIfNotExists(connectionSource, Contact.class);
            TableUtils.createTableIfNotExists(connectionSource, Multipart.class);
            TableUtils.createTableIfNotExists(connectionSource, DraftMessage.class);
        } catch (SQLException e) {
            // The android SQLException is rethrown so opening the database fails, while ORMLite's
            // java.sql.SQLException below is only printed.
            android.util.Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            List<String> allSql = new ArrayList<String>();
            // Steps are cumulative: from version 13 both ALTERs run, from 14 only the phone_number
            // column is added, and from 15 none.
            if (oldVersion < 14) {
                allSql.add("ALTER TABLE `videomessage` ADD COLUMN is_private BOOLEAN DEFAULT 0;");
            }
            if (oldVersion < 15) {
                // Adds the column behind Contact.PHONE_FIELD for databases created before it
                // existed.
                allSql.add("ALTER TABLE `Contacts` ADD COLUMN phone_number STRING DEFAULT NULL;");
            }
            for (String sql : allSql) {
                RavidLog.d("Running the following SQL: " + sql);
                db.execSQL(sql);
            }

            android.util.Log.i("Ravid", "onUpgrade");
            // Runs after the ALTERs so tables that did not exist at the old version get created.
            onCreate(db, connectionSource);
            
            
        } catch (Exception e) {
            Log.e("Ravid", "exception during onUpgrade", e);
            // Rethrowing aborts the open; SQLiteOpenHelper runs upgrades inside a transaction, so
            // the stored version is not raised.
            throw new RuntimeException(e);
        }
    }

    public Dao<VideoMessage, String> getMessageDao() {
        if (null == messageDao) {
            try {
                messageDao = getDao(VideoMessage.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }return messageDao;
    }

    public Dao<DraftMessage, String> getDraftMessageDao() {
        if (null == draftMessageDao) {
            try {
                draftMessageDao = getDao(DraftMessage.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }return draftMessageDao;
    }

    public Dao<Contact, String> getContactDao() {
        if (null == contactDao) {
            try {
                contactDao = getDao(Contact.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }return contactDao;
    }

    public Dao<MessageRecipient, String> getMessageRecipientDao() {
        if (null == messageRecipientDao) {
            try {
                messageRecipientDao = getDao(MessageRecipient.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }return messageRecipientDao;
    }

    public Dao<Multipart, String> getMultipartDao() {
        if (null == multipartDao) {
            try {
                multipartDao = getDao(Multipart.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }return multipartDao;
    }
}
