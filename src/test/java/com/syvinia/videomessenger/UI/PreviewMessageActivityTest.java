/*
 * Drives the preview screen's send item through recipient checks and the free plan's upsell
 * dialogs, using the shared support helpers to sign in, make video files and open previews. The
 * send helper types into the recipients field and clicks the send menu item. Each test then checks
 * the message shown, the title of the newest alert dialog, or whether a service was started. A
 * started service is the sign that a message went out, so every refusal ends by asserting that no
 * service is queued.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.DEVICE_ID;
import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.openPreview;
import static com.syvinia.videomessenger.AppTestSupport.phone;
import static com.syvinia.videomessenger.AppTestSupport.previewIntent;
import static com.syvinia.videomessenger.AppTestSupport.shows;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static com.syvinia.videomessenger.AppTestSupport.video;
import static com.syvinia.videomessenger.AppTestSupport.videoFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The preview's send item: recipients checked, then the free plan's limits, before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class PreviewMessageActivityTest {

	/**
	 * An email recipient without a proper domain and a seven-digit phone number are each refused
	 * with their own message. The final service check covers both attempts, since neither may
	 * start a service.
	 */
	@Test
	public void invalidAddressesAndNumbersAreRefusedAndNothingIsSent() throws Exception {
		signIn("checks");
		File file = videoFile(video(1000));
		PreviewMessageActivity_ preview = openPreview(previewIntent(file));
		send(preview, "Bo <bo at example>");
		await(() -> shows(preview, "Please enter valid email addresses."));

		// The second preview, opened on the same file after phone("us", DEVICE_ID), is switched to
		// phone recipients by clicking send_to_phone_chosen before sending.
		phone("us", DEVICE_ID);
		PreviewMessageActivity_ phone = openPreview(previewIntent(file));
		phone.findViewById(R.id.send_to_phone_chosen).performClick();
		send(phone, "555-1234");
		await(() -> shows(phone, "Please enter valid US or CA phone numbers."));
		// getNextStartedService takes the oldest started service off Robolectric's queue, so null
		// means no send began.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	/**
	 * With the sent count at 3, each limit is hit in turn and answered by its own titled dialog: a
	 * 31-second duration, a file one past 10 * 1024 * 1024, the private-message checkbox, and
	 * phone sending.
	 */
	@Test
	public void freePlanLimitsLeadToTheirUpsellDialogs() throws Exception {
		signIn("free");
		UpsellHelper.initializeToFreeUser();
		SystemHelper.setNumSentMessages(3);
		File longer = videoFile(video(1000));
		// The retriever shadow reports 31000 ms for this path, so the duration, not the file size,
		// trips the "Longer videos" check.
		ShadowMediaMetadataRetriever.addMetadata(longer.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "31000");
		send(openPreview(previewIntent(longer)), "ann@example.com");
		assertEquals("Longer videos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		send(openPreview(previewIntent(videoFile(video(10 * 1024 * 1024 + 1)))), "ann@example.com");
		assertEquals("Bigger files", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(app()).getNextStartedService());

		// The first three messages are free of the limits.
		SystemHelper.setNumSentMessages(2);
		send(openPreview(previewIntent(longer)), "ann@example.com");
		assertNotNull(shadowOf(app()).getNextStartedService());
		// Set back to 3 so the private and phone checks below meet the limits again.
		SystemHelper.setNumSentMessages(3);

		PreviewMessageActivity_ preview = openPreview(previewIntent(longer));
		CheckBox privateMessage = (CheckBox) preview.findViewById(R.id.private_message_checkbox);
		privateMessage.performClick();
		AlertDialog privateUpsell = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Private messages", shadowOf(privateUpsell).getTitle());
		// Cancelling the private upsell must undo the tap, so the checkbox ends unchecked.
		privateUpsell.cancel();
		await(() -> !privateMessage.isChecked());

		phone("us", DEVICE_ID);
		PreviewMessageActivity_ phone = openPreview(previewIntent(longer));
		phone.findViewById(R.id.send_to_phone_chosen).performClick();
		// The phone upsell is a new dialog. Waiting for the latest dialog to stop being the
		// private one keeps the title check from reading the old dialog.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != privateUpsell);
		assertEquals("Send to phone numbers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Buying from an upsell dialog saves the draft, and the plans screen is told so.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the main looper's pending work so the plans screen's start is recorded before
		// started() looks for it.
		ShadowLooper.idleMainLooper();
		assertTrue(started(UpsellActivity_.class).getBooleanExtra("message_was_drafted", false));
	}

	/** Types the recipients and taps the send item. */
	static void send(PreviewMessageActivity_ preview, String recipients) throws Exception {
		// Waits for the recipients field to exist before typing into it.
		await(() -> preview.findViewById(R.id.chips_autocomplete_contacts) != null);
		((TextView) preview.findViewById(R.id.chips_autocomplete_contacts)).setText(recipients);
		// clickMenuItem on the activity's shadow delivers the send menu item to the activity as if
		// it were tapped.
		shadowOf(preview).clickMenuItem(R.id.send);
	}
}
