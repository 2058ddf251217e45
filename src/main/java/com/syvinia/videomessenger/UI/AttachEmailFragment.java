/*
 * Fragment for attaching an alternate email and password to the account. onCreate loads candidate
 * account emails for the autocomplete field, creates the ApiClient and keeps the host activity. A
 * click hides the keyboard, checks the fields, and then calls callRegisterEmailAltAPI. That method
 * runs in the background, shows a progress dialog, calls registerEmailAlt, hides the dialog and
 * shows a result dialog. On success it stores the address, posts "ACCOUNT_ATTACH" on the EventBus,
 * and OK switches the host to "Messages".
 */
package com.syvinia.videomessenger.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SuccessOrErrorResponse;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.AutoCompleteTextView;

@EFragment(R.layout.attach_email_fragment)
public class AttachEmailFragment extends Fragment  {
	
	/**
	 * The subclass binds these view fields in onCreateView, so they are null before that.
	 */
	@ViewById(R.id.attach_email_altemail_textview)
	AutoCompleteTextView attachEmailAltEmail;
	
	@ViewById(R.id.attach_email_password_textview)
	EditText attachEmailPassword;
	
	/**
	 * This is set by showEmailAttachProgressDialog and dismissed by hideEmailAttachProgressDialog.
	 * Both are posted to the same handler in that order, so the field is set before it is
	 * dismissed.
	 */
	ProgressDialog emailAttachProgressDialog = null;
	
	/**
	 * This must be filled before attachEmailAutocompleteAdapter runs, which is why it is loaded in
	 * onCreate, before the view is built.
	 */
	public ArrayList<String> possibleAccountEmails;
	
	public InboxActivity inboxActivity;
	
	ApiClient apiClient;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Get the possible email accounts.  This is used by autocomplete
		possibleAccountEmails = AuthHelper.possibleAccountEmails(getActivity());
		
		apiClient = new ApiClient();
		
		// The host must be an InboxActivity, or this cast throws.
		inboxActivity = (InboxActivity) getActivity();
	}
	
	@Override
    public void onStart() {
	    super.onStart();
	    EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
	    // Sets the screen name sent with the app-view hit on the next line.
	    easyTracker.set("&cd", "Attach Email fragment");
	    easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@AfterViews
	void attachEmailAutocompleteAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_dropdown_item_1line, possibleAccountEmails);
		// Suggestions appear after one typed character.
		attachEmailAltEmail.setThreshold(1);
		attachEmailAltEmail.setAdapter(adapter);
	}
	
	@Click(R.id.attach_email_button)
	void attachEmailButtonClicked() {
		
		// Hide the keyboard
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// If nothing has focus, getCurrentFocus() returns null and the empty catch swallows
			// the exception, so hiding the keyboard is best effort.
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch(Exception ex) {
		}
		
		// Pull values from the ui
		String email = attachEmailAltEmail.getText().toString().trim();
		String password = attachEmailPassword.getText().toString();
		
		// Clear errors by default
		attachEmailAltEmail.setError(null);
		attachEmailPassword.setError(null);
		
		// Check to see if the values are valid
		if(!StringUtil.emailValid(email) || StringUtil.IsNullOrEmpty(email)) {
			attachEmailAltEmail.setError(getString(R.string.email_is_invalid));
		} else if(StringUtil.IsNullOrEmpty(password)) {
			attachEmailPassword.setError(getString(R.string.password_is_invalid));
		} else {
			// In the subclass this returns at once, and the request runs on a background thread.
			callRegisterEmailAltAPI();
		}
	}
	
	@Background
	void callRegisterEmailAltAPI() {
		
		String attachError = "";
		// This stays false unless the server response carries no error.
		Boolean attachWasSuccessful = false;
		
		showEmailAttachProgressDialog();
		
		try {
			
			// Reads the fields again on the background thread. The email is trimmed, as the one
			// validated on click.
			String email = attachEmailAltEmail.getText().toString().trim();
			String password = attachEmailPassword.getText().toString();

			SuccessOrErrorResponse successOrErrorResponse = this.apiClient.registerEmailAlt(email, password);
			RavidLog.d(" - authResponse code = " + successOrErrorResponse.error);
			
			// Success depends only on the error field passing isNullOrEmptyOrParsedToNull. Any
			// other error text is shown to the user as it is.
			if (StringUtil.isNullOrEmptyOrParsedToNull(successOrErrorResponse.error)) {
				RavidLog.d(" is2XX");
				// The alternate email is stored locally only after the server accepts it.
				AuthHelper.setUserAltEmail(email);
				attachWasSuccessful = true;
			} else {
				RavidLog.d(" not is2XX");
				attachError = successOrErrorResponse.error;
			}
	
		} catch(Exception ex) {
			// After an exception, the result is reported as a failure asking the user to try again.
			ex.printStackTrace();
			attachError = "Attaching email could not be completed. Please check your connection and try again.";
		}
		
		// These calls are posted after the show call, so the handler runs show, then hide, then
		// the result, in that order.
		hideEmailAttachProgressDialog();
		
		showEmailAttachResult(attachWasSuccessful, attachError);
	}
	
	@UiThread
	void showEmailAttachProgressDialog() {
		emailAttachProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attaching_email_to_account), true);
		// Optional Arguments, indeterminate = true, cancellable = false
		emailAttachProgressDialog.show();
	}
	
	@UiThread
	void hideEmailAttachProgressDialog() {
		emailAttachProgressDialog.dismiss();
	}
	
	@UiThread
	void showEmailAttachResult(Boolean signupWasSuccessful, String attachError) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		if(signupWasSuccessful) {
			
			// The event is posted before the dialog is built, so subscribers hear of the attach
			// even if the user never presses OK.
			EventBus.getDefault().post("ACCOUNT_ATTACH");
		
			builder.setTitle("Attached Email!")
			.setMessage("Attaching email was successful.  Please check your email to verify this address.")
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			        
					// OK replaces the fragment with the host's "Messages" content.
					public void onClick(DialogInterface dialog, int id) {
			            // User clicked OK button
						inboxActivity.switchContent(null, "Messages");
			        }
			    }
			);
			
		} else {
			builder.setTitle("Error during attach")
			.setMessage(attachError)
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			        
					// OK only closes the dialog, so the form stays open for another try.
					public void onClick(DialogInterface dialog, int id) {
			            // User clicked OK button
			        }
			    }
			);
			
		}
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
