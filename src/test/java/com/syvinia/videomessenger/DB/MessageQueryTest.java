package com.syvinia.videomessenger.DB;

import static com.syvinia.videomessenger.Services.ReceiveMessagesTest.app;
import static com.syvinia.videomessenger.Services.ReceiveMessagesTest.downloads;
import static org.junit.Assert.assertEquals;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.syvinia.videomessenger.Util.AuthHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** The message queries the sync rests on, and the name a contact is shown by. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueryTest {

	private static VideoMessage message(String guid, int downloadState, int status) {
		MessageDatabaseManager messages = MessageDatabaseManager.getInstance();
		VideoMessage message = messages.newMessage();
		message.guid = guid;
		message.downloadState = downloadState;
		downloads();
		DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		message.downloadManagerId = manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/" + guid)));
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads().getRequest(message.downloadManagerId))).setStatus(status);
		messages.updateMessage(message);
		return message;
	}

	@Test
	public void onlyUndownloadedMessagesWhoseDownloadStoppedNeedDownloading() {
		message("failed", VideoMessage.DOWNLOADED_STATE_NO, DownloadManager.STATUS_FAILED);
		message("running", VideoMessage.DOWNLOADED_STATE_NO, DownloadManager.STATUS_RUNNING);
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
		contact.email = "ME@example.com";
		assertEquals("Me", contact.getDisplayName());
		contact.email = null;
		contact.phoneNumber = "5551230000@vtext.com";
		assertEquals("Me", contact.getDisplayName());
		contact.phoneNumber = "5559990000";
		assertEquals("Ann", contact.getDisplayName());
		contact.displayName = "null";
		assertEquals("5559990000", contact.getDisplayName());
		contact.email = "5557770000@vtext.com";
		assertEquals(AuthHelper.getPhoneFromSMSGatewayEmail(contact.email), contact.getDisplayName());
		contact.email = "ann@example.com";
		assertEquals("ann@example.com", contact.getDisplayName());
	}
}
