/*
 * Drives the rewards screen in two ways. The first test starts at the inbox, opens the upsell
 * dialog and follows the intent its neutral button starts into EarnRewardsActivity_. It then
 * checks that a user with no points can redeem nothing and stays on the free plan, both locally
 * and on the server. The second test builds the rewards screen on its own and calls its failure
 * callbacks directly to check the error text each one shows.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static com.syvinia.videomessenger.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.UpsellHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The inbox's upsell dialog opens the rewards screen over the offer-wall stand-in, which reports no points. */
@RunWith(RobolectricTestRunner.class)
public class EarnRewardsActivityTest {

	@Test
	public void upsellDialogOpensRewardsWithNoPointsAndNothingUnlocked() throws Exception {
		String email = signIn("rewards");
		UpsellHelper.initializeToFreeUser();
		InboxActivity_ inbox = inbox();
		inbox.showRestorePlaybackUpsellDialog();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		// The activity is built from the intent the inbox actually started, so any extras the
		// inbox set reach the rewards screen.
		EarnRewardsActivity_ rewards = Robolectric.buildActivity(EarnRewardsActivity_.class, started(EarnRewardsActivity_.class)).setup().get();
		ShadowLooper.idleMainLooper();
		// With zero points both redeem buttons must be disabled.
		assertEquals("points: 0", text(rewards, R.id.points_text_view));
		assertFalse(rewards.findViewById(R.id.redeem_daypass_button).isEnabled());
		assertFalse(rewards.findViewById(R.id.redeem_monthpass_button).isEnabled());

		rewards.findViewById(R.id.show_offers_button).performClick();
		// redeemMonthpass is called directly because its button is disabled at zero points.
		rewards.redeemMonthpass();
		ShadowLooper.idleMainLooper();
		assertTrue(text(rewards, R.id.points_text_view).startsWith("Spend Ravid Tokens: "));
		// The failed redemption must leave both the local product and the server account's SKU
		// unchanged.
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());
		assertNull(server().account(email).productSku);
	}

	@Test
	public void offerWallFailuresAreShown() {
		// No intent and no sign-in are needed, since only the failure callbacks are driven.
		EarnRewardsActivity_ rewards = Robolectric.buildActivity(EarnRewardsActivity_.class).setup().get();
		rewards.getUpdatePointsFailed("offline");
		// Idling runs any text update the callback posted to the main looper before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to retrieve tap points from server.", text(rewards, R.id.points_text_view));
		rewards.getAwardPointsResponseFailed("offline");
		ShadowLooper.idleMainLooper();
		assertEquals("Award Points: offline", text(rewards, R.id.points_text_view));
	}
}
