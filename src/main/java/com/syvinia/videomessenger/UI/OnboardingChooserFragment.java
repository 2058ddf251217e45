/*
 * First onboarding screen when phone signup is allowed: two buttons hand off to the host
 * activity's phone or email screens, while a view flipper cycles its children with fade
 * animations. Each time it starts, it records a Google Analytics screen view and tags the
 * Localytics session that the host owns.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.RavidLog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.app.Fragment;

@EFragment(R.layout.onboarding_chooser_fragment)
public class OnboardingChooserFragment extends Fragment {
	/**
	 * Null until the first onStart; the click handlers depend on it, and they can only fire once
	 * the fragment is visible.
	 */
	private OnboardingActivity onboardingActivity;

	@ViewById(R.id.onboarding_view_flipper)
	ViewFlipper viewFlipper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The cast requires OnboardingActivity as host; any other activity throws
		// ClassCastException here.
		onboardingActivity = (OnboardingActivity) getActivity();

		// Google Analytics
		EasyTracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		// V3
		v3EasyTracker.set(Fields.SCREEN_NAME,
				"Onboarding Chooser fragment");
		v3EasyTracker.send(MapBuilder.createAppView().build());
		
		onboardingActivity.localyticsSession.open(); // open the session
		onboardingActivity.localyticsSession.tagScreen("onboarding start");
		onboardingActivity.localyticsSession.upload(); // upload		
	}
	
	@Click(R.id.onboarding_button_phone)
	void phoneOnboardingButtonClicked() {
		onboardingActivity.showPhoneFirstFragment();
	}

	@Click(R.id.onboarding_button_email)
	void emailOnboardingButtonClicked() {
		onboardingActivity.showEmailFirstFragment();
	}

	/**
	 * Runs once views are bound. Each child stays 8000 ms, and auto start makes the flipper begin
	 * flipping when it is attached to a window, with no explicit start call.
	 */
	@AfterViews
	public void setupViewFlipper() {
		RavidLog.d(viewFlipper.toString());
		
		Animation in = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in);
		viewFlipper.setInAnimation(in);
		
		Animation out = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_out);
		viewFlipper.setOutAnimation(out);
		
		viewFlipper.setFlipInterval(8000); // 8 seconds
		viewFlipper.setAutoStart(true);
		
	}
	
}
