package com.syvinia.videomessenger.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvinia.videomessenger.Util.RavidLog;

/**
 * Runs on each polling alarm. It starts the retry of unsent messages first, then the fetch of
 * received messages.
 */
public class PollingAlarmBroadcastReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // Retry sending messages that have not been fully sent
        RavidLog.v("PollingAlarmBroadcastReceiver - calling RetryFailedSentMessagesIntentService");
        Intent failedSentMessagesIntent = new Intent(context, RetryFailedSentMessagesIntentService.class);
        context.startService(failedSentMessagesIntent);
        
        // Poll the server to get all received messages that haven't been downloaded yet
        RavidLog.v("PollingAlarmBroadcastReceiver - calling GetReceivedMessagesIntentService");
        Intent getMessagesIntent = new Intent(context, GetReceivedMessagesIntentService.class);
        context.startService(getMessagesIntent);
    }
}
