/*
 * Robolectric tests that run the send and retry services in-process against the test server, then
 * check the message's local state, the server's record and the stored bytes. The first test makes
 * the network report down once a message has one uploaded part. It then restores the network and
 * broadcasts a connectivity change, and runs the retry service that the broadcast starts. The
 * second test seeds the database with one message whose file does not exist and one whose upload
 * finished without the server call, then runs a single retry pass. Both tests build their messages
 * from sendIntent's extras.
 */
package com.syvinia.videomessenger.Services;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static com.syvinia.videomessenger.AppTestSupport.stored;
import static com.syvinia.videomessenger.AppTestSupport.video;
import static com.syvinia.videomessenger.AppTestSupport.videoFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.MultipartDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.TestProviders.AddressBook;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A send cut off midway is finished by the retry a connectivity change starts. */
@RunWith(RobolectricTestRunner.class)
public class RetryFailedSentMessagesTest {

	@Test
	public void connectivityChangeFinishesACutOffSendWithoutResendingStoredParts() throws Exception {
		signIn("sender");
		String to = newAccount("tom");
		AddressBook.install();
		// The counts asserted below expect these 200000 bytes to be split into four parts.
		byte[] video = video(200000);
		File file = videoFile(video);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivity.getActiveNetworkInfo();
		// The connection drops once a part of the message is stored.
		shadowOf(connectivity).setActiveNetworkInfo(new NetworkInfo(mobile) {
			@Override
			public boolean isConnected() {
				// The app asks isConnected during the send. It answers connected while no sent
				// message is incomplete, or while the first incomplete one has no uploaded part,
				// so exactly the first part goes up before the check fails.
				List<VideoMessage> sending = MessageDatabaseManager.getInstance().getIncompleteSentMessages();
				return sending.isEmpty() || MultipartDatabaseManager.getInstance().getMultipartsUploadedByGuid(sending.get(0).guid).isEmpty();
			}
		});
		handle(sendIntent(file, to));

		// The failed send leaves the message at the file-copied state, with one part recorded as
		// uploaded and three pending, and with nothing yet known to the server.
		VideoMessage cutOff = MessageDatabaseManager.getInstance().getIncompleteSentMessages().get(0);
		assertEquals(VideoMessage.STATE_SENT_MSG_FILE_COPIED, cutOff.state);
		assertEquals(1, MultipartDatabaseManager.getInstance().getMultipartsUploadedByGuid(cutOff.guid).size());
		assertEquals(3, MultipartDatabaseManager.getInstance().getMultipartsNotUploadedByGuid(cutOff.guid).size());
		assertNull(server().message(cutOff.guid));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure notification is the first notification posted.
		assertEquals("Unable to send your Ravid Video VideoMessage", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
		// A stored part sent again would carry this change to the server.
		try (RandomAccessFile copy = new RandomAccessFile(cutOff.videoFilename, "rw")) {
			// write(int) overwrites the copy's first byte with a different value. If the retry
			// read part one from disk again, the stored upload would no longer equal video at the
			// last assertion.
			copy.write(video[0] + 1);
		}

		// Putting back the original network info makes isConnected plain true again.
		shadowOf(connectivity).setActiveNetworkInfo(mobile);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the looper delivers the broadcast, and the broadcast's receiver starts the retry
		// service, which the next line then runs.
		ShadowLooper.idleMainLooper();
		handle(started(RetryFailedSentMessagesIntentService.class));

		assertEquals(VideoMessage.STATE_SENT_MSG_DATA_UPLOADED, MessageDatabaseManager.getInstance().getSentMessageWithGuid(cutOff.guid).state);
		assertEquals(to, server().message(cutOff.guid).recipients.get(0).value);
		// Byte-equal to the original video, so only the three pending parts were sent on retry.
		assertArrayEquals(video, stored(cutOff.guid + ".mp4"));
	}

	@Test
	public void aPassGoesOnPastAFailingSendAndResumesAnUploadedMessageAtTheServerCall() throws Exception {
		signIn("sender");
		String to = newAccount("uma");
		AddressBook.install();
		byte[] video = video(100000);
		// gone.mp4 is never written, so this message fails on every pass and comes first in the
		// retry's work.
		VideoMessage.create(sendIntent(new File(app().getCacheDir(), "gone.mp4"), to).getExtras());
		VideoMessage uploaded = VideoMessage.create(sendIntent(videoFile(video), to).getExtras());
		// Copying and uploading by hand leaves the message uploaded but not yet reported to the
		// server.
		uploaded.copyFileToApplicationFolder();
		uploaded.uploadFile(); // the server call then failed

		// The retry service is run directly here, without any connectivity broadcast.
		handle(new Intent(app(), RetryFailedSentMessagesIntentService.class));

		VideoMessage sent = MessageDatabaseManager.getInstance().getSentMessageWithGuid(uploaded.guid);
		assertEquals(VideoMessage.STATE_SENT_MSG_DATA_UPLOADED, sent.state);
		assertTrue(new File(sent.videoFilename).exists());
		// The server call made on retry carries the full upload size, 100000.
		assertEquals(video.length, server().message(sent.guid).upload.get("upload_file_size").asInt());
	}

	/** What the preview's send item hands the service. */
	static Intent sendIntent(File file, String to) {
		// The intent is run as a service intent in the first test, while the second test uses only
		// its extras, through VideoMessage.create. No phone recipients are given, and the
		// thumbnail path is the video path with .png added.
		return new Intent(app(), SendMessageIntentService.class)
				.putExtra("video_filename", file.getPath())
				.putExtra("thumbnailFilename", file.getPath() + ".png")
				.putExtra("recipientsEmails", new String[] { to })
				.putExtra("recipientsPhones", new String[0])
				.putExtra("orientation", "UNKNOWN")
				.putExtra("videoDurationMS", 5000L)
				.putExtra("camera", VideoMessage.CAMERA_UNKNOWN);
	}
}
