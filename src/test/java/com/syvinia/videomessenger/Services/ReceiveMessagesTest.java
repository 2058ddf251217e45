package com.syvinia.videomessenger.Services;

import static com.syvinia.videomessenger.AppTestSupport.PASSWORD;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.newEmail;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.NotificationHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.server.StandInServer;

/** J8: received and sent messages are pulled into the database, downloaded, confirmed and notified. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessagesTest {

	public static final byte[] VIDEO = "not really an mp4".getBytes();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Another account on the server, which sends messages from its own device. */
	public static String sender(String name) {
		String email = newEmail(name);
		server().addAccount(email, PASSWORD);
		return email;
	}

	/** Takes started services off the queue up to the one of this class and returns its intent. */
	public static Intent started(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	/** Runs a started intent on its service, as the service's worker thread does. */
	public static void handle(Class<? extends PriorityIntentService> service, Intent intent) {
		Robolectric.buildService(service, intent).create().get().onHandleIntent(intent);
	}

	/**
	 * The platform numbers downloads from 1, Robolectric from 0, the id a message holds before its
	 * download is queued: id 0 is taken first, so the app's requests count from 1.
	 */
	public static ShadowDownloadManager downloads() {
		DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		if (shadowOf(manager).getRequestCount() == 0) {
			manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/none")));
		}
		return shadowOf(manager);
	}

	/** How many downloads the app queued. */
	public static int queued() {
		return downloads().getRequestCount() - 1;
	}

	/** What DownloadManager does for a request (writes the file, sets the status) and its broadcast. */
	public static void finishDownload(long id, int status) throws Exception {
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(id));
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			File file = new File(request.getDestination().getPath());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), VIDEO);
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
			ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		}
		request.setStatus(status);
		new DownloadCompleteReceiver_().onReceive(app(), new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	/** The polling alarm's sync: the received-messages service, then each download it queued. */
	public static void pollAndQueueDownloads() {
		downloads();
		new PollingAlarmBroadcastReceiver().onReceive(app(), new Intent());
		handle(GetReceivedMessagesIntentService.class, started(GetReceivedMessagesIntentService.class));
		while (shadowOf(app()).peekNextStartedService() != null) {
			handle(DownloadFileIntentService.class, started(DownloadFileIntentService.class));
		}
	}

	@Test
	public void pollingAlarmPullsDownloadsConfirmsAndNotifies() throws Exception {
		String me = signIn("ann");
		String bob = sender("bob");
		String guid = server().addMessage(bob, VIDEO, "hello", me);

		pollAndQueueDownloads();
		VideoMessage message = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);
		assertEquals("hello", message.textContent);
		assertEquals(bob, message.sender.email);
		assertEquals(1, queued());
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(message.downloadManagerId));
		assertEquals(message.videoUrl, request.getUri().toString());
		assertEquals(new File(message.videoFilename).toURI().toString(), request.getDestination().toString());

		Field lastAlert = NotificationHelper.class.getDeclaredField("time_since_last_new_message_alert");
		lastAlert.setAccessible(true);
		lastAlert.set(null, 0L); // alerts within 30 s of the last one are dropped; an earlier test may have shown one
		finishDownload(message.downloadManagerId, DownloadManager.STATUS_SUCCESSFUL);
		StandInServer.Recipient recipient = server().message(guid).recipients.get(0);
		await(() -> recipient.downloaded && recipient.syncConfirmed);
		message = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);
		assertEquals(VideoMessage.DOWNLOADED_STATE_YES, message.downloadState);
		assertTrue(new File(message.thumbnailFilename).exists());
		assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void repeatedSyncStoresEachMessageOnceAsPrivateAsTheServerSays() throws Exception {
		String me = signIn("cat");
		String bob = sender("dan");
		String open = server().addMessage(bob, VIDEO, "open", me);
		String secret = server().addMessage(bob, VIDEO, "secret", me);
		((ObjectNode) server().message(secret).upload).put("is_private", true);

		pollAndQueueDownloads();
		for (long id = 1; id <= queued(); id++) {
			((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads().getRequest(id))).setStatus(DownloadManager.STATUS_RUNNING);
		}
		pollAndQueueDownloads();
		assertEquals(2, MessageDatabaseManager.getInstance().getAllMessages().size());
		assertEquals(2, queued());
		assertFalse(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(open).isPrivate);
		assertTrue(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(secret).isPrivate);
	}

	@Test
	public void failedDownloadIsReportedAndStaysUndownloaded() throws Exception {
		String me = signIn("eve");
		String guid = server().addMessage(sender("fay"), VIDEO, "lost", me);
		pollAndQueueDownloads();
		VideoMessage message = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);

		finishDownload(message.downloadManagerId, DownloadManager.STATUS_FAILED);
		StandInServer.Recipient recipient = server().message(guid).recipients.get(0);
		await(() -> recipient.downloadErrors == 1);
		assertFalse(recipient.downloaded);
		assertEquals(VideoMessage.DOWNLOADED_STATE_NO, MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid).downloadState);
		assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void sentSyncStoresRecipientsAndReusesTheReceivedCopyOfTheFile() throws Exception {
		String me = signIn("gus");
		String guid = server().addMessage(me, VIDEO, "to both", me, sender("hal"));
		pollAndQueueDownloads();
		VideoMessage received = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);
		finishDownload(received.downloadManagerId, DownloadManager.STATUS_SUCCESSFUL);
		await(() -> server().message(guid).recipients.get(0).downloaded);

		Intent sync = new Intent(app(), GetSentMessagesIntentService.class);
		handle(GetSentMessagesIntentService.class, sync);
		handle(GetSentMessagesIntentService.class, sync);
		Intent download = started(DownloadFileIntentService.class);
		assertTrue(download.getBooleanExtra("isSentMessage", false));
		handle(DownloadFileIntentService.class, download);

		VideoMessage sent = MessageDatabaseManager.getInstance().getSentMessageWithGuid(guid);
		assertEquals(2, MessageDatabaseManager.getInstance().getAllMessages().size());
		assertEquals(2, sent.recipients.size());
		assertEquals(received.videoFilename, sent.videoFilename);
		assertEquals(VideoMessage.DOWNLOADED_STATE_YES, sent.downloadState);
		assertEquals(1, queued());
	}

	@Test
	public void downloadServiceKeepsAFileOnDiskAndReplacesAnEmptyOne() throws Exception {
		String me = signIn("ida");
		String kept = server().addMessage(sender("jon"), VIDEO, "kept", me);
		String empty = server().addMessage(sender("kim"), VIDEO, "empty", me);
		downloads();
		handle(GetReceivedMessagesIntentService.class, new Intent(app(), GetReceivedMessagesIntentService.class));
		File keptFile = new File(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(kept).videoFilename);
		File emptyFile = new File(MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(empty).videoFilename);
		keptFile.getParentFile().mkdirs();
		Files.write(keptFile.toPath(), VIDEO);
		Files.write(emptyFile.toPath(), new byte[0]);

		while (shadowOf(app()).peekNextStartedService() != null) {
			handle(DownloadFileIntentService.class, started(DownloadFileIntentService.class));
		}
		assertEquals(VideoMessage.DOWNLOADED_STATE_YES, MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(kept).downloadState);
		VideoMessage queued = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(empty);
		assertEquals(1, queued());
		assertEquals(1, queued.downloadAttempts);
		assertFalse(emptyFile.exists());
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(queued.downloadManagerId));
		assertEquals(new File(queued.videoFilename).toURI().toString(), request.getDestination().toString());
	}

	@Test
	public void connectivityChangeStartsTheSyncAndTheRetryOfSends() {
		new NetworkReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNotNull(started(RetryFailedSentMessagesIntentService.class));
		assertNotNull(started(GetReceivedMessagesIntentService.class));
		new ConnectionMonitor().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertNull(shadowOf(app()).getNextStartedService());
		new ConnectionMonitor().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNotNull(started(RetryFailedSentMessagesIntentService.class));
	}
}
