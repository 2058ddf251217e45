package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.awaitStarted;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.list;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.page;
import static com.syvinia.videomessenger.AppTestSupport.receive;
import static com.syvinia.videomessenger.AppTestSupport.row;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.DeleteMessageIntentService;
import com.syvinia.videomessenger.Services.SetMessageToReadIntentService;
import com.syvinia.videomessenger.TestProviders.AddressBook;
import com.syvinia.videomessenger.Util.UpsellHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

/** A downloaded message opens from the list, shows its sender and caption, is marked read, and deletes. */
@RunWith(RobolectricTestRunner.class)
public class ViewMessageTest {

	/**
	 * Clicks the row at this position in page 0's list, then idles the main looper so the click's
	 * work, such as starting an activity, runs before the caller checks.
	 */
	private static void click(InboxActivity_ inbox, int position) {
		ListView listView = page(inbox, 0).getListView();
		listView.performItemClick(row(inbox, 0, position), position, 0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void openedMessageShowsSenderAndCaptionIsMarkedReadAndDeletes() throws Exception {
		String bob = newAccount("bob");
		// The sender is put in the address book so the viewer can show the name Bob Builder
		// instead of the address.
		AddressBook.install().add("Bob Builder", bob);
		String me = signIn("viewer");
		UpsellHelper.initializeToFreeUser();
		String guid = receive(me, bob, "look at this", 60, true);
		InboxActivity_ inbox = inbox();
		list(inbox, 0, 1);
		click(inbox, 0);

		// The intent the row click started opens the viewer as the system would.
		Intent open = shadowOf(inbox).getNextStartedActivity();
		ViewMessageActivity_ view = Robolectric.buildActivity(ViewMessageActivity_.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("look at this", view.captionText.getText().toString());
		await(() -> "Bob Builder".equals(((TextView) view.userChip.findViewById(R.id.contactTextView)).getText().toString()));
		// The to-line shows the app's "me" string for the signed-in recipient.
		assertEquals(view.getString(R.string.me), view.viewMessageToList1.getText().toString());
		// Running the read service the viewer started must mark the server's recipient read and
		// set the local message to READ_STATE_YES.
		handle(awaitStarted(SetMessageToReadIntentService.class));
		StandInServer.Recipient recipient = server().message(guid).recipients.get(0);
		await(() -> recipient.read);
		assertEquals(VideoMessage.READ_STATE_YES, MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid).readState);

		// The delete item is passed straight to onOptionsItemSelected, then the confirmation's
		// positive button is clicked.
		view.onOptionsItemSelected(new ActionMenuItem(view, 0, R.id.delete, 0, 0, "Delete"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(view.isFinishing());
		// The delete service the confirmation started is run by hand. The wait lasts until the
		// server marks the recipient deleted and the local row is gone.
		handle(started(DeleteMessageIntentService.class));
		await(() -> recipient.deleted && MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid) == null);
	}

	@Test
	public void aMessageNotYetDownloadedOrPastThePlansAgeDoesNotOpen() throws Exception {
		AddressBook.install();
		String me = signIn("waiter");
		UpsellHelper.initializeToFreeUser();
		String bob = newAccount("ben");
		// 400L * 24 * 3600 is 34,560,000 seconds, or 400 days, which puts this message past the
		// plan's age. The next message is recent but not downloaded.
		receive(me, bob, "old", 400L * 24 * 3600, true);
		receive(me, bob, "waiting", 60, false);
		InboxActivity_ inbox = inbox();
		list(inbox, 0, 2);

		// Row 0 holds the waiting message and row 1 the old one, as the toast and the dialog show.
		// Neither row opens the viewer.
		click(inbox, 0);
		assertEquals("This video is not yet downloaded.", ShadowToast.getTextOfLatestToast());
		click(inbox, 1);
		assertEquals("Restore playback", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertNull(shadowOf(inbox).getNextStartedActivity());
	}
}
