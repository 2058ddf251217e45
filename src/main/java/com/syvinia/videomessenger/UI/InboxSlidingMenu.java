/*
 * Builds the inbox side menu. onCreate caches fonts, icons and the user's two stored addresses in
 * fields, and the @AfterViews methods then fill the injected views from those fields: the header,
 * the primary and alternate contact rows, the pending-verification item and the plan section. The
 * @Click methods send menu taps either to the host InboxActivity's switchContent with a newly
 * built fragment or to a new activity. The host activity must be an InboxActivity, since onCreate
 * casts it and every navigation handler goes through it.
 */
package com.syvinia.videomessenger.UI;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.Typefaces;
import com.syvinia.videomessenger.Util.UpsellHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@EFragment(R.layout.inbox_sliding_menu)
public class InboxSlidingMenu extends Fragment {

	/**
	 * These typefaces and icons are static, so every instance shares them, and each onCreate
	 * reassigns them from the current activity's assets and resources.
	 */
	static Typeface orbitronFont;
	static Typeface bebasNeueFont;
	
	static Drawable emailDrawable;
	static Drawable phoneDrawable;
	
	/**
	 * Both addresses are read once in onCreate, and every render method works from these copies.
	 * An address that changes later shows up only when the fragment is created again.
	 */
	String primaryEmail;
	String altEmail;
	
	@ViewById(R.id.sliding_menu_top_logo_text)
	TextView slidingMenuTopLogoText;
	@ViewById(R.id.sliding_menu_top_version_info)
	TextView slidingMenuTopVersionInfo;
	
	@ViewById(R.id.sliding_menu_attached_email_selection)
	LinearLayout slidingMenuAttachedEmailSelection;
	
	@ViewById(R.id.sliding_menu_attached_email_key)
	TextView slidingMenuAttachedEmailKey;
	@ViewById(R.id.sliding_menu_attached_email_value)
	TextView slidingMenuAttachedEmailValue;
	@ViewById(R.id.sliding_menu_attached_email_image)
	ImageView slidingMenuAttachedEmailImage;
	
	@ViewById(R.id.sliding_menu_attached_email_alt_selection)
	LinearLayout slidingMenuAttachedEmailAltSelection;
	
	@ViewById(R.id.sliding_menu_attached_email_alt_key)
	TextView slidingMenuAttachedEmailAltKey;
	@ViewById(R.id.sliding_menu_attached_email_alt_value)
	TextView slidingMenuAttachedEmailAltValue;
	@ViewById(R.id.sliding_menu_attached_email_alt_image)
	ImageView slidingMenuAttachedEmailAltImage;
	
	@ViewById(R.id.sliding_menu_requires_verification)
	LinearLayout slidingMenuRequiresVerification;

	@ViewById(R.id.sliding_menu_premium_plan_info)
	LinearLayout premiumPlanInfo;
	@ViewById(R.id.sliding_menu_premium_upgrade_offer_text)
	TextView premiumUpgradeOfferText;
	@ViewById(R.id.sliding_menu_premium_plan_expires)
	TextView premiumPlanExpiration;

	@ViewById(R.id.sliding_menu_free_user_info)
	LinearLayout freeUserInfo;
	
	@ViewById(R.id.sliding_menu_free_trial_info)
	LinearLayout freeTrialInfo;
	@ViewById(R.id.sliding_menu_free_trial_metainfo)
	TextView freeTrialMetaInfo;
	
	InboxActivity inboxActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RavidLog.v("InboxSlidingMenu::onCreate BEGIN");
		super.onCreate(savedInstanceState);
		// Navigation handlers use this reference, so the cast fails at creation if the fragment is
		// hosted by any other activity.
		inboxActivity = (InboxActivity) getActivity();
		orbitronFont = Typefaces.get(inboxActivity, "fonts/Orbitron Bold.ttf");
		bebasNeueFont = Typefaces.get(inboxActivity, "fonts/BebasNeue.ttf");
		emailDrawable = getResources().getDrawable(R.drawable.content_email_holo_dark);
		phoneDrawable = getResources().getDrawable(R.drawable.hardware_phone_holo_dark);
		primaryEmail = AuthHelper.getUserEmail();
		altEmail = AuthHelper.getUserAltEmail();
	}

	@AfterViews
	public void renderTopMenuInfo() {
		slidingMenuTopLogoText.setTypeface(orbitronFont);
		slidingMenuTopVersionInfo.setText(SystemHelper.getProductVersionAndStage());
	}
	
	@AfterViews
	public void renderEmailInfo() {
		// An SMS-gateway address is shown as a phone number with its carrier in brackets, and any
		// other address as a plain email. Either way the row stays non-clickable because there is
		// nothing to attach.
		if( ! AuthHelper.looksLikeSMSGatewayEmail(primaryEmail)) {
			slidingMenuAttachedEmailImage.setImageDrawable(emailDrawable);
			slidingMenuAttachedEmailKey.setText("Email: ");
			slidingMenuAttachedEmailValue.setText(primaryEmail);
			slidingMenuAttachedEmailSelection.setClickable(false);
		} else {
			slidingMenuAttachedEmailImage.setImageDrawable(phoneDrawable);
			slidingMenuAttachedEmailKey.setText("Phone: ");
	    	String formattedPhoneNum = AuthHelper.getPhoneFromSMSGatewayEmail(primaryEmail);
	    	String carrierName = AuthHelper.getCarrierFromSMSGatewayEmail(primaryEmail);
			slidingMenuAttachedEmailValue.setText(formattedPhoneNum + " (" + carrierName + ")");
			slidingMenuAttachedEmailSelection.setClickable(false);
		}
	}
	
	@AfterViews
	public void renderEmailAltInfo() {
		// The alternate row has three outcomes. With no alternate and a phone-style primary, it
		// offers to attach an email. With no alternate and an email primary, it offers to attach a
		// phone when the device allows it, and otherwise hides the row. With an alternate present,
		// it displays it the same way the primary is displayed.
		if( StringUtil.isNullOrEmptyOrParsedToNull(altEmail)) {
			if(AuthHelper.looksLikeSMSGatewayEmail(primaryEmail)) {
				slidingMenuAttachedEmailAltKey.setText("Email: ");
				slidingMenuAttachedEmailAltValue.setText("none - attach one now?");
				slidingMenuAttachedEmailAltImage.setImageDrawable(emailDrawable);
				slidingMenuAttachedEmailAltSelection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AttachEmailFragment_ attachEmailFragment = new AttachEmailFragment_();
						inboxActivity.switchContent(attachEmailFragment, "Attach an Email to Ravid");
					}
				});
			} else {
				// A phone can be offered only on devices that report the telephony feature.
				boolean isPhoneTypeDevice = getActivity().getPackageManager().hasSystemFeature("android.hardware.telephony");
				boolean isUSorCA;
				// The country code is compared without regard to case, so "us" and "Ca" also
				// qualify.
				if( SystemHelper.getCountryCode().equalsIgnoreCase("US") || SystemHelper.getCountryCode().equalsIgnoreCase("CA") )
					isUSorCA = true;
				else
					isUSorCA = false;
				
				boolean devIdNotBlank;
				if( ! StringUtil.IsNullOrEmpty(SystemHelper.getDeviceIdHashed()) )
					devIdNotBlank = true;
				else
					devIdNotBlank = false;

				// only telephony devices in the US or Canada with a device id can attach a phone
				if(isPhoneTypeDevice && isUSorCA && devIdNotBlank ) {
					slidingMenuAttachedEmailAltKey.setText("Phone: ");
					slidingMenuAttachedEmailAltValue.setText("none - attach one now?");
					slidingMenuAttachedEmailAltImage.setImageDrawable(phoneDrawable);
					slidingMenuAttachedEmailAltSelection.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AttachPhoneFragment_ attachPhoneFragment = new AttachPhoneFragment_();
							inboxActivity.switchContent(attachPhoneFragment, "Attach your Phone to Ravid");
						}
					});
				} else {
					slidingMenuAttachedEmailAltSelection.setVisibility(View.GONE); // the alternate contact row goes away
				}
			}
		} else {
			if(!AuthHelper.looksLikeSMSGatewayEmail(altEmail)) {
				slidingMenuAttachedEmailAltImage.setImageDrawable(emailDrawable);
				slidingMenuAttachedEmailAltKey.setText("Email : ");
				slidingMenuAttachedEmailAltValue.setText(altEmail);
				slidingMenuAttachedEmailAltSelection.setClickable(false);
			} else {
				slidingMenuAttachedEmailAltImage.setImageDrawable(phoneDrawable);
				slidingMenuAttachedEmailAltKey.setText("Phone: ");
		    	String formattedPhoneNum = AuthHelper.getPhoneFromSMSGatewayEmail(altEmail);
		    	String carrierName = AuthHelper.getCarrierFromSMSGatewayEmail(altEmail);
				slidingMenuAttachedEmailAltValue.setText(formattedPhoneNum + " (" + carrierName + ")");
				slidingMenuAttachedEmailAltSelection.setClickable(false);
			}
		}

	}

	@AfterViews
	public void showOrHideVerificationPendingSection() {
		// Any value whose string form is "false" (ignoring case) shows the item. For example,
		// {"email":true,"phone":false} finds "false" at the phone key and returns at once. A null
		// object, or one where no value is false, hides it. A key whose value cannot be read
		// throws JSONException, which is swallowed, and the loop moves on to the next key.
		JSONObject jsonData = SystemHelper.getVerificationInfoAsJson();
		if( jsonData != null ) {
			Iterator<?> keys = jsonData.keys();

			while( keys.hasNext() ) {
				String key = (String)keys.next();
				try {
					if ( jsonData.get(key).toString().equalsIgnoreCase("false") ) {
						setVerificationMenuItemVisible(true);
						return;
					}
				} catch (JSONException e) {}

			}
			setVerificationMenuItemVisible(false);
		} else {
			setVerificationMenuItemVisible(false);
		}
	}
	
	/**
	 * AndroidAnnotations runs this body on the UI thread, so it may be called from elsewhere
	 * without touching views off that thread.
	 */
	@UiThread
	public void setVerificationMenuItemVisible(boolean isVisible) {
		if( isVisible )
			slidingMenuRequiresVerification.setVisibility(View.VISIBLE);
		else
			slidingMenuRequiresVerification.setVisibility(View.GONE);
	}
	
	@AfterViews
	public void renderPlanInfo() {
		// All three sections are hidden first, and then only the ones matching the current product
		// id are shown again. An empty product id fails every check and leaves the whole plan
		// section hidden.
		premiumPlanInfo.setVisibility(View.GONE);
		freeTrialInfo.setVisibility(View.GONE);
		freeUserInfo.setVisibility(View.GONE);
		
		if( !UpsellHelper.getCurrentProductID().equals(UpsellHelper.freeUserID()) &&
			!UpsellHelper.getCurrentProductID().equals(UpsellHelper.freeTrialID()) &&
			!UpsellHelper.getCurrentProductID().equals("")) { // not these special "free" ones, so a premium plan

			premiumPlanInfo.setVisibility(View.VISIBLE);
				
			// The expiration is treated as seconds and scaled to milliseconds. Multiplying by
			// 1000L keeps the arithmetic in long, so a value such as 2,000,000,000 becomes
			// 2,000,000,000,000 ms instead of overflowing an int.
			Date d = new Date(UpsellHelper.getExpirationDate() * 1000L);
			// The date is formatted in long style with the US locale, whatever the device locale
			// is.
			String expirationDate = DateFormat.getDateInstance(DateFormat.LONG, Locale.US).format(d);
			premiumPlanExpiration.setText("Expires: " + expirationDate);
		}
		
		// Only free users get the upgrade offer text, set in the shared Bebas Neue typeface.
		if( UpsellHelper.getCurrentProductID().equals(UpsellHelper.freeUserID()) ) {
			freeUserInfo.setVisibility(View.VISIBLE);
			premiumUpgradeOfferText.setTypeface(bebasNeueFont);
		}

		if( UpsellHelper.getCurrentProductID().equals(UpsellHelper.freeTrialID()) ) {
			freeTrialInfo.setVisibility(View.VISIBLE);
			
			Date d = new Date(UpsellHelper.getExpirationDate() * 1000L);
			String expirationDate = DateFormat.getDateInstance(DateFormat.LONG, Locale.US).format(d);
			
			// This local StringBuilder hides the freeTrialInfo layout field for the rest of the
			// block. The layout was already made visible above, so only the text view receives the
			// built string.
			StringBuilder freeTrialInfo = new StringBuilder();
			freeTrialInfo.append("Thanks for signing up!  Enjoy 1 week of Ravid Premium for free.  Expires: ");
			freeTrialInfo.append(expirationDate);
			
			freeTrialMetaInfo.setText(freeTrialInfo);
		}
		
	}

	@Click (R.id.sliding_menu_messages_selection)
	public void slidingMenuMessagesSelection() {
		RavidLog.v("slidingMenuMessagesSelection");
		// The Messages item passes null where the other items pass a new fragment. What null means
		// is left to switchContent.
		inboxActivity.switchContent(null, "Messages");
	}
	
	@Click (R.id.sliding_menu_invite_selection)
	public void slidingMenuInviteSelection() {
		InboxInviteFragment_ inboxInviteFragment = new InboxInviteFragment_();
		inboxActivity.switchContent(inboxInviteFragment, "Invites");
	}
	
	
	@Click (R.id.sliding_menu_requires_verification_selection)
	public void slidingMenuRequiresVerificationSelection() {
		InboxVerificationFragment_ inboxVerificationFragment = new InboxVerificationFragment_();
		inboxActivity.switchContent(inboxVerificationFragment, "Verify your Account");
	}
	
	@Click(R.id.sliding_menu_settings_selection)
	public void slidingMenuSettingsSelection() {
		// The menu is open while one of its items is tapped, so toggling closes it before the
		// settings screen starts.
		inboxActivity.slidingMenu.toggle();
		RavidLog.v("slidingMenuSettingsSelection");
		// start the SettingsActivity as a new intent
		Intent settingsIntent = new Intent(inboxActivity,SettingsActivity_.class);
		startActivity(settingsIntent);
	}

	@Click(R.id.redeem_coupon_selection)
	public void redeemCouponSelection( ) {
		// The menu closes before the coupon screen opens, as it does for settings.
		inboxActivity.slidingMenu.toggle();
		RavidLog.v("redeemCouponSelection");
		Intent redeemCouponActivity = new Intent(inboxActivity, RedeemCouponActivity_.class);
		startActivity(redeemCouponActivity);
	}
	
	@Click(R.id.sliding_menu_help_selection)
	public void slidingMenuHelpSelection() {
		RavidLog.v("slidingMenuHelpSelection");
		
		// GA analytics
		InboxActivity_ inbox = (InboxActivity_) getActivity();
		// Analytics errors are swallowed so that a tracker failure never stops the help page from
		// opening. The activity is cast to the generated InboxActivity_ subclass for its tracker
		// field.
		try {
			inbox.tracker.set("&cd", null);
			inbox.tracker.send(MapBuilder.createEvent("ui_action","button_press","sliding_menu_help",1L).build());
		} catch (Exception e) {}

		InboxHelpWebviewFragment_ newInboxHelpWebview = new InboxHelpWebviewFragment_();
		inbox.switchContent(newInboxHelpWebview, "Help");
	}
	
	@Click(R.id.sliding_menu_feedback_selection)
	public void slidingMenuFeedbackSelection() {
        // send an email using default email client
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setType("text/html");
        // The mailto data is what restricts the chooser to mail apps, and the type set just before
        // it plays no part in that.
        emailIntent.setData(Uri.parse("mailto:support@mail.example")); // This ensures only email apps handles this.
        String emailInviteText = "<Enter your feedback or questions here - thanks for using Ravid!>";

        // subject and body of email
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ravid Android feedback - " + SystemHelper.getProductVersionAndStage() + " - " +  AuthHelper.getUserEmail()); //SubjectField
        // The placeholder body passes through Html.fromHtml and is then flattened with toString,
        // so only plain text goes into the extra.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailInviteText).toString()); //BodyField
        // specify where to start activity
        inboxActivity.startActivity(Intent.createChooser(emailIntent, inboxActivity.getString(R.string.choose_your_email_program)));
	}

	@Click(R.id.ravid_offer_banner_premium_upgrade)
	public void offerBannerClicked() {
		RavidLog.d("offerBannerClicked");

		// GA analytics
		try {
			// As with the help item, any analytics exception is ignored so that the upsell screen
			// still starts after the tracking attempt.
			inboxActivity.tracker.set("&cd", null);
			inboxActivity.tracker.send(MapBuilder.createEvent("ui_action","button_press","inbox_offer_banner",1L).build());
		} catch (Exception e) {}

		UpsellActivity_.intent(inboxActivity).start();
	}
}
