package com.syvinia.videomessenger.Services;

import android.content.Intent;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.RavidLog;

import java.util.List;

/**
 * Re-sends every message the database reports as incomplete, through the same send path as a new
 * message.
 */
public class RetryFailedSentMessagesIntentService extends PriorityIntentService {

	public RetryFailedSentMessagesIntentService() {
		super("RetryFailedSentMessagesIntentService");
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	
    	RavidLog.d("RetryFailedSentMessagesIntentService::onHandleIntent");
    	
    	try {
    		
    		// For each of the partially sent video messages in database
    		List<VideoMessage> incompleteSentMessages = MessageDatabaseManager.getInstance().getIncompleteSentMessages();
    		// A send that throws is logged and the pass goes on to the next message. The next
    		// network change or polling alarm starts another pass.
    		for(VideoMessage videoMessage : incompleteSentMessages) {
    			
    	    	RavidLog.d("Processing incomplete sent msg " + videoMessage.guid);
    	    	
    			// Send the message like normal 
    			try {
    				VideoMessage.sendMessage(videoMessage);
    			} catch(Exception ex) {
    				Crittercism.logHandledException(ex);
    			}
    			
    		}
    		
		} catch(Exception ex) {
			Crittercism.logHandledException(ex);
		}
    	
		RavidLog.d("RetryFailedSentMessagesIntentService::onHandleIntent END");
    }
	
	
}
