/*
 * Stand-in for Google Play's in-app billing service, which cannot be had here. It answers unpaid:
 * it holds no purchases unless a test's own call adds one, knows no product details, and a
 * purchase attempt ends as cancelled by the user unless a test's own call queued a purchase for
 * that product.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BillingServiceStandIn {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	// Held purchases, each {item type, purchase JSON, signature}.
	private static final List<String[]> purchases = new ArrayList<String[]>();

	public static synchronized void addPurchaseForTest(String itemType, String purchaseJson, String signature) {
		purchases.add(new String[] { itemType, purchaseJson, signature });
	}

	// Purchases queued for a product's next buy, each {purchase JSON, signature}, by SKU.
	private static final Map<String, String[]> queued = new HashMap<String, String[]>();

	public static synchronized void queuePurchaseForTest(String sku, String purchaseJson, String signature) {
		queued.put(sku, new String[] { purchaseJson, signature });
	}

	public static synchronized void clearForTest() {
		purchases.clear();
		queued.clear();
	}

	public static int isBillingSupported(String itemType) {
		// Every item type counts as supported here, while Play answers other codes when billing is
		// unavailable or the type is not supported.
		return RESULT_OK;
	}

	/** The held purchases of the given type, each {purchase JSON, signature}. */
	public static synchronized List<String[]> getPurchases(String itemType) {
		List<String[]> result = new ArrayList<String[]>();
		for (String[] p : purchases) {
			if (p[0].equals(itemType)) result.add(new String[] { p[1], p[2] });
		}
		return result;
	}

	/** Product details come from Play's catalogue, which is out of reach: none are known. */
	public static List<String> getSkuDetails(String itemType, List<String> skus) {
		return new ArrayList<String>();
	}

	/**
	 * There is no purchase screen here: a purchase a test queued for the product is bought and held,
	 * and answered {purchase JSON, signature}; otherwise null, cancelled by the user.
	 */
	public static synchronized String[] buy(String sku, String itemType, String developerPayload) {
		String[] bought = queued.remove(sku);
		if (bought != null) purchases.add(new String[] { itemType, bought[0], bought[1] });
		return bought;
	}

	/** Consumes (removes) the held purchase with the given token. */
	public static synchronized int consumePurchase(String purchaseToken) throws JSONException {
		for (Iterator<String[]> it = purchases.iterator(); it.hasNext();) {
			JSONObject o = new JSONObject(it.next()[1]);
			if (o.optString("token", o.optString("purchaseToken")).equals(purchaseToken)) {
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
