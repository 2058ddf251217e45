/*
 * Shows the user's Tapjoy point balance and lets them spend points on a day pass or month pass.
 * Every Tapjoy callback (balance, spend, award, earned) writes displayText, sets update_text and
 * calls updateResultsInUi, which applies the pending text and button states on the main thread.
 * Redeeming has two steps. A button click asks Tapjoy to spend the cost and records redeemTag; the
 * successful spend callback then runs redeemTokens in the background, which upgrades the user
 * locally, sends the pass id to the server, and shows either the unlocked dialog or the error
 * alert. onResume clears redeemTag and asks Tapjoy for the balance again.
 */
package com.syvinia.videomessenger.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.Util.CompatibilityHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.UpsellHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SuccessOrErrorResponse;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;

@EActivity(R.layout.earn_rewards)
public class EarnRewardsActivity extends SherlockFragmentActivity  implements TapjoyNotifier, TapjoySpendPointsNotifier,  TapjoyAwardPointsNotifier, TapjoyEarnedPointsNotifier {
	public static final String TAG = "TAPJOY ";
	
	/**
	 * Text waiting to go into pointsTextView; update_text marks it as pending, so
	 * updateResultsInUi writes it once and then clears the flag.
	 */
	String displayText = "";
	boolean update_text = false;
	/**
	 * Set by earnedTapPoints so that the next getUpdatePoints appends the new total below the
	 * earned message instead of replacing it.
	 */
	boolean earnedPoints = false;
	/**
	 * When true, updateResultsInUi puts adView into adLinearLayout and clears the flag.
	 */
	boolean update_display_ad = false;
	
	LinearLayout adLinearLayout;
	
	/**
	 * Injected views are null until the layout is set, which is why updateResultsInUi checks
	 * pointsTextView before writing to it.
	 */
	@ViewById(R.id.points_text_view)
	TextView pointsTextView;
	
	@ViewById(R.id.tapjoy_sdk_version_view)
	TextView tapjoySDKVersionView;
	
	@ViewById(R.id.redeem_daypass_button)
	Button redeemDaypassButton;
	
	@ViewById(R.id.redeem_monthpass_button)
	Button redeemMonthpassButton;
	
	@ViewById(R.id.show_offers_button)
	Button showOffersButton;

	/**
	 * Prices of the passes: passed to spendTapPoints and compared with point_total to decide which
	 * redeem buttons to enable.
	 */
	private static final int DAYPASS_TOKEN_COST = 100;
	private static final int MONTHPASS_TOKEN_COST = 300;
	
	ProgressDialog indeterminateProgress = null;

    private static final String DAYPASS_REDEEM_TAG = "daypass_redeem";
    private static final String MONTHPASS_REDEEM_TAG = "monthpass_redeem";
    
    /**
     * The pass the pending spend is for, compared case-insensitively in redeemTokens and
     * showUnlockedDialog. onResume resets it to empty, so neither tag matches until a button is
     * clicked.
     */
    String redeemTag;
    
	/**
	 * Last balance reported by getUpdatePoints, the only callback that stores it.
	 */
	int point_total;
	
	String currency_name;
	
	View adView;
	
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GoogleAnalytics ga = GoogleAnalytics.getInstance(RavidApplication.getContext());
		// Kept for the analytics events sent when the unlocked dialog appears.
		tracker = ga.getDefaultTracker();
		
		// register for Tapjoy point and view callbacks
	    TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
	    
	    // This notifier only logs open and close events, naming each view type through
	    // getViewName.
	    TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(new TapjoyViewNotifier() {
			public void viewWillOpen(int viewType) {
	    		TapjoyLog.i(TAG, "viewWillOpen: " + getViewName(viewType));
	    	}
	    	
	    	public void viewWillClose(int viewType) {
	    		TapjoyLog.i(TAG, "viewWillClose: " + getViewName(viewType));
	    	}
	    	
	    	public void viewDidOpen(int viewType) {
	    		TapjoyLog.i(TAG, "viewDidOpen: " + getViewName(viewType));
	    	}
	    	
	    	public void viewDidClose(int viewType) {
	    		TapjoyLog.i(TAG, "viewDidClose: " + getViewName(viewType));
	    	}
	    });
	}

    @AfterViews
    public void showTJSDKInfo() {
    }

    @AfterViews
    public void colorButtons() {
        // MULTIPLY tints the existing button background with the given ARGB colour rather than
        // replacing the drawable.
        showOffersButton.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
        redeemDaypassButton.getBackground().setColorFilter(0xFF33B5E5, PorterDuff.Mode.MULTIPLY);
        redeemMonthpassButton.getBackground().setColorFilter(0xFF33B5E5, PorterDuff.Mode.MULTIPLY);
    }

    @Click(R.id.show_offers_button)
    public void showOffers() {
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }

    @Click(R.id.redeem_daypass_button)
    public void redeemDaypass() {
		// The tag is recorded right after the request; getSpendPointsResponse reaches
		// redeemTokens, which reads it to choose the pass to grant.
		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(DAYPASS_TOKEN_COST, this);
		redeemTag = DAYPASS_REDEEM_TAG;
    }

    @Click(R.id.redeem_monthpass_button)
    public void redeemMonthpass() {
		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(MONTHPASS_TOKEN_COST, this);
		redeemTag = MONTHPASS_REDEEM_TAG;
    }

    @Click(R.id.information_button)
    public void goToUpsell() {
        UpsellActivity_.intent(this).start();
    }

	protected void onDestroy() {
	    // Sends Tapjoy's shutdown event when the screen is destroyed.
	    TapjoyConnect.getTapjoyConnectInstance().sendShutDownEvent();
	    super.onDestroy();
	}
	
	Tracker tracker;

	protected void onResume() {
	    super.onResume();
	    // Fetches the balance every time the screen comes back to the foreground; the answer
	    // arrives in getUpdatePoints or getUpdatePointsFailed.
	    TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	    redeemTag = "";
	}
	
	protected void onPause() {
	   super.onPause();
	   
	   // Stops display ad auto-refresh while the screen is not visible.
	   TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
	}
	
	@UiThread
	public void updateResultsInUi() {
		if (update_display_ad)
		{
			adLinearLayout.removeAllViews();
			adLinearLayout.addView(adView);
			update_display_ad = false;
		}
		
    	if (pointsTextView != null && update_text)
    	{
    		pointsTextView.setText(displayText);
    		update_text = false;
    	}
	
    	// This method only ever enables the buttons. With point_total 150, only the day pass
    	// button turns on, because 150 > 100 but 150 is not > 300.
    	if (point_total > DAYPASS_TOKEN_COST) {
    	    redeemDaypassButton.setEnabled(true);
    	}

    	if (point_total > MONTHPASS_TOKEN_COST) {
    	    redeemMonthpassButton.setEnabled(true);
    	}
	}
	
	/**
	 * Balance callback for getTapPoints. It stores the currency and total, then builds the display
	 * text.
	 */
	public void getUpdatePoints(String currencyName, int pointTotal) {
		RavidLog.d(TAG + " currencyName: " + currencyName);
		RavidLog.d(TAG + " pointTotal: " + pointTotal);
		
		currency_name = currencyName;
		point_total = pointTotal;
		
		update_text = true;
		// After an earn notice such as "You've just earned 20 Ravid Tokens!", the total goes on a
		// new line beneath it. The flag is cleared so that later refreshes replace the text.
		if (earnedPoints) {
			displayText = displayText + "\n" + currencyName + ": " + pointTotal;
			earnedPoints = false;
		}
		else
			displayText = currencyName + ": " + pointTotal;
		
		updateResultsInUi();
	}
	
	public void getUpdatePointsFailed(String error) {
		RavidLog.d(TAG + " getTapPoints error: " + error);
		update_text = true;
		displayText = "Unable to retrieve tap points from server.";
		updateResultsInUi();
	}
	
	/**
	 * Called when spendTapPoints succeeds. It shows the new balance and then starts the redemption
	 * of the pass named by redeemTag.
	 */
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		RavidLog.d(TAG + " currencyName: " + currencyName);
		RavidLog.d(TAG + " pointTotal: " + pointTotal);

	    update_text = true;
	    displayText = currencyName + ": " + pointTotal;
	    updateResultsInUi();

		redeemTokens();
	}

	@Background
    public void redeemTokens() {
        String luid = null;
        SuccessOrErrorResponse response = null;

        showIndeterminateProgress();

        // The pass is granted locally first, expiring one or thirty days from now, before the
        // server update is attempted.
        if (redeemTag.equalsIgnoreCase(DAYPASS_REDEEM_TAG)) {
            long expire_at = UpsellHelper.daysFromNowAsEpoch(1);
            UpsellHelper.promoteToDaypass(expire_at, 1500, 900, true);
        }

        if (redeemTag.equalsIgnoreCase(MONTHPASS_REDEEM_TAG)) {
            long expire_at = UpsellHelper.daysFromNowAsEpoch(30);
            UpsellHelper.promoteToMonthpass(expire_at, 1500, 900, true);
        }

        // Any exception thrown here hides the progress dialog and shows the error alert, which
        // closes the screen.
        try {
            ApiClient apiClient = new ApiClient();

            if (redeemTag.equalsIgnoreCase(DAYPASS_REDEEM_TAG)) {
                luid = UpsellHelper.dayPassID();
                response = apiClient.updateUser(null, null, luid);
            }

            if (redeemTag.equalsIgnoreCase(MONTHPASS_REDEEM_TAG)) {
                luid = UpsellHelper.monthPassID();
                response = apiClient.updateUser(null, null, luid);
            }

            // The update counts as a success when StringUtil reports the response's error field as
            // null or empty.
            if (StringUtil.isNullOrEmptyOrParsedToNull(response.error)) {
                hideIndeterminateProgress();
                showUnlockedDialog();
            } else {
                hideIndeterminateProgress();
                showErrorAlert();
            }
        }
        catch(Exception e) {
            hideIndeterminateProgress();
            showErrorAlert();
        }
    }

    /**
     * A failed spend only shows the error text; no redemption is started.
     */
    public void getSpendPointsResponseFailed(String error) {
		RavidLog.d(TAG + " spendTapPoints error: " + error);
		update_text = true;
		displayText = "Spend Ravid Tokens: " + error;
		updateResultsInUi();
	}

	public void getAwardPointsResponse(String currencyName, int pointTotal) {
		update_text = true;
		
		displayText = currencyName + ": " + pointTotal;
		updateResultsInUi();
	}
	
	public void getAwardPointsResponseFailed(String error) {
		update_text = true;
		displayText = "Award Points: " + error;
		updateResultsInUi();
	}
	
	/**
	 * Sets earnedPoints so that the next balance callback appends the total under this message.
	 */
	public void earnedTapPoints(int amount) {
		earnedPoints = true;
		
		update_text = true;
		displayText = "You've just earned " + amount + " Ravid Tokens!";
		updateResultsInUi();
	}
	
	/**
	 * Shrinks a WebView ad that is wider than adWidth by zooming its page to the width ratio as a
	 * percentage and resizing the view to keep its aspect ratio. Ads no wider than adWidth are
	 * returned unchanged. The view must be a WebView whenever scaling applies, because it is cast.
	 */
	public static View scaleDisplayAd(View adView, int adWidth) {
		int origWidth = adView.getLayoutParams().width;
		int origHeight = adView.getLayoutParams().height;
		
		if (origWidth > adWidth)
		{			
			Double ratio = (double) adWidth / (double) origWidth;

			ratio = ratio * 100;
			
			// The cast truncates: 300 / 640 = 0.46875, times 100 is 46.875, which becomes an
			// initial scale of 46.
			int percentage = (int) ratio.doubleValue();
			
			((WebView) adView).getSettings().setSupportZoom(true);
			((WebView) adView).setPadding(0,0,0,0);
			((WebView) adView).setVerticalScrollBarEnabled(false);
			((WebView) adView).setHorizontalScrollBarEnabled(false);
			((WebView) adView).setInitialScale(percentage);
			
			// The height uses integer arithmetic: 300 * 100 / 640 = 46 for a 640x100 ad scaled to
			// 300 wide.
			ViewGroup.LayoutParams wvLayout = new ViewGroup.LayoutParams(adWidth, adWidth * origHeight / origWidth);
			adView.setLayoutParams(wvLayout);
		}
		
		return adView;
	}
	
	// maps Tapjoy view type codes to readable names
	public String getViewName(int type)
	{
		String name;
	    switch (type) 
	    {
	    	case 0:
	    		name = "offer wall ad";
	    		break;
        	case 1:
        		name = "fullscreen ad";
        		break;
        	case 2:
        	    name = "daily reward ad";
        		break;
        	case 3:
        		name = "video ad";
        		break;
	    	// Unknown codes keep their number in the logged name.
	    	default:
	    		name = "undefined type: " + type;
	    		break;
	    }
	    return name;
	}	

    @UiThread
    public void showUnlockedDialog() {
        // The message depends on redeemTag; the generic premium text stays when neither tag
        // matches.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.premium_unlocked));

        TextView message = new TextView(this);
        String premiumUnlocked = getString(R.string.earn_rewards_congrats_premium);

        if (redeemTag.equalsIgnoreCase(DAYPASS_REDEEM_TAG)) {
            premiumUnlocked = getString(R.string.earn_rewards_congrats_unlock_24h);

            // Analytics errors are swallowed so that a tracking failure cannot stop the dialog
            // from showing.
            try {
                tracker.set("&cd", "Earn Rewards activity");
                tracker.send(MapBuilder.createEvent("ui_event", "dialog_shown", "upsell_daypass_unlocked", 1L).build());
            } catch (Exception e) {}
        }

        if (redeemTag.equalsIgnoreCase(MONTHPASS_REDEEM_TAG)) {
            premiumUnlocked = getString(R.string.earn_rewards_congrats_unlock_monthpass);

            try {
                tracker.set("&cd", "Earn Rewards activity");
                tracker.send(MapBuilder.createEvent("ui_event", "dialog_shown", "upsell_monthpass_unlocked", 1L).build());
            } catch (Exception e) {}
        }

        // The string resource is rendered as HTML, with 15dp of padding converted to pixels.
        message.setText(Html.fromHtml(premiumUnlocked));
        int pxPad = (int) CompatibilityHelper.dpToPx(this, 15);
        message.setPadding(pxPad, pxPad, pxPad, pxPad);
        alertDialog.setView(message);
        // Continue goes to the inbox. Cancelling runs the empty listener and leaves the user on
        // this screen.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pushToInboxActivity();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        alertDialog.show();
    }

    @UiThread
    public void pushToInboxActivity() {
        Intent inboxIntent = new Intent(this, InboxActivity_.class);
        // NEW_TASK together with CLEAR_TASK removes this screen and the activities below it, so
        // the inbox becomes the root of a new task.
        inboxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(inboxIntent);
        finish();
    }

    @UiThread
    public void showErrorAlert() {
        // Every way out of this alert (OK, cancel or dismiss) finishes the activity.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Something went wrong - please contact support@mail.example to report a token redemption issue");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        alertDialog.show();
    }

    @UiThread
    void showIndeterminateProgress() {
        // The reference is kept so that hideIndeterminateProgress can dismiss the dialog later.
        indeterminateProgress = ProgressDialog.show(this, "", "", true);
        indeterminateProgress.show();
    }

    @UiThread
    void hideIndeterminateProgress() {
        // Relies on showIndeterminateProgress having set the field first; redeemTokens always
        // calls it before any hide.
        indeterminateProgress.dismiss();
    }
}
