/*
 * Parses the purchase JSON once in the constructor and keeps the raw text alongside the parsed
 * fields. Missing fields do not throw: optString gives an empty string and optInt 0. Only JSON
 * that cannot be parsed throws JSONException.
 */
package com.syvinia.videomessenger.IabUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON, of which the SKU, the state (0 purchased,
 * 1 cancelled, 2 refunded) and the token are read.
 */
public class Purchase {
	String mOriginalJson;
	String mSku;
	int mPurchaseState;
	String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		// A missing purchaseState reads as 0, the purchased state.
		mPurchaseState = o.optInt("purchaseState");
		// Prefers "token" and falls back to "purchaseToken"; with neither the token is empty,
		// which consumeAsync still sends.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() { return mSku; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }

	public String toString() {
		return "Purchase:" + mOriginalJson;
	}
}
