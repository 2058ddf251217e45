/*
 * Receives broadcasts and only writes a debug log line. It reads no intent data.
 */
package com.syvinia.videomessenger.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvinia.videomessenger.Util.RavidLog;

public class UpsellReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RavidLog.d("UpsellReceiver::onReceive");
	}

}
