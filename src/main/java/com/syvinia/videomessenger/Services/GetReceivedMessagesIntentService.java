/*
 * Syncs received messages from the server and starts downloads for stored messages that still need
 * their video. Without a stored token it does nothing. Each synced message with a non-empty
 * universal_smartphone_file and a guid not yet stored becomes a local VideoMessage. Then every
 * message the database reports as needing download is passed to DownloadFileIntentService by guid,
 * and a required app update raises a notification instead.
 */
package com.syvinia.videomessenger.Services;

import android.content.Intent;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.NewVersionRequiredException;
import com.syvinia.videomessenger.Util.NotificationHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.ReceivedMessage;

import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class GetReceivedMessagesIntentService extends PriorityIntentService {

    public GetReceivedMessagesIntentService() {
        super("GetReceivedMessagesIntentService");
    }
    
    
	@Override
	protected void onHandleIntent(Intent intent) {
		
        try
        {

        	// return if there is no token
        	if (StringUtil.IsNullOrEmpty(AuthHelper.getRavidToken()))
        		return;

            RavidLog.v("GetReceivedMessagesIntentService onHandleIntent started");
	        ApiClient apiClient = new ApiClient();
	        
    	 	List<ReceivedMessage> receivedMessages = apiClient.messagesReceivedSync();
    	 	
    	 	// add received messages that have a file to local db
	    	for (ReceivedMessage receivedMessage:receivedMessages) {
	    		if (!StringUtil.IsNullOrEmpty(receivedMessage.universal_smartphone_file)) {
                    RavidLog.v("  addMessageToDB for guid: " + receivedMessage.guid);
	    			// If storing one message throws, the loop stops and no downloads are queued in
	    			// this run; the outer catch reports it.
	    			addMessageToDB(receivedMessage);
                }
	    	}
	    	
            // queue all messages that still need to be downloaded
	    	List<VideoMessage> messagesNeedingDownload = MessageDatabaseManager.getInstance().getMessagesNeedingDownload();
	    	// The list comes from the database, not from this sync, so messages stored on earlier
	    	// runs are queued as well if the database returns them.
	    	for (VideoMessage videoMessage:messagesNeedingDownload)
	    	{
                RavidLog.v("  messageNeedingDownload: " + videoMessage.guid);
	    		queueMessageForDownload(videoMessage);
	    	}
        }
        catch (NewVersionRequiredException e) {
            NotificationHelper.NotifyUpdateRequired(getApplicationContext());
        }
        catch (ClientProtocolException ex){
            // This catch comes before the general Exception, as Java requires for the narrower
            // type; protocol errors are only logged at debug level and not reported.
            RavidLog.d(ex.getMessage());
        }
        catch (Exception e) {
            Crittercism.logHandledException(e);
        	e.printStackTrace();
        }
	}
	
	
	private void addMessageToDB(ReceivedMessage receivedMessage) throws Exception
	{
		// The guid check keeps a message already in the database from being inserted twice across
		// syncs.
		VideoMessage msgInDB = MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(receivedMessage.guid);
		if (msgInDB == null){
            RavidLog.v("Message was not in db: " + receivedMessage.guid);
			MessageDatabaseManager.getInstance().createVideoMessageFromReceivedMessage(receivedMessage);
        }
	}
	
	private void queueMessageForDownload(VideoMessage videoMessage)
	{
        Intent downloadFileIntent = new Intent (this, DownloadFileIntentService.class);
        // isSentMessage is set only for sent messages; DownloadFileIntentService reads its absence
        // as false and uses the received lookup.
        downloadFileIntent.putExtra("guid", videoMessage.guid);
        // message type 1 = sent
        if (videoMessage.messageType == VideoMessage.MESSAGE_TYPE_SENT)
       	 	downloadFileIntent.putExtra("isSentMessage", true);
        
	    startService(downloadFileIntent);		
	}
	
	
	
}
