/*
 * Collects a country, carrier and 10-digit phone number during onboarding, confirms them in a
 * dialog, then stores an SMS-based email built from them as the account login. It first tries to
 * log in with that email and a hashed device id, and registers a new account with the same
 * credentials when the server reports an error or the call throws. Either success stores the token
 * and expiry through AuthHelper, starts follow-up calls on the hosting OnboardingActivity and ends
 * in a dialog whose OK button leads to the inbox. Network work runs on background threads and all
 * dialogs are shown on the UI thread.
 */
package com.syvinia.videomessenger.UI;

import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.syvinia.videomessenger.DB.Contact;
import com.syvinia.videomessenger.DB.ContactDatabaseManager;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.CarrierHelper;
import com.syvinia.videomessenger.Util.CompatibilityHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.WebServices.AuthResponse;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;

@EFragment(R.layout.onboarding_phone_fragment)
public class OnboardingPhoneFragment extends org.holoeverywhere.app.Fragment {

	/**
	 * These view fields are bound by id only once the layout is inflated, so they are null in
	 * onCreate and onStart runs before them only if the view exists.
	 */
	@ViewById(R.id.onboarding_phone_country_spinner)
	Spinner onboardingPhoneCountrySpinner;
	@ViewById(R.id.onboarding_phone_number_edittext)
	EditText onboardingPhoneEditText;
	@ViewById(R.id.onboarding_phone_carrier_spinner)
	Spinner onboardingPhoneCarrierSpinner;

	/**
	 * Shared by the show and hide methods; it stays null until showPhoneSignupProgressDialog has
	 * run, so a hide must always follow a show.
	 */
	ProgressDialog phoneSignupProgressDialog = null;
	/**
	 * Cached once in onCreate; the analytics session, the API client and every post-signup step go
	 * through it, so the host activity must be an OnboardingActivity.
	 */
	private OnboardingActivity onboardingActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the fragment is attached to any other activity type.
		onboardingActivity = (OnboardingActivity) getActivity();

	}

	@Override
	public void onStart() {

		super.onStart();

		// Analytics failures are swallowed so the session tagging below still runs and the screen
		// opens normally.
		try {
			EasyTracker v3EasyTracker = EasyTracker.getInstance(getActivity());
			v3EasyTracker.set("&cd", "Onboarding Phone First fragment");
			v3EasyTracker.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
		}

		// Uses the activity's shared session, opening it, tagging this screen and uploading on
		// each start.
		onboardingActivity.localyticsSession.open();
		onboardingActivity.localyticsSession.tagScreen("onboarding phone");
		onboardingActivity.localyticsSession.upload();

	}

	@AfterViews
	public void setupPhoneCountriesSpinner() {

		// Country names come from CarrierHelper; the same item layout is reused for the carrier
		// spinner.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.onboarding_phone_spinner_item,
				CarrierHelper.possiblePhoneCountries);

		onboardingPhoneCountrySpinner.setAdapter(adapter);
		onboardingPhoneCountrySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Each new country selection rebuilds the carrier list for that country.
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {

						String selected = parent.getSelectedItem().toString();
						RavidLog.d("selected country in spinner ==> "
								+ selected);

						setupPhoneCarriersSpinner(onboardingPhoneCountrySpinner
								.getSelectedItem().toString());

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// The spinner starts on its first country, so that country's carriers are loaded right
		// away instead of waiting for a selection event.
		RavidLog.d("setup with default country in spinner ==> "
				+ onboardingPhoneCountrySpinner.getSelectedItem().toString());

		// set up default
		setupPhoneCarriersSpinner(onboardingPhoneCountrySpinner
				.getSelectedItem().toString());
	}

	@UiThread
	public void setupPhoneCarriersSpinner(String country) {
		// Only these two names, compared case-insensitively, replace the carrier adapter; any
		// other country leaves the previous carrier list in place.
		if (country.equalsIgnoreCase("United States")) {

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.onboarding_phone_spinner_item,
					CarrierHelper.possiblePhoneCarriersUS);
			onboardingPhoneCarrierSpinner.setAdapter(adapter);
		}

		if (country.equalsIgnoreCase("Canada")) {

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.onboarding_phone_spinner_item,
					CarrierHelper.possiblePhoneCarriersCanada);
			onboardingPhoneCarrierSpinner.setAdapter(adapter);
		}
	}

	@AfterViews
	void setupPhoneNumberFormatter() {

		// The watcher inserts separators as the user types, which is why the text is stripped
		// before its digits are counted.
		PhoneNumberFormattingTextWatcher phoneNumberTextWatcher = new PhoneNumberFormattingTextWatcher();
		onboardingPhoneEditText.addTextChangedListener(phoneNumberTextWatcher);

	}

	@Click(R.id.onboarding_phone_ok_button)
	void onboardingPhoneOkClicked() {

		String phoneNumberEntered = onboardingPhoneEditText.getText()
				.toString();
		// stripSeparators keeps only dialable characters: "(555) 123-4567" becomes "5551234567"
		// (length 10, accepted) while "+1 555 123 4567" becomes "+15551234567" (length 12,
		// rejected with the error below).
		String phoneNumberEnteredClean = PhoneNumberUtils
				.stripSeparators(phoneNumberEntered);
		String carrierSelected = onboardingPhoneCarrierSpinner
				.getSelectedItem().toString();

		// The dialog receives the formatted text for display; the digits are stripped again when
		// the user confirms.
		if (phoneNumberEnteredClean.length() == 10)
			showConfirmDialog(phoneNumberEntered, carrierSelected);
		else
			onboardingPhoneEditText
					.setError("Please enter a valid 10 digit phone number");

	}

	@UiThread
	public void showConfirmDialog(final String phoneNumber,
			final String carrier) {

		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.create();
		alertDialog.setTitle("Confirm your phone info");

		TextView message = new TextView(getActivity());

		StringBuilder confirmText = new StringBuilder();
		confirmText.append("Carrier: ").append(carrier).append("\n");
		confirmText.append("Phone number: ").append(phoneNumber);
		confirmText
				.append("\n\n")
				.append("Note: Ravid will not work properly if your carrier selection is wrong.");
		message.setText(confirmText);
		message.setTextSize(18);
		// Padding is the pixel value CompatibilityHelper returns for 15dp, so the margin scales
		// with screen density.
		int dp15 = (int) CompatibilityHelper.dpToPx(getActivity(), 15);
		message.setPadding(dp15, dp15, dp15, dp15);

		alertDialog.setView(message);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The email is built from digits only, so the separators shown in the
						// dialog never reach the account login.
						String phoneNumberCleaned = PhoneNumberUtils
								.stripSeparators(phoneNumber);
						String smsBasedEmail = CarrierHelper.getSmsBasedEmail(
								phoneNumberCleaned, carrier);
						// The email must be stored before the login call, which reads it back with
						// AuthHelper.getUserEmail rather than taking it as a parameter.
						AuthHelper.setUserEmail(smsBasedEmail);
						callPhoneAutoLoginAPI();
					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						alertDialog.dismiss();

					}
				});

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		alertDialog.show();

	}

	@Background
	void callPhoneAutoLoginAPI() {

		// Posted to the UI thread; since all UI posts share one handler and run in order, this
		// show runs before any hide queued later.
		showPhoneSignupProgressDialog();

		try {

			String email = AuthHelper.getUserEmail();
			// The password is derived from the device id, so the same device yields the same
			// password on both login and signup.
			String password = SystemHelper.getDeviceIdHashed();

			AuthResponse authResponse = onboardingActivity.apiClient
					.loginEmail(email, password);

			// Success is judged only by the error field, using
			// StringUtil.isNullOrEmptyOrParsedToNull; the HTTP status is not examined here.
			if (StringUtil.isNullOrEmptyOrParsedToNull(authResponse.error)) {

				AuthHelper.setRavidToken(authResponse.ravid_token);
				AuthHelper.setRavidTokenExpiresAt(authResponse.expires_at);
				onboardingActivity.callGetS3InfoAPI();
				onboardingActivity.callStartupInfo();

				Contact currentUser = ContactDatabaseManager.getInstance()
						.getCurrentUser();
				currentUser.fetchContactDetails();

				RavidLog.d(" - callPhoneAutoLoginAPI token: "
						+ authResponse.ravid_token);
				hidePhoneSignupProgressDialog();

				showPhoneAutoLoginResult();

			} else {

				// Clears any token and sets expiry to 0 so nothing from the failed login remains
				// before signup is attempted.
				AuthHelper.setRavidToken("");
				AuthHelper.setRavidTokenExpiresAt(0L);
				RavidLog.e(" - authResponse error: " + authResponse.error);

				callPhoneSignupAPI();

			}

		} catch (Exception e) {
			// Any exception, including one thrown after the token was stored (for example from
			// fetchContactDetails), also sends the flow to signup.
			e.printStackTrace();
			callPhoneSignupAPI();
		}

		// Reached on every path, including success, where a hide has already been queued, and the
		// fallback, where signup has only been queued and not yet run.
		hidePhoneSignupProgressDialog();

	}

	@Background
	void callPhoneSignupAPI() {

		// Stays false and signupError stays empty if registerEmail or anything after it throws.
		Boolean signupWasSuccessful = false;
		String signupError = "";

		try {

			String email = AuthHelper.getUserEmail();
			String password = SystemHelper.getDeviceIdHashed();

			AuthResponse authResponse = onboardingActivity.apiClient
					.registerEmail(email, password, SystemHelper.getTestSet());

			RavidLog.d(" - authResponse code = " + authResponse.error);

			if (StringUtil.isNullOrEmptyOrParsedToNull(authResponse.error)) {

				RavidLog.d(" is2XX");
				signupWasSuccessful = true;

				AuthHelper.setRavidToken(authResponse.ravid_token);
				AuthHelper.setRavidTokenExpiresAt(authResponse.expires_at);
				// Stores the email again, alongside the token, once the server has accepted the
				// registration.
				AuthHelper.setUserEmail(email);

				onboardingActivity.callGetS3InfoAPI();
				onboardingActivity.callStartupInfo();

				Contact currentUser = ContactDatabaseManager.getInstance()
						.getCurrentUser();
				currentUser.fetchContactDetails();

			} else {

				RavidLog.d(" not is2XX");
				signupWasSuccessful = false;
				AuthHelper.setRavidToken("");
				AuthHelper.setRavidTokenExpiresAt(0L);
				signupError = authResponse.error;

			}

		} catch (Exception e) {
			e.printStackTrace();
			signupWasSuccessful = false;
		}

		// Runs on every path; both calls are posted in order, so the progress dialog goes away
		// before the result dialog appears.
		hidePhoneSignupProgressDialog();
		showPhoneSignupResult(signupWasSuccessful, signupError);

	}

	@UiThread
	void showPhoneSignupProgressDialog() {

		// ProgressDialog.show already displays an indeterminate dialog with an empty title; the
		// result is kept so hidePhoneSignupProgressDialog can dismiss it.
		phoneSignupProgressDialog = ProgressDialog.show(getActivity(), "",
				getString(R.string.signup_creating_account), true);
		phoneSignupProgressDialog.show();

	}

	@UiThread
	void hidePhoneSignupProgressDialog() {
		// Requires the field to have been set by a preceding show.
		phoneSignupProgressDialog.dismiss();
	}

	@UiThread
	void showPhoneSignupResult(Boolean signupWasSuccessful, String signupError) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (signupWasSuccessful) {
			builder.setTitle("Almost done!")
					.setMessage(
							"IMPORTANT:  To activate your account, click on the link in the SMS we just sent to you."
									+ "\n\n"
									+ "If you don't get the SMS within 60 seconds, click the help button to contact support.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// On OK the user is marked as a free user, the first-run call
									// is made and the inbox is opened, in that order; the Help
									// button opens email feedback instead.
									onboardingActivity.setUserToFreeUser();
									onboardingActivity.callFirstRunAPI();
									onboardingActivity.startInboxActivity();

								}
							})
					.setNegativeButton("Help",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									onboardingActivity.launchEmailFeedback();
								}
							});
		} else {

			builder.setTitle("Error")
					.setMessage(
							"If you previously used Ravid on a different phone, click the Re-Verify button."
									+ "\n\n"
									+ "Otherwise, contact support at support@messenger.example")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							})
					.setNegativeButton("Re-Verify",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
		}

		AlertDialog alert = builder.create();
		alert.show();

	}

	@UiThread
	void showPhoneAutoLoginResult() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Shown only after a successful login; its OK button performs the same three steps as a
		// successful signup.
		builder.setTitle("Previous Account Found")
				.setMessage(
						"We're re-syncing your phone.  If you encounter problems, please contact support@messenger.example")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onboardingActivity.setUserToFreeUser();
								onboardingActivity.callFirstRunAPI();
								onboardingActivity.startInboxActivity();

							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}

}
