package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.oneTry;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** A 426 from the server marks this version bad, stops later requests, opens the upgrade screen and notifies. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

	@After
	public void reset() {
		server().answerUpgradeRequired(false);
		SystemHelper.IsBadVersion = false;
	}

	@Test
	public void upgradeRequiredOpensUpgradeScreenNotifiesAndLeadsToStore() throws Exception {
		String email = signIn("old");
		server().answerUpgradeRequired(true);
		// updateUser with the day pass is expected to throw once the server answers upgrade
		// required.
		assertThrows(Exception.class, () -> oneTry().updateUser(null, null, UpsellHelper.dayPassID()));

		assertTrue(SystemHelper.IsBadVersion);
		Intent upgrade = started(UpgradeActivity_.class);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		// Exactly one notification is posted, and its content intent must open UpgradeActivity_.
		assertEquals(1, notifications.size());
		assertEquals(UpgradeActivity_.class.getName(),
				shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());

		// Later requests no longer reach the server, even once it would answer.
		server().answerUpgradeRequired(false);
		assertThrows(Exception.class, () -> oneTry().updateUser(null, null, UpsellHelper.dayPassID()));
		// A null productSku shows the second call never applied the day pass, even though the
		// server would now accept it.
		assertNull(server().account(email).productSku);

		// The upgrade screen is built from the intent the app started. Its button must open the
		// store's details page through ACTION_VIEW.
		Activity screen = Robolectric.buildActivity(UpgradeActivity_.class, upgrade).setup().get();
		screen.findViewById(R.id.upgrade_button).performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.syvinia.videomessenger", store.getDataString());
	}
}
