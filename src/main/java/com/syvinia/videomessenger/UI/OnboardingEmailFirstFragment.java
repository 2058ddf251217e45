/*
 * Email screen offering log in or sign up, both routed through the host activity's show methods.
 * Its intro text depends on the host's phoneSignupWasAllowed flag. When phone signup is allowed,
 * the user reached this screen from the chooser and the text is hidden. Otherwise it is the first
 * screen and the text is enlarged.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.syvinia.videomessenger.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.app.Fragment;

@EFragment(R.layout.onboarding_email_first_fragment)
public class OnboardingEmailFirstFragment extends Fragment {
	@ViewById(R.id.onboarding_email_first_textview1)
	TextView onboardingEmailFirstTextView;
	
	private OnboardingActivity onboardingActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken in onCreate, before views exist, so showOrHideMarketingCopy can read the host's
		// flag through it.
		onboardingActivity = (OnboardingActivity) getActivity();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics
		EasyTracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		// V3
		v3EasyTracker.set(Fields.SCREEN_NAME,
				"Onboarding Email First fragment");
		v3EasyTracker.send(MapBuilder.createAppView().build());
		
		onboardingActivity.localyticsSession.open(); // open the session
		onboardingActivity.localyticsSession.tagScreen("onboarding email");
		onboardingActivity.localyticsSession.upload(); // upload		
	}

	@AfterViews
	void showOrHideMarketingCopy() {
		// setTextSize(float) uses scaled pixels, so the enlarged text is 20 sp.
		if(onboardingActivity.phoneSignupWasAllowed) {
			onboardingEmailFirstTextView.setVisibility(View.GONE);
		} else {
			onboardingEmailFirstTextView.setTextSize(20);
		}
	}
	
	@Click(R.id.onboarding_button_login)
	void loginButtonClicked() {
		onboardingActivity.showEmailLoginFragment();
	}

	@Click(R.id.onboarding_button_signup)
	void signupButtonClicked() {
		onboardingActivity.showEmailSignupFragment();
	}

}
