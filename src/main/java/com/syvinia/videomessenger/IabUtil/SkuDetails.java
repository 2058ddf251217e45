/*
 * Reads productId, price and description from the service's JSON. Absent fields become empty
 * strings, and only JSON that cannot be parsed throws JSONException. The price is kept as text
 * exactly as given, not parsed into a number.
 */
package com.syvinia.videomessenger.IabUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them (JSON with productId, price, description).
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getDescription() { return mDescription; }
}
