// Stand-in for Localytics' LocalyticsSession, which no registry serves: keeps tags in memory, uploads nowhere.
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
	/** Every tag uploaded in this process, oldest first: "screen: NAME" or "event: NAME" (+ " {attributes}"). */
	public static final List<String> UPLOADED = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> pending = new ArrayList<String>();

	public LocalyticsSession(Context context) {
	}

	/** Sessions are not timed here. */
	public void open() {
	}

	public void close() {
	}

	public synchronized void tagScreen(String screen) {
		pending.add("screen: " + screen);
	}

	public void tagEvent(String event) {
		tagEvent(event, null);
	}

	public synchronized void tagEvent(String event, Map<String, String> attributes) {
		pending.add("event: " + event + (attributes == null ? "" : " " + attributes));
	}

	/** Moves the tags kept since the last upload to UPLOADED. */
	public synchronized void upload() {
		UPLOADED.addAll(pending);
		pending.clear();
	}
}
