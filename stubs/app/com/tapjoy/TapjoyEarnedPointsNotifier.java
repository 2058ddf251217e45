// Stand-in for the Tapjoy SDK's TapjoyEarnedPointsNotifier, which no registry serves: told of points earned on the offer wall.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
