/*
 * Runs the onboarding flow in one fragment container. At creation it allows phone signup only when
 * the device has telephony, reports a US or CA country code and has a non-blank hashed device id.
 * It then shows either the chooser screen or the email-first screen. Child fragments move forward
 * by calling the public show methods, and they read localyticsSession and phoneSignupWasAllowed
 * straight from this activity, so onCreate must set both. Background methods store S3 settings,
 * report the device and startup info, mark the user free and call first run; startInboxActivity
 * starts a sent-messages fetch, opens the inbox and closes onboarding.
 */
package com.syvinia.videomessenger.UI;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;

import com.crittercism.app.Crittercism;
import com.google.android.gcm.GCMRegistrar;
import com.localytics.android.LocalyticsSession;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.GetSentMessagesIntentService;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.S3InfoHelper;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.S3Info;

import java.util.ArrayList;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

@EActivity(R.layout.onboarding)
public class OnboardingActivity extends Activity {
	/**
	 * Only callFirstRunAPI uses this shared client; the other background methods each build their
	 * own ApiClient.
	 */
	ApiClient apiClient = new ApiClient();
	public LocalyticsSession localyticsSession;
	/**
	 * Set once in onCreate from AuthHelper.possibleAccountEmails(this).
	 */
	public ArrayList<String> possibleAccountEmails;
	/**
	 * Boxed, so it stays null until onCreate assigns it.
	 */
	public Boolean phoneSignupWasAllowed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		possibleAccountEmails = AuthHelper.possibleAccountEmails(this);

		boolean isPhoneTypeDevice = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY);

		// The comparison ignores case, so "ca" also counts; a telephony device reporting "GB"
		// still goes to the email-first path.
		boolean isUSorCA = false;
		if (SystemHelper.getCountryCode().equalsIgnoreCase("US")
				|| SystemHelper.getCountryCode().equalsIgnoreCase("CA")) {
			isUSorCA = true;
		}

		// A null or empty hashed device id alone is enough to rule out phone signup.
		boolean devIdNotBlank = false;
		if (!StringUtil.IsNullOrEmpty(SystemHelper.getDeviceIdHashed())) {
			devIdNotBlank = true;
		}

		RavidLog.d("isPhoneTypeDevice => "
				+ Boolean.toString(isPhoneTypeDevice));
		RavidLog.d("country code      => " + SystemHelper.getCountryCode());
		RavidLog.d("devIdNotBlank     => " + Boolean.toString(devIdNotBlank));

		// phoneSignupWasAllowed is assigned on both branches. OnboardingEmailFirstFragment unboxes
		// it, and a null would throw there. The root screen is added only on a fresh start; when
		// recreated, the fragment manager restores the screens the user had reached.
		if (isPhoneTypeDevice && isUSorCA && devIdNotBlank) {
			phoneSignupWasAllowed = true;
			if (savedInstanceState == null) {
				showOnboardingChooserFragment();
			}
		} else {
			phoneSignupWasAllowed = false;
			if (savedInstanceState == null) {
				changeToFragment(new OnboardingEmailFirstFragment_(), false);
			}
		}

		// Localytics - Attach OnboardingActivity to the session 
		localyticsSession = new LocalyticsSession(getApplicationContext());
        // The session is opened here and again in onResume, and closed in onPause, so each visible
        // period of the activity is bracketed by open and close.
        localyticsSession.open();
		localyticsSession.upload(); // upload
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override  
    protected void onResume()
    {
        super.onResume();
        localyticsSession.open(); // open the session
    }
	
	@Override
	public void onPause()
	{
		// Closes before uploading, so the upload includes the period that just ended;
		// super.onPause runs last, after both.
		localyticsSession.close();
    	localyticsSession.upload(); // upload
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The root screen is not added to the back stack, so Back from it leaves the activity instead
	 * of showing an empty container.
	 */
	public void showOnboardingChooserFragment() {
		Fragment onboardingChooserFragment = new OnboardingChooserFragment_();
		changeToFragment(onboardingChooserFragment, false);
	}

	/**
	 * This and the following show methods push a back-stack entry; for example, chooser then phone
	 * screen, and Back brings the chooser back.
	 */
	public void showPhoneFirstFragment() {
		Fragment onboardingPhoneFragment = new OnboardingPhoneFragment_();
		changeToFragment(onboardingPhoneFragment, true);
	}
	
	public void showEmailFirstFragment() {
		Fragment onboardingEmailFirstFragment = new OnboardingEmailFirstFragment_();
		changeToFragment(onboardingEmailFirstFragment, true);
	}
	
	public void showEmailLoginFragment() {
		Fragment onboardingEmailLoginFragment = new OnboardingEmailLoginFragment_();
		changeToFragment(onboardingEmailLoginFragment, true);
	}

	public void showEmailSignupFragment() {
		Fragment onboardingEmailSignupFragment = new OnboardingEmailSignupFragment_();
		changeToFragment(onboardingEmailSignupFragment, true);
	}

	public void showEmailForgotPasswordFragment() {
		Fragment onboardingEmailForgotPasswordFragment = new OnboardingEmailForgotPasswordFragment_();
		changeToFragment(onboardingEmailForgotPasswordFragment, true);
	}

	/**
	 * replace removes whatever the container holds; without a back-stack entry the removed screen
	 * cannot be returned to. commit schedules the change rather than applying it at once.
	 */
	private void changeToFragment(Fragment newFragment, Boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.onboardingFragmentContainer, newFragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	/**
	 * Runs off the main thread. Any failure, including a null response that makes
	 * s3Info.access_key throw, is printed and reported to Crittercism instead of propagating.
	 */
	@Background
	public void callGetS3InfoAPI() {
		RavidLog.d(" - callGetS3InfoAPI");
		try {

			ApiClient apiClient = new ApiClient();
			S3Info s3Info = apiClient.getS3Info();
			S3InfoHelper.setAccessKey(s3Info.access_key);
			S3InfoHelper.setSecretKey(s3Info.secret_key);
			S3InfoHelper.setBucketName(s3Info.bucket_name);
		} catch (Exception ex) {
			ex.printStackTrace();
			Crittercism.logHandledException(ex);
		}
	}

	/**
	 * The device update goes before startupInfo, and both share one try, so if updateDevice
	 * throws, startupInfo is skipped.
	 */
	@Background
	public void callStartupInfo() {
		RavidLog.d(" - callStartupInfo");
		try {

			String gcm_id = GCMRegistrar.getRegistrationId(this);
			ApiClient apiClient = new ApiClient();
			apiClient.updateDevice(gcm_id);
			apiClient.startupInfo(false);

		} catch (Exception ex) {
			ex.printStackTrace();
			Crittercism.logHandledException(ex);
		}
	}

	@Background
	public void setUserToFreeUser() {
		UpsellHelper.initializeToFreeUser();
	}
	
	/**
	 * Uses the shared apiClient field; failures are only logged.
	 */
	@Background
	public void callFirstRunAPI() {
		try {
			apiClient.firstRun();
		} catch (Exception e) {
			RavidLog.d("Error calling first_run", e);
		}
	}
	
	/**
	 * Runs on the main thread, so background methods can call it directly. finish removes
	 * onboarding so Back from the inbox does not return here.
	 */
	@UiThread
	public void startInboxActivity() {

		// fetch the sent messages in the background
		Intent getSentMessagesIntent = new Intent(OnboardingActivity.this,
				GetSentMessagesIntentService.class);
		getSentMessagesIntent.putExtra("priority",
				-10);
		startService(getSentMessagesIntent);

		InboxActivity_.intent(this).start();
		finish();
	}

	/**
	 * The chooser lets the user pick an app. The body resource is parsed as HTML into styled text
	 * before it is attached.
	 */
	public void launchEmailFeedback() {
		// launch email program using string resources describing issue
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});

		// prepare email subject and text body
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				getText(R.string.feedback_email_prepopulate_subj));
		emailIntent.putExtra(Intent.EXTRA_TEXT,
					Html.fromHtml(getText(
				R.string.feedback_email_prepopulate_text).toString())
							);
		
		// prompt user with email program choosers
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.choose_your_email_program)));
	}
}
