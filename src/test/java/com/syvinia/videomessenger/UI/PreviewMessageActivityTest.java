package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.Services.SendMessageTest.shows;
import static com.syvinia.videomessenger.Services.SendMessageTest.video;
import static com.syvinia.videomessenger.Services.SendMessageTest.videoFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvinia.videomessenger.AppTestSupport;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The preview's send item: recipients checked, then the free plan's limits, before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class PreviewMessageActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void invalidAddressesAndNumbersAreRefusedAndNothingIsSent() throws Exception {
		AppTestSupport.signIn("checks");
		File file = videoFile(video(1000));
		PreviewMessageActivity_ preview = open(previewIntent(file));
		send(preview, "Bo <bo at example>");
		await(() -> shows(preview, "Please enter valid email addresses."));

		onUsPhone();
		PreviewMessageActivity_ phone = open(previewIntent(file));
		phone.findViewById(R.id.send_to_phone_chosen).performClick();
		send(phone, "555-1234");
		await(() -> shows(phone, "Please enter valid US or CA phone numbers."));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void freePlanLimitsLeadToTheirUpsellDialogs() throws Exception {
		AppTestSupport.signIn("free");
		UpsellHelper.initializeToFreeUser();
		SystemHelper.setNumSentMessages(3);
		File longer = videoFile(video(1000));
		ShadowMediaMetadataRetriever.addMetadata(longer.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "31000");
		send(open(previewIntent(longer)), "ann@example.com");
		assertEquals("Longer videos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		send(open(previewIntent(videoFile(video(10 * 1024 * 1024 + 1)))), "ann@example.com");
		assertEquals("Bigger files", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// The first three messages are free of the limits.
		SystemHelper.setNumSentMessages(2);
		send(open(previewIntent(longer)), "ann@example.com");
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		SystemHelper.setNumSentMessages(3);

		PreviewMessageActivity_ preview = open(previewIntent(longer));
		CheckBox privateMessage = (CheckBox) preview.findViewById(R.id.private_message_checkbox);
		privateMessage.performClick();
		AlertDialog privateUpsell = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Private messages", shadowOf(privateUpsell).getTitle());
		privateUpsell.cancel();
		await(() -> !privateMessage.isChecked());

		onUsPhone();
		PreviewMessageActivity_ phone = open(previewIntent(longer));
		phone.findViewById(R.id.send_to_phone_chosen).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != privateUpsell);
		assertEquals("Send to phone numbers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** What the inbox hands the preview for a picked video. */
	public static Intent previewIntent(File video) {
		return new Intent(RuntimeEnvironment.getApplication(), PreviewMessageActivity_.class).putExtra("video_filename", video.getPath())
				.putExtra("orientation", "UNKNOWN").putExtra("source", VideoMessage.SOURCE_GALLERY).putExtra("camera", VideoMessage.CAMERA_GALLERY);
	}

	/** Opens the preview and waits for its background reads of the video's duration and size. */
	public static PreviewMessageActivity_ open(Intent intent) throws Exception {
		PreviewMessageActivity_ preview = Robolectric.buildActivity(PreviewMessageActivity_.class, intent).setup().get();
		Field duration = PreviewMessageActivity.class.getDeclaredField("video_duration");
		Field size = PreviewMessageActivity.class.getDeclaredField("video_filesize");
		duration.setAccessible(true);
		size.setAccessible(true);
		await(() -> {
			try {
				return duration.get(preview) != null && size.get(preview) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return preview;
	}

	/** Types the recipients and taps the send item. */
	static void send(PreviewMessageActivity_ preview, String recipients) throws Exception {
		await(() -> preview.findViewById(R.id.chips_autocomplete_contacts) != null);
		((TextView) preview.findViewById(R.id.chips_autocomplete_contacts)).setText(recipients);
		shadowOf(preview).clickMenuItem(R.id.send);
	}

	private void onUsPhone() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}
}
