/*
 * Exercises the inbox of a signed-in free user. Setup installs the test address book, signs in,
 * forces the free plan and creates a second account to exchange messages with. Messages are placed
 * on the server and pulled into the local database through the receive helper or by handling
 * GetSentMessagesIntentService, before the inbox is built. The tests then inspect the pager pages
 * (received, sent, drafts, gallery), the sliding menu, the launch-count prompts, the sync action
 * and long-press delete. Each path ends in the local database, the server record or the shown
 * rows.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.VIDEO;
import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.list;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.page;
import static com.syvinia.videomessenger.AppTestSupport.row;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvinia.videomessenger.AppTestSupport;
import com.syvinia.videomessenger.DB.DraftMessage;
import com.syvinia.videomessenger.DB.DraftMessageDatabaseManager;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.DeleteMessageIntentService;
import com.syvinia.videomessenger.Services.GetReceivedMessagesIntentService;
import com.syvinia.videomessenger.Services.GetSentMessagesIntentService;
import com.syvinia.videomessenger.TestProviders.AddressBook;
import com.syvinia.videomessenger.UI.Util.BaseListFragment;
import com.syvinia.videomessenger.Util.UpsellHelper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Inbox lists, page titles, menu, banner and prompts; the sync item; delete by long press; the gallery page. */
@RunWith(RobolectricTestRunner.class)
public class InboxActivityTest {

	/**
	 * The signed-in user's email and the other account's email, set fresh before each test.
	 */
	private String me, bob;

	/**
	 * Order matters: the address book is installed before any contact lookups, and the free plan
	 * is set after sign-in so the banner and menu reflect it.
	 */
	@Before
	public void signedInFreeUser() throws Exception {
		AddressBook.install();
		me = signIn("inbox");
		UpsellHelper.initializeToFreeUser();
		bob = newAccount("bob");
	}

	/**
	 * Always receives from the second account to the signed-in user; age sets how long ago it was
	 * sent, and download chooses whether the video is fetched.
	 */
	private String receive(String text, long age, boolean download) throws Exception {
		return AppTestSupport.receive(me, bob, text, age, download);
	}

	@Test
	public void inboxShowsTheListsTheMenuAndTheBannerForAFreeUser() throws Exception {
		// The three ages give expired the oldest message and newest the most recent; waiting is
		// the one not downloaded.
		String expired = receive("expired", 400L * 24 * 3600, true);
		String waiting = receive("waiting", 3600, false);
		String newest = receive("newest", 60, true);
		// One sent message with two recipients, synced into the local database by handling the
		// service intent directly.
		server().addMessage(me, VIDEO, "mine", bob, "ann@example.com");
		handle(new Intent(app(), GetSentMessagesIntentService.class));
		DraftMessage draft = DraftMessageDatabaseManager.getInstance().newDraftMessage();
		draft.videoFile = "/sdcard/draft.mp4";
		DraftMessageDatabaseManager.getInstance().updateDraftMessage(draft);

		InboxActivity_ inbox = inbox();
		ViewGroup titles = (ViewGroup) inbox.findViewById(R.id.inbox_pager_title_strip);
		// The titles are read at children 1 and 2 of the title strip.
		assertEquals("Received", ((TextView) titles.getChildAt(1)).getText().toString());
		assertEquals("Sent", ((TextView) titles.getChildAt(2)).getText().toString());
		list(inbox, 0, 3);
		String[] guids = { newest, waiting, expired };
		// Only the downloaded, unexpired message is fully opaque; the undownloaded and the expired
		// one are dimmed to 0.25.
		float[] alphas = { 1f, 0.25f, 0.25f };
		for (int i = 0; i < 3; i++) {
			View row = row(inbox, 0, i);
			assertEquals(guids[i], ((VideoMessage) row.getTag()).guid);
			assertEquals(alphas[i], row.getAlpha(), 0.01);
		}
		list(inbox, 1, 1);
		TextView firstRecipient = (TextView) row(inbox, 1, 0).findViewById(R.id.contactTextView);
		// Polled, since the contact name may be filled in after the row is built.
		await(() -> bob.equals(firstRecipient.getText().toString()));
		// The second recipient is summarised as a count after the first one's name.
		assertEquals("+ 1", ((TextView) row(inbox, 1, 0).findViewById(R.id.additional_recipients_info)).getText().toString());
		list(inbox, 2, 1);
		// Each list's first cursor is closed once the loader's replaces it, also when the list is built again.
		BaseListFragment<?> drafts = (BaseListFragment<?>) page(inbox, 2);
		// Calling onActivityCreated again builds the drafts list a second time, so the cursor it
		// held first must have been closed.
		drafts.onActivityCreated(null);
		// mCursor is private, so it is read by reflection; renaming it makes getDeclaredField
		// throw NoSuchFieldException.
		Field first = BaseListFragment.class.getDeclaredField("mCursor");
		first.setAccessible(true);
		assertTrue(((Cursor) first.get(drafts)).isClosed());

		assertEquals(me, ((TextView) inbox.findViewById(R.id.sliding_menu_attached_email_value)).getText().toString());
		// Both free-user elements are visible because setup forced the free plan.
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.sliding_menu_free_user_info).getVisibility());
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.premium_upgrade_inbox_banner_ll).getVisibility());
	}

	@Test
	public void fifthLaunchOffersSharingAndTwelfthAsksForARatingWhenTheServerWantsOne() throws Exception {
		// The rating flag comes with the startup info that each launch fetches.
		for (int launch = 1; launch <= 12; launch++) {
			// Dialogs are reset per launch, so only the dialogs of the current launch are counted.
			ShadowDialog.reset();
			InboxActivity_ inbox = inbox();
			boolean share = false, rate = false;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// A share prompt is recognised by its title and a rating prompt by its rate-now
				// button, so other dialogs on a launch don't count.
				share |= dialog instanceof AlertDialog && inbox.getString(R.string.share_dialog_title).equals(shadowOf((AlertDialog) dialog).getTitle().toString());
				rate |= dialog.findViewById(R.id.apprater_rate_now) != null;
			}
			// Exactly launch 5 shows sharing and exactly launch 12 the rating, e.g. launch 6 must
			// show neither.
			assertEquals("launch " + launch, launch == 5, share);
			assertEquals("launch " + launch, launch == 12, rate);
		}
	}

	@Test
	public void syncItemStartsTheReceivedAndSentSync() {
		InboxActivity_ inbox = inbox();
		// Services started while the inbox was built are cleared, so only the sync item's services
		// are checked.
		shadowOf(app()).clearStartedServices();
		// The menu item is built by hand with only the sync id; onOptionsItemSelected must report
		// it handled.
		assertTrue(inbox.onOptionsItemSelected(new ActionMenuItem(inbox, 0, R.id.actionbar_sync, 0, 0, "Sync")));
		started(GetReceivedMessagesIntentService.class);
		started(GetSentMessagesIntentService.class);
	}

	@Test
	public void longPressDeleteRemovesTheMessageOnTheServerOnDiskAndFromTheList() throws Exception {
		// The ages make gone the newer message, so it is row 0 in the received list.
		String kept = receive("kept", 120, true);
		String gone = receive("gone", 60, true);
		File file = new File(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(gone).videoFilename);
		InboxActivity_ inbox = inbox();
		list(inbox, 0, 2);
		ListView listView = page(inbox, 0).getListView();
		// The listener is invoked directly for row 0, then the confirmation dialog's positive
		// button performs the delete.
		listView.getOnItemLongClickListener().onItemLongClick(listView, row(inbox, 0, 0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The delete service is run synchronously on the intent the inbox started.
		handle(started(DeleteMessageIntentService.class));

		// The server marks the recipient entry deleted rather than dropping the message.
		await(() -> server().message(gone).recipients.get(0).deleted);
		list(inbox, 0, 1);
		assertEquals(kept, ((VideoMessage) row(inbox, 0, 0).getTag()).guid);
		assertFalse(file.exists());
		assertNull(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(gone));
		// Deleting the video file is also expected to send a media-mounted broadcast.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())));
	}

	@Test
	public void aRecycledSentRowShowsAndActsOnTheMessageItIsBoundTo() throws Exception {
		server().addMessage(me, VIDEO, "two", bob, "ann@example.com");
		String one = server().addMessage(me, VIDEO, "one", bob);
		((ObjectNode) server().message(one).upload).put("sent_at", System.currentTimeMillis() / 1000 - 60);
		// Synced sent messages: two (two recipients) and one (one recipient, sent 60 seconds ago).
		handle(new Intent(app(), GetSentMessagesIntentService.class));
		// A sent message whose recipients matched no contact keeps none.
		VideoMessage none = MessageDatabaseManager.getInstance().newMessage();
		none.messageType = VideoMessage.MESSAGE_TYPE_SENT;
		// Its sentAt of 120 seconds ago places it after one in the sent list.
		none.sentAt = System.currentTimeMillis() / 1000 - 120;
		MessageDatabaseManager.getInstance().updateMessage(none);
		InboxActivity_ inbox = inbox();
		ListAdapter sent = list(inbox, 1, 3);
		ListView listView = page(inbox, 1).getListView();
		// Row 0 is built fresh and passed back as convertView for row 1, so row 1 reuses a view
		// that was bound to a message with two recipients.
		View row = sent.getView(1, sent.getView(0, null, listView), listView);
		assertEquals(one, ((VideoMessage) row.getTag()).guid);
		// The reused view must hide the extra-recipients count when its message has a single
		// recipient.
		assertEquals(View.GONE, row.findViewById(R.id.additional_recipients_info).getVisibility());
		// Reusing the view once more for the message without recipients must still bind it to that
		// message.
		assertEquals(none.id, ((VideoMessage) sent.getView(2, row, listView).getTag()).id);
	}

	@Test
	public void galleryPageShowsTheReceivedThumbnails() throws Exception {
		receive("one", 60, true);
		receive("two", 30, true);
		InboxActivity_ inbox = inbox();
		// Page 3 is the gallery; idling lets the pager create it.
		inbox.viewPager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		// The fragment is found by the tag built from the pager id and position 3.
		View gallery = inbox.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.inbox_view_pager + ":3").getView();
		for (int column : new int[] { R.id.list_view_left, R.id.list_view_right }) {
			ListAdapter thumbnails = ((ListView) gallery.findViewById(column)).getAdapter();
			// The two thumbnails are split across two columns, one each, and each item is a path
			// to a file that exists.
			assertEquals(1, thumbnails.getCount());
			assertTrue(new File((String) thumbnails.getItem(0)).exists());
		}
	}
}
