// Stand-in for the Google Analytics v3 SDK's GoogleAnalytics, which no registry serves: keeps hits in memory, sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	/** Every hit sent by any tracker of this application, oldest first. */
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Context context;
	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private Tracker defaultTracker;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	/** One per application. */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new GoogleAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	/** One tracker per tracking id; the first one made becomes the default tracker. */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			trackers.put(trackingId, tracker = new Tracker(this, trackingId));
			if (defaultTracker == null) {
				defaultTracker = tracker;
			}
		}
		return tracker;
	}

	/** The first tracker made, or else the EasyTracker set up from the app's ga_trackingId string. */
	public synchronized Tracker getDefaultTracker() {
		return defaultTracker != null ? defaultTracker : EasyTracker.getInstance(context);
	}

	static String trackingId(Context context) {
		int id = context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}
}
