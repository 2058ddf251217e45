/*
 * Fetches the messages this account has sent from the server and queues a local download for each
 * one that has a video URL and at least one recipient. onHandleIntent gets the list with a
 * synchronous call and filters it. downloadSentMessage builds a file path on external storage,
 * creates the database record for that path, and starts DownloadFileIntentService with the
 * record's guid. A NewVersionRequiredException shows the update-required notification, and any
 * other exception ends the pass.
 */
package com.syvinia.videomessenger.Services;

import android.content.Intent;
import android.os.Environment;

import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.NewVersionRequiredException;
import com.syvinia.videomessenger.Util.NotificationHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SentMessage;

import java.io.File;
import java.util.List;

public class GetSentMessagesIntentService extends PriorityIntentService {

	
	public GetSentMessagesIntentService() {
		super("GetSentMessagesIntentService");
	}
	
	protected void onHandleIntent(Intent intent) {
		
		try {
			RavidLog.d("GetSentMessagesIntentService onHandleIntent started");

			ApiClient apiClient = new ApiClient();
			List<SentMessage> sentMessages = apiClient.messagesSentSync();
			
			for (SentMessage sentMessage : sentMessages) {
				// A message with no video URL, or with null or empty recipients, is skipped and
				// gets no local record.
				if (!StringUtil.IsNullOrEmpty(sentMessage.video_url) && sentMessage.recipients != null 
				&& sentMessage.recipients.length > 0) {
					// This call catches its own exceptions, so one bad message does not stop the
					// loop.
					downloadSentMessage(sentMessage);
				}
			}

		} catch(NewVersionRequiredException v) {
			NotificationHelper.NotifyUpdateRequired(getApplicationContext());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void downloadSentMessage(SentMessage sentMessage) throws Exception {
		try {
			
			File SDCardRoot = Environment.getExternalStorageDirectory();
			// No separator is added here, so any slashes between the storage root and the guid
			// come from sentMessagesPath(); the file name is the guid plus ".mp4".
			String videoFilenameAndPath = SDCardRoot.getAbsolutePath() + SystemHelper.sentMessagesPath() + sentMessage.guid + ".mp4";

			// Create the db record for this message
			VideoMessage newMessage = MessageDatabaseManager.getInstance().createVideoMessageFromSentMessage(sentMessage, videoFilenameAndPath);
			
			// Start a download intent job for the new message
			Intent downloadFileIntent = new Intent(this, DownloadFileIntentService.class);
			// The download job gets only the guid and the sent flag, not the path.
			downloadFileIntent.putExtra("guid", newMessage.guid);
			downloadFileIntent.putExtra("isSentMessage", true);
			this.startService(downloadFileIntent);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
