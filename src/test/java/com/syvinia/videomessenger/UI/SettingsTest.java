/*
 * Opens the settings screen, checks its plan line, flips three switches by tapping their rows,
 * then lets a received message download. The download request queued by the poll shows that the
 * download service read the switched values. The notification count after the download finishes
 * shows that the receiver read them too.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.VIDEO;
import static com.syvinia.videomessenger.AppTestSupport.allowNewMessageAlert;
import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.downloads;
import static com.syvinia.videomessenger.AppTestSupport.finishDownload;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.pollAndQueueDownloads;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.Preference;
import android.widget.ListView;

import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.UpsellHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.server.StandInServer;

/** The settings screen's plan line, and its switches as the download service and receiver read them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps the list row of the preference with this key, as the user would. */
	private static void tap(SettingsActivity_ settings, String key) {
		// Walks every row of the preference list and clicks each one whose key matches. Every
		// adapter item is cast to Preference, so the list must hold only preferences. A missing
		// key taps nothing and fails no check here.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				// performItemClick needs the row's view, position and id, all taken from the
				// adapter for row i.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
	}

	@Test
	public void switchesChangeHowMessagesDownloadAndNotify() throws Exception {
		String me = signIn("settings");
		String guid = server().addMessage(newAccount("friend"), VIDEO, "hi", me);

		SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
		// The plan line's title starts with the current product ID, a newline and " - exp: ". For
		// an ID of X, the title begins "X\n - exp: ".
		assertTrue(settings.findPreference("pref_key_product_info").getTitle().toString().startsWith(UpsellHelper.getCurrentProductID() + "\n - exp: "));
		// One tap each flips the three switches. The assertions below expect roaming allowed, no
		// visible download progress, and no notification after download.
		tap(settings, "pref_key_show_download_progress");
		tap(settings, "pref_key_download_while_roaming");
		tap(settings, "pref_key_notify_after_download");

		pollAndQueueDownloads();
		VideoMessage message = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);
		// The shadow request exposes the flags the app set when it queued the download for this
		// message.
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads().getRequest(message.downloadManagerId));
		assertTrue(request.getAllowedOverRoaming());
		assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
		assertFalse(request.getVisibleInDownloadsUi());

		allowNewMessageAlert();
		// Once the download is finished as successful, the wait below lasts until the server marks
		// the recipient downloaded. That way the notification count is read only after the app has
		// handled the completion.
		finishDownload(message.downloadManagerId, DownloadManager.STATUS_SUCCESSFUL);
		StandInServer.Recipient recipient = server().message(guid).recipients.get(0);
		await(() -> recipient.downloaded);
		// No notification at all, because notify-after-download was switched.
		assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
