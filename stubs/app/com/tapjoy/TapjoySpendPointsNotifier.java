// Stand-in for the Tapjoy SDK's TapjoySpendPointsNotifier, which no registry serves: answer to spendTapPoints.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
