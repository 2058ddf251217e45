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
import com.syvinia.videomessenger.DB.MessageRecipient;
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
 * Lists stored messages with message_type 1, newest first. Each row carries its VideoMessage as
 * the view tag, so the click handlers never query the database.
 */
public class InboxSentMessagesFragment extends BaseListFragment<VideoMessage> {

	private InboxActivity inboxActivity;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public InboxSentMessagesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// With the instance retained, onCreate is not called again after a rotation, so
		// inboxActivity is taken on each resume.
		inboxActivity = (InboxActivity) getActivity();

		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View myView,
					int myItemInt, long mylng) {
				// bindView sets the tag as its first step, so the row holds the message it was last
				// bound to even if the rest of that bind threw.
				VideoMessage msgToDelete = (VideoMessage) myView.getTag();
				inboxActivity.showDeleteMessageDialog(msgToDelete);
				return true; // Meaning we're done handling this click, so don't notify further listeners
			}
		});

		// Set listener for screen scroll (we want to pause disk renders during
		// heavy scrolling)
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a fling pauses both loaders. Idle and touch scrolling resume them, so
				// images still load while the user drags slowly.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					thumbLoader.setPauseWork(true);
					avatarLoader.setPauseWork(true);
				} else {
					thumbLoader.setPauseWork(false);
					avatarLoader.setPauseWork(false);
				}
			}

			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
			}
		});

		// Reload the list contents
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Restart rather than init, so the query runs again on every resume and shows
				// messages changed while the fragment was paused.
				getLoaderManager().restartLoader(0, null,
						InboxSentMessagesFragment.this);
			}
		});

	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible) {
			// Analytics failures are swallowed, so a tracking error cannot break showing the page.
			try {
				EasyTracker tracker = EasyTracker.getInstance(getActivity());
				tracker.set("&cd", "Inbox Sent Messages fragment");
				tracker.send(MapBuilder.createAppView().build());
			} catch (Exception e) {}
		}
	}

	@Override
	public PreparedQuery<VideoMessage> getQuery() {
		RavidLog.v("InboxSentMessagesFragment::getQuery");
		PreparedQuery<VideoMessage> preparedQ = null;
		try {
			QueryBuilder<VideoMessage, String> expensiveQueryBuilder = getHelper().getMessageDao().queryBuilder();
			expensiveQueryBuilder.where().eq("message_type", VideoMessage.MESSAGE_TYPE_SENT);
			// false means descending, so the largest sent_at comes first.
			expensiveQueryBuilder.orderBy("sent_at",false);
			preparedQ = expensiveQueryBuilder.prepare();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Null when building the query threw.
		return preparedQ;
	}

	@Override
	public int getItemLayoutResource() {
		RavidLog.v("InboxSentMessagesFragment::getItemLayoutResource");
		return R.layout.inbox_sent_messages_fragment_row;
	}

	/**
	 * The message id is ignored. Any event reloads the whole list, posted to the main thread where
	 * the loader manager is used.
	 */
	public void onEvent(String inCaseMessageIdWeEverNeedIt) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getLoaderManager().restartLoader(0, null,
						InboxSentMessagesFragment.this);
			}
		});
	}

	@Override
	public void bindView(View myView, VideoMessage msg) {
		try {
			RavidLog.v("InboxSentMessagesFragment::bindView");

			// pack the message into the view for use by the click handlers without having to hit the database
			myView.setTag(msg);
			
			// Rows for messages older than the allowed age, or with downloadState 0, are drawn at
			// 25% opacity. onListItemClick checks the same two conditions in the same order, so
			// dimmed rows are the ones that will not open details.
			if( msg.sentAt < UpsellHelper.allowedMessageAge() ) {
				CompatibilityHelper.setSafeAlpha((float) 0.25, myView);
			} else if( msg.downloadState == VideoMessage.DOWNLOADED_STATE_NO ) {
				CompatibilityHelper.setSafeAlpha((float) 0.25, myView);
			} else {
				CompatibilityHelper.setSafeAlpha(1, myView);
			}

			
			// Set first recipient info (pic and name)
			// We get all the recipients' info and just display the first one
			int numRecipients = msg.recipients.toArray().length;
			// An empty recipient collection throws here. The catch below swallows it, leaving the
			// row with its alpha and tag set and the rest as it was.
			Contact firstRecipient = ((MessageRecipient) msg.recipients.toArray()[0]).contact;
			UserChipView contactChip = (UserChipView) myView.findViewById(R.id.first_user_chip);
			contactChip.setContactText(firstRecipient);
			avatarLoader.loadImage(firstRecipient.contactId, contactChip.contactImageView);

			// Additional recipients (count)
			TextView additionalRcpts = (TextView) myView.findViewById(R.id.additional_recipients_info);
			if (numRecipients > 1) {
				additionalRcpts.setText("+ " + Integer.toString(numRecipients - 1));
				additionalRcpts.setVisibility(View.VISIBLE);
			} else {
				additionalRcpts.setVisibility(View.GONE);
			}

			// Date of video
			TextView messageDate = (TextView) myView.findViewById(R.id.message_date);
			String dateAsTxt = SystemHelper.formatDate(msg.sentAt);
			messageDate.setText(dateAsTxt);

			// Thumbnail of video
			ImageView thumbIcon = (ImageView) myView.findViewById(R.id.thumbnail_image);
			// Only non-empty names that do not start with "http" are loaded. Otherwise the image
			// is cleared, so a reused row never keeps an earlier thumbnail.
			if (StringUtil.isNullOrEmptyOrParsedToNull(msg.thumbnailFilename) == false && msg.thumbnailFilename.startsWith("http") == false) {
				thumbLoader.loadImage(msg.thumbnailFilename, thumbIcon);
			} else {
				thumbIcon.setImageDrawable(null);
			}

			// Progress indicator (for uploads only)
			String sendingStatus = "";
			// States 0, 3 and any unlisted value show no text. State 2 shows 100% whatever
			// uploadPercentage holds.
			switch (msg.state) {
			case VideoMessage.STATE_SENT_MSG_NONE:
				sendingStatus = "";
				break;
			case VideoMessage.STATE_SENT_MSG_FILE_COPIED:
				sendingStatus = "Uploading: " + msg.uploadPercentage + "% complete";
				break;
			case VideoMessage.STATE_SENT_MSG_VIDEO_FILE_UPLOADED:
				sendingStatus = "Uploading: 100% complete";
				break;
			case VideoMessage.STATE_SENT_MSG_DATA_UPLOADED:
				sendingStatus = "";
				break;
			}
			TextView statusText = (TextView) myView.findViewById(R.id.statusText);
			statusText.setText(sendingStatus);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		RavidLog.v("InboxSentMessagesFragment::onListItemClick");
		VideoMessage msg = (VideoMessage) v.getTag();

		// Happens when no message was bound to this row.
		if( msg == null ) {
			// no message bound to this row, nothing to do

		} else if( msg.sentAt < UpsellHelper.allowedMessageAge() ) {
			InboxActivity inboxActivity = (InboxActivity) getActivity();
			inboxActivity.showRestorePlaybackUpsellDialog();
		} else if( msg.downloadState == VideoMessage.DOWNLOADED_STATE_NO ) {
			Toast toast = Toast.makeText(getActivity(), "This video is not yet downloaded.", Toast.LENGTH_SHORT);
			toast.show();
		} else {
			InboxActivity inboxActivity = (InboxActivity) getActivity();
			inboxActivity.showMessageDetails(msg);
		}

	}

}
