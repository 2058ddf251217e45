/*
 * Checks how DownloadHelper.isNeedingDownload reads a message's DownloadManager entry. Failed
 * downloads, downloads with an unknown status and downloads with no entry ask for a fresh
 * download, while paused, pending and running ones wait. The second test runs end to end: another
 * account posts a message to the test server, GetReceivedMessagesIntentService fetches it into the
 * local database, and the message is then pointed at a successful download. The check must then
 * mark the message downloaded locally and report the download to the server.
 */
package com.syvinia.videomessenger.Util;

import static com.syvinia.videomessenger.AppTestSupport.VIDEO;
import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.downloadIn;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Intent;

import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Services.GetReceivedMessagesIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DownloadHelper: which DownloadManager states call for a new download, and a finished one is confirmed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {

	@Test
	public void failedUnknownAndForgottenDownloadsAreNeededAgainWhileWaitingOnesAreNot() {
		DownloadHelper helper = new DownloadHelper();
		assertTrue(helper.isNeedingDownload(downloadIn(DownloadManager.STATUS_FAILED)));
		// Status 0 matches none of DownloadManager's status constants, so it falls to the unknown
		// case, which needs downloading.
		assertTrue(helper.isNeedingDownload(downloadIn(0)));
		VideoMessage forgotten = new VideoMessage();
		// An id with no DownloadManager entry behind it also counts as needing a new download.
		forgotten.downloadManagerId = 99;
		assertTrue(helper.isNeedingDownload(forgotten));
		for (int waiting : new int[] { DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING }) {
			assertFalse(helper.isNeedingDownload(downloadIn(waiting)));
		}
	}

	@Test
	public void aSuccessfulDownloadIsNotNeededAgainAndIsConfirmed() throws Exception {
		String me = signIn("dl");
		String guid = server().addMessage(newAccount("up"), VIDEO, "done", me);
		handle(new Intent(app(), GetReceivedMessagesIntentService.class));
		VideoMessage message = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);
		// Only the download id is borrowed from a successful entry; the message keeps its own guid
		// and database row.
		message.downloadManagerId = downloadIn(DownloadManager.STATUS_SUCCESSFUL).downloadManagerId;

		assertFalse(new DownloadHelper().isNeedingDownload(message));
		assertEquals(VideoMessage.DOWNLOADED_STATE_YES, MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid).downloadState);
		// The server-side confirmation is polled for, not checked once, until the first recipient
		// is both sync-confirmed and downloaded.
		await(() -> server().message(guid).recipients.get(0).syncConfirmed && server().message(guid).recipients.get(0).downloaded);
	}
}
