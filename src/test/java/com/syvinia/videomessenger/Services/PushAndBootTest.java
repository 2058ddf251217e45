/*
 * Covers push registration and push messages, booting, and clicks on a download notification.
 * Registration and receipt go through the GCM receiver, which starts GCMIntentService, run here by
 * hand. Boot schedules the repeating polling alarm, and the notification click starts the inbox.
 */
package com.syvinia.videomessenger.Services;

import static com.syvinia.videomessenger.AppTestSupport.app;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.awaitStarted;
import static com.syvinia.videomessenger.AppTestSupport.handle;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.syvinia.videomessenger.GCMIntentService;
import com.syvinia.videomessenger.UI.InboxActivity_;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.StandInServer;

/** Push registration and push messages; boot starts the polling alarm, a download notification opens the inbox. */
@RunWith(RobolectricTestRunner.class)
public class PushAndBootTest {

	/** The GCM receiver hands the broadcast to GCMIntentService, which runs it. */
	private static void push(Intent broadcast) throws Exception {
		// The receiver only queues the service, so handle runs it on the test thread.
		new GCMBroadcastReceiver().onReceive(app(), broadcast);
		handle(started(GCMIntentService.class));
	}

	@Test
	public void registrationReachesServerAndPushFetchesAndAcknowledges() throws Exception {
		String me = signIn("lea");
		// Handling the registration starts UpdateGCMIntentService in the background. Once it runs,
		// the server must hold the registration id on one of the account's devices.
		push(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-lea"));
		handle(awaitStarted(UpdateGCMIntentService.class));
		await(() -> server().account(me).devices.values().stream().anyMatch(d -> "reg-lea".equals(d.path("gcm_id").asText())));

		// Adding a message makes the server record a push. The last one must go to this
		// registration id, and its second element is the id sent back as the vmr_id extra.
		String guid = server().addMessage(newAccount("max"), "video".getBytes(), "pushed", me);
		List<String[]> pushes = server().pushes();
		String[] pushed = pushes.get(pushes.size() - 1);
		assertEquals("reg-lea", pushed[0]);
		push(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("vmr_id", pushed[1]));
		StandInServer.Recipient recipient = server().message(guid).recipients.get(0);
		// The push must reach the server as acknowledged, then start a sync of received messages.
		await(() -> recipient.gcmReceived);
		awaitStarted(GetReceivedMessagesIntentService.class);
	}

	@Test
	public void bootStartsTheTenMinutePollingAlarm() {
		new StartPollingAlarmBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 600000 ms is ten minutes. The first firing must be more than four minutes away.
		assertEquals(600000L, alarm.getIntervalMs());
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 4 * 60000);
		// The alarm's PendingIntent must be aimed at the polling receiver.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PollingAlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
	}

	@Test
	public void downloadNotificationClickOpensTheInbox() {
		new DownloadNotificationClickedReceiver().onReceive(app(), new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
		Intent inbox = shadowOf(app()).getNextStartedActivity();
		assertEquals(InboxActivity_.class.getName(), inbox.getComponent().getClassName());
		// The activity is started from a receiver's context, not an activity, which needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((inbox.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
