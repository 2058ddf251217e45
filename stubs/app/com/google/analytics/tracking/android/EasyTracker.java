// Stand-in for the Google Analytics v3 SDK's EasyTracker, which no registry serves: keeps hits in memory, sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;
	private final GoogleAnalytics analytics;

	private EasyTracker(GoogleAnalytics analytics, String trackingId) {
		super(analytics, trackingId);
		this.analytics = analytics;
	}

	/** The application's tracker, for the tracking id in its ga_trackingId string. */
	public static synchronized EasyTracker getInstance(Context context) {
		if (context == null && instance != null) {
			return instance; // a fragment not yet attached to its activity asks with no context
		}
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		if (instance == null || instance.analytics != analytics) {
			instance = new EasyTracker(analytics, GoogleAnalytics.trackingId(context));
		}
		return instance;
	}

	/** Sends a screen view named after the activity. */
	public void activityStart(Activity activity) {
		set(Fields.SCREEN_NAME, activity.getClass().getCanonicalName());
		// The screen view is sent on every call here, while the SDK sends one only when
		// ga_autoActivityTracking is turned on.
		send(MapBuilder.createAppView().build());
	}

	/** Nothing is queued for dispatch, so nothing is left to do. */
	public void activityStop(Activity activity) {
	}
}
