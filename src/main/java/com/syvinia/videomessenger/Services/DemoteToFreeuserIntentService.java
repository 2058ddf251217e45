/*
 * Calls the API to demote the current account to a free user and logs the server's reply; any
 * exception is only printed, so whoever started the service gets no result back.
 */
package com.syvinia.videomessenger.Services;

import android.app.IntentService;
import android.content.Intent;

import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SuccessOrErrorResponse;

public class DemoteToFreeuserIntentService extends IntentService {

    public DemoteToFreeuserIntentService() {
        super(DemoteToFreeuserIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RavidLog.d("DemoteToFreeuserIntentService::onHandleIntent START");

        try
        {
            ApiClient apiClient = new ApiClient();
            SuccessOrErrorResponse response = apiClient.demoteToFreeuser();
            RavidLog.d(response.toString());
        }
        catch (Exception ex) {
            // Unlike the other services here, a failure is not reported to Crittercism.
            ex.printStackTrace();
        }
        RavidLog.d("DemoteToFreeuserIntentService::onHandleIntent END");
    }
}
