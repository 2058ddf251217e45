package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.PASSWORD;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.newEmail;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Services.DownloadCompleteReceiver_;
import com.syvinia.videomessenger.Services.DownloadFileIntentService;
import com.syvinia.videomessenger.Services.GetReceivedMessagesIntentService;
import com.syvinia.videomessenger.Util.NotificationHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.server.StandInServer;

/** J18: the settings screen's plan line, and its switches as the download service and receiver read them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps the list row of the preference with this key, as the user would. */
	private static void tap(SettingsActivity_ settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
	}

	@Test
	public void switchesChangeHowMessagesDownloadAndNotify() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = signIn("settings");
		String friend = newEmail("friend");
		server().addAccount(friend, PASSWORD);
		String guid = server().addMessage(friend, "video".getBytes(), "hi", me);

		SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
		assertTrue(settings.findPreference("pref_key_product_info").getTitle().toString().startsWith(UpsellHelper.getCurrentProductID() + "\n - exp: "));
		tap(settings, "pref_key_show_download_progress");
		tap(settings, "pref_key_download_while_roaming");
		tap(settings, "pref_key_notify_after_download");

		// The sync queues the download; each service runs on its own worker thread.
		Robolectric.buildService(GetReceivedMessagesIntentService.class).create().get()
				.onStartCommand(new Intent(app, GetReceivedMessagesIntentService.class), 0, 1);
		Intent[] download = new Intent[1];
		await(() -> (download[0] = shadowOf(app).getNextStartedService()) != null);
		Robolectric.buildService(DownloadFileIntentService.class).create().get().onStartCommand(download[0], 0, 1);
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		await(() -> shadowOf(downloads).getRequestCount() == 1);
		VideoMessage message = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(message.downloadManagerId));
		assertTrue(request.getAllowedOverRoaming());
		assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
		assertFalse(request.getVisibleInDownloadsUi());

		Field lastAlert = NotificationHelper.class.getDeclaredField("time_since_last_new_message_alert");
		lastAlert.setAccessible(true);
		lastAlert.set(null, 0L); // alerts within 30 s of the last one are dropped; earlier tests may have shown one
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		new DownloadCompleteReceiver_().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, message.downloadManagerId));
		StandInServer.Recipient recipient = server().message(guid).recipients.get(0);
		await(() -> recipient.downloaded);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
