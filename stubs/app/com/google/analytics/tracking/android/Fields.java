// Stand-in for the Google Analytics v3 SDK's Fields, which no registry serves: the parameter names used here.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "&cd";
}
