/*
 * Lists saved draft video messages, newest first, by filling in the query, row layout and row
 * binding that BaseListFragment asks for, with this fragment as the callbacks of loader 0. The
 * loader is restarted on every resume, on every String event received, and after a draft is
 * deleted, so the list is re-queried rather than edited in place. bindView stores each
 * DraftMessage as its row's tag. The long-press handler uses that tag to offer deletion, and the
 * tap handler uses it to open the draft in PreviewMessageActivity. Thumbnails come either from a
 * direct file decode or from the shared ImageLoader, whose cache lives across recreation because
 * the instance is retained.
 */
package com.syvinia.videomessenger.UI;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syvinia.videomessenger.BitmapUtils.ImageCache;
import com.syvinia.videomessenger.BitmapUtils.ImageLoader;
import com.syvinia.videomessenger.DB.DraftMessage;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.UI.Util.BaseListFragment;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;

import org.holoeverywhere.app.AlertDialog;

/**
 * Rows are DraftMessage records; the only state of its own is the thumbnail loader, created once
 * per retained instance.
 */
public class InboxDraftMessagesFragment extends BaseListFragment<DraftMessage>
{
	// Constants for caching of image.
	private static final String IMAGE_CACHE_DIR = "ravid_thumb_cache";

	// Middleman for image loading for list items.
	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Cache files go under the directory named by IMAGE_CACHE_DIR.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        // The ImageLoader takes care of loading images into our ImageView children asynchronously
        int messageListviewThumbSize = getResources().getDimensionPixelSize(R.dimen.message_listview_thumbnail);
        // The dimension from resources is the pixel size the loader targets for each thumbnail.
        imageLoader = new ImageLoader(getActivity(), messageListviewThumbSize);
        // This drawable shows in a row's ImageView until its thumbnail has loaded.
        imageLoader.setLoadingImage(R.drawable.play_button_overlay);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        // Keep this around during recreation of this activity.
        setRetainInstance(true);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Long clicks are set up on every resume because the list view is created again with the
		// view hierarchy.
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3)
			{
				// The tag was set by bindView; returning true consumes the long press, so no item
				// click follows it.
				DraftMessage draftMessage = (DraftMessage)v.getTag();
				return deleteDraftMessage(draftMessage);
			}
		});

		getListView().setOnScrollListener(new AbsListView.OnScrollListener()
		{
	        @Override
	        public void onScrollStateChanged(AbsListView absListView, int scrollState)
	        {
	            // A fling pauses thumbnail work so fast scrolling is not held up by decoding; any
	            // other state, idle or touch scrolling, lets it resume.
	            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
	            {
	            	imageLoader.setPauseWork(true);
	            }
	            else
	            {
	            	imageLoader.setPauseWork(false);
	            }
	        }

	        @Override
	        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	        {
	        }
		});
		
		// Update the view.
		getActivity().runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
		    	// restartLoader, unlike initLoader, always runs getQuery again, so drafts saved or
		    	// removed while the fragment was hidden show up.
		    	getLoaderManager().restartLoader(0, null, InboxDraftMessagesFragment.this);
		    }
		});
	}

	@Override
	public void setMenuVisibility(final boolean visible)
	{
		// Used as the signal that this page has become visible, so a screen view is sent only on
		// that change.
		super.setMenuVisibility(visible);

		// Only track the screen when this fragment becomes visible.
		if (visible == true)
		{
			EasyTracker tracker = EasyTracker.getInstance(getActivity());
			// "&cd" sets the screen name that the following app view is recorded under.
			tracker.set("&cd", "Inbox Draft Messages fragment");
			tracker.send(MapBuilder.createAppView().build());
		}
	}
	
	/**
	 * Prompts the user for deletion of a draft message.
	 * 
	 * @param draftMessage the draft to delete
	 * @return true once the delete dialog is shown.
	 */
	private boolean deleteDraftMessage(final DraftMessage draftMessage)
	{
		// The draft is deleted only from the positive button; the negative button has no listener
		// and just closes the dialog.
		AlertDialog.Builder adb =
			new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.delete_message_title))
				.setMessage(getString(R.string.are_you_sure_you_would_like_to_delete_this_message))
				.setPositiveButton(getString(R.string.delete_message_yes),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// The restart after the delete makes the row disappear, and the
								// posted event lets other subscribers refresh. If any step throws,
								// the trace is printed and the rest is skipped.
								getHelper().getDraftMessageDao().delete(draftMessage);
								getLoaderManager().restartLoader(0, null, InboxDraftMessagesFragment.this);

								EventBus.getDefault().post("UPDATE,DRAFT");
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				)
				.setNegativeButton(getString(R.string.delete_message_no), null);
		
		adb.show();
		
		// The return does not depend on the user's choice, because the dialog is still open at
		// this point.
		return true;
	}

	/**
	 * Returns null when preparing the statement throws SQLException.
	 */
	@Override
	public PreparedQuery<DraftMessage> getQuery()
	{
		RavidLog.v("InboxDraftMessagesFragment::getQuery");

		QueryBuilder<DraftMessage, String> messagesQuery;
		PreparedQuery<DraftMessage> preparedQuery = null;

		try
		{
			messagesQuery = getHelper().getDraftMessageDao().queryBuilder();
			// false gives descending order, so the most recently created draft is first.
			messagesQuery.orderBy("created_at", false);
			preparedQuery = messagesQuery.prepare();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return preparedQuery;
	}

	// This method is called when events notifications are
	// posted on EventBus.
	public void onEvent(String message)
	{
		// The content of the string is only logged; any posted String, including "UPDATE,DRAFT",
		// reloads the list.
		RavidLog.v("Received event: " + message);
		
		// The restart is posted to the UI thread because EventBus can call onEvent on the thread
		// that posted.
		getActivity().runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				getLoaderManager().restartLoader(0, null, InboxDraftMessagesFragment.this);
			}
		});
	}

	@Override
	public int getItemLayoutResource()
	{
		RavidLog.v("InboxDraftMessagesFragment::getItemLayoutResource");
		return R.layout.inbox_draft_messages_fragment_row;
	}

	@Override
	public void bindView(View view, DraftMessage video)
	{
		try
		{
			RavidLog.v("InboxDraftMessagesFragment::bindView");

			TextView messageDate = (TextView)view.findViewById(R.id.message_date);
			// Drafts are dated by createdAt, the same column the query sorts on.
			String dateAsTxt = SystemHelper.formatDate(video.createdAt);
			messageDate.setText(dateAsTxt);

			ImageView thumbnailImage = (ImageView)view.findViewById(R.id.thumbnail_image);

			String msgThumbnailFilename = video.videoThumbnail;
			// A null name is swapped out so that the File constructor does not throw, and the null
			// then falls to the else branch, where it is skipped.
			File file = new File(msgThumbnailFilename == null ? "" : msgThumbnailFilename);
			if (file.exists() == true)
			{
				BitmapFactory.Options myBitmapOpts = new BitmapFactory.Options();
				myBitmapOpts.inPurgeable = true;
				myBitmapOpts.inInputShareable = true;
				// A sample size of 4 decodes a quarter of the width and height; for example, a
				// 640x480 frame becomes 160x120, one sixteenth of the pixels.
				myBitmapOpts.inSampleSize = 4;

				// A local file is decoded here, on the calling thread, without going through
				// imageLoader or its cache.
				Bitmap myBitmap = BitmapFactory.decodeFile(file.getCanonicalPath(), myBitmapOpts);

				thumbnailImage.setImageBitmap(myBitmap);
			}
			else
			{
				// A name that is present but not an existing file is handed to imageLoader to
				// resolve asynchronously.
				if (StringUtil.IsNullOrEmpty(msgThumbnailFilename) == false)
				{
					imageLoader.loadImage(video.videoThumbnail, thumbnailImage);
				}
			}

			// Attach the video as tag to the view.
			view.setTag(video);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		RavidLog.v("InboxDraftMessagesFragment::onListItemClick");

        // The tag is the DraftMessage that bindView attached; it is null only if binding failed
        // before setTag.
        DraftMessage video = (DraftMessage)v.getTag();
        
		if (video != null)
		{
			// The source extra is the gallery source only when the draft's camera equals
			// CAMERA_GALLERY; anything else counts as the camera.
			startActivity(PreviewMessageActivity_.intent(getActivity()).get()
					        .putExtra("video_filename", video.videoFile)
					        .putExtra("orientation", video.orientation)
					        .putExtra("camera", video.camera)
					        .putExtra("source", VideoMessage.CAMERA_GALLERY.equals(video.camera) ? VideoMessage.SOURCE_GALLERY : VideoMessage.SOURCE_CAMERA)
					        .putExtra("isUniversalRecording", video.isUniversalRecording));
		}
	}
}
