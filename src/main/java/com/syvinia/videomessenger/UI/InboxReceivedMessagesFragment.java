package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syvinia.videomessenger.DB.Contact;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.UI.Util.BaseListFragment;
import com.syvinia.videomessenger.UI.Util.UserChipView;
import com.syvinia.videomessenger.Util.CompatibilityHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;

import java.sql.SQLException;

/**
 * Lists received messages (message_type 0), newest first. Rows that are expired or not yet
 * downloaded are faded.
 */
public class InboxReceivedMessagesFragment extends BaseListFragment<VideoMessage>
{
	private InboxActivity inboxActivity;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // Keep this around during recreation of this activity.
        setRetainInstance(true);
    }

	@Override
	public void onResume()
	{
		super.onResume();
		// Taken on each resume, as a retained instance outlives the activity it was created in.
		// The host must be InboxActivity, or this cast throws.
		inboxActivity = (InboxActivity)getActivity();
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3)
			{
				VideoMessage videoMessage = (VideoMessage)v.getTag();
				inboxActivity.showDeleteMessageDialog(videoMessage);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		getListView().setOnScrollListener(new AbsListView.OnScrollListener()
		{
	        @Override
	        public void onScrollStateChanged(AbsListView absListView, int scrollState)
	        {
	            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
	            {
	            	// Both thumbnail and avatar loading pause during a fling and resume in any
	            	// other scroll state.
	            	thumbLoader.setPauseWork(true);
	            	avatarLoader.setPauseWork(true);
	            }
	            else
	            {
	            	thumbLoader.setPauseWork(false);
	            	avatarLoader.setPauseWork(false);
	            }
	        }

	        @Override
	        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	        {
	        }
		});

		// Update the listview.
		getActivity().runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
		    	getLoaderManager().restartLoader(0, null, InboxReceivedMessagesFragment.this);
		    }
		});
	}

	@Override
	public void setMenuVisibility(final boolean visible)
	{
		super.setMenuVisibility(visible);

		// Only track the screen when this fragment becomes visible.
		if (visible == true)
		{
			try
			{
				EasyTracker tracker = EasyTracker.getInstance(getActivity());
				tracker.set("&cd", "Inbox Received Messages fragment");
				tracker.send(MapBuilder.createAppView().build());
			}
			catch (Exception e)
			{
				// Ignore analytics failures.
			}
		}
	}

	@Override
	public PreparedQuery<VideoMessage> getQuery()
	{
		RavidLog.v("InboxReceivedMessagesFragment::getQuery");

		QueryBuilder<VideoMessage, String> messagesQuery;
		PreparedQuery<VideoMessage> preparedQuery = null;

		try
		{
			messagesQuery = getHelper().getMessageDao().queryBuilder();
			// Only received messages (type 0) are queried, matching the gallery filter. Most
			// recently sent comes first.
			messagesQuery.where().eq("message_type", VideoMessage.MESSAGE_TYPE_RECEIVED);
			messagesQuery.orderBy("sent_at", false);
			preparedQuery = messagesQuery.prepare();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		// This is null when building the query throws.
		return preparedQuery;
	}

	@Override
	public int getItemLayoutResource()
	{
		RavidLog.v("InboxReceivedMessagesFragment::getItemLayoutResource");
		return R.layout.inbox_received_messages_fragment_row;
	}

	// This method is called when events notifications are
	// posted on EventBus.
	public void onEvent(String message)
	{
		RavidLog.v("Received event: " + message);
		
		getActivity().runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				getLoaderManager().restartLoader(0, null, InboxReceivedMessagesFragment.this);
			}
		});
	}

	@Override
	public void bindView(View view, VideoMessage video)
	{
		try
		{
			RavidLog.v("InboxReceivedMessagesFragment::bindView");

			// Expired messages and undownloaded ones get the same 0.25 alpha. The expiry check
			// runs first.
			if (video.sentAt < UpsellHelper.allowedMessageAge())
			{
				// If the message is past the allowable age to be downloaded, we alpha this view.
				CompatibilityHelper.setSafeAlpha((float)0.25, view);
			}
			else if (video.downloadState == VideoMessage.DOWNLOADED_STATE_NO)
			{
				// If the message has not been downloaded, we grey it out.
				CompatibilityHelper.setSafeAlpha((float)0.25, view);
			}
			else
			{
				// Recycled rows may carry a faded alpha, so full opacity is set explicitly.
				CompatibilityHelper.setSafeAlpha((float)1.0, view);
			}

			// Show the first user chip info.
			UserChipView userchip = (UserChipView)view.findViewById(R.id.first_user_chip);
			Contact sender = video.sender;
			// Contact details are fetched before the chip text is set, so the chip shows them.
			sender.fetchContactDetails();
			userchip.setContactText(sender);
			avatarLoader.loadImage(sender.contactId, userchip.contactImageView);
			
			TextView messageDate = (TextView)view.findViewById(R.id.message_date);
			String dateAsTxt = SystemHelper.formatDate(video.sentAt);
			messageDate.setText(dateAsTxt);

			ImageView thumbnailImage = (ImageView)view.findViewById(R.id.thumbnail_image);
			// Clearing the image also removes a thumbnail left over from a recycled row.
			if (StringUtil.isNullOrEmptyOrParsedToNull(video.thumbnailFilename) == true || video.thumbnailFilename.startsWith("http"))
			{
				// The thumbnail doesn't exist or is a URL, either way we need to remove it.
				thumbnailImage.setImageDrawable(null);
			}
			else
			{
				thumbLoader.loadImage(video.thumbnailFilename, thumbnailImage);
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
		RavidLog.v("InboxReceivedMessagesFragment::onListItemClick");
        VideoMessage video = (VideoMessage)v.getTag();

		if (video != null)
		{
			// The checks run in the same order as in bindView, so a faded row never opens details.
			if (video.sentAt < UpsellHelper.allowedMessageAge())
			{
				// If the message is past the allowable age to be downloaded, we prompt user to upgrade.
				InboxActivity inboxActivity = (InboxActivity)getActivity();
				inboxActivity.showRestorePlaybackUpsellDialog();
			}
			else if (video.downloadState == VideoMessage.DOWNLOADED_STATE_NO)
			{
				// If the message has not been downloaded, show a toast message.
				Toast notDownloaded = Toast.makeText(getActivity(), "This video is not yet downloaded.", Toast.LENGTH_SHORT);
				notDownloaded.show();
			}
			else
			{
				// Otherwise, proceed to show details for received message.
				InboxActivity inboxActivity = (InboxActivity)getActivity();
				inboxActivity.showMessageDetails(video);
			}
		}
	}
}
