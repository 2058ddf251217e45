package com.syvinia.videomessenger.UI.Util;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.crittercism.app.Crittercism;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;
import com.syvinia.videomessenger.BitmapUtils.ImageCache;
import com.syvinia.videomessenger.BitmapUtils.ImageContactAvatarLoader;
import com.syvinia.videomessenger.BitmapUtils.ImageLoader;
import com.syvinia.videomessenger.DB.DatabaseHelper;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.Utils;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

/**
 * List fragment that shows the rows of an ORMLite query, each mapped to a "T" record,
 * loaded through a cursor loader.
 */
public abstract class BaseListFragment<T> extends OrmLiteListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Thumbnails and avatars use separate cache directories, so their disk entries stay apart.
     */
    private static final String IMAGE_CACHE_DIR = "ravid_thumb_cache";
    private static final String AVATAR_CACHE_DIR = "ravid_avatar_cache";

    PreparedQuery<T> mQuery;
    Cursor mCursor;
    private GenericCursorAdapter<T> mAdapter;

    public ImageLoader thumbLoader;
    public ImageContactAvatarLoader avatarLoader;

    boolean eventBusRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.message_listview_thumbnail);
        thumbLoader = new ImageLoader(getActivity(), imageThumbSize);
        thumbLoader.setLoadingImage(R.drawable.play_button_overlay);
        // Going through the fragment manager lets the cache be shared across fragment instances.
        thumbLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        cacheParams = new ImageCache.ImageCacheParams(getActivity(), AVATAR_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory

        int imageAvatarSize = getResources().getDimensionPixelSize(R.dimen.message_listview_avatar);
        avatarLoader = new ImageContactAvatarLoader(getActivity(), imageAvatarSize);
        avatarLoader.setLoadingImage(R.drawable.null_user);
        avatarLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RavidLog.v("BaseListFragment::onActivityCreated");

        // Runs the query once to build the adapter with an initial cursor. If it throws, the
        // failure is reported and mAdapter stays unset, so the loader's cursors are not shown.
        try {
            mQuery = getQuery();
            AndroidCompiledStatement statement = (AndroidCompiledStatement) mQuery.compile(getHelper().getConnectionSource().getReadOnlyConnection(),
                    StatementBuilder.StatementType.SELECT);
            mCursor = statement.getCursor();
            mAdapter = new GenericCursorAdapter<T>(getActivity(), mQuery, mCursor, getItemLayoutResource(), this);
        } catch (SQLException ex) {
            Crittercism.logHandledException(ex);
            ex.printStackTrace();
        }
        // Loader id 0. The loader runs the query again in the background and hands the cursor to
        // onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both onStart and onResume may register. The flag keeps register and unregister paired,
        // so events arrive only between onStart or onResume and the next onPause.
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Whichever of onPause or onStop runs first unregisters, and the other becomes a no-op.
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
    }

    /**
     * Static, so it holds no hidden reference to the fragment. The parent is kept in an explicit
     * field instead.
     */
    public static final class CursorLoader<T> extends SimpleCursorLoader {
        DatabaseHelper mHelper;
        BaseListFragment<T> mParent;

        public CursorLoader(Context context,
                            DatabaseHelper helper, BaseListFragment<T> parent) {
            super(context);
            this.mHelper = helper;
            this.mParent = parent;
        }

        @Override
        public Cursor loadInBackground() {
            RavidLog.v("CursorLoader::loadInBackground");
            Cursor mCursor;
            try {
                // Calls getQuery again on each load and overwrites the parent's mQuery and mCursor
                // from the loader thread.
                mParent.mQuery = mParent.getQuery();
                AndroidCompiledStatement statement = (AndroidCompiledStatement) mParent.mQuery.compile(mParent.getHelper().getConnectionSource().getReadOnlyConnection(),
                        StatementBuilder.StatementType.SELECT);
                mParent.mCursor = statement.getCursor();
                mCursor = mParent.mCursor;
            } catch (SQLException ex) {
                ex.printStackTrace();
                // On SQLException the loader delivers null, and swapCursor(null) leaves the list
                // empty.
                mCursor = null;
            }
            return mCursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        com.syvinia.videomessenger.UI.Util.BaseListFragment.CursorLoader<T> loader = new com.syvinia.videomessenger.UI.Util.BaseListFragment.CursorLoader<T>(getActivity(), getHelper(), this);
        if (Utils.hasHoneycomb()) {
            // Limits reloads to at most one every 5000 ms (5 s). Used only on Honeycomb and later.
            loader.setUpdateThrottle(5000L);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        RavidLog.v("BaseListFragment::onLoadFinished");
        // Swap the new cursor in and close the one it replaces (the initial cursor; the loader's
        // earlier ones the loader closes itself, which skips a closed cursor)
        setListAdapter(mAdapter);
        if (mAdapter != null) {
            mAdapter.changeCursor(data);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        RavidLog.v("BaseListFragment::onLoaderReset");
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }

    }

    /**
     * This is called by the GenericCursorAdapter which is used to populate the list. It should
     * fill the item's view with the data of the mapped item.
     */
    public abstract void bindView(View view, T item);

    /**
     * Return the layout resource id associated with each item in the list.
     */
    public abstract int getItemLayoutResource();

    /**
     * Return the prepared query that references all of the columns that will be used in the list.
     */
    public abstract PreparedQuery<T> getQuery();

}
