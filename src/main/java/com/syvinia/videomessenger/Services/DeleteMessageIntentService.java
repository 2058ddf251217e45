/*
 * Deletes one stored video message: asks the server to delete the sent or received copy, removes
 * the local video file, then deletes the database row; any exception is reported to Crittercism
 * and skips the remaining steps.
 */
package com.syvinia.videomessenger.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;

import java.io.File;

public class DeleteMessageIntentService extends IntentService {

    public DeleteMessageIntentService() {
        super("DeleteMessageIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        
        if (extras != null)
        {
        	int id = extras.getInt("id");
            RavidLog.d("START delete for ID: " + id);

        	try {
				// A missing extra gives id 0; with no matching row msg is null, so the next field
				// access throws and nothing is deleted.
				VideoMessage msg = MessageDatabaseManager.getInstance().getMessageWithId(id);

                ApiClient apiClient = new ApiClient();
	        	// message type 0 = received
	        	if (msg.messageType == VideoMessage.MESSAGE_TYPE_RECEIVED)
	        		apiClient.messageReceivedDelete(msg.guid);
	        	else
	        		apiClient.messageSentDelete(msg.guid);
    	        // Runs only after the server call returns, so a failed API call leaves both the
    	        // file and the row in place.
    	        deleteMessageFromDisk(msg);
    		    MessageDatabaseManager.getInstance().deleteMessage(msg);
                
			} catch (Exception e) {
				Crittercism.logHandledException(e);
				e.printStackTrace();
			}  	        	
            RavidLog.d("END delete for ID: " + id);
        }
    }
    
    private void deleteMessageFromDisk(VideoMessage message) throws Exception
    {
    	if (message !=null)
    	{
    		 File file = new File(message.videoFilename); 
    		 // The gallery is rescanned only when a file was actually removed; the caller deletes
    		 // the row either way.
    		 if (file.delete())
    		 {
                 RavidLog.d("DELETED FILE :" + message.videoFilename);
		    	 //update gallery
                 SystemHelper.rescanGallery();
    		 }
    	}
    }
}
