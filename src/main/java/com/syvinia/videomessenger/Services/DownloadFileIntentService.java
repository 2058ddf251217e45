/*
 * Background worker that makes sure the video for one message, found by its guid, is on disk. A
 * sent message reuses the file and thumbnail of an already downloaded received message with the
 * same video URL. Otherwise an existing non-empty file is accepted as downloaded once a thumbnail
 * is made. Failing both, a DownloadManager request is enqueued to the message's videoFilename and
 * its id is saved, and DownloadCompleteReceiver later uses that id to find the message. Errors
 * surface as exceptions that onHandleIntent reports to Crittercism.
 */
package com.syvinia.videomessenger.Services;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.ThumbnailHelper;
import com.syvinia.videomessenger.Util.Utils;

import java.io.File;

public class DownloadFileIntentService extends PriorityIntentService {
    
	public DownloadFileIntentService() {
        super("DownloadFileIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RavidLog.v("DownloadFileIntentService::onHandleIntent");
        try {

            String guid = intent.getStringExtra("guid");
            // Without a guid there is nothing to look up, so the intent is dropped silently.
            if (guid == null)
           	   return;
           
            boolean isSentMessage = intent.getBooleanExtra("isSentMessage", false);
            // isSentMessage, false when absent, chooses which lookup runs; if no row matches,
            // videoMessage is null and downloadFile throws at its first field access, which the
            // catch below reports.
            VideoMessage videoMessage = (isSentMessage)?MessageDatabaseManager.getInstance().getSentMessageWithGuid(guid):MessageDatabaseManager.getInstance().getReceivedMessageWithGuid(guid);

           	downloadFile(videoMessage);
        }
        catch (Exception e) {
            Crittercism.logHandledException(e);
            e.printStackTrace();        	
        }
    }

    private void downloadFile(VideoMessage videoMessage) throws Exception {
        RavidLog.v("DownloadFileIntentService::downloadFile : " + videoMessage.guid);

    	// if this is a sent message (type 1) and a downloaded received message has the same video url - just set these values to match those and return
    	if (videoMessage.messageType == VideoMessage.MESSAGE_TYPE_SENT)
    	{
	    	// This finds a received message with the same video URL. Reusing its file and
	    	// thumbnail, once downloaded, avoids downloading the same video twice.
	    	VideoMessage existingReceivedMessage = MessageDatabaseManager.getInstance().getReceivedMessageWithVideoUrl(videoMessage.videoUrl);
	    	// A received message that exists but is not yet downloaded is ignored here, so the
	    	// sent message falls through and downloads its own copy.
	    	if (existingReceivedMessage != null && existingReceivedMessage.downloadState == VideoMessage.DOWNLOADED_STATE_YES)
	    	{
                RavidLog.v("  sent message file with same filename as file to download: " + existingReceivedMessage.videoFilename);
                RavidLog.v("  and thumbnail exists: " + existingReceivedMessage.thumbnailFilename);
	    		// the video is already on disk - no need to download it again
	    		videoMessage.videoFilename = existingReceivedMessage.videoFilename;
	    		videoMessage.thumbnailFilename = existingReceivedMessage.thumbnailFilename;
	    		videoMessage.videoUrl = existingReceivedMessage.videoUrl;
	    		videoMessage.downloadState = VideoMessage.DOWNLOADED_STATE_YES;
	    		videoMessage.state = VideoMessage.STATE_SENT_MSG_DATA_UPLOADED;
		    	MessageDatabaseManager.getInstance().updateMessage(videoMessage);
		    	return;
	    	}		    	
    	}
    	
    	String path =  videoMessage.videoFilename;
    	
    	// if we already have the file, then we are finished...
        File file = new File(path);
        // Only a non-empty file counts; a 0-byte file falls through to the download branch, where
        // it is deleted first.
        if (file.exists() && file.length() > 0) {
            RavidLog.v("  file already exists " + file.getAbsolutePath() + ", videoMessage.videoFilename = " + videoMessage.videoFilename);
        	ThumbnailHelper thumbnailHelper = new ThumbnailHelper();
            // The thumbnail is made before the state is saved, so an exception here leaves the
            // message not marked downloaded.
            thumbnailHelper.createThumbnailFile(videoMessage);
            videoMessage.downloadState = VideoMessage.DOWNLOADED_STATE_YES;
            if (videoMessage.messageType == VideoMessage.MESSAGE_TYPE_SENT)
            	videoMessage.state = VideoMessage.STATE_SENT_MSG_DATA_UPLOADED;
            MessageDatabaseManager.getInstance().updateMessage(videoMessage);
        }
        else {
        	if (file.exists() && file.length() == 0){
                RavidLog.v("  file exist and is 0 bytes: " + file.getAbsolutePath());
            }
        	if (!file.exists()){
                RavidLog.v("  file does not exist: " + file.getAbsolutePath());
        	}
	        // The log shows the count before this attempt; the increment is stored only by the
	        // updateMessage after enqueue, so a throw before then loses it.
	        RavidLog.v("  DOWNLOAD attempt : " + videoMessage.downloadAttempts + "");
	        videoMessage.downloadAttempts++;
	        if (file.exists() && file.length() == 0){
	            // The empty file is removed so the new download can be written to the same path;
	            // if removal fails, the exception stops the method before anything is enqueued.
	            boolean wasDeleted = file.delete();
	            if (!wasDeleted) {
                    Exception ex = new Exception("  unable to delete 0 byte size file!");
                    ex.printStackTrace();
                    throw ex;
                }
	        }        	
        	DownloadManager dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
            Request request = new Request(Uri.parse(videoMessage.videoUrl));
            RavidLog.v("  will download " + Uri.parse(videoMessage.videoUrl));

            String from;
            // The description names the sender by display name, falling back to email when
            // StringUtil.isNullOrEmptyOrParsedToNull rejects the display name.
            if (!StringUtil.isNullOrEmptyOrParsedToNull(videoMessage.sender.displayName))
                from = videoMessage.sender.displayName;
            else
                from = videoMessage.sender.email;
            request.setDescription("message from " + from);
            request.setTitle("Ravid Video download");
            
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean showDownloadInUI = sharedPref.getBoolean("pref_key_show_download_progress", true);
            // only received messages (type 0) show download progress
            if (videoMessage.messageType != VideoMessage.MESSAGE_TYPE_RECEIVED || !showDownloadInUI) {
            	// Progress stays hidden unless this is a received message and the progress
            	// preference, which defaults to true, is on, so sent-message downloads never show
            	// it. Utils.hasIceCreamSandwich picks setNotificationVisibility, and otherwise the
            	// older setShowRunningNotification is used.
            	if (Utils.hasIceCreamSandwich()) {
            		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);                		
            	} else {
            		request.setShowRunningNotification(false);
            	}
            	request.setVisibleInDownloadsUi(false);
            } else {            	
            	if (Utils.hasIceCreamSandwich()) {
            		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);                		
            	} else {
            		request.setShowRunningNotification(true);
            	}
            	request.setVisibleInDownloadsUi(true);
            }
            
            boolean downloadWhileRoaming = sharedPref.getBoolean("pref_key_download_while_roaming", false);
            // Roaming downloads are off unless the preference, which defaults to false, enables
            // them.
            request.setAllowedOverRoaming(downloadWhileRoaming);

            RavidLog.v("  enquing download for: " + Uri.parse(file.toURI().toString()));
            // The destination is the file URI of videoFilename, so the finished download lands
            // where the existence checks above look.
            request.setDestinationUri(Uri.parse(file.toURI().toString()));
            // downloadState is left as it is; the saved id is what DownloadCompleteReceiver uses
            // to find this message when the broadcast arrives.
            videoMessage.downloadManagerId = dm.enqueue(request);            
            MessageDatabaseManager.getInstance().updateMessage(videoMessage);
        }
    }
}
