/*
 * Checks ApiClient against the test server. startupInfo stores the rating flag, verification info
 * and invite texts and posts its EventBus events in order, and updateUser sends only filled
 * fields. An unauthorized answer while a token is stored sends the user back to onboarding. Each
 * retry time gives one more attempt before the last error is thrown. Events records every posted
 * string so the tests can check order and count.
 */
package com.syvinia.videomessenger.WebServices;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.oneTry;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.AndroidHttpClient;

import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.UI.OnboardingActivity_;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.InviteHelper;
import com.syvinia.videomessenger.Util.SystemHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/** Startup info and the ApiClient rules the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	/**
	 * EventBus delivers each posted String to onEvent; the copy-on-write list can be added to on
	 * the posting thread while the test reads it.
	 */
	public static class Events {
		public final List<String> posted = new CopyOnWriteArrayList<>();
		public void onEvent(String event) { posted.add(event); }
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
			// Unregistering in finally keeps this Events object from collecting the posts of later
			// tests.
			EventBus.getDefault().unregister(events);
		}
		assertEquals(List.of("STARTUP_INFO", "PROMOTEDEMOTE"), events.posted);
		assertTrue(SystemHelper.getAskForRating());
		// Verification info is a JSON object keyed by email, and the new account is stored as
		// unverified.
		assertFalse(new JSONObject(SystemHelper.getVerificationInfo()).getBoolean(account.email));
		assertTrue(InviteHelper.generateTxtInviteMessage().startsWith(account.email + " wants to trade video messages"));
		assertTrue(InviteHelper.generateEmailInviteMessage().endsWith("reply to " + account.email + "."));
		assertTrue(InviteHelper.generateTwitterInviteMessage().startsWith("Trading short video messages"));
		assertEquals(1, account.devices.size());
	}

	@Test
	public void tokenFromTheStoreAndOnlyFilledFieldsAreSent() throws Exception {
		StandInServer.Account account = server().account(signIn("fields"));
		// A blank last name and the product text "null" count as unfilled and are not sent, so the
		// server keeps both null.
		assertNull(oneTry().updateUser("Ann", " ", "null").error);
		assertEquals("Ann", account.firstName);
		assertNull(account.lastName);
		assertNull(account.productSku);
	}

	@Test
	public void unauthorizedWithATokenSendsTheUserToOnboarding() throws Exception {
		// An empty token counts as none: the failed call gives empty S3 info and starts no
		// activity.
		AuthHelper.setRavidToken("");
		assertNull(oneTry().getS3Info().access_key);
		assertNull(shadowOf(app()).getNextStartedActivity());

		AuthHelper.setRavidToken("stale");
		ApiClient api = new ApiClient();
		api.aggressiveRetryTimes = new int[] {1, 1};
		assertThrows(IOException.class, api::getS3Info);
		Intent onboarding = started(OnboardingActivity_.class);
		// Onboarding opens from outside any activity as a new task and clears the activities above
		// it.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, onboarding.getFlags());
		assertNull(shadowOf(app()).getNextStartedActivity()); // one attempt, one push
	}

	@Test
	public void eachRetryTimeGivesAnAttemptThenTheLastErrorIsThrown() throws Exception {
		AtomicInteger attempts = new AtomicInteger();
		// The subclass counts createClient calls, one for each attempt.
		ApiClient api = new ApiClient() {
			@Override
			AndroidHttpClient createClient() {
				attempts.incrementAndGet();
				return super.createClient();
			}
		};
		api.aggressiveRetryTimes = new int[] {1, 1};
		// Every attempt fails to map the answer, so two retry times give exactly two client
		// creations before the mapping error reaches the caller.
		assertThrows(MismatchedInputException.class, api::messagesSentSync);
		assertEquals(2, attempts.get());

		// startupInfo swallows its failures; without retries it stops after the first attempt.
		signIn("retry");
		api.normalRetryTimes = new int[] {1, 1, 1};
		Events events = new Events();
		EventBus.getDefault().register(events);
		server().startupInfoExtras.put("ASK_FOR_RATING", "maybe"); // fails each attempt after its events
		try {
			api.startupInfo(true);
		} finally {
			server().startupInfoExtras.removeAll();
		}
		// Each event appears once, so the bad rating value failed a single attempt and the
		// exception never reached the test.
		assertEquals(List.of("STARTUP_INFO", "PROMOTEDEMOTE"), events.posted);
	}
}
