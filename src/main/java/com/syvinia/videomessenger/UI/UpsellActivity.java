package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.syvinia.videomessenger.IabUtil.IabHelper;
import com.syvinia.videomessenger.IabUtil.IabResult;
import com.syvinia.videomessenger.IabUtil.Inventory;
import com.syvinia.videomessenger.IabUtil.Purchase;
import com.syvinia.videomessenger.IabUtil.SkuDetails;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.IabReporterIntentService;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.Typefaces;
import com.syvinia.videomessenger.Util.UpsellHelper;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * Upsell screen that sells a day pass and a monthly subscription through in-app billing. The
 * layout is bound by the annotations, so the fields below are usable only after the views are
 * injected.
 */
@EActivity(R.layout.upsell)
public class UpsellActivity extends Activity {
	
    @ViewById(R.id.upsell_better_faster_stronger)
    TextView betterFasterStronger;
    @ViewById(R.id.upsell_lead)
    TextView upsellLead;
    @ViewById(R.id.upsell_monthsub_button)
    Button monthsubButton;
    @ViewById(R.id.upsell_bullets)
    WebView upsellBullets;
	
    @StringRes(R.string.upsell_bullets)
    String upsellBulletsString;
    
	// The helper object
	IabHelper iabHelper;
	
	Tracker tracker;
	
    private LocalyticsSession localyticsSession;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tracker is looked up from a string resource. The click and back handlers only use it
		// inside try blocks.
		tracker = GoogleAnalytics.getInstance(this).getTracker(this.getString(R.string.ga_trackingId));
		// Initialize the session, then open it.  This should be done first.
        localyticsSession = new LocalyticsSession(getApplicationContext());  // Context used to access device resources.
        localyticsSession.open();
        localyticsSession.upload();
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		RavidLog.d("UpsellActivity - Creating IAB helper.");
        // The helper object
		iabHelper = new IabHelper(this, SystemHelper.b64PubKey());
	    iabHelper.enableDebugLogging(false);
	    
	    RavidLog.d("UpsellActivity - IAB Starting setup.");
	    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	    	public void onIabSetupFinished(IabResult result) {
	            RavidLog.d("  Setup finished.");

	            if (!result.isSuccess()) {
	                RavidLog.e("  **** IAB Error: Problem setting up in-app billing: " + result);
	                return;
	            }

				// IAB Setup is done. Now we can query for available products...
	            List<String> moreSkus = new ArrayList<String>();
	            moreSkus.add(UpsellHelper.dayPassID());
	            moreSkus.add(UpsellHelper.monthSub299ID());
	            
	            // onDestroy disposes the helper and nulls this field, and setup can finish after
	            // that. Without this check, the inventory query would run on a disposed helper.
	            if (iabHelper == null) { return; }
	            // if we're here, then we're connected to the IAB
	            iabHelper.queryInventoryAsync(
	        		true,  // includeDetails
	        		moreSkus,  // moreSkus (other than the purchased ones)
					initialInventoryCheckListener);
	      }
	    });
        // This reopens the session closed in onPause. onCreate has already opened it for the first
        // resume.
        localyticsSession.open();
    }
	
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    public void onPause() {
    	// The session is closed before the upload so the upload includes this visit.
    	localyticsSession.close();
        localyticsSession.upload();
        super.onPause();
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		RavidLog.d("UpsellActivity - IAB Destroying helper.");
		if (iabHelper != null) 
		{
			// An IllegalArgumentException from dispose is caught so the rest of teardown still
			// runs.
			try{
			iabHelper.dispose();
			iabHelper = null;
		}
		catch(IllegalArgumentException ex){
			ex.printStackTrace();
		}
	}
		}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// @@ GA_ANALYTICS
		try {
			// Analytics errors are swallowed so a tracking failure never affects navigation or a
			// purchase.
			tracker.set("&cd", "Upsell activity");
			tracker.send(MapBuilder.createEvent("ui_action", "button_press", "upsell_back_pressed", 1L).build());
		} catch (Exception e) {}
	}
	
	@AfterViews
	public void renderCustomUpsellInfo() {
		Typeface typeFace = Typefaces.get(getApplicationContext(), "fonts/BebasNeue.ttf");
		betterFasterStronger.setTypeface(typeFace);
		upsellLead.setTypeface(typeFace);
		// The asset base URL lets the bullet HTML refer to bundled asset files by relative path.
		upsellBullets.loadDataWithBaseURL("file:///android_asset/",  upsellBulletsString , "text/html", "utf-8", null);
	}

	
	@AfterViews
	public void setupAfterViews(){
	    // The subscription button stays disabled until the inventory check shows no active
	    // subscription.
	    monthsubButtonEnabled(false);
	      
	    // MULTIPLY tints the existing background with the opaque green instead of replacing it.
	    monthsubButton.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
	}
	
	@UiThread
	public void monthsubButtonEnabled(boolean isEnabled) {
		RavidLog.d("UpsellActivity - monthsubButtonEnabled => " + Boolean.toString(isEnabled));
	    monthsubButton.setEnabled(isEnabled);
	      
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener initialInventoryCheckListener = 
		new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				RavidLog.d("UpsellActivity - Initial inventory check finished.");
				
				// Is it a failure?
				if (result.isFailure()) {
					RavidLog.e( "  **** IAB Error: Failed to query inventory: " + result);
					return;
				}
			
				dynamicProductInfo(inventory);
		
				Purchase purchaseMonthlySub = inventory.getPurchase(UpsellHelper.monthSub299ID());
				// The button is enabled when the user has no subscription purchase, or when its
				// state is 1 or 2. A state-0 purchase keeps it disabled.
				if( purchaseMonthlySub == null || purchaseMonthlySub.getPurchaseState() == 1 || purchaseMonthlySub.getPurchaseState() == 2)//1(cancelled), 2(refunded)
				{
					monthsubButtonEnabled(true);
				}
			}
		};
	
	// User clicked the "Day Pass" button
	@Click(R.id.daypass_button)
	public void daypassButtonClicked() {
		// @@ GA_ANALYTICS
		try {
			tracker.set("&cd", "Upsell activity");
	        tracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
	                          "button_press",  // Event action (required)
	                          "upsell_day_pass",   // Event label
	                          1L).build());           // Event value
		} catch (Exception e) {}

		// launch the day pass purchase UI flow.
		// We will be notified of completion via purchaseFinishedListener
		iabHelper.launchPurchaseFlow(this, UpsellHelper.dayPassID(), 808220, 
				purchaseFinishedListener, AuthHelper.getUserEmail());
	}
	
    // User clicked the monthly subscription button!
    @Click(R.id.upsell_monthsub_button)
	public void monthsubButtonClicked() {
    	// @@ GA_ANALYTICS
    	try {
	        tracker.set("&cd", "Upsell activity");
	        tracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
	        		  "button_press",  // Event action (required)
	        		  "upsell_month_sub",   // Event label
	        		  1L).build());           // Event value
    	} catch (Exception e) {}
	    iabHelper.launchSubscriptionPurchaseFlow(this, UpsellHelper.monthSub299ID(), 808220, 
			  				   purchaseFinishedListener, AuthHelper.getUserEmail());
	      
	}
    
	// Callback for when a purchase is finished. We branch into one of the following flows:
	//	  User just bought a monthly subscription -> report to API
	//	  User just bought the day pass or month pass -> process it as inventory and consume it,
	//      because consumption is required for repeat/future purchases of a consumable item.
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener
		 = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    	RavidLog.d("UpsellActivity - Purchase finished: " + result + ", purchase: " + purchase);
		
		    // even if the IabUtil helper is disposed, we want to process it so...
		    monthsubButtonEnabled(false);
		    
		    if (result.isFailure()) {
		       RavidLog.e("UpsellActivity - IAB Error purchasing: " + result);
		       return;
		    }
		    else {
			    RavidLog.d("UpsellActivity - IAB Purchase successful.");
			      
			    // The SKU checks are independent ifs. Only a state-0 subscription is recorded,
			    // reported and followed by navigation.
			    if(purchase.getSku().equals(UpsellHelper.monthSub299ID())) { 
			    	// check monthlysub status, and do nothing if already "cancelled", or "refunded"
			    	if(purchase.getPurchaseState() == 0)//0: purchased(success), 1: cancelled, 2: refunded
			    	{
				    	// MONTHLY initiated a subscription purchase
				    	RavidLog.d("User JUST BOUGHT MONTHLY subscription ");
				    	
				    	// now update our current state to the user's paid state
						UpsellHelper.processSubscription(purchase.getSku());
						
						RavidLog.d("InboxActivity - AFTER PROCESS SUBSCRIPTION:");
						UpsellHelper.debugLogCurrentState();
						
						RavidLog.d("  ... now report SUBSCRIPTION to the API server");
				        Intent intent = new Intent(UpsellActivity.this, IabReporterIntentService.class);
				        // The reporting service receives the purchase's raw JSON under this key.
				        // Consumed passes send it the same way.
				        intent.putExtra("purchaseOriginalJson", purchase.getOriginalJson());
						startService(intent);
						
				        pushToPostUpsell();
			    	}
			    	else
			    	{
			    		RavidLog.d("MONTHLY subscription purchase state is " + purchase.getPurchaseState());
			    	}
			    }
			    else {
			    	RavidLog.d("User DOES NOT HAVE MONTHLY subscription : " + purchase.getSku());
			    }
			      
			    if(purchase.getSku().equals(UpsellHelper.dayPassID())) { 
			    	RavidLog.d("UpsellActivity - IAB User just bought the DAYPASS, so I'll process inventory & consume it");
			    	
			    	// now update our current state to the user's actual purchase
			    	UpsellHelper.processInventory(UpsellHelper.dayPassID());
			    	RavidLog.d("UpsellActivity - AFTER PROCESS INVENTORY:");
			    	UpsellHelper.debugLogCurrentState();
			    	
			    	// The day pass is consumed so it can be bought again. Reporting and navigation
			    	// wait for the consume callback, not this one.
			    	iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			    }
			    
			    // The month pass follows the same consume path as the day pass.
			    if(purchase.getSku().equals(UpsellHelper.monthPassID())) { 
			    	RavidLog.d("UpsellActivity - IAB User just bought the MONTHLYSUB, so I'll process inventory & consume it");
			    	
			    	// now update our current state to the user's actual purchase
			    	UpsellHelper.processInventory(UpsellHelper.monthPassID());
			    	RavidLog.d("UpsellActivity - AFTER PROCESS INVENTORY:");
			    	UpsellHelper.debugLogCurrentState();

			        iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			    }
		    }
	    }
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
	 		new IabHelper.OnConsumeFinishedListener() {
	     public void onConsumeFinished(Purchase purchase, IabResult result) {
	        RavidLog.d("UpsellActivity - IAB Consumption finished. Purchase: " + purchase + ", result: " + result);
	
	        // even if the IabUtil helper is disposed, we want to process it so...
	
	        if (result.isSuccess()) {
	            // successfully consumed, so report the purchase and move on
		        RavidLog.d("  ... now report to the API server");
		        Intent intent = new Intent(UpsellActivity.this, IabReporterIntentService.class);
		        intent.putExtra("purchaseOriginalJson", purchase.getOriginalJson());
					startService(intent);
		        
	           RavidLog.d("UpsellActivity - IAB Consumption successful.");
	           
	           // Navigation happens only after a successful consume. On failure the user stays
	           // here and the error is logged remotely.
	           pushToPostUpsell();
	        }
	        else {
	            RavidLog.e("UpsellActivity - IAB Error while consuming: " + result);

	            // The remotely logged message carries the billing result and the user's email.
	            Exception ex = new Exception("UpsellActivity - IAB Error while consuming: " + result + ".  User email: " + AuthHelper.getUserEmail());
	            Crittercism.logHandledException(ex);
	
	        }
	        RavidLog.d("UpsellActivity - IAB End consumption flow.");
	    }
	};
	
	/**
	 * This runs on the UI thread because billing callbacks call it. finish removes this screen, so
	 * Back does not return to the upsell.
	 */
	@UiThread
    public void pushToPostUpsell(){
    	Intent intent = new Intent(this, PostUpsellActivity_.class);
		intent.putExtra("message_was_drafted", getIntent().getBooleanExtra("message_was_drafted", false));
		startActivity(intent);
		finish();
	}
	
	/**
	 * The price and description are only logged. The button label comes from a fixed string
	 * resource whenever subscription details exist.
	 */
	@UiThread
    public void dynamicProductInfo(Inventory inventory){
		// RETRIEVE MONTHLY SUB DETAILS
	    if(inventory.hasDetails(UpsellHelper.monthSub299ID())){
	        SkuDetails monthSubSkuDetails = inventory.getSkuDetails(UpsellHelper.monthSub299ID());
	        RavidLog.v("monthSubSkuDetails :"+ monthSubSkuDetails.getDescription());
	        RavidLog.v("monthSubSkuDetails :"+ monthSubSkuDetails.getPrice());
	        
	        RavidLog.d("test set -> " + SystemHelper.getTestSet());
	        
	        monthsubButton.setText(getString(R.string.upsell_monthsub_button_testset_c));
	    }
	      
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    RavidLog.d("UpsellActivity - IAB onActivityResult (" + requestCode + "," + resultCode + "," + data + ")");
		    // Results the billing helper does not claim are passed to the default handling.
		    if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
		        super.onActivityResult(requestCode, resultCode, data);
		    }
		    else {
		        RavidLog.d("UpsellActivity - IAB onActivityResult handled by IABUtil.");
		    }

	}
	
}
