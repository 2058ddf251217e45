/*
 * Lets the user type a coupon code, checks it case-insensitively against SystemHelper's code list,
 * and on a match grants a month pass locally and reports it through ApiClient. redeemButtonClicked
 * runs on the main thread. redeemCodeSuccess is marked @Background and the progress and alert
 * methods are marked @UiThread, so AndroidAnnotations splits the work between a worker thread and
 * the main thread. Success opens the inbox in a fresh task, while any failure shows an error and
 * closes this screen. A Localytics session follows resume and pause, and a Google Analytics
 * tracker records which result dialog was shown.
 */
package com.syvinia.videomessenger.UI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SuccessOrErrorResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;

@EActivity(R.layout.redeem_coupon_activity)
public class RedeemCouponActivity extends Activity
{

	@ViewById(R.id.redeem_coupon_code_edittext)
	EditText redeemCouponCodeEdittext;

	/**
	 * Null until showIndeterminateProgress runs; hideIndeterminateProgress relies on it being set.
	 */
	ProgressDialog indeterminateProgress = null;
	/**
	 * Keeps the last trimmed code so that showSuccessAlert can put it in the analytics event
	 * label.
	 */
	String couponCodeEntered = "";

	Tracker tracker;
	private LocalyticsSession localyticsSession;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Redeem Coupon");
		
		tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		
		// The session is opened and uploaded here and tagged once per creation. Later lifecycle
		// calls close and reopen this same instance.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		localyticsSession.upload();
		localyticsSession.tagEvent("started redeem coupon");

	}


	@Override
	protected void onResume()
	{
		super.onResume();

		localyticsSession.open();
	}


	@Override
	public void onPause()
	{
		// Every pause closes and uploads the session, and onResume reopens it, so open and close
		// stay paired across the lifecycle.
		localyticsSession.close();
		localyticsSession.upload();

		super.onPause();
	}


	@Click(R.id.redeem_apply_button)
	public void redeemButtonClicked()
	{
		// Trimming makes input such as "  abc " compare as "abc".
		couponCodeEntered = redeemCouponCodeEdittext.getText().toString().trim();
		
		// Empty or blank input gets the same error, but no analytics event is tagged and the list
		// is not checked.
		if (!StringUtil.IsNullOrEmpty(couponCodeEntered))
		{
			Map<String, String> lyticsAttributes = new HashMap<String, String>();
			lyticsAttributes.put("CodeEntered", couponCodeEntered);
			localyticsSession.tagEvent("click redeem coupon", lyticsAttributes);
			
			// Linear scan where the first match wins. If the list is empty, every code falls
			// through to the error below.
			ArrayList<String> validCouponCodes = SystemHelper.getCouponCodes();
			
			for (String code : validCouponCodes)
			{
				// Case-insensitive, so an entered "spring10" matches a listed "SPRING10".
				if (code.equalsIgnoreCase(couponCodeEntered))
				{
					redeemCodeSuccess();
					return;
				}
			}

			redeemCouponCodeEdittext.setError("Invalid Coupon Code");				
			RavidLog.d("FAILED REDEMPTION");				
			
		}
		else
		{
			redeemCouponCodeEdittext.setError("Invalid Coupon Code");
		}
		
	}


	/**
	 * Runs off the main thread. The progress and alert calls it makes are posted to the UI thread
	 * in order, so show runs before hide.
	 */
	@Background
	public void redeemCodeSuccess()
	{
		showIndeterminateProgress();
		
		// Grant the month pass locally, then report it to the server
		UpsellHelper.promoteToMonthpass(UpsellHelper.daysFromNowAsEpoch(30), 1500, 900, true);
		
		try
		{
			ApiClient myApiClient = new ApiClient();
			SuccessOrErrorResponse eventresponse = myApiClient.updateUser(null, null, UpsellHelper.monthPassID());
			
			// Success only when the response's error field is empty or parses to null. Any
			// exception, including a null response being read, takes the catch path to the error
			// alert.
			if(StringUtil.isNullOrEmptyOrParsedToNull(eventresponse.error)){
				hideIndeterminateProgress();
				showSuccessAlert();
			}else {
				hideIndeterminateProgress();
				showErrorAlert();
			}
			
		}
		catch (Exception e)
		{
			hideIndeterminateProgress();
			showErrorAlert();
		}
		
	}

	@UiThread
	public void showSuccessAlert()
	{
		try {
			// Analytics failures are swallowed, so the dialog is always shown.
			tracker.set("&cd", "Redeem Coupon activity");
			tracker.send(MapBuilder.createEvent("ui_event", "dialog_shown", "coupon_redeemed_" + couponCodeEntered, 1L).build());
		}
		catch (Exception e) {}
		
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Coupon Redeemed");
		alert.setMessage("You now have one month of Acme Premium:\n\nFaster deliver, longer messages and phone number integration.\n\nEnjoy!");
		
		// Confirming, cancelling or dismissing the dialog all lead to pushToInboxActivity.
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pushToInboxActivity();
			}
		});

		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pushToInboxActivity();
			}
		});
		
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				pushToInboxActivity();
			}
		});

		alert.show();

	}

	@UiThread
	public void pushToInboxActivity()
	{
		Intent inbox = new Intent(RedeemCouponActivity.this, InboxActivity_.class);
		// NEW_TASK together with CLEAR_TASK clears the existing task, so the inbox becomes its
		// root and Back cannot return here.
		inbox.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(inbox);
		RedeemCouponActivity.this.finish();
	}
	
	@UiThread
	public void showErrorAlert()
	{
		try {
			tracker.set("&cd", "Redeem Coupon activity");
			tracker.send(MapBuilder.createEvent("ui_event", "dialog_shown", "coupon_error", 0L).build());
		} catch (Exception e) {}
		
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Error");
		alert.setMessage("Something went wrong - please contact support@help.example to report a coupon redemption issue");
		
		// Every way out of the error dialog finishes this activity, returning to the previous
		// screen.
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RedeemCouponActivity.this.finish();
			}
		});

		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				RedeemCouponActivity.this.finish();
			}
		});
		
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				RedeemCouponActivity.this.finish();
			}
		});

		alert.show();
	}

	@UiThread
	void showIndeterminateProgress()
	{
		// Indeterminate dialog with an empty title and message, kept in the field so that
		// hideIndeterminateProgress can dismiss it.
		indeterminateProgress = ProgressDialog.show(this, "", "", true);
		indeterminateProgress.show();
	}

	@UiThread
	void hideIndeterminateProgress()
	{
		indeterminateProgress.dismiss();
	}

}
