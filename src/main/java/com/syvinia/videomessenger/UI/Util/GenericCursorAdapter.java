/*
 * Turns each cursor row into a list item: the superclass inflates the given layout for each item,
 * and bindView maps the current row to a T using the stored query, then passes it to the owning
 * fragment's bindView to fill the view.
 */
package com.syvinia.videomessenger.UI.Util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

/**
 * Code to adapt between the query cursor and the list adapter.
 */
public final class GenericCursorAdapter<T> extends ResourceCursorAdapter {

    PreparedQuery<T> mQuery;
    private Context mContext;
    BaseListFragment<T> mParent;

    public GenericCursorAdapter(Context context, PreparedQuery<T> query, Cursor cursor, int layout,
                                BaseListFragment<T> parent) throws SQLException {
        super(context, layout, cursor);
        mQuery = query;
        mContext = context;
        mParent = parent;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // A row that fails to map is only logged, and its view is left as it was, so a reused
            // view keeps showing its previous item.
            T listItem = mQuery.mapRow(new AndroidDatabaseResults(cursor, null));
            mParent.bindView(view, listItem);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

}
