/*
 * Checks the download query the sync uses and the order of names a contact is shown by. Each
 * stored message gets a real DownloadManager request with a forced status, so the query can be
 * seen to ignore that status.
 */
package com.syvinia.videomessenger.DB;

import static com.syvinia.videomessenger.AppTestSupport.downloadIn;
import static org.junit.Assert.assertEquals;

import android.app.DownloadManager;

import com.syvinia.videomessenger.Util.AuthHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message queries the sync rests on, and the name a contact is shown by. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueryTest {

	/**
	 * Stores a message with this download state and a request in the given DownloadManager status.
	 */
	private static void message(String guid, int downloadState, int downloadStatus) {
		VideoMessage message = MessageDatabaseManager.getInstance().newMessage();
		message.guid = guid;
		message.downloadState = downloadState;
		message.downloadManagerId = downloadIn(downloadStatus).downloadManagerId;
		MessageDatabaseManager.getInstance().updateMessage(message);
	}

	@Test
	public void onlyMessagesMarkedUndownloadedAreOfferedForDownload() {
		// Both requests failed, yet only the message still marked DOWNLOADED_STATE_NO is returned,
		// so the query goes by downloadState alone.
		message("failed", VideoMessage.DOWNLOADED_STATE_NO, DownloadManager.STATUS_FAILED);
		message("downloaded", VideoMessage.DOWNLOADED_STATE_YES, DownloadManager.STATUS_FAILED);
		List<VideoMessage> needing = MessageDatabaseManager.getInstance().getMessagesNeedingDownload();
		assertEquals(1, needing.size());
		assertEquals("failed", needing.get(0).guid);
	}

	@Test
	public void displayNameIsMeThenTheNameThenThePhoneThenTheGatewayNumberThenTheEmail() {
		AuthHelper.setUserEmail("me@example.com");
		AuthHelper.setUserAltEmail("5551230000@vtext.com");
		Contact contact = new Contact();
		contact.displayName = "Ann";
		// The email matches the user's email despite its upper case, so "Me" is shown even though
		// a name is set.
		contact.email = "ME@example.com";
		assertEquals("Me", contact.getDisplayName());
		contact.email = null;
		// A phone number equal to the user's alternate address also shows "Me".
		contact.phoneNumber = "5551230000@vtext.com";
		assertEquals("Me", contact.getDisplayName());
		contact.phoneNumber = "5559990000";
		assertEquals("Ann", contact.getDisplayName());
		// The literal string "null" counts as no name, so the phone number is shown.
		contact.displayName = "null";
		assertEquals("5559990000", contact.getDisplayName());
		// Once an email is set, it outranks the phone number: a gateway address shows as its
		// number, any other address as itself.
		contact.email = "5557770000@vtext.com";
		assertEquals(AuthHelper.getPhoneFromSMSGatewayEmail(contact.email), contact.getDisplayName());
		contact.email = "ann@example.com";
		assertEquals("ann@example.com", contact.getDisplayName());
	}
}
