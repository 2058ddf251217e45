/*
 * Messages from the server are pulled into the database and downloaded, and then confirmed back to
 * the server and notified. Tests go through the polling sync, the sent-messages sync and the
 * download service, using the support helpers. Downloads are finished with a chosen status to
 * drive each outcome. Since id 0 is reserved, the app's request count is the manager's count minus
 * one.
 */
package com.syvinia.videomessenger.Services;

import static com.syvinia.videomessenger.AppTestSupport.VIDEO;
import static com.syvinia.videomessenger.AppTestSupport.allowNewMessageAlert;
import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.downloads;
import static com.syvinia.videomessenger.AppTestSupport.finishDownload;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.pollAndQueueDownloads;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.server.StandInServer;

/** Received and sent messages are pulled into the database, downloaded, confirmed and notified. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessagesTest {

	/** How many downloads the app queued. */
	private static int queued() {
		// Subtracts the placeholder request reserved by downloads().
		return downloads().getRequestCount() - 1;
	}

	@Test
	public void pollingAlarmPullsDownloadsConfirmsAndNotifies() throws Exception {
		String me = signIn("ann");
		String bob = newAccount("bob");
		String guid = server().addMessage(bob, VIDEO, "hello", me);

		pollAndQueueDownloads();
		VideoMessage message = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);
		assertEquals("hello", message.textContent);
		assertEquals(bob, message.sender.email);
		// One message gives one queued request, with the message's URL as source and its video
		// file as destination.
		assertEquals(1, queued());
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(message.downloadManagerId));
		assertEquals(message.videoUrl, request.getUri().toString());
		assertEquals(new File(message.videoFilename).toURI().toString(), request.getDestination().toString());

		// An earlier test may have shown an alert within the 30 s window, which would drop this
		// one.
		allowNewMessageAlert();
		finishDownload(message.downloadManagerId, DownloadManager.STATUS_SUCCESSFUL);
		StandInServer.Recipient recipient = server().message(guid).recipients.get(0);
		// A successful download must be reported to the server both as downloaded and as confirmed
		// by the sync.
		await(() -> recipient.downloaded && recipient.syncConfirmed);
		message = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);
		assertEquals(VideoMessage.DOWNLOADED_STATE_YES, message.downloadState);
		// The thumbnail is made from the frame finishDownload registered.
		assertTrue(new File(message.thumbnailFilename).exists());
		assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void repeatedSyncStoresEachMessageOnceAsPrivateAsTheServerSays() throws Exception {
		String me = signIn("cat");
		String bob = newAccount("dan");
		String open = server().addMessage(bob, VIDEO, "open", me);
		String secret = server().addMessage(bob, VIDEO, "secret", me);
		((ObjectNode) server().message(secret).upload).put("is_private", true);

		pollAndQueueDownloads();
		// The app's requests run from id 1 to the queued count. Marking them running makes the
		// second sync see both downloads in progress.
		for (long id = 1; id <= queued(); id++) {
			((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads().getRequest(id))).setStatus(DownloadManager.STATUS_RUNNING);
		}
		pollAndQueueDownloads();
		// The second sync must neither add rows nor queue new downloads. Each message's privacy
		// follows the server's is_private flag.
		assertEquals(2, MessageDatabaseManager.getInstance().getAllMessages().size());
		assertEquals(2, queued());
		assertFalse(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(open).isPrivate);
		assertTrue(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(secret).isPrivate);
	}

	@Test
	public void failedDownloadIsReportedAndStaysUndownloaded() throws Exception {
		String me = signIn("eve");
		String guid = server().addMessage(newAccount("fay"), VIDEO, "lost", me);
		pollAndQueueDownloads();
		VideoMessage message = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);

		finishDownload(message.downloadManagerId, DownloadManager.STATUS_FAILED);
		StandInServer.Recipient recipient = server().message(guid).recipients.get(0);
		// A failed download is reported once as an error and never as downloaded. The message
		// stays undownloaded, and no notification is shown.
		await(() -> recipient.downloadErrors == 1);
		assertFalse(recipient.downloaded);
		assertEquals(VideoMessage.DOWNLOADED_STATE_NO, MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid).downloadState);
		assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void sentSyncStoresRecipientsAndReusesTheReceivedCopyOfTheFile() throws Exception {
		String me = signIn("gus");
		// The sender is also a recipient, so the same guid comes in as a received message as well.
		String guid = server().addMessage(me, VIDEO, "to both", me, newAccount("hal"));
		pollAndQueueDownloads();
		VideoMessage received = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);
		finishDownload(received.downloadManagerId, DownloadManager.STATUS_SUCCESSFUL);
		await(() -> server().message(guid).recipients.get(0).downloaded);

		Intent sync = new Intent(app(), GetSentMessagesIntentService.class);
		// Running the sync twice checks that the second run adds no new sent row.
		handle(sync);
		handle(sync);
		// The download the sent sync starts is flagged as for a sent message.
		Intent download = started(DownloadFileIntentService.class);
		assertTrue(download.getBooleanExtra("isSentMessage", false));
		handle(download);

		VideoMessage sent = MessageDatabaseManager.getInstance().getSentMessageWithGuid(guid);
		assertEquals(2, MessageDatabaseManager.getInstance().getAllMessages().size());
		assertEquals(2, sent.recipients.size());
		// The sent message points at the received copy's file and is marked downloaded. No request
		// is queued beyond the first one.
		assertEquals(received.videoFilename, sent.videoFilename);
		assertEquals(VideoMessage.DOWNLOADED_STATE_YES, sent.downloadState);
		assertEquals(1, queued());
	}

	@Test
	public void sentSyncDownloadsItsOwnCopyWhileTheReceivedOneIsPending() throws Exception {
		String me = signIn("lou");
		String guid = server().addMessage(me, VIDEO, "to me", me);
		// The received copy is queued but not finished.
		pollAndQueueDownloads();
		handle(new Intent(app(), GetSentMessagesIntentService.class));
		handle(started(DownloadFileIntentService.class));

		assertEquals(VideoMessage.DOWNLOADED_STATE_NO, MessageDatabaseManager.getInstance().getSentMessageWithGuid(guid).downloadState);
		// With the received file still pending, the sent copy queues its own request, so there are
		// two, and stays undownloaded.
		assertEquals(2, queued());
	}

	@Test
	public void downloadServiceKeepsAFileOnDiskAndReplacesAnEmptyOne() throws Exception {
		String me = signIn("ida");
		String kept = server().addMessage(newAccount("jon"), VIDEO, "kept", me);
		String empty = server().addMessage(newAccount("kim"), VIDEO, "empty", me);
		// Reserves id 0, because this test runs the received sync directly and not through
		// pollAndQueueDownloads.
		downloads();
		handle(new Intent(app(), GetReceivedMessagesIntentService.class));
		File keptFile = new File(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(kept).videoFilename);
		File emptyFile = new File(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(empty).videoFilename);
		keptFile.getParentFile().mkdirs();
		// The files are written before the download services run, one with content and one with
		// zero bytes.
		Files.write(keptFile.toPath(), VIDEO);
		Files.write(emptyFile.toPath(), new byte[0]);

		while (shadowOf(app()).peekNextStartedService() != null) {
			handle(started(DownloadFileIntentService.class));
		}
		// A file already on disk with content is taken as downloaded, with no request queued.
		assertEquals(VideoMessage.DOWNLOADED_STATE_YES, MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(kept).downloadState);
		VideoMessage queued = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(empty);
		assertEquals(1, queued());
		assertEquals(1, queued.downloadAttempts);
		// The empty file is deleted and downloaded again to the same path. That counts one attempt
		// and makes the only queued request.
		assertFalse(emptyFile.exists());
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(queued.downloadManagerId));
		assertEquals(new File(queued.videoFilename).toURI().toString(), request.getDestination().toString());
	}

	@Test
	public void connectivityChangeStartsTheSyncAndTheRetryOfSends() {
		new NetworkReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// started() drops intents ahead of its target, so checking the retry first requires it to
		// have been started before the sync.
		assertNotNull(started(RetryFailedSentMessagesIntentService.class));
		assertNotNull(started(GetReceivedMessagesIntentService.class));
		new ConnectionMonitor().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// With EXTRA_NO_CONNECTIVITY set, the monitor starts nothing.
		assertNull(shadowOf(app()).getNextStartedService());
		new ConnectionMonitor().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNotNull(started(RetryFailedSentMessagesIntentService.class));
	}
}
