// Stand-in for the Tapjoy SDK's TapjoyNotifier, which no registry serves: answer to getTapPoints.
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
