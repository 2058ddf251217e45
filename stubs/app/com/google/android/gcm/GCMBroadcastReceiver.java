// Stand-in for the GCM client library's GCMBroadcastReceiver, which no registry serves: hands the REGISTRATION and
// RECEIVE broadcasts on to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// No wake lock is held while the service runs, unlike the library, which keeps the device
		// awake until the intent is handled.
		context.startService(intent);
	}
}
