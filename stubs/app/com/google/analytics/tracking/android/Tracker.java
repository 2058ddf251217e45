// Stand-in for the Google Analytics v3 SDK's Tracker, which no registry serves: keeps hits in memory, sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics analytics;
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		set("&tid", trackingId);
	}

	/** A field sent with every later hit; null clears it. */
	public synchronized void set(String key, String value) {
		if (value == null) {
			fields.remove(key);
		} else {
			fields.put(key, value);
		}
	}

	/** Records the hit (the tracker's fields overlaid with the given parameters) in GoogleAnalytics.hits. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		analytics.hits.add(hit);
	}
}
