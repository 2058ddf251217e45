/*
 * Handles DownloadManager completion broadcasts for video messages. The broadcast's download id is
 * matched to the message whose downloadManagerId DownloadFileIntentService saved when it enqueued
 * the request; messages already marked downloaded are skipped, and DownloadManager is then queried
 * for the final status. Success hands the message to DownloadHelper.confirmDownload and may show a
 * new-message notification, while failure marks the message not downloaded, saves it and tells the
 * server. confirmDownload and downloadError are @Background, and DownloadCompleteReceiver_ runs
 * them on BackgroundExecutor.
 */
package com.syvinia.videomessenger.Services;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.Util.DownloadHelper;
import com.syvinia.videomessenger.Util.NotificationHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.WebServices.ApiClient;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EReceiver;

@EReceiver
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RavidLog.d("DownloadCompleteReceiver::onReceive with intent.getAction = " + intent.getAction());
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            DownloadManager dm = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
            // A missing extra gives id 0, which is then looked up like any other id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            RavidLog.d("  downloadId = " + downloadId);
            VideoMessage videoMessage = MessageDatabaseManager.getInstance().getMessageWithDownloadManagerId(downloadId);
            if (videoMessage == null){
                RavidLog.d("  No download with id " + downloadId + " found. Returning.");
                return;
            }
            // download state 1 = success
            if (videoMessage.downloadState == VideoMessage.DOWNLOADED_STATE_YES) {
                // Without this early return, a second broadcast for a confirmed download would
                // confirm it again.
                RavidLog.d("Download with id " + downloadId + " already successful. Returning.");
                return;                
            }
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = dm.query(query);
            // moveToFirst is false when DownloadManager has no row for the id, for example after
            // the download was removed; then nothing is updated and the cursor is only closed.
            if (c.moveToFirst() && c.getCount() != 0) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                RavidLog.d("    Download Status = " + status);

                // Paused, pending and running statuses only log, leaving the message unchanged.
                switch(status)
                {
                    case DownloadManager.STATUS_PAUSED:
                        RavidLog.d("Download for video " + videoMessage.guid + " is currently paused.");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        RavidLog.d("Download for video " + videoMessage.guid + " is current pending.");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        RavidLog.d("Download for video " + videoMessage.guid + " is running.");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // In DownloadCompleteReceiver_ this returns at once and confirmation
                        // continues on a background thread, so the notification check below does
                        // not wait for it.
                        confirmDownload(videoMessage);
                        // manual notification instead of download manager
                        boolean showNotificationAfterDownload = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_notify_after_download", true);
                        // A missing preference counts as true, so the notification is shown by
                        // default.
                        if (showNotificationAfterDownload)
                            NotificationHelper.showNewMessageAlert(context, videoMessage.sender);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        // getErrorReason reads the cursor here, before the close below; the
                        // background call receives only the resulting string.
                        downloadError(videoMessage, context, getErrorReason(c));
                        break;
                    default:
                        Exception ex = new Exception("unknown state of download in DownloadManager.  Message guid : " + videoMessage.guid);
                        ex.printStackTrace();
                        Crittercism.logHandledException(ex);
                }
            }
            // Reached whether or not the query returned a row, so an empty result is closed too.
            c.close();
        }
    }

    /**
     * Turns the cursor's COLUMN_REASON value into a label for logging. Named DownloadManager error
     * codes map to their constant names, and any other value is reported to Crittercism as unknown
     * and leaves the label empty.
     */
    public String getErrorReason(Cursor cursor) {
        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        int reason = cursor.getInt(columnReason);
        String failedReason = "";
        switch(reason){
            case DownloadManager.ERROR_CANNOT_RESUME:
                failedReason = "ERROR_CANNOT_RESUME";
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                failedReason = "ERROR_DEVICE_NOT_FOUND";
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                failedReason = "ERROR_FILE_ALREADY_EXISTS";
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                failedReason = "ERROR_FILE_ERROR";
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                failedReason = "ERROR_HTTP_DATA_ERROR";
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                failedReason = "ERROR_INSUFFICIENT_SPACE";
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                failedReason = "ERROR_TOO_MANY_REDIRECTS";
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                failedReason = "ERROR_UNHANDLED_HTTP_CODE";
                break;
            case DownloadManager.ERROR_UNKNOWN:
                failedReason = "ERROR_UNKNOWN";
                break;
            default:
                Exception ex = new Exception("unknown ERROR in DownloadManager: " + reason);
                ex.printStackTrace();
                Crittercism.logHandledException(ex);
        }
        // Values below 1000 get the code appended: 404 matches no case, so it is logged as unknown
        // and the result is " HTTP status: 404".
        if (reason < 1000) {
            failedReason = failedReason + " HTTP status: " +  reason;
        }
        return failedReason;
    }

    @Background // so that DownloadHelper.confirmDownload runs on a non-UI thread
    public void confirmDownload(VideoMessage videoMessage) {
        DownloadHelper downloadHelper = new DownloadHelper();
        downloadHelper.confirmDownload(videoMessage);
    }

    @Background // so that networking is done on a non-UI thread
    public void downloadError(VideoMessage videoMessage, Context context, String failureReason) {
        RavidLog.d("    Error downloading. Reason: " + failureReason);
        // download state 0 = error / not downloaded
        videoMessage.downloadState = VideoMessage.DOWNLOADED_STATE_NO;
        // The state is saved locally first, so it is recorded even if the server call below fails.
        MessageDatabaseManager.getInstance().updateMessage(videoMessage);
        try {
            ApiClient apiClient = new ApiClient();
            apiClient.messageReceivedFileDownloadedError(videoMessage.guid);
        } catch (Exception e) {
            // A failed server notification is only logged; the local state change above stands.
            RavidLog.e("error calling messageReceivedFileDownloadedError", e);
        }
    }

}
