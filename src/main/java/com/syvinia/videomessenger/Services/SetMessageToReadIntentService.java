/*
 * Reports to the server that a local message has been read. The message is found by the int "id"
 * extra and its guid is sent with messageReceivedRead.
 */
package com.syvinia.videomessenger.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.WebServices.ApiClient;

public class SetMessageToReadIntentService extends IntentService {

	public SetMessageToReadIntentService() {
		super("SetMessageToReadIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		try {
			
			RavidLog.d("In SetMessageToReadIntentService::onHandleIntent");
			
			Bundle extras = intent.getExtras();
			// A missing id becomes 0. If the lookup then gives null, or there are no extras, the
			// exception is caught and recorded below.
			int id = extras.getInt("id", 0);
			VideoMessage message = MessageDatabaseManager.getInstance().getMessageWithId(id);
			
			ApiClient apiClient = new ApiClient();
			apiClient.messageReceivedRead(message.guid);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Crittercism.logHandledException(ex);
		}
		
	}
	
}
