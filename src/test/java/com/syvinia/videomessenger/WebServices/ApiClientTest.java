package com.syvinia.videomessenger.WebServices;

import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.UI.OnboardingActivity_;
import com.syvinia.videomessenger.UI.UpgradeActivity_;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.InviteHelper;
import com.syvinia.videomessenger.Util.SystemHelper;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/** J23 (startup info) and the ApiClient rules the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	public static class Events {
		public final List<String> posted = new CopyOnWriteArrayList<>();
		public void onEvent(String event) { posted.add(event); }
	}

	/** An ApiClient that gives up after one quick attempt, so a failing test stays fast. */
	static ApiClient oneTry() {
		ApiClient api = new ApiClient();
		api.aggressiveRetryTimes = new int[] {1};
		return api;
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startupInfoAfterSignInStoresWhatTheServerSays() throws Exception {
		StandInServer.Account account = server().account(signIn("startup"));
		Events events = new Events();
		EventBus.getDefault().register(events);
		try {
			OnboardingActivity_ a = Robolectric.buildActivity(OnboardingActivity_.class).setup().get();
			a.callStartupInfo();
			// The Facebook text is the last thing startupInfo stores.
			await(() -> RavidApplication.getContext().getSharedPreferences(SystemHelper.STARTUP_INFO, 0).contains("INVITE_FACEBOOK_MESSAGE"));
		} finally {
			EventBus.getDefault().unregister(events);
		}
		assertEquals(List.of("STARTUP_INFO", "PROMOTEDEMOTE"), events.posted);
		assertTrue(SystemHelper.getAskForRating());
		assertFalse(new JSONObject(SystemHelper.getVerificationInfo()).getBoolean(account.email));
		assertTrue(InviteHelper.generateTxtInviteMessage().startsWith(account.email + " wants to trade video messages"));
		assertTrue(InviteHelper.generateEmailInviteMessage().endsWith("reply to " + account.email + "."));
		assertTrue(InviteHelper.generateTwitterInviteMessage().startsWith("Trading short video messages"));
		assertEquals(1, account.devices.size());
	}

	@Test
	public void tokenFromTheStoreAndOnlyFilledFieldsAreSent() throws Exception {
		StandInServer.Account account = server().account(signIn("fields"));
		assertNull(oneTry().updateUser("Ann", " ", "null").error);
		assertEquals("Ann", account.firstName);
		assertNull(account.lastName);
		assertNull(account.productSku);
	}

	@Test
	public void unauthorizedWithATokenSendsTheUserToOnboarding() throws Exception {
		AuthHelper.setRavidToken("");
		assertNull(oneTry().getS3Info().access_key);
		assertNull(nextStarted());

		AuthHelper.setRavidToken("stale");
		assertThrows(NullPointerException.class, () -> oneTry().getS3Info());
		Intent onboarding = nextStarted();
		assertEquals(OnboardingActivity_.class.getName(), onboarding.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, onboarding.getFlags());
	}

	@Test
	public void upgradeRequiredStopsEveryLaterRequest() throws Exception {
		String email = signIn("upgrade");
		server().answerUpgradeRequired(true);
		try {
			assertThrows(Exception.class, () -> oneTry().getS3Info());
			assertTrue(SystemHelper.IsBadVersion);
			assertEquals(UpgradeActivity_.class.getName(), nextStarted().getComponent().getClassName());
			NotificationManager nm = (NotificationManager) RavidApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(nm).size());
			server().answerUpgradeRequired(false);
			assertThrows(Exception.class, () -> oneTry().loginEmail(email, "secret"));
		} finally {
			server().answerUpgradeRequired(false);
			SystemHelper.IsBadVersion = false;
		}
	}

	@Test
	public void retriesSleepAfterEachFailureThenThrowTheLastError() throws Exception {
		ApiClient api = new ApiClient();
		api.aggressiveRetryTimes = new int[] {200, 300};
		long start = System.currentTimeMillis();
		assertThrows(MismatchedInputException.class, api::messagesSentSync);
		assertTrue(System.currentTimeMillis() - start >= 500);

		start = System.currentTimeMillis();
		api.startupInfo(true);
		assertTrue(System.currentTimeMillis() - start < 15000);
		assertEquals("", SystemHelper.getVerificationInfo());
	}
}
