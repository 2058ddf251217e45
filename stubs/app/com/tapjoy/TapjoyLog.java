// Stand-in for the Tapjoy SDK's TapjoyLog, which no registry serves: writes to the platform log.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}
