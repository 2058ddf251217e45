/*
 * Reads this app's GCM registration id and sends it to the server with updateDevice.
 */
package com.syvinia.videomessenger.Services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.WebServices.ApiClient;

public class UpdateGCMIntentService extends IntentService {

	public UpdateGCMIntentService() {
		super("UpdateGCMIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		RavidLog.d("START update sender GCM");
		
		try {
			
			String gcm_id = GCMRegistrar.getRegistrationId(this);
			
			// A null or empty id returns before any network call and skips the END log line.
			if(StringUtil.IsNullOrEmpty(gcm_id)) {
				RavidLog.d("Can't update sender because gcm_id is null");
				return;
			}
			
			ApiClient apiClient = new ApiClient();
			apiClient.updateDevice(gcm_id);
			
		} catch(Exception ex) {
			// After an exception, the END log line below still runs.
			ex.printStackTrace();
		}
		
		RavidLog.d("END update sender");
	}
}
