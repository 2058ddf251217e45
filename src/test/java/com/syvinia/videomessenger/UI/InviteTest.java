/*
 * Tests the invite flow from the inbox's sliding menu. openInvites signs in, stores startup info
 * and opens the invite fragment. share then opens the share dialog and clicks the item with a
 * given label. Each medium must start its own activity, and the started CreateInviteIntentService
 * carries the medium and ends as an invite record on the server account. If no app can take the
 * intent, a toast is shown instead and no invite service starts.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.CreateInviteIntentService;
import com.syvinia.videomessenger.Util.InviteHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Invites from the sliding menu, the share dialog's media, and the invite record on the server. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	/**
	 * Set by openInvites and used to check the reply-to text of the email invite.
	 */
	private String email;

	/** Signed in with startup info stored, the inbox open at its invites screen; returns it. */
	private InboxActivity_ openInvites() throws Exception {
		email = signIn("invite");
		// Startup info is fetched and stored before the inbox opens; the invite texts checked
		// below come from it.
		new ApiClient().startupInfo(true);
		InboxActivity_ inbox = inbox();
		inbox.findViewById(R.id.sliding_menu_invite_selection).performClick();
		ShadowLooper.idleMainLooper();
		return inbox;
	}

	/** Opens the share dialog with the inbox invite button and picks the item with this label. */
	private static void share(InboxActivity_ inbox, int label) {
		// The button starts the share dialog; it is read as the latest alert dialog, so no other
		// dialog may open in between.
		inbox.findViewById(R.id.inbox_invite_fragment_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = (ListView) shadowOf(dialog).getView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by their displayed label; if none matches, nothing is clicked and
			// the later assertions fail.
			if (inbox.getString(label).equals(items.getItemAtPosition(i))) {
				shadowOf(items).performItemClick(i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void menuInviteByEmailSendsStartupTextAndRecordsInvite() throws Exception {
		InboxActivity_ inbox = openInvites();
		assertTrue(inbox.getSupportFragmentManager().findFragmentById(R.id.inbox_content_frame) instanceof InboxInviteFragment_);

		share(inbox, R.string.SHARE_BY_EMAIL);
		// Email goes through a chooser wrapping an ACTION_SENDTO intent, whose text ends with the
		// user's own address.
		Intent chooser = shadowOf(inbox).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("reply to " + email + "."));

		// Running the invite service on the intent it was started with is what creates the server
		// record.
		handle(started(CreateInviteIntentService.class));
		List<JsonNode> invites = server().account(email).invites;
		// Polled, because the record may be written after handle returns; there must be exactly
		// one, made by the invite button and marked as email.
		await(() -> invites.size() == 1);
		assertEquals("email", invites.get(0).get("medium").asText());
		assertEquals("invite_button", invites.get(0).get("source").asText());
	}

	@Test
	public void smsOpensTheSmsAppWithTheTextOrToastsWithoutOne() throws Exception {
		InboxActivity_ inbox = openInvites();
		share(inbox, R.string.SHARE_BY_SMS);
		Intent sms = shadowOf(inbox).getNextStartedActivity();
		assertEquals("sms:", sms.getDataString());
		assertEquals(InviteHelper.generateTxtInviteMessage(), sms.getStringExtra("sms_body"));
		// The started service's medium extra names the channel used.
		assertEquals("sms", shadowOf(app()).getNextStartedService().getStringExtra("medium"));

		// From here on the Robolectric application starts only activities that resolve, so with no
		// SMS app the start fails.
		shadowOf(app()).checkActivities(true);
		share(inbox, R.string.SHARE_BY_SMS);
		// The failure is shown as a toast, and no invite service starts for the failed share.
		assertEquals(inbox.getString(R.string.sms_not_supported), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void twitterNeedsAnInstalledClient() throws Exception {
		InboxActivity_ inbox = openInvites();
		share(inbox, R.string.SHARE_BY_TWITTER);
		// Without an app that handles text/plain, the share shows a toast and records nothing.
		assertEquals(inbox.getString(R.string.no_twitter_found), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());

		ResolveInfo client = new ResolveInfo();
		client.activityInfo = new ActivityInfo();
		client.activityInfo.packageName = "com.twidroid.pro";
		client.activityInfo.name = "Compose";
		// Registering an activity for text/plain makes the twitter item target that package and
		// send the generated invite text.
		shadowOf(inbox.getPackageManager()).addResolveInfoForIntent(new Intent().setType("text/plain"), client);
		share(inbox, R.string.SHARE_BY_TWITTER);
		Intent tweet = shadowOf(inbox).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twidroid.pro", tweet.getPackage());
		assertEquals(InviteHelper.generateTwitterInviteMessage(), tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("twitter", shadowOf(app()).getNextStartedService().getStringExtra("medium"));
	}
}
