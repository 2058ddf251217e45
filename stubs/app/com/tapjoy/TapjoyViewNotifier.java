// Stand-in for the Tapjoy SDK's TapjoyViewNotifier, which no registry serves: told when an offer view opens or closes.
package com.tapjoy;

public interface TapjoyViewNotifier {
	void viewWillOpen(int viewType);

	void viewDidOpen(int viewType);

	void viewWillClose(int viewType);

	void viewDidClose(int viewType);
}
