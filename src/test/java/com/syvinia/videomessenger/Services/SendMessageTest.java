/*
 * Tests the whole send path. A click on the inbox camera button, the preview screen's recipient
 * field and its send item lead to the send service, and the checks then cover both the sender's
 * and the recipient's server lists, the local record, the notifications and the inbox banner.
 * Robolectric records the activities the app starts instead of opening them, so each test takes
 * the next started intent and builds that screen itself. The gallery test resolves a picked
 * content URI through a media store provider that returns one fixed path.
 */
package com.syvinia.videomessenger.Services;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.openPreview;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.shows;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static com.syvinia.videomessenger.AppTestSupport.stored;
import static com.syvinia.videomessenger.AppTestSupport.video;
import static com.syvinia.videomessenger.AppTestSupport.videoFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.CompletionInfo;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;

import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.TestProviders.AddressBook;
import com.syvinia.videomessenger.TestProviders.MediaStoreWithOneVideo;
import com.syvinia.videomessenger.UI.InboxActivity_;
import com.syvinia.videomessenger.UI.PreviewMessageActivity_;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.NotificationHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SentMessage;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Camera button, preview, recipient, send item, SendMessageIntentService; the server lists the message. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

	@Test
	public void recordedVideoIsPreviewedSentAndListedByTheServer() throws Exception {
		signIn("sender");
		String to = newAccount("rae");
		// One contact whose name starts with "Ra", so the recipient filter below yields exactly
		// one suggestion.
		AddressBook.install().add("Rae", to);
		byte[] video = video(150000);
		File file = videoFile(video);

		Activity inbox = inbox();
		inbox.findViewById(R.id.bottom_bar_choose_camera).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(inbox).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, asked.intent.getAction());
		assertEquals(1, asked.requestCode);
		// The capture result points at the prepared file, and the inbox answers by starting the
		// preview with it.
		shadowOf(inbox).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent previewIntent = shadowOf(inbox).getNextStartedActivity();
		assertEquals(PreviewMessageActivity_.class.getName(), previewIntent.getComponent().getClassName());

		PreviewMessageActivity_ preview = openPreview(previewIntent);
		// Waits for the recipient field to exist before it is used.
		await(() -> preview.findViewById(R.id.chips_autocomplete_contacts) != null);
		assertNotNull(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.video_image_thumb)).getDrawable()).getBitmap());
		MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) preview.findViewById(R.id.chips_autocomplete_contacts);
		field.append("Ra");
		// Typing "Ra" runs the filter over the address book, and the wait ends once the single
		// match is in the adapter.
		await(() -> field.getAdapter().getCount() == 1);
		field.showDropDown();
		// Committing completion 0 picks the first and only suggestion as the recipient.
		field.onCommitCompletion(new CompletionInfo(0, 0, null));
		shadowOf(preview).clickMenuItem(R.id.send);

		// The send item starts the send service, which runs here to completion.
		handle(started(SendMessageIntentService.class));

		// The sent list is fetched with the sender's token and holds just this message.
		List<SentMessage> sentSync = new ApiClient().messagesSentSync();
		assertEquals(1, sentSync.size());
		String guid = sentSync.get(0).guid;
		assertEquals("Rae", sentSync.get(0).recipients[0].name);
		assertArrayEquals(video, stored(guid + ".mp4"));
		VideoMessage sent = MessageDatabaseManager.getInstance().getSentMessageWithGuid(guid);
		assertEquals(VideoMessage.STATE_SENT_MSG_DATA_UPLOADED, sent.state);
		// The local copy is kept under SentMessages and named by the server's guid.
		assertTrue(sent.videoFilename.endsWith("/SentMessages/" + guid + ".mp4"));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Video message sent", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
		notifications.cancelAll();
		VideoMessage.sendMessage(sent); // a sent message is not sent again
		// Notifications were cleared first, so a count of zero shows that the second sendMessage
		// posted nothing.
		assertEquals(0, shadowOf(notifications).size());
		sent.id++; // the next message's alert opens that message
		NotificationHelper.showUploadMessageAlert(app(), sent);
		// Raising the id shows that the alert's content intent carries whichever message id it is
		// given.
		assertEquals(sent.id, shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getIntExtra("id", 0));
		// With the recipient's token, the received list shows the same guid.
		AuthHelper.setRavidToken(server().account(to).token);
		assertEquals(guid, new ApiClient().messagesReceivedSync().get(0).guid);

		// The preview finishes by starting the inbox, and that intent is built here so the banner
		// can be checked.
		Activity inboxAgain = Robolectric.buildActivity(InboxActivity_.class, shadowOf(preview).getNextStartedActivity()).setup().get();
		await(() -> shows(inboxAgain, "Message sent!"));
	}

	@Test
	public void galleryPickOpensThePreviewWithThePickedFile() throws Exception {
		signIn("picker");
		// The provider returns this path for any query, so the "7" in the picked URI below is
		// never looked up.
		Robolectric.setupContentProvider(MediaStoreWithOneVideo.class, MediaStore.AUTHORITY).path = "/sdcard/DCIM/picked.mp4";
		Activity inbox = inbox();
		inbox.findViewById(R.id.bottom_bar_choose_gallery).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(inbox).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
		assertEquals(1, asked.requestCode);
		shadowOf(inbox).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7")));
		Intent preview = shadowOf(inbox).getNextStartedActivity();
		// The preview gets the resolved file path rather than the content URI, marked as coming
		// from the gallery.
		assertEquals("/sdcard/DCIM/picked.mp4", preview.getStringExtra("video_filename"));
		assertEquals(VideoMessage.SOURCE_GALLERY, preview.getIntExtra("source", -1));
		assertEquals(VideoMessage.CAMERA_GALLERY, preview.getStringExtra("camera"));
	}
}
