/*
 * Handles push callbacks from the GCM client library. Registration starts UpdateGCMIntentService.
 * Each incoming push starts GetReceivedMessagesIntentService and, when the push carries a vmr_id,
 * reports receipt of that message to the server on a background task. onUnregistered,
 * onDeletedMessages and onError only log, and onRecoverableError keeps the base class's decision.
 */
package com.syvinia.videomessenger;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.syvinia.videomessenger.Services.GetReceivedMessagesIntentService;
import com.syvinia.videomessenger.Services.UpdateGCMIntentService;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.WebServices.ApiClient;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String WAKELOCK_KEY = "GCM_LIB";
    /**
     * Static, so a single wake lock is created once and shared by every onMessage call.
     */
    private static PowerManager.WakeLock mWakeLock;

    public GCMIntentService() {
        // The base class receives the sender ID it registers with.
        super("GCM_SENDER_ID_PLACEHOLDER");
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        RavidLog.d("GCMIntentService::onRegistered - Device registered: regId = " + regId);
        RavidLog.d("                                 regId.length = " + regId.length());
        // The registration id is logged but not put in this intent.
        Intent registerSenderIntent = new Intent(context, UpdateGCMIntentService.class);
        context.startService(registerSenderIntent);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        RavidLog.d("GCMIntentService::onUnregistered - Device unregistered");
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            RavidLog.d("Ignoring unregister callback");
        }
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
        RavidLog.d("GCMIntentService::onMessage - Received message");

        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(
                    Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }

        // Held only while the service is started and the task launched; both run asynchronously,
        // so the lock is released before their work finishes.
        mWakeLock.acquire();
        try {
            RavidLog.d("GCMIntentService::onMessage - handleMessage");
            Intent getMessagesIntent = new Intent(context, GetReceivedMessagesIntentService.class);
            context.startService(getMessagesIntent);

            // Reads the push's extras directly; a missing or empty vmr_id skips the receipt call.
            String vmr_id = intent.getExtras().getString("vmr_id");
            RavidLog.d("vmr_id: " + vmr_id);
            if (!StringUtil.IsNullOrEmpty(vmr_id)) {
                new CallGCMReceived().execute(vmr_id);
            }

            RavidLog.d("GCMIntentService::onMessage - DONE with handleMessage");
        } finally {
            mWakeLock.release();
        }
    }
        
    @Override
    protected void onDeletedMessages(Context context, int total) {
        RavidLog.d("GCMIntentService::onDeleteMessages - Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        RavidLog.d("GCMIntentService::onError - Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        RavidLog.d("GCMIntentService::onRecoverableError - Received recoverable error: " + errorId);
        // Returns the base class's answer unchanged.
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * Sends only the first id passed to execute; errors are logged and dropped.
     */
    private class CallGCMReceived extends AsyncTask<String, String, Void> {
        @Override
        protected Void doInBackground(String... vmr_ids) {
            try {
                ApiClient apiClient = new ApiClient();
                apiClient.messageReceivedGCMReceived(vmr_ids[0]);
            } catch (Exception ex) {
                RavidLog.e("Error calling messageReceivedGCMReceived", ex);
            }
            return null;
        }
    }
}
