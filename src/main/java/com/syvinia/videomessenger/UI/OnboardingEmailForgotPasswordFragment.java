/*
 * Password reset screen: the user types an email, and an empty field only raises an alert.
 * Otherwise a background call to passwordReset runs between a progress dialog and a result dialog.
 * The main-thread and background annotations take effect through the subclass
 * OnboardingEmailForgotPasswordFragment_, which OnboardingActivity instantiates. Cancel pops the
 * back stack to the screen below.
 */
package com.syvinia.videomessenger.UI;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.ForgotPasswordResponse;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;

@EFragment(R.layout.onboarding_email_forgot_password_fragment)
public class OnboardingEmailForgotPasswordFragment extends Fragment {
	/**
	 * Assigned by showForgotPasswordProgressDialog and dismissed by
	 * hideForgotPasswordProgressDialog, so hide must run after show.
	 */
	ProgressDialog forgotPasswordProgressDialog = null;

	@ViewById
	EditText forgotPasswordEmail;

	/**
	 * One client per fragment instance, used by callForgotPasswordAPI.
	 */
	ApiClient apiClient = new ApiClient();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics
		EasyTracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		// V3
		v3EasyTracker.set(Fields.SCREEN_NAME,
				"Onboarding Forgot Password fragment");
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}

	@Click(R.id.resetPasswordButton)
	void resetPasswordButtonClicked() {

		String email = forgotPasswordEmail.getText().toString();
		
		// Only null or empty is rejected here; the address format is left to the server.
		if (StringUtil.IsNullOrEmpty(email)) {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.required_fields_missing));
			alertDialog.setMessage(getString(R.string.password_reset_missing_email));
			// The listener is empty; closing the alert is left to the dialog's own button
			// handling.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            }
			        }); 
			alertDialog.show();
			
		} else {
			callForgotPasswordAPI();
		}
	}
	
	@Click(R.id.resetPasswordCancelButton)
	void resetPasswordCancelButtonClicked() {
		getFragmentManager().popBackStack();
	}	

	@UiThread
	void showForgotPasswordProgressDialog() {
		forgotPasswordProgressDialog =
			ProgressDialog.show(getActivity(), "", "requesting a password reset...", true);
		
		forgotPasswordProgressDialog.show();
	}

	@UiThread
	void hideForgotPasswordProgressDialog() {
		forgotPasswordProgressDialog.dismiss();
	}

	@Background
	void callForgotPasswordAPI() {
		// These defaults are what gets shown if the call throws: failure title with an empty
		// message.
		Boolean requestWasSuccessful = false;
		String message = "";

		showForgotPasswordProgressDialog();
		try {
			
			// Read again on the background thread, so it is whatever the field holds when the task
			// runs, not when the button was pressed.
			String email = forgotPasswordEmail.getText().toString();
			ForgotPasswordResponse forgotPasswordResponse = apiClient
					.passwordReset(email);
			// An error that StringUtil treats as empty or null counts as success, and the server's
			// message is shown; otherwise the error text becomes the message.
			if (StringUtil.isNullOrEmptyOrParsedToNull(forgotPasswordResponse.error)) {
				message = forgotPasswordResponse.message;
				requestWasSuccessful = true;
			} else {
				RavidLog.e(" - forgotPasswordResponse error: "
						+ forgotPasswordResponse.error);
				message = forgotPasswordResponse.error;
				requestWasSuccessful = false;
			}
		} catch (Exception e) {
			// The exception is only printed; execution continues so the progress dialog is still
			// dismissed and a result is still shown.
			e.printStackTrace();
		}
		// dismiss the progress dialog
		hideForgotPasswordProgressDialog();

		// display results
		showPasswordResetResult(requestWasSuccessful, message);
	}		
	
	/**
	 * Both branches differ only in title; the OK listeners do nothing, so the dialog simply
	 * closes.
	 */
	@UiThread
	void showPasswordResetResult(Boolean requestWasSuccessful, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(requestWasSuccessful) {
			builder.setTitle("Please check your Email!")
		       .setMessage(message)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // do nothing
					}
				});
		} else {
			builder.setTitle("Error - Please try again")
		       .setMessage(message)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // do nothing
					}
				});
		}
		
		AlertDialog alert = builder.create();
		alert.show();			
	}
}
