/*
 * Reads and writes Multipart rows through its own DatabaseHelper, using a singleton that init must
 * create first. Rows are looked up by message GUID. The parts of one GUID are split into completed
 * and not-completed sets on the state column. SQLException is printed, not thrown, so the list
 * queries return null on failure.
 */
package com.syvinia.videomessenger.DB;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class MultipartDatabaseManager {

    private static MultipartDatabaseManager instance;
    private DatabaseHelper helper;

    public static void init(Context ctx) {
        if (instance == null) {
            instance = new MultipartDatabaseManager(ctx);
        }
    }

    public static MultipartDatabaseManager getInstance() {
        return instance;
    }

    private MultipartDatabaseManager(Context ctx) {
        helper = new DatabaseHelper(ctx);
    }

    private DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Inserts a blank part at once so that it has a generated id. The caller then fills in the
     * fields and saves them with updateMultipart.
     */
    public Multipart newMultipart() {

        Multipart multipart = new Multipart();

        try {
            getHelper().getMultipartDao().create(multipart);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return multipart;
    }


    /**
     * Returns every part for the GUID in any state, or an empty list when none match.
     */
    public List<Multipart> getMultipartsByGuid(String guid) {

        List<Multipart> multiparts = null;

        try {
            QueryBuilder<Multipart, String> queryBuilder = getHelper().getMultipartDao().queryBuilder();
            queryBuilder.where().eq(Multipart.GUID_FIELD, guid);
            PreparedQuery<Multipart> preparedQuery = queryBuilder.prepare();
            multiparts = getHelper().getMultipartDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return multiparts;
    }

    public List<Multipart> getMultipartsNotUploadedByGuid(String guid) {

        List<Multipart> multipartsNotUploadedByGuid = null;

        try {
            QueryBuilder<Multipart, String> queryBuilder = getHelper().getMultipartDao().queryBuilder();
            // ne STATE_COMPLETED takes in both STATE_NOT_STARTED and STATE_ERROR parts, and any
            // other state value too. So parts that failed are returned again together with ones
            // never started.
            queryBuilder.where().eq(Multipart.GUID_FIELD, guid).and().ne(Multipart.STATE_FIELD, Multipart.STATE_COMPLETED);
            PreparedQuery<Multipart> preparedQuery = queryBuilder.prepare();
            multipartsNotUploadedByGuid = getHelper().getMultipartDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return multipartsNotUploadedByGuid;
    }


    public List<Multipart> getMultipartsUploadedByGuid(String guid) {

        List<Multipart> multipartsUploadedByGuid = null;

        try {
            QueryBuilder<Multipart, String> queryBuilder = getHelper().getMultipartDao().queryBuilder();
            // This is the exact complement of getMultipartsNotUploadedByGuid for the same GUID.
            // Together the two lists hold every part once.
            queryBuilder.where().eq(Multipart.GUID_FIELD, guid).and().eq(Multipart.STATE_FIELD, Multipart.STATE_COMPLETED);
            PreparedQuery<Multipart> preparedQuery = queryBuilder.prepare();
            multipartsUploadedByGuid = getHelper().getMultipartDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return multipartsUploadedByGuid;
    }



    /**
     * Writes every field of the item back by its id. The item should therefore come from
     * newMultipart or a query, not a fresh constructor.
     */
    public void updateMultipart(Multipart item) {
        try {
            getHelper().getMultipartDao().update(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteMultipart(Multipart item) {
        try {
            getHelper().getMultipartDao().delete(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
