/*
 * Links a phone number to the user's account: the user picks a country and carrier, types a
 * 10-digit number, confirms it in a dialog, and the carrier's SMS gateway address is sent to the
 * server. The @AfterViews methods fill the country spinner, which in turn fills the carrier
 * spinner, attach the number formatter and enable the OK button. The click handler validates the
 * number and opens the confirmation dialog. Its OK button starts the @Background API call, which
 * hands off to @UiThread methods for the progress dialog and the result dialog. On success an
 * "ACCOUNT_ATTACH" event is posted and the alternate email is stored; the OK button of either
 * result dialog switches the host activity to "Messages".
 */
package com.syvinia.videomessenger.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.CarrierHelper;
import com.syvinia.videomessenger.Util.CompatibilityHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SuccessOrErrorResponse;

import de.greenrobot.event.EventBus;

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
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;

@EFragment(R.layout.attach_phone_fragment)
public class AttachPhoneFragment extends Fragment {
    /**
     * Cast in onCreate and used by the result dialogs to switch content, so the fragment must be
     * hosted by an InboxActivity or the cast throws ClassCastException.
     */
    public InboxActivity inboxActivity;
    /**
     * Assigned by showPhoneAttachProgressDialog and dismissed by hidePhoneAttachProgressDialog; it
     * stays null until the first show, so hide must not run before show.
     */
    ProgressDialog phoneAttachProgressDialog = null;
    ApiClient apiClient;

    @ViewById(R.id.attach_phone_country_spinner)
    Spinner attachPhoneCountrySpinner;
    @ViewById(R.id.attach_phone_carrier_spinner)
    Spinner attachPhoneCarrierSpinner;
    @ViewById(R.id.attach_phone_number_edittext)
    EditText attachPhoneEditText;
    @ViewById(R.id.attach_phone_ok_button)
    Button attachPhoneOkButton;

    /**
     * Creates the API client and caches the host activity before any view or background work needs
     * them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new ApiClient();
        inboxActivity = (InboxActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        //Google Analytics screen view; any tracker failure is ignored
        try {
            EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
            easyTracker.set("&cd", "Attach Phone fragment");
            easyTracker.send(MapBuilder.createAppView().build());
        } catch (Exception e) {}
    }

    /**
     * The carrier list depends on the country, so the carrier spinner is filled once here for the
     * default country and again on every later country selection.
     */
    @AfterViews
    public void setupPhoneCountriesSpinner(){
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.onboarding_phone_spinner_item, CarrierHelper.possiblePhoneCountries);
        attachPhoneCountrySpinner.setAdapter(spinnerArrayAdapter);
        attachPhoneCountrySpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                               long id){
                        // This value is only logged; the carrier lookup below reads the spinner's
                        // selection itself.
                        String selectedCountry = parent.getSelectedItem().toString();
                        RavidLog.d("selected country in spinner ==> " + selectedCountry);
                        setupPhoneCarriersSpinner(attachPhoneCountrySpinner.getSelectedItem().toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent){
                    }
                });
        RavidLog.d("setup with default country in spinner ==> " + attachPhoneCountrySpinner.getSelectedItem().toString());
        // Fills the carrier spinner for the initially selected country so it has items before the
        // user touches the country spinner.
        setupPhoneCarriersSpinner(attachPhoneCountrySpinner.getSelectedItem().toString());
    }

    /**
     * Matches the country name case-insensitively: "United States" and "Canada" each get their own
     * carrier list, and any other name leaves the carrier spinner's current adapter in place. Runs
     * on the UI thread because it replaces a widget's adapter.
     */
    @UiThread
    public void setupPhoneCarriersSpinner(String country){
        if (country.equalsIgnoreCase("United States")){
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.onboarding_phone_spinner_item, CarrierHelper.possiblePhoneCarriersUS);
            attachPhoneCarrierSpinner.setAdapter(spinnerArrayAdapter);
        }
        if (country.equalsIgnoreCase("Canada")){
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.onboarding_phone_spinner_item, CarrierHelper.possiblePhoneCarriersCanada);
            attachPhoneCarrierSpinner.setAdapter(spinnerArrayAdapter);
        }
    }

    @AfterViews
    void setupPhoneNumberFormatter(){
        // The platform watcher inserts separators as the user types; the click handler strips them
        // again before counting digits.
        PhoneNumberFormattingTextWatcher phoneNumberTextWatcher = new PhoneNumberFormattingTextWatcher();
        attachPhoneEditText.addTextChangedListener(phoneNumberTextWatcher);
    }

    @AfterViews
    void enableAttachPhoneOKButton(){
        attachPhoneOkButton.setEnabled(true);
    }

    @Click(R.id.attach_phone_ok_button)
    void attachPhoneOkClicked(){
        // getCurrentFocus may return null when no view has focus; any exception here is swallowed
        // so that validation below still runs.
        try{
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e){
        }

        String phoneNumberEntered = attachPhoneEditText.getText().toString();
        // For example, "(555) 123-4567" strips to "5551234567", which has 10 characters and opens
        // the dialog, while "555-1234" strips to 7 and sets the error instead.
        String phoneNumberEnteredClean = PhoneNumberUtils.stripSeparators(phoneNumberEntered);
        String carrierSelected = attachPhoneCarrierSpinner.getSelectedItem().toString();

        if (phoneNumberEnteredClean.length() == 10){
            // Passes the number as typed, with separators, so the dialog shows it formatted; the
            // OK handler strips the separators again.
            showConfirmDialog(phoneNumberEntered, carrierSelected);
        } else {
            attachPhoneEditText.setError("Please enter a valid 10 digit phone number");
        }
    }

    @UiThread
    public void showConfirmDialog(final String phoneNumber, final String carrier){
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Confirm your phone info");

        //full message
        TextView message = new TextView(getActivity());
        StringBuilder confirmText = new StringBuilder();
        confirmText.append("Carrier: ").append(carrier).append("\n");
        confirmText.append("Phone number: ").append(phoneNumber);
        confirmText.append("\n\n").append("IMPORTANT:  Ravid will not work properly if your carrier selection is wrong.  You must be able to receive Txt messages at this number.  Your Ravid install will not receive messages until you verify.");
        message.setText(confirmText);
        message.setTextSize(18);
        int dp15 = (int) CompatibilityHelper.dpToPx(getActivity(), 15);
        message.setPadding(dp15, dp15, dp15, dp15);
        alertDialog.setView(message);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //build the carrier's SMS gateway address from the number
                        String phoneNumberCleaned = PhoneNumberUtils.stripSeparators(phoneNumber);
                        // The address comes from CarrierHelper, built from the digits-only number
                        // and the carrier name as shown in the spinner.
                        String smsBasedEmail = CarrierHelper.getSmsBasedEmail(phoneNumberCleaned, carrier);
                        callPhoneAttachAPI(smsBasedEmail);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

        // Cancelling with back does nothing beyond closing the dialog, so no API call is made.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {

            }
        });

        alertDialog.show();
    }

    /**
     * Runs off the UI thread. It shows progress, then registers the SMS gateway address with the
     * hashed device ID. An error that StringUtil.isNullOrEmptyOrParsedToNull accepts counts as
     * success, and the address is then saved through AuthHelper. Any other error text, or any
     * exception, counts as failure. Progress is then hidden and the result shown, both posted to
     * the UI thread in that order.
     */
    @Background
    void callPhoneAttachAPI(String smsBasedEmail){
        // Stays empty on success and when an exception is caught; it only holds text when the
        // server returns an error.
        String attachError = "";
        boolean attachWasSuccessful;
        showPhoneAttachProgressDialog();
        try {
            SuccessOrErrorResponse successOrErrorResponse = apiClient.registerEmailAlt(smsBasedEmail, SystemHelper.getDeviceIdHashed());
            RavidLog.d(" - authResponse code = " + successOrErrorResponse.error);
            if (StringUtil.isNullOrEmptyOrParsedToNull(successOrErrorResponse.error)) {
                RavidLog.d(" is2XX");
                AuthHelper.setUserAltEmail(smsBasedEmail);
                attachWasSuccessful = true;
            } else {
                RavidLog.d(" not is2XX");
                attachError = successOrErrorResponse.error;
                attachWasSuccessful = false;
            }
        } catch (Exception exe) {
            exe.printStackTrace();
            //something totally unexpected has happened
            attachWasSuccessful = false;
        }
        // Reached on every outcome, including exceptions, because the catch block falls through to
        // here.
        hidePhoneAttachProgressDialog();
        showPhoneAttachResult(attachWasSuccessful, attachError);

    }

    @UiThread
    void showPhoneAttachProgressDialog(){
        // Indeterminate dialog with an empty title; the instance is kept so
        // hidePhoneAttachProgressDialog can dismiss it.
        phoneAttachProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.signup_creating_account), true);
        phoneAttachProgressDialog.show();
    }

    @UiThread
    void hidePhoneAttachProgressDialog(){
        phoneAttachProgressDialog.dismiss();
    }

    @UiThread
    void showPhoneAttachResult(Boolean signupWasSuccessful, String signupError){
        // On success it posts the plain String "ACCOUNT_ATTACH" on the default EventBus before
        // building the dialog, so subscribers must accept a String event. Success offers OK and
        // Help, and Help opens the email chooser. Failure offers only OK with a fixed message.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (signupWasSuccessful){
            EventBus.getDefault().post("ACCOUNT_ATTACH");
            builder.setTitle("Almost done!")
                    .setMessage("IMPORTANT:  To activate your account, click on the link in the SMS we just sent to you.\n\nIf you don't get the SMS within 60 seconds, click the help button to contact support.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            inboxActivity.switchContent(null, "Messages");
                        }
                    })
                    .setNegativeButton("Help", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    launchEmailFeedback();
                                }
                            }
                    );
        } else {
            builder.setTitle("Error")
                    .setMessage("You may have previously used Ravid with a different phone number or device.\n\nPlease contact support at support@videoapp.example to review.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            inboxActivity.switchContent(null, "Messages");
                        }
                    });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void launchEmailFeedback(){
        // Builds an ACTION_SEND intent of type text/html with the support address, and a subject
        // and body from string resources. Html.fromHtml turns the body resource's markup into
        // styled text, and the chooser lets the user pick a mail app.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");

        //set email
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@videoapp.example"});

        //set the subject
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.feedback_email_prepopulate_subj));

        //Prefill Top of Feedback
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getText(R.string.feedback_email_prepopulate_text).toString()));

        startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_your_email_program)));
    }
}
