package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.server.StandInServer;

/** J22: a 426 from the server marks this version bad, stops later requests, opens the upgrade screen and notifies. */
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
		Thread call = new Thread(() -> {
			try {
				new ApiClient().updateUser(null, null, UpsellHelper.dayPassID());
			} catch (Exception ignored) {
			}
		});
		call.start();
		Context app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		await(() -> notifications.size() > 0);
		// The call goes on retrying without the network; the test does not wait for its back-off.
		call.interrupt();
		call.join();

		assertTrue(SystemHelper.IsBadVersion);
		Intent upgrade = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UpgradeActivity_.class.getName(), upgrade.getComponent().getClassName());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals(UpgradeActivity_.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		server().answerUpgradeRequired(false);
		AndroidHttpClient client = AndroidHttpClient.newInstance("test");
		try {
			assertNull(new ApiClient().streamJSONPost(client, server().url() + StandInServer.API + "/user/update.json",
					"{\"ravid_token\":\"" + server().account(email).token + "\",\"product_sku\":\"x\"}", "application/json").inputStream);
		} finally {
			client.close();
		}
		assertNull(server().account(email).productSku);

		Activity screen = Robolectric.buildActivity(UpgradeActivity_.class, upgrade).setup().get();
		screen.findViewById(R.id.upgrade_button).performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.syvinia.videomessenger", store.getDataString());
	}
}
