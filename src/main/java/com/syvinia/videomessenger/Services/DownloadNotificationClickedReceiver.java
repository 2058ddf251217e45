package com.syvinia.videomessenger.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvinia.videomessenger.UI.InboxActivity_;

/**
 * Opens the inbox when a download notification is clicked. The intent's content is not used.
 */
public class DownloadNotificationClickedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    Intent newIntent = new Intent(context, InboxActivity_.class);
	    // starting an activity from a receiver context needs a new task
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newIntent);
	}

}
