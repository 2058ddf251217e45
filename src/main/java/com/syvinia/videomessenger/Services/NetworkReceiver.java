/*
 * Handles a broadcast by logging the active connection type, then starting the retry-failed-sends
 * service and the received-messages service.
 */
package com.syvinia.videomessenger.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvinia.videomessenger.Util.RavidLog;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // This is null when there is no active network, which sends the flow to the last branch.
	    NetworkInfo networkInfo = conn.getActiveNetworkInfo();

	    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	        RavidLog.v("WIFI Network detected");
	    } else if (networkInfo != null) {
	    	RavidLog.v("Mobile network detected");
	    } else  {
	    	RavidLog.v("No Network connection.");
	    }
	    	
    	// Both services are started in all three branches, even when there is no connection.
    	RavidLog.v("network detected - calling RetryFailedSentMessagesIntentService");
        Intent getFailedMessagesIntent = new Intent(context, RetryFailedSentMessagesIntentService.class);
        context.startService(getFailedMessagesIntent);
        
	    RavidLog.v("network detected - calling GetMessagesIntentService");
	    Intent getMessagesIntent = new Intent(context, GetReceivedMessagesIntentService.class);
	    context.startService(getMessagesIntent);
	    
	}

}
