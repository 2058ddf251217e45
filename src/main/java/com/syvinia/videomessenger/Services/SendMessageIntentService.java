package com.syvinia.videomessenger.Services;

import android.content.Intent;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.NotificationHelper;

/**
 * Sends one message described entirely by the intent's extras.
 */
public class SendMessageIntentService extends PriorityIntentService {

	public SendMessageIntentService() {
		super("SendMessageIntentService");
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		try {
			// If sending fails, the user is shown a popup saying it's unable to send the video
			
			VideoMessage.sendMessage(intent.getExtras());
			
		} catch(Exception ex) {
			// The failure is logged as handled. The message is not retried from here.
			Crittercism.logHandledException(ex);
			NotificationHelper.showUnableToSendAlert();
		}
    }

}
