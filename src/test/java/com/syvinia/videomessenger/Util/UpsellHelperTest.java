/*
 * Checks UpsellHelper's plan state, which is kept statically and shared by every call. The promote
 * methods set the product, expiry, message age, duration limits and privacy mode, and -1 for a
 * limit takes the plan's default. processInventory keeps a running pass or a power pass but
 * demotes an expired one. ApiClient.startupInfo promotes from the server's product answer and
 * demotes only once the stored plan has run out. A demotion starts DemoteToFreeuserIntentService,
 * which the tests run by hand before polling the server for the account's demotion time.
 */
package com.syvinia.videomessenger.Util;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.oneTry;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syvinia.videomessenger.Services.DemoteToFreeuserIntentService;
import com.syvinia.videomessenger.WebServices.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plan rules: promotions, message age, what processInventory and startup info keep or demote. */
@RunWith(RobolectricTestRunner.class)
public class UpsellHelperTest {

	private static final long DAY = 24 * 3600;

	@Test
	public void promotionsSetLimitsAndAllowedMessageAgeFollowsThem() {
		long now = System.currentTimeMillis() / 1000;
		UpsellHelper.promoteToMonthpass(now + 30 * DAY, -1, -1, true);
		assertEquals(UpsellHelper.MONTHPASS_MAX_MESSAGE_DAYS, UpsellHelper.getAllowedMessageAgeInDays());
		assertEquals(UpsellHelper.MONTHPASS_MAX_MESSAGE_DURATION, UpsellHelper.getAllowedMessageDurationInSeconds());
		// Explicit limits override the pass's own values: 10 days, 120 seconds, and privacy off.
		UpsellHelper.promoteToDaypass(now + DAY, 10, 120, false);
		assertEquals(UpsellHelper.dayPassID(), UpsellHelper.getCurrentProductID());
		assertEquals(120, UpsellHelper.getAllowedMessageDurationInSeconds());
		assertFalse(UpsellHelper.getPrivacyMode());
		// allowedMessageAge is an epoch cutoff in seconds: here 10 days before now, allowing 5
		// seconds for the clock to move during the test.
		assertTrue(Math.abs(UpsellHelper.allowedMessageAge() - (now - 10 * DAY)) < 5);

		UpsellHelper.initializeToFreeUser();
		assertEquals(UpsellHelper.FREEUSER_MAX_MESSAGE_DURATION, UpsellHelper.getAllowedMessageDurationInSeconds());
		assertTrue(UpsellHelper.getExpirationDate() < now);
		// A free user's cutoff falls between 6 and 8 days back.
		assertTrue(now - 6 * DAY > UpsellHelper.allowedMessageAge());
		assertTrue(now - 8 * DAY < UpsellHelper.allowedMessageAge());
	}

	@Test
	public void processInventoryKeepsRunningPassesAndDemotesExpiredOnesToServer() throws Exception {
		String email = signIn("inventory");
		UpsellHelper.promoteToDaypass(UpsellHelper.daysFromNowAsEpoch(1), -1, -1, true);
		// Given only the free product, processInventory still keeps a day pass that has a day
		// left.
		UpsellHelper.processInventory(UpsellHelper.freeUserID());
		assertEquals(UpsellHelper.dayPassID(), UpsellHelper.getCurrentProductID());
		UpsellHelper.promoteToPowerpass();
		UpsellHelper.processInventory(UpsellHelper.freeUserID());
		assertEquals(UpsellHelper.powerPassID(), UpsellHelper.getCurrentProductID());
		// Keeping a pass starts no service, so no demotion is queued.
		assertNull(shadowOf(app()).getNextStartedService());

		// With an expiry one day past, the next processInventory falls back to the free product
		// and clears privacy mode.
		UpsellHelper.promoteToMonthpass(UpsellHelper.daysFromNowAsEpoch(-1), -1, -1, true);
		UpsellHelper.processInventory(UpsellHelper.freeUserID());
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());
		assertFalse(UpsellHelper.getPrivacyMode());
		runDemotion(email);
	}

	/** startupInfo: the server answers the plan the app reported (the coupon's month pass here); a product answer promotes. */
	@Test
	public void startupInfoPromotes() throws Exception {
		signIn("startup");
		long now = System.currentTimeMillis() / 1000;
		// Reporting the month pass id first makes startupInfo's answer a 30-day month pass.
		assertNull(oneTry().updateUser(null, null, UpsellHelper.monthPassID()).error);
		new ApiClient().startupInfo(true);
		assertTrue(UpsellHelper.isStillMonthpassUser());
		assertTrue(Math.abs(UpsellHelper.getExpirationDate() - (now + 30 * DAY)) < 5);

		startupInfoAnswers("\"product_id\":\"" + UpsellHelper.monthSub299ID() + "\",\"product_expiration\":" + (now + 31 * DAY)
				+ ",\"product_allowed_message_age\":40,\"product_allow_privacy_features\":false");
		assertEquals(UpsellHelper.monthSub299ID(), UpsellHelper.getCurrentProductID());
		assertEquals(now + 31 * DAY, UpsellHelper.getExpirationDate());
		assertEquals(40, UpsellHelper.getAllowedMessageAgeInDays());
		assertEquals(UpsellHelper.MONTHSUB_MAX_MESSAGE_DURATION, UpsellHelper.getAllowedMessageDurationInSeconds());
		assertFalse(UpsellHelper.getPrivacyMode());

		// An expiration of 1 is long past, yet the power pass still holds, so a power pass answer
		// ignores its expiry.
		startupInfoAnswers("\"product_id\":\"" + UpsellHelper.powerPassID() + "\",\"product_expiration\":1");
		assertTrue(UpsellHelper.isStillPowerpassUser());
	}

	@Test
	public void startupInfoDemotesOnlyOnceTheStoredPlanHasRunOut() throws Exception {
		String email = signIn("demote");
		long now = System.currentTimeMillis() / 1000;
		String expired = "\"product_id\":\"" + UpsellHelper.dayPassID() + "\",\"product_expiration\":" + (now - DAY)
				+ ",\"product_allowed_message_duration\":45";
		// The stored plan still has a day left, so the expired day-pass answer only switches the
		// product id to free, keeps the month pass duration and starts no service.
		UpsellHelper.promoteToMonthpass(now + DAY, -1, -1, true);
		startupInfoAnswers(expired);
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());
		assertEquals(UpsellHelper.MONTHPASS_MAX_MESSAGE_DURATION, UpsellHelper.getAllowedMessageDurationInSeconds());
		assertNull(shadowOf(app()).getNextStartedService());

		// Once the stored plan has run out, the same answer applies its 45-second duration, clears
		// privacy and demotes the account on the server.
		UpsellHelper.promoteToMonthpass(now - 1, -1, -1, true);
		startupInfoAnswers(expired);
		assertEquals(45, UpsellHelper.getAllowedMessageDurationInSeconds());
		assertFalse(UpsellHelper.getPrivacyMode());
		runDemotion(email);
	}

	private static void runDemotion(String email) throws Exception {
		handle(started(DemoteToFreeuserIntentService.class));
		await(() -> server().account(email).demotedAt > 0);
	}

	/** The stand-in promotes nobody; for the other product branches the test names the product itself. */
	private static void startupInfoAnswers(String product) throws Exception {
		// Merges the given fields into the server's startup answer for one call and always removes
		// them afterwards, so one test's product never reaches a later call.
		server().startupInfoExtras.setAll((ObjectNode) new ObjectMapper().readTree("{" + product + "}"));
		try {
			new ApiClient().startupInfo(true);
		} finally {
			server().startupInfoExtras.removeAll();
		}
	}
}
