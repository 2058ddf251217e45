// Stand-in for the Tapjoy SDK's TapjoyConnect, which no registry serves: no offer wall can be reached here, so no points
// are earned; the balance is kept in memory.
package com.tapjoy;

public class TapjoyConnect {
	private static final String CURRENCY_NAME = "points";
	private static TapjoyConnect instance;
	private int balance;

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
		return instance;
	}

	/** Points are earned only on the offer wall, which is not available here, so this is never called back. */
	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
	}

	/** No offer view ever opens here, so this is never called back. */
	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
	}

	public void showOffers() {
		TapjoyLog.i("TapjoyConnect", "showOffers: the offer wall is not available here");
	}

	public synchronized void getTapPoints(TapjoyNotifier notifier) {
		// The balance is answered at once from memory, while the SDK fetches it from Tapjoy's
		// servers and can answer through getUpdatePointsFailed.
		notifier.getUpdatePoints(CURRENCY_NAME, balance);
	}

	public synchronized void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (amount > balance) {
			notifier.getSpendPointsResponseFailed("Balance too low: " + balance + " " + CURRENCY_NAME);
			return;
		}
		balance -= amount;
		notifier.getSpendPointsResponse(CURRENCY_NAME, balance);
	}

	public void enableDisplayAdAutoRefresh(boolean enable) {
	}

	public void sendShutDownEvent() {
	}
}
