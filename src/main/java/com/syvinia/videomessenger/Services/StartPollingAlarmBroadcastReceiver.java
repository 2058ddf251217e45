/*
 * On any broadcast it receives, calls SystemHelper.startPollingAlarm() between a start log line
 * and an end log line.
 */
package com.syvinia.videomessenger.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.SystemHelper;

public class StartPollingAlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		RavidLog.d("StartPollingAlarmBroadcastReceiver::onReceive START");
		SystemHelper.startPollingAlarm();
		RavidLog.d("StartPollingAlarmBroadcastReceiver::onReceive END");
	}

}
