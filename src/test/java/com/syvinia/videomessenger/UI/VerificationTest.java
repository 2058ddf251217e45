/*
 * Checks the verify item in the inbox's sliding menu and the verification fragment it opens.
 * Verification info is a JSON map from address to verified flag. Posting "ACCOUNT_ATTACH" on the
 * default EventBus makes the menu read that info again. The fragment names an unverified address,
 * and its button asks the server for a verification email and shows the server's answer.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.shows;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** An unverified account is told so and requests the verification email. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

	/** Verification info as startup info would store it, then the sliding menu made again. */
	private static int verifyItemAfter(InboxActivity_ inbox, String verificationInfo) {
		// Sets the stored info, posts the "ACCOUNT_ATTACH" string event, and idles the main looper
		// so the menu is rebuilt before its visibility is read.
		SystemHelper.setVerificationInfo(verificationInfo);
		EventBus.getDefault().post("ACCOUNT_ATTACH");
		ShadowLooper.idleMainLooper();
		return inbox.findViewById(R.id.sliding_menu_requires_verification).getVisibility();
	}

	@Test
	public void unverifiedAccountIsAskedToVerifyAndRequestsTheEmail() throws Exception {
		String email = signIn("verify");
		InboxActivity_ inbox = inbox();
		new ApiClient().startupInfo(true);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.sliding_menu_requires_verification).getVisibility());
		assertTrue(shows(inbox, "Please verify your account - open the menu to get a verification email."));

		inbox.findViewById(R.id.sliding_menu_requires_verification_selection).performClick();
		ShadowLooper.idleMainLooper();
		// The menu item replaces the inbox's content frame with the verification fragment, which
		// must name the signed-in address.
		assertTrue(inbox.getSupportFragmentManager().findFragmentById(R.id.inbox_content_frame) instanceof InboxVerificationFragment_);
		assertTrue(text(inbox, R.id.inbox_verification_fragment_text).contains(email));
		inbox.findViewById(R.id.inbox_verification_fragment_button).performClick();
		await(() -> text(inbox, R.id.inbox_verification_fragment_result).equals("A verification email was sent to " + email + "."));
		// The server recorded exactly one request, for the signed-in address.
		assertEquals(Arrays.asList(email), server().account(email).verificationRequests);
	}

	@Test
	public void verifyItemShowsWhileAnyAddressIsUnverified() throws Exception {
		signIn("verifyscan");
		InboxActivity_ inbox = inbox();
		// All true hides the item. One entry holding the string "FALSE" instead of true shows it.
		// Text that is not JSON hides it.
		assertEquals(View.GONE, verifyItemAfter(inbox, "{\"a@example.com\":true,\"5550100000@vtext.com\":true}"));
		assertEquals(View.VISIBLE, verifyItemAfter(inbox, "{\"a@example.com\":true,\"5550100000@vtext.com\":\"FALSE\"}"));
		assertEquals(View.GONE, verifyItemAfter(inbox, "not json"));
	}

	@Test
	public void firstUnverifiedAddressIsRequestedAndARefusalShown() throws Exception {
		String email = signIn("verifyalt");
		InboxActivity_ inbox = inbox();
		SystemHelper.setVerificationInfo("{\"" + email + "\":true,\"gone@example.com\":false}");
		inbox.findViewById(R.id.sliding_menu_requires_verification_selection).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(text(inbox, R.id.inbox_verification_fragment_text).contains("gone@example.com"));
		inbox.findViewById(R.id.inbox_verification_fragment_button).performClick();
		// The server refuses an address not on the account, and its refusal text is shown as the
		// result.
		await(() -> text(inbox, R.id.inbox_verification_fragment_result).equals("That email is not on your account"));
	}
}
