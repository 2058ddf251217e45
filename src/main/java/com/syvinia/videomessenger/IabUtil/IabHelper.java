/*
 * Wraps BillingServiceStandIn in the listener-based billing API. startSetup checks in-app support,
 * queryInventoryAsync fills an Inventory on a new thread, the purchase flows buy and verify on the
 * caller's thread, and consumeAsync consumes on a new thread. Results are wrapped in IabResult
 * and, except in the purchase flow, posted to the main looper through mHandler. Every purchase the
 * service reports must pass verifyPurchase against mSignatureBase64; the first failure ends an
 * inventory query.
 */
package com.syvinia.videomessenger.IabUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.syvinia.videomessenger.Util.RavidLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing helper. Google Play's billing service is asked through BillingServiceStandIn
 * instead of being bound; listeners are called on the main thread. Purchases whose signature does
 * not verify against the app's public key are not accepted.
 */
public class IabHelper {
	/**
	 * 0 and 1 are the service response codes checked here; the negative codes are produced by this
	 * class itself, for unparsable JSON and failed signatures.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Base64 X.509 public key, parsed anew on every verifyPurchase call.
	 */
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Bound to the main looper, so callbacks posted through it run on the UI thread whichever
	 * thread posts them.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) RavidLog.d("IabHelper: " + msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The support check runs on the caller's thread; only the listener call is posted, so even
		// when called on the main thread the listener runs after startSetup returns.
		final int response = BillingServiceStandIn.isBillingSupported(ITEM_TYPE_INAPP);
		logDebug("Billing support response: " + response);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing support."));
			}
		});
	}

	public void dispose() {
		// Nothing is bound to the stand-in, so there is no connection to release.
		logDebug("Disposing.");
	}

	/**
	 * moreSkus is read only when querySkuDetails is true and must then be non-null, since
	 * addAll(null) throws. The listener gets inv even on failure, holding whatever purchases were
	 * added before the failing one.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv, ITEM_TYPE_INAPP);
					// Subscriptions are queried only if every in-app purchase verified.
					if (response == BILLING_RESPONSE_RESULT_OK) response = queryPurchases(inv, ITEM_TYPE_SUBS);
					// SKU detail lookups report no code, so the result below depends on the
					// purchase queries alone.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						querySkuDetails(inv, ITEM_TYPE_INAPP, moreSkus);
						querySkuDetails(inv, ITEM_TYPE_SUBS, moreSkus);
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Each entry is a pair: index 0 is the purchase JSON that was signed, index 1 its Base64
	 * signature. Purchases before a failing one stay in inv.
	 */
	int queryPurchases(Inventory inv, String itemType) throws JSONException {
		for (String[] p : BillingServiceStandIn.getPurchases(itemType)) {
			if (!verifyPurchase(p[0], p[1])) {
				logDebug("Purchase signature verification FAILED: " + p[0]);
				return IABHELPER_VERIFICATION_FAILED;
			}
			inv.addPurchase(new Purchase(p[0]));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	void querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws JSONException {
		// getAllOwnedSkus returns a copy, so adding moreSkus leaves the inventory's map untouched.
		// Owned SKUs of both item types are sent with each type.
		List<String> skus = inv.getAllOwnedSkus();
		skus.addAll(moreSkus);
		for (String json : BillingServiceStandIn.getSkuDetails(itemType, skus)) {
			inv.addSkuDetails(new SkuDetails(json));
		}
	}

	/** Checks the service's SHA1withRSA signature of the purchase JSON against the app's public key. */
	boolean verifyPurchase(String signedData, String signature) {
		// Any failure, such as a bad key encoding, an unknown algorithm or malformed signature
		// Base64, is caught and counts as not verified, so the purchase is rejected.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The bytes are taken in the platform default charset and must equal the bytes that
			// were signed.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * The stand-in opens no purchase screen: its answer ends the flow here. A bought purchase goes to
	 * the listener once its signature verifies against the key, as in queryPurchases.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// bought is null when the user cancels; otherwise it is {purchase JSON, signature}, as in
		// queryPurchases.
		String[] bought = BillingServiceStandIn.buy(sku, itemType, extraData);
		logDebug("Purchase of " + sku + " answered " + (bought == null ? "cancelled" : bought[0]));
		IabResult result;
		Purchase purchase = null;
		if (bought == null) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (!verifyPurchase(bought[0], bought[1])) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
		} else {
			try {
				purchase = new Purchase(bought[0]);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		// Called synchronously on the caller's thread before this method returns, unlike the
		// posted callbacks elsewhere; purchase is null on every failure. act and requestCode are
		// not read.
		listener.onIabPurchaseFinished(result, purchase);
	}

	/** No purchase screen is ever started (see launchPurchaseFlow), so no activity result is ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The service's code goes straight into IabResult, so any nonzero code counts
					// as failure.
					int response = BillingServiceStandIn.consumePurchase(purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON while consuming " + purchase.getSku());
				}
				final IabResult finalResult = result;
				// A null listener means consuming without a callback; the result is dropped.
				if (listener != null) mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
}
