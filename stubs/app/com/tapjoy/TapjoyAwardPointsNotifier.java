// Stand-in for the Tapjoy SDK's TapjoyAwardPointsNotifier, which no registry serves: the answer to an award of points.
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {
	void getAwardPointsResponse(String currencyName, int pointTotal);

	void getAwardPointsResponseFailed(String error);
}
