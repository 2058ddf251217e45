// Stand-in for the GCM client library's GCMRegistrar, which no registry serves: keeps the registration id in
// SharedPreferences; Google cannot be reached here, so an id comes only by a REGISTRATION intent delivered to the
// app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The stored registration id, or "" until registered. */
	public static String getRegistrationId(Context context) {
		// The stored id is returned even after an app update, while the library answers "" once
		// the app's version has changed.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Asks Google for a registration id; Google cannot be reached here, so no REGISTRATION intent follows. */
	public static void register(Context context, String... senderIds) {
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
