/*
 * Counts app launches in a private preferences file and uses the count to show a share dialog once
 * and, later, a rating prompt. appLaunched increments and stores the count and shows the share
 * dialog on the fifth launch. When SystemHelper.getAskForRating() allows it and the count has
 * reached the stored threshold, it builds the rating dialog and hands it the same preferences
 * editor. The dialog's buttons commit through that editor later: rating or declining sets a stop
 * flag, while remind-later moves the threshold seven launches past the current count. Each button
 * also sends an analytics event.
 */
package com.syvinia.videomessenger.Util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.UI.Util.InboxMenuItems;

import org.holoeverywhere.app.AlertDialog;

public class LaunchDialogManager {
	/**
	 * Name of the private SharedPreferences file holding the launch count, the threshold and the
	 * stop flag.
	 */
	private static final String LAUNCH_DIALOG_PREFS = "apprater";
	private static final String LAUNCH_COUNT = "apprater_launch_count";
	private static final String APPRATER_LAUNCHES_UNTIL_PROMPT = "APPRATER_LAUNCHES_UNTIL_PROMPT";
	/**
	 * Once this flag is true, appLaunched returns at once, so the count stops growing and neither
	 * dialog appears again.
	 */
	private static final String APPRATER_DONT_SHOW_AGAIN = "dontshowagain";
	private Context mContext;
	/**
	 * Default analytics tracker, used by every dialog button to record which one was pressed.
	 */
	private Tracker gaTracker;

	public LaunchDialogManager(Context context) {
		mContext = context;
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(mContext);
		gaTracker = gaInstance.getDefaultTracker();
	}

	/**
	 * Meant to be called once per launch; the new count is stored even when no dialog is shown.
	 */
	public void appLaunched() {
		SharedPreferences prefs = mContext.getSharedPreferences(
				LAUNCH_DIALOG_PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(APPRATER_DONT_SHOW_AGAIN, false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Get launch count and increment. Always increment launchCount whether
		// we show dialog or not
		long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		// The threshold defaults to 12 until remind-later writes one, so with defaults the first
		// prompt comes on the twelfth counted launch.
		long launches_until_prompt = prefs.getLong(APPRATER_LAUNCHES_UNTIL_PROMPT, 12);

		editor.putLong(LAUNCH_COUNT, launch_count);
		
		RavidLog.d("Test Set launchCount " + Long.toString(launch_count));
		
		//real quick let's do the share menu stuff
		if (launch_count == 5) {
			// Fires only when the count is exactly 5, so it shows once; if the stop flag was set
			// before then, it never shows.
			AlertDialog alert = InboxMenuItems.getShareMenuAlertDialog(mContext, true);
			alert.show();	
		}


		// Wait for enough launches before prompting
		if (SystemHelper.getAskForRating()) {
			// From the threshold on, the prompt shows on every launch until a button changes the
			// prefs; closing the dialog without a button leaves them unchanged.
			if (launch_count >= launches_until_prompt) {
					showRateDialog(mContext, editor);
			}
		}
		// Commits the new count; showRateDialog returns as soon as the dialog is shown, so this
		// runs before any button handler commits through the same editor.
		editor.commit();
	}

	/**
	 * The parameter mContext shadows the field; the editor may be null, and each handler checks it
	 * before writing.
	 */
	private void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.apprater_modal);
		dialog.setTitle("We need your support!");

		// If they want to rate it
		Button rateNowButton = (Button) dialog.findViewById(R.id.apprater_rate_now);
		rateNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.syvinia.videomessenger")));
				if (editor != null) {
					editor.putBoolean(APPRATER_DONT_SHOW_AGAIN, true);
					editor.commit();
				}
				// Clears the tracker's &cd value so the event is sent without a screen name.
				gaTracker.set("&cd", null);			
				gaTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
		                "button_press",  // Event action (required)
		                "ratenow_button",   // Event label
		                1L).                  // Event value
		                build());
				dialog.dismiss();
			}
		});

		ImageView fiveStars = (ImageView) dialog.findViewById(R.id.apprater_5_stars);
		fiveStars.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.syvinia.videomessenger")));
				if (editor != null) {
					editor.putBoolean(APPRATER_DONT_SHOW_AGAIN, true);
					editor.commit();
				}
				gaTracker.set("&cd", null);			
				gaTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
		                "button_press",  // Event action (required)
		                "ratenow_stars",   // Event label
		                1L).                  // Event value
		                build());
				dialog.dismiss();
			}
		});

		// If they say No Thanks
		Button btnNoThanks = (Button) dialog.findViewById(R.id.apprater_no_thanks);
		btnNoThanks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean(APPRATER_DONT_SHOW_AGAIN, true);
					editor.commit();
				}
				gaTracker.set("&cd", null);			
				gaTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
		                "button_press",  // Event action (required)
		                "ratenow_no_thanks",   // Event label
		                1L).                  // Event value
		                build());
				dialog.dismiss();
			}
		});
		// If they say Remind Later
		Button btnRemindLater = (Button) dialog
				.findViewById(R.id.apprater_remind_later);
		btnRemindLater.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (editor != null) {
					SharedPreferences prefs = mContext.getSharedPreferences(
							LAUNCH_DIALOG_PREFS, Context.MODE_PRIVATE);
					long launch_count = prefs.getLong(LAUNCH_COUNT, 0);
					// Example: the dialog shows on launch 12, so the count read here is 12
					// (already committed by appLaunched) and the next prompt waits until launch
					// 19.
					editor.putLong(APPRATER_LAUNCHES_UNTIL_PROMPT, launch_count + 7);
					editor.commit();
				}
				gaTracker.set("&cd", null);			
				gaTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
		                "button_press",  // Event action (required)
		                "ratenow_remind_later",   // Event label
		                1L).                  // Event value
		                build());
				dialog.dismiss();

			}
		});
		dialog.show();
	}
}
