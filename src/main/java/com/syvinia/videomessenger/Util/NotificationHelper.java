/*
 * Builds and posts status-bar notifications through NotificationManager for send and save
 * failures, required upgrades, incoming messages and sent messages. Each kind is posted under a
 * fixed notification id, so a new one replaces the earlier one of that kind. The send-failure and
 * save-failure alerts share GENERAL_MSG_ID and so replace each other. New-message alerts are
 * throttled through a static timestamp: one is posted only when at least 30 seconds have passed
 * since the last. All methods are static and share no other state.
 */
package com.syvinia.videomessenger.Util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.syvinia.videomessenger.DB.Contact;
import com.syvinia.videomessenger.DB.MessageRecipient;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.UI.InboxActivity_;
import com.syvinia.videomessenger.UI.UpgradeActivity_;
import com.syvinia.videomessenger.UI.ViewMessageActivity_;

import java.util.Date;

public class NotificationHelper {

	/**
	 * Notification ids; posting with an id that is already showing replaces that notification.
	 */
	private static final int	GET_MSG_ID				= 1;
	
	private static final int	UPLOAD_MSG_ID			= 2;
	
	private static final int	GENERAL_MSG_ID			= 3;
	
	private static final int	UPGRADE_MSG_ID			= 4;
	
	private static final int	VERIFICATION_REQUIRED_MSG_ID			= 5;

	/**
	 * Request code for the upgrade PendingIntent, keeping it apart from the code-0 intents used by
	 * the other alerts.
	 */
	private static final int	UPDATE_REQUIRED_REQ_CODE			= 3247;

	
	
	/**
	 * Holds the time in milliseconds of the last new-message alert. Because
	 * it starts at 0, the first alert always passes. It is static, so it is shared by all callers
	 * and resets when the process restarts.
	 */
	private static long time_of_last_new_message_alert = 0;
	
	/**
	 * Uses the application context; the content intent wraps an empty Intent with no target, so
	 * the notification carries only text.
	 */
	public static void showUnableToSendAlert() {
		Context ctx = RavidApplication.getContext();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(ns);

		int icon = R.drawable.ic_stat_notify;
		CharSequence tickerText = "Unable to send your Ravid Video VideoMessage";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		CharSequence contentTitle = "Ravid";
		CharSequence contentText = "Your SD May be full or no longer connected. Please try again.";
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(), 0);

		notification.setLatestEventInfo(ctx, contentTitle, contentText,
				contentIntent);

		// Assigning rather than OR-ing makes auto-cancel the only flag, so tapping removes the
		// notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(GENERAL_MSG_ID, notification);
	}
	
	public static void showUnableToSaveAlert() {
		Context ctx = RavidApplication.getContext();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(ns);

		int icon = R.drawable.ic_stat_notify;
		CharSequence tickerText = "Unable to download your Ravid Video VideoMessage";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		CharSequence contentTitle = "Ravid";
		CharSequence contentText = "Your SD May be full or no longer connected.";
		PendingIntent contentIntent = PendingIntent
				.getActivity(ctx, 0, new Intent(), 0);

		notification.setLatestEventInfo(ctx, contentTitle, contentText,
				contentIntent);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(GENERAL_MSG_ID, notification);
	}
	
	public static void NotifyUpdateRequired(Context ctx) {
		Intent upgradeActivityIntent = new Intent(ctx, UpgradeActivity_.class);
		
		// FLAG_UPDATE_CURRENT makes a repeat call reuse the existing PendingIntent for request
		// code 3247 and replace its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, UPDATE_REQUIRED_REQ_CODE, upgradeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Resources res = ctx.getResources();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

		builder.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.ic_stat_notify)
					.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_stat_notify))
					.setTicker("New Ravid Version Available")
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle("Ravid")
					.setContentText("New version of available - please update");

		Notification n = builder.getNotification();

		// The defaults are added to the already built Notification, turning on sound, vibration
		// and lights.
		n.defaults |= Notification.DEFAULT_SOUND;
		n.defaults |= Notification.DEFAULT_VIBRATE;
		n.defaults |= Notification.DEFAULT_LIGHTS;
		nm.notify(UPGRADE_MSG_ID, n);
	}
	
	public static void showNewMessageAlert(Context ctx,Contact sender) {
		Date currentTime = new Date();
		long currentTimeMillis = currentTime.getTime();
		// Example: last alert at 100000 ms; a call at 120000 gives 90000, and 100000 > 90000, so
		// nothing is shown; a call at 130000 gives 100000, which passes because the test is
		// inclusive.
		long thirtySecondsAgo = currentTimeMillis - 30 * 1000;
		
		if (time_of_last_new_message_alert <= thirtySecondsAgo) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) ctx
					.getSystemService(ns);

			int icon = R.drawable.ic_stat_notify;
			CharSequence tickerText = "New Ravid Video Received!";
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			CharSequence contentTitle = "New Ravid!";
			CharSequence contentText = "from " + sender.getDisplayName();
			Intent notificationIntent = new Intent(ctx, InboxActivity_.class);
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(ctx, contentTitle, contentText,
					contentIntent);

			notification.flags = Notification.FLAG_AUTO_CANCEL;

			// Removes any earlier new-message notification before posting the fresh one under the
			// same id.
			mNotificationManager.cancel(GET_MSG_ID);
			mNotificationManager.notify(GET_MSG_ID, notification);
			// The timestamp is updated only when an alert is actually posted, so skipped calls do
			// not extend the wait.
			time_of_last_new_message_alert = new Date().getTime();
		}
	}

	/**
	 * Unlike the other alerts, no defaults are set, so this one posts without the default sound,
	 * vibration or lights.
	 */
	public static void showUploadMessageAlert(Context context,VideoMessage videoMessage) {
		RavidLog.d("showUploadMessageAlert messageID: " + videoMessage.id);
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		int icon = R.drawable.ic_stat_notify;
		CharSequence tickerText = "Video message sent";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		
		CharSequence contentTitle = "Ravid Sent!";
	    String recipients = "";
	    // Names are joined with a trailing space; an empty recipient list yields just "to: ".
	    for (MessageRecipient r : videoMessage.recipients) {
	    	recipients += r.contact.getDisplayName() + " ";
	    }
		CharSequence contentText = "to: " + recipients;
		Intent notificationIntent = new Intent(context, ViewMessageActivity_.class);
		// Passes the message id to the opened screen; FLAG_UPDATE_CURRENT with request code 0
		// replaces the extra in an existing matching PendingIntent, so the latest sent message
		// wins.
		notificationIntent.putExtra("id", videoMessage.id);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(UPLOAD_MSG_ID, notification);
	}

}
