package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.awaitStarted;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.syvinia.videomessenger.IabUtil.IabHelper;
import com.syvinia.videomessenger.IabUtil.IabResult;
import com.syvinia.videomessenger.IabUtil.Inventory;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.DemoteToFreeuserIntentService;
import com.syvinia.videomessenger.Services.IabReporterIntentService;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The premium banner and the menu's offer open the plans; the billing stand-in answers unpaid. A purchase the test
 * gives the stand-in is signed with the test's own key and read through an IabHelper that holds
 * that key, as IabHelper allows: the app's key check stays in force and refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpsellActivityTest {

	/**
	 * Created on the first signing and shared by every test in the class. The public half is
	 * handed to the IabHelpers that should accept the test's purchases.
	 */
	private static KeyPair keys;

	@After
	public void clearBilling() {
		BillingServiceStandIn.clearForTest();
	}

	@Test
	public void bannerOpensPlansAndUnpaidOrForeignKeyPurchaseLeavesUserFree() throws Exception {
		String email = signIn("upsell");
		UpsellHelper.initializeToFreeUser();
		Activity inbox = inbox();
		// The launch's startup info reports the free plan's run-out limits to the server.
		started(DemoteToFreeuserIntentService.class);
		inbox.findViewById(R.id.ravid_offer_banner_premium_upgrade).performClick();
		// The first banner's intent is only consumed; the second banner's intent builds the screen
		// under test.
		started(UpsellActivity_.class);
		inbox.findViewById(R.id.premium_upgrade_inbox_banner_ll).performClick();
		UpsellActivity_ upsell = Robolectric.buildActivity(UpsellActivity_.class, started(UpsellActivity_.class)).setup().get();
		// Waits until the month-subscription button is enabled before any purchase is tried.
		await(() -> upsell.monthsubButton.isEnabled());

		// No purchase is queued for the month subscription, so this buy comes back unpaid.
		upsell.findViewById(R.id.upsell_monthsub_button).performClick();
		// The queued day pass is signed with the test key, but this screen's IabHelper holds the
		// app's key, so the purchase is refused.
		queue(UpsellHelper.dayPassID(), "day-0");
		upsell.findViewById(R.id.daypass_button).performClick();
		await(() -> !upsell.monthsubButton.isEnabled());
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());
		assertNull(shadowOf(upsell).getNextStartedActivity());
		assertNull(shadowOf(app()).getNextStartedService());
		// Neither attempt changed the plan, opened a screen, started a service or added to the
		// server's purchase list.
		assertTrue(server().account(email).purchases.isEmpty());
	}

	@Test
	public void paidDayPassIsPromotedConsumedReportedAndLeadsBackToInbox() throws Exception {
		String email = signIn("daypass");
		UpsellHelper.initializeToFreeUser();
		queue(UpsellHelper.dayPassID(), "day-1");
		// Opened from the preview, which saved the message as a draft first.
		UpsellActivity_ upsell = Robolectric.buildActivity(UpsellActivity_.class,
				new Intent(app(), UpsellActivity_.class).putExtra("message_was_drafted", true)).setup().get();
		// An IabHelper holding the test's public key, given as Base64 of its encoded form, lets
		// the queued purchase pass the signature check.
		upsell.iabHelper = new IabHelper(upsell, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		upsell.findViewById(R.id.daypass_button).performClick();
		// These are checked right after the click with no wait, so the day pass and privacy mode
		// must be in place when the click returns.
		assertEquals(UpsellHelper.dayPassID(), UpsellHelper.getCurrentProductID());
		assertTrue(UpsellHelper.getPrivacyMode());

		Intent next = awaitStarted(PostUpsellActivity_.class);
		assertTrue(BillingServiceStandIn.getPurchases(IabHelper.ITEM_TYPE_INAPP).isEmpty());
		report(email);
		assertEquals(UpsellHelper.dayPassID(), server().account(email).purchases.get(0).get("productId").asText());
		// The next launch's startup info keeps the reported day pass; once it ends the plan is free again.
		inbox();
		assertTrue(UpsellHelper.isStillDaypassUser());
		// Moves the server's expiry, in seconds since the epoch, one second into the past, so the
		// next launch reads an ended day pass.
		server().account(email).productExpiresAt = System.currentTimeMillis() / 1000 - 1;
		assertEquals(View.VISIBLE, inbox().findViewById(R.id.premium_upgrade_inbox_banner_ll).getVisibility());
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());

		// The post-purchase screen must show the drafted note both when first built and after
		// recreate(), which relaunches it with the same intent.
		ActivityController<PostUpsellActivity_> shown = Robolectric.buildActivity(PostUpsellActivity_.class, next).setup();
		assertEquals(View.VISIBLE, shown.get().findViewById(R.id.was_drafted_text).getVisibility());
		Activity post = shown.recreate().get();
		assertEquals(View.VISIBLE, post.findViewById(R.id.was_drafted_text).getVisibility());
		post.findViewById(R.id.postUpsellMessageButton).performClick();
		assertEquals(InboxActivity_.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		assertTrue(post.isFinishing());
	}

	/** checkAndReportSubscriptionInInventory: only a purchased (state 0) subscription is applied and reported. */
	@Test
	public void subscriptionInInventoryIsAppliedAndReportedOnlyWhenPurchased() throws Exception {
		String email = signIn("sub");
		UpsellHelper.initializeToFreeUser();
		// A purchase held in state 2 is signed with the test key and read through a helper holding
		// that key, so only the state keeps it from being applied.
		hold(IabHelper.ITEM_TYPE_SUBS, UpsellHelper.monthSub299ID(), 2, "sub-1");
		IabHelper helper = new IabHelper(app(), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		UpsellHelper.checkAndReportSubscriptionInInventory(inventory(helper), UpsellHelper.monthSub299ID());
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());
		assertNull(shadowOf(app()).getNextStartedService());

		BillingServiceStandIn.clearForTest();
		hold(IabHelper.ITEM_TYPE_SUBS, UpsellHelper.monthSub299ID(), 0, "sub-2");
		UpsellHelper.checkAndReportSubscriptionInInventory(inventory(helper), UpsellHelper.monthSub299ID());
		assertEquals(UpsellHelper.monthSub299ID(), UpsellHelper.getCurrentProductID());
		// The expiry is in seconds, like System.currentTimeMillis() / 1000, and must lie in the
		// future.
		assertTrue(UpsellHelper.getExpirationDate() > System.currentTimeMillis() / 1000);
		report(email);
		assertEquals("sub-2", server().account(email).purchases.get(0).get("purchaseToken").asText());
	}

	/** A held purchase not signed with the app's key is not taken: the inbox's store check applies nothing. */
	@Test
	public void purchaseFailingTheAppKeyCheckIsNotApplied() throws Exception {
		signIn("forged");
		UpsellHelper.initializeToFreeUser();
		hold(IabHelper.ITEM_TYPE_SUBS, UpsellHelper.monthSub299ID(), 0, "sub-3");
		// The inbox's own store check (its key, its listener) tells the test when it is done.
		InboxActivity_ inbox = Robolectric.buildActivity(InboxActivity_.class).create().get();
		// Consumed so the final service check sees only what the store check starts.
		started(DemoteToFreeuserIntentService.class);
		AtomicReference<IabResult> checked = new AtomicReference<IabResult>();
		// The replacement holds the app's own key, against which the test-signed purchase fails.
		inbox.iabHelper = new IabHelper(inbox, SystemHelper.b64PubKey()) {
			@Override
			public void queryInventoryAsync(boolean details, List<String> skus, QueryInventoryFinishedListener listener) {
				super.queryInventoryAsync(details, skus, (result, inventory) -> {
					listener.onQueryInventoryFinished(result, inventory);
					// The result is recorded only after the inbox's listener has run, so the await
					// below also waits for the inbox's own handling.
					checked.set(result);
				});
			}
		};
		await(() -> checked.get() != null);
		assertTrue(checked.get().isFailure());
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	/** Runs the report the app started, as the system would run the service. */
	private static void report(String email) throws Exception {
		// Runs the intent the app started for IabReporterIntentService.
		handle(started(IabReporterIntentService.class));
		// The report is followed by a refresh of the startup info.
		await(() -> !server().account(email).purchases.isEmpty() && !SystemHelper.getVerificationInfo().isEmpty());
	}

	/** Gives the billing stand-in a purchase signed with the test's key. */
	private static void hold(String type, String sku, int state, String token) throws Exception {
		String[] purchase = signed(sku, state, token);
		BillingServiceStandIn.addPurchaseForTest(type, purchase[0], purchase[1]);
	}

	/** Queues a purchase signed with the test's key for the product's next buy. */
	private static void queue(String sku, String token) throws Exception {
		String[] purchase = signed(sku, 0, token);
		BillingServiceStandIn.queuePurchaseForTest(sku, purchase[0], purchase[1]);
	}

	/**
	 * Builds the purchase JSON and its Base64 SHA1withRSA signature as a pair. For ("s", 0, "t")
	 * the JSON is {"productId":"s","purchaseState":0,"purchaseToken":"t"}. Values are inserted
	 * unescaped, so they must hold no quotes or backslashes.
	 */
	private static String[] signed(String sku, int state, String token) throws Exception {
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// The 1024-bit RSA pair is generated on the first call only; later calls reuse it, so
			// every test signs with the same pair.
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		}
		String json = "{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(json.getBytes());
		return new String[] { json, Base64.getEncoder().encodeToString(signature.sign()) };
	}

	/**
	 * Queries the helper's inventory with no extra SKUs and waits for the answer. A failed query
	 * stores null, which the await never accepts.
	 */
	private static Inventory inventory(IabHelper helper) throws Exception {
		AtomicReference<Inventory> result = new AtomicReference<Inventory>();
		helper.queryInventoryAsync(false, new ArrayList<String>(), (r, inv) -> result.set(r.isSuccess() ? inv : null));
		await(() -> result.get() != null);
		return result.get();
	}
}
