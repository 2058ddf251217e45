package com.syvinia.videomessenger.Services;

import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.syvinia.videomessenger.AppTestSupport;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.UI.InboxActivity_;
import com.syvinia.videomessenger.UI.PreviewMessageActivityTest;
import com.syvinia.videomessenger.UI.PreviewMessageActivity_;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SentMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** J9: camera button, preview, recipient, send item, SendMessageIntentService; the server lists the message. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

	@Test
	public void recordedVideoIsPreviewedSentAndListedByTheServer() throws Exception {
		AppTestSupport.signIn("sender");
		String to = AppTestSupport.newEmail("rae");
		String toToken = server().addAccount(to, AppTestSupport.PASSWORD);
		AddressBook.install().add("Rae", to);
		byte[] video = video(150000);
		File file = videoFile(video);

		Activity inbox = Robolectric.buildActivity(InboxActivity_.class).setup().get();
		inbox.findViewById(R.id.bottom_bar_choose_camera).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(inbox).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, asked.intent.getAction());
		assertEquals(1, asked.requestCode);
		shadowOf(inbox).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent previewIntent = shadowOf(inbox).getNextStartedActivity();
		assertEquals(PreviewMessageActivity_.class.getName(), previewIntent.getComponent().getClassName());

		PreviewMessageActivity_ preview = PreviewMessageActivityTest.open(previewIntent);
		await(() -> preview.findViewById(R.id.chips_autocomplete_contacts) != null);
		assertNotNull(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.video_image_thumb)).getDrawable()).getBitmap());
		MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) preview.findViewById(R.id.chips_autocomplete_contacts);
		field.append("Ra");
		await(() -> field.getAdapter().getCount() == 1);
		field.showDropDown();
		field.onCommitCompletion(new CompletionInfo(0, 0, null));
		shadowOf(preview).clickMenuItem(R.id.send);

		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(SendMessageIntentService.class, send).create().get().onHandleIntent(send);

		List<SentMessage> sentSync = new ApiClient().messagesSentSync();
		assertEquals(1, sentSync.size());
		String guid = sentSync.get(0).guid;
		assertEquals("Rae", sentSync.get(0).recipients[0].name);
		assertArrayEquals(video, read(server().url() + "/videomessenger-media/" + guid + ".mp4"));
		VideoMessage sent = MessageDatabaseManager.getInstance().getSentMessageWithGuid(guid);
		assertEquals(VideoMessage.STATE_SENT_MSG_DATA_UPLOADED, sent.state);
		assertTrue(sent.videoFilename.endsWith("/SentMessages/" + guid + ".mp4"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Video message sent", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
		AuthHelper.setRavidToken(toToken);
		assertEquals(guid, new ApiClient().messagesReceivedSync().get(0).guid);

		Activity inboxAgain = Robolectric.buildActivity(InboxActivity_.class, shadowOf(preview).getNextStartedActivity()).setup().get();
		await(() -> shows(inboxAgain, "Message sent!"));
	}

	@Test
	public void galleryPickOpensThePreviewWithThePickedFile() throws Exception {
		AppTestSupport.signIn("picker");
		Robolectric.setupContentProvider(MediaStoreWithOneVideo.class, MediaStore.AUTHORITY).path = "/sdcard/DCIM/picked.mp4";
		Activity inbox = Robolectric.buildActivity(InboxActivity_.class).setup().get();
		inbox.findViewById(R.id.bottom_bar_choose_gallery).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(inbox).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
		assertEquals(1, asked.requestCode);
		shadowOf(inbox).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7")));
		Intent preview = shadowOf(inbox).getNextStartedActivity();
		assertEquals("/sdcard/DCIM/picked.mp4", preview.getStringExtra("video_filename"));
		assertEquals(VideoMessage.SOURCE_GALLERY, preview.getIntExtra("source", -1));
		assertEquals(VideoMessage.CAMERA_GALLERY, preview.getStringExtra("camera"));
	}

	/** Whether the screen shows the text; a message queued behind others shows once they have had their time. */
	public static boolean shows(Activity activity, String text) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return shows(activity.getWindow().getDecorView(), text);
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	public static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	public static byte[] video(int size) {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	/** A video file the preview can read: its duration, size and a frame for the thumbnail. */
	public static File videoFile(byte[] video) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip" + System.nanoTime() + ".mp4").getCanonicalFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(video);
		}
		String path = file.getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addFrame(path, 2500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		return file;
	}

	/**
	 * The phone's address book, which Robolectric lacks: rows of name and email or number, found
	 * by the lookup and filter URIs the app and the recipient field query, and added to by inserts.
	 */
	public static class AddressBook extends ContentProvider {
		private final List<String[]> rows = new ArrayList<String[]>();

		public static AddressBook install() {
			return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		}

		public AddressBook add(String name, String address) {
			rows.add(new String[] { String.valueOf(rows.size() + 1), name, address });
			return this;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String value = uri.getLastPathSegment().toLowerCase();
			boolean phones = !uri.getPathSegments().contains("emails");
			boolean filter = uri.getPathSegments().contains("filter");
			// data/phones/<n> names a data row by its id, as in the platform's provider.
			boolean byId = uri.getPathSegments().size() == 3 && phones;
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows) {
				if (row[2].contains("@") == phones) {
					continue;
				}
				if (byId ? row[0].equals(value) : filter ? row[1].toLowerCase().startsWith(value) || row[2].startsWith(value) : row[2].equalsIgnoreCase(value)) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						values[i] = projection[i].equals(ContactsContract.Data.DISPLAY_NAME) ? row[1]
								: projection[i].equals(ContactsContract.Data.DATA1) ? row[2] : row[0];
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (values.containsKey(ContactsContract.Data.DATA1)) {
				add("", values.getAsString(ContactsContract.Data.DATA1));
			}
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The phone's media store, which Robolectric lacks: any video it is asked about lies at path. */
	public static class MediaStoreWithOneVideo extends AddressBook {
		String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
	}
}
