/*
 * Sends an in-app purchase's original JSON, taken from the "purchaseOriginalJson" extra, to the
 * server with iabReport, then refreshes the startup info. If the extra is null or empty, the
 * service logs it, records a handled exception and returns before any network call. startupInfo
 * runs only after iabReport returns without throwing. Other exceptions are printed, and the END
 * log still runs.
 */
package com.syvinia.videomessenger.Services;

import android.app.IntentService;
import android.content.Intent;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SuccessOrErrorResponse;

public class IabReporterIntentService extends IntentService {
	
	public IabReporterIntentService() {
		super(IabReporterIntentService.class.getSimpleName());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		RavidLog.d("IabReporterIntentService::onHandleIntent START");
		
		try {
			
			String purchaseOriginalJson = intent.getStringExtra("purchaseOriginalJson");
			if(StringUtil.IsNullOrEmpty(purchaseOriginalJson)) {
				RavidLog.d("Can't update because purchaseOriginalJson is null");
				Exception ex = new Exception("Error in IabReportIntentService - the purchaseOriginaJson was null or empty");
				Crittercism.logHandledException(ex);
				// Returning here also skips the END log line.
				return;
			}
			
			ApiClient apiClient = new ApiClient();
			SuccessOrErrorResponse response = apiClient.iabReport(purchaseOriginalJson);
			RavidLog.d(response.toString());
			
			// Update the startup info after reporting the iab purchase
			apiClient.startupInfo(false);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		RavidLog.d("IabReporterIntentService::onHandleIntent END");
	}

}
