/*
 * Two maps keyed by SKU that IabHelper fills during a query. addPurchase and addSkuDetails
 * overwrite any earlier entry for the same SKU, so the last one wins. The public getters return
 * null for an unknown SKU, and getAllOwnedSkus returns a new list that callers may change.
 */
package com.syvinia.videomessenger.IabUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned and the product details known after an inventory query, by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }

	List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
	void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
}
