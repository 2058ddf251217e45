package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.UpsellHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J20: the inbox's upsell dialog opens the rewards screen over the offer-wall stand-in, which reports no points. */
@RunWith(RobolectricTestRunner.class)
public class EarnRewardsActivityTest {

	@Test
	public void upsellDialogOpensRewardsWithNoPointsAndNothingUnlocked() throws Exception {
		String email = signIn("rewards");
		UpsellHelper.initializeToFreeUser();
		InboxActivity_ inbox = Robolectric.buildActivity(InboxActivity_.class).setup().get();
		inbox.showRestorePlaybackUpsellDialog();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		EarnRewardsActivity_ rewards = Robolectric.buildActivity(EarnRewardsActivity_.class,
				UpsellActivityTest.started(inbox, EarnRewardsActivity_.class)).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("points: 0", text(rewards));
		assertFalse(rewards.findViewById(R.id.redeem_daypass_button).isEnabled());
		assertFalse(rewards.findViewById(R.id.redeem_monthpass_button).isEnabled());

		rewards.findViewById(R.id.show_offers_button).performClick();
		rewards.redeemMonthpass();
		ShadowLooper.idleMainLooper();
		assertTrue(text(rewards).startsWith("Spend Ravid Tokens: "));
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());
		assertNull(server().account(email).productSku);
	}

	@Test
	public void offerWallFailuresAreShown() {
		EarnRewardsActivity_ rewards = Robolectric.buildActivity(EarnRewardsActivity_.class).setup().get();
		rewards.getUpdatePointsFailed("offline");
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to retrieve tap points from server.", text(rewards));
		rewards.getAwardPointsResponseFailed("offline");
		ShadowLooper.idleMainLooper();
		assertEquals("Award Points: offline", text(rewards));
	}

	private static String text(EarnRewardsActivity_ rewards) {
		return ((TextView) rewards.findViewById(R.id.points_text_view)).getText().toString();
	}
}
