package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sliding menu opens the coupon screen; only a code that startup info listed is taken. */
@RunWith(RobolectricTestRunner.class)
public class RedeemCouponActivityTest {

	@Test
	public void menuOpensCouponScreenWhichTakesOnlyListedCodes() throws Exception {
		String email = signIn("coupon");
		UpsellHelper.initializeToFreeUser();
		inbox().findViewById(R.id.redeem_coupon_selection).performClick();
		// The coupon activity is built from the intent the menu click started, as the system would
		// launch it.
		RedeemCouponActivity_ coupon = Robolectric.buildActivity(RedeemCouponActivity_.class, started(RedeemCouponActivity_.class)).setup().get();
		EditText code = (EditText) coupon.findViewById(R.id.redeem_coupon_code_edittext);
		// Whatever dialog is showing now is kept, so later checks can tell whether applying a code
		// opened a new one.
		Dialog welcome = ShadowDialog.getLatestDialog();

		code.setText("SPRING");
		coupon.findViewById(R.id.redeem_apply_button).performClick();
		assertEquals("Invalid Coupon Code", code.getError().toString());
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());
		assertSame(welcome, ShadowDialog.getLatestDialog());

		// The listed codes carry spaces and mixed case, and " Fall " is accepted against " fall ",
		// so matching must trim and ignore case.
		SystemHelper.setCouponCodes("SPRING2,  fall ,WINTER");
		// The earlier error is cleared so the null check after the success proves nothing set it
		// again.
		code.setError(null);
		code.setText(" Fall ");
		coupon.findViewById(R.id.redeem_apply_button).performClick();
		// Waits past the progress dialog shown while redeeming, until a dialog other than the kept
		// one is on top.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog() != welcome);
		assertEquals("Coupon Redeemed", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(UpsellHelper.monthPassID(), UpsellHelper.getCurrentProductID());
		assertEquals(UpsellHelper.monthPassID(), server().account(email).productSku);
		assertNull(code.getError());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> coupon.isFinishing());
		assertEquals(InboxActivity_.class.getName(), shadowOf(coupon).getNextStartedActivity().getComponent().getClassName());
	}
}
