/*
 * Decides from the platform DownloadManager whether a video message's file must be downloaded
 * again, and finishes up messages whose download has completed. isNeedingDownload looks up the row
 * for the message's downloadManagerId and turns its status into a yes/no answer. When that status
 * is successful it calls confirmDownload as a side effect. confirmDownload writes a thumbnail,
 * marks the message downloaded in the message database, then reports receipt and download to the
 * server through ApiClient.
 */
package com.syvinia.videomessenger.Util;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.content.Context;
import android.database.Cursor;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.WebServices.ApiClient;

public class DownloadHelper {

	public DownloadHelper() {

	}

	/**
	 * Returns true when DownloadManager has no row for the id, the download failed, or its status
	 * is unrecognized; paused, pending, running and successful give false. Because the successful
	 * case confirms the message, each call on a finished download repeats the thumbnail, database
	 * update and server reports.
	 */
	public boolean isNeedingDownload(VideoMessage videoMessage) {
		boolean needsDownload = false;
		RavidLog.v("DownloadHelper::isNeedingDownload - checking on downloadId = " + Long.toString(videoMessage.downloadManagerId));
		final DownloadManager downloadManager = (DownloadManager) RavidApplication
				.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		Query query = new Query();
		query.setFilterById(videoMessage.downloadManagerId);
		Cursor cursor = downloadManager.query(query);
		// An empty cursor means DownloadManager has no entry for this id, which is treated the
		// same as a failure.
		if (cursor.moveToFirst() && cursor.getCount() != 0) {
			int columnIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int columnReason = cursor
					.getColumnIndex(DownloadManager.COLUMN_REASON);

			int status = cursor.getInt(columnIndex);
			int column_reason = cursor.getInt(columnReason);
			
			RavidLog.d("====");
			RavidLog.d("-->  download url = " + videoMessage.videoUrl);
			RavidLog.d("-->  download Id = " + videoMessage.id);
			RavidLog.d("-->  download Status = " + status);
			RavidLog.d("-->  download column_reason = " + column_reason);
			RavidLog.d("====");

			switch (status) {
			case DownloadManager.STATUS_FAILED:
				needsDownload = true;
				break;

			case DownloadManager.STATUS_PAUSED:
			case DownloadManager.STATUS_PENDING: // waiting for data to be received from server
			case DownloadManager.STATUS_RUNNING: // getting data
				break;

			case DownloadManager.STATUS_SUCCESSFUL:
				confirmDownload(videoMessage);
				break;

			// unexpected status, so the download is tried again
			default:
				// An unknown status is reported to Crittercism as a handled exception carrying the
				// message guid, and a new download is requested.
				Exception e = new Exception("unknown state of download in DownloadManager.  Message guid : " + videoMessage.guid);
				e.printStackTrace();
				Crittercism.logHandledException(e);
				needsDownload = true;
				break;
			}

		} else {
			needsDownload = true;
		}
		// The cursor is closed on both branches before the answer is returned.
		cursor.close();
		return needsDownload;
	}

	/**
	 * The database is marked DOWNLOADED_STATE_YES before the server calls, and any exception from
	 * them is only logged, so the local state stays downloaded even if the server was not told; if
	 * the first call throws, the second is skipped.
	 */
	public void confirmDownload(VideoMessage videoMessage) {
		RavidLog.v("DownloadHelper::confirmDownload - generating thumbnail for " + videoMessage.videoFilename + "");
		ThumbnailHelper t = new ThumbnailHelper();
		t.createThumbnailFile(videoMessage);

		videoMessage.downloadState = VideoMessage.DOWNLOADED_STATE_YES;
		MessageDatabaseManager.getInstance().updateMessage(videoMessage);

		try {
			ApiClient client = new ApiClient();
			client.messageReceivedSyncConfirm(videoMessage.guid);
			client.messageReceivedFileDownloaded(videoMessage.guid);
		}
		catch (Exception e) {
			RavidLog.e("Error calling messageReceivedSyncConfirm and/or messageReceivedFileDownloaded", e);
		}
	}

}
