/*
 * Reacts to connectivity-change broadcasts: when the broadcast does not report a loss of
 * connectivity, it starts RetryFailedSentMessagesIntentService so failed sends are retried; a
 * disconnect is only logged.
 */
package com.syvinia.videomessenger.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.syvinia.videomessenger.Util.RavidLog;

public class ConnectionMonitor extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        RavidLog.v("ConnectionMonitor - onReceive");

		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
		    // A broadcast without EXTRA_NO_CONNECTIVITY defaults to false, so it is treated as
		    // connected and still triggers a retry.
		    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
		                      Boolean.FALSE);

		    if (!noConnectivity) {		    	
                RavidLog.v("ConnectionMonitor - calling RetryFailedSentMessagesIntentService");
		    	Intent getFailedMessagesIntent = new Intent (context, RetryFailedSentMessagesIntentService.class);
		    	context.startService(getFailedMessagesIntent);
                RavidLog.v("ConnectionMonitor ending");
		    }
		    else {
            	RavidLog.d("ConnectionMonitor - we are disconnected");
		    }
		}
	}
}
