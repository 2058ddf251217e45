/*
 * Base list fragment for screens that read the database, giving subclasses a helper through
 * getHelper.
 */
package com.syvinia.videomessenger.UI.Util;

import android.support.v4.app.ListFragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syvinia.videomessenger.DB.DatabaseHelper;

/**
 * List fragment holding the app's database helper, got from ORMLite's OpenHelperManager on first
 * use and released when the fragment is destroyed.
 */
public class OrmLiteListFragment extends ListFragment {
    /**
     * volatile, so a helper set on one thread is seen by others. Null means none is held, which
     * onDestroy relies on.
     */
    private volatile DatabaseHelper databaseHelper;

    protected DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            // Needs an attached fragment, since the helper is obtained through getActivity().
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing only when a helper was obtained keeps OpenHelperManager's use count balanced.
        // Clearing the field lets a later getHelper obtain a new one.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
