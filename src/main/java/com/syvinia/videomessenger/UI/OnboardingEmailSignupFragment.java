/*
 * Validates an email and password on a signup screen, then registers the account off the main
 * thread and shows the outcome in a dialog. The click handler checks the fields, stores the
 * trimmed email through AuthHelper and starts callSignupAPI. callSignupAPI shows a progress dialog
 * and calls registerEmail on the host activity's ApiClient with the current test set. On success
 * it stores the token and expiry and asks OnboardingActivity to start its storage-info and startup
 * requests. The success dialog marks the user as free, runs the host's first-run call and opens
 * the inbox; the failure dialog shows the error text.
 */
package com.syvinia.videomessenger.UI;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.syvinia.videomessenger.DB.Contact;
import com.syvinia.videomessenger.DB.ContactDatabaseManager;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.AuthHelper;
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
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.AutoCompleteTextView;

@EFragment(R.layout.onboarding_email_signup_fragment)
public class OnboardingEmailSignupFragment extends Fragment {

    @ViewById EditText signupPassword;
    @ViewById AutoCompleteTextView signupEmail;

    ProgressDialog emailSignupProgressDialog = null;

    private OnboardingActivity onboardingActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The test set is only logged here; callSignupAPI reads it again when it sends the
        // request.
        String testSet = SystemHelper.getTestSet();
        RavidLog.d(" - currentTestSet = " + testSet);
        // Ties the fragment to an OnboardingActivity host, whose apiClient and helper methods are
        // used later in the flow.
        onboardingActivity = ((OnboardingActivity)getActivity());
    }

    public void onStart()
    {
        super.onStart();
        EasyTracker trackr = EasyTracker.getInstance(getActivity());
        trackr.set("&cd", "Onboarding Signup fragment");
        trackr.send(MapBuilder.createAppView().build());
    }

    @AfterViews
    void signupEmailAutocompleteAdapter() {
        // Suggestions come from the host's possibleAccountEmails, and a threshold of 1 opens the
        // dropdown after one typed character.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, onboardingActivity.possibleAccountEmails);
        signupEmail.setThreshold(1);
        signupEmail.setAdapter(adapter);
    }

    @Click(R.id.email_first_signup_button)
    void signupButtonClicked() {
        String emailString = signupEmail.getText().toString().trim();
        String passwordString = signupPassword.getText().toString();

        signupEmail.setError(null);
        signupPassword.setError(null);

        // The email is checked first, so at most one field shows an error per click.
        if (!StringUtil.emailValid(emailString) || StringUtil.IsNullOrEmpty(emailString)) {
            signupEmail.setError(getString(R.string.email_is_invalid));
        }
        else if (StringUtil.IsNullOrEmpty(passwordString)) {
            signupPassword.setError(getString(R.string.password_is_invalid));
        }
        else {
            // The email is stored before the request is made. On success it is stored again from
            // the trimmed field text.
            AuthHelper.setUserEmail(emailString);
            callSignupAPI();
        }
    }

    @Background
    void callSignupAPI() {
        // Starts as failure with empty error text; only the success branch sets the flag to true.
        Boolean signupWasSuccessful = false;
        String signupError = "";

        showEmailSignupProgressDialog();
        try {
            String email = signupEmail.getText().toString().trim();
            String password = signupPassword.getText().toString();
            AuthResponse authResponse = null;
            // Uses the host activity's shared client and sends the test set along with the
            // credentials.
            authResponse = onboardingActivity.apiClient.registerEmail(email, password, SystemHelper.getTestSet());
            RavidLog.d(" - authResponse code = " + authResponse.error);

            // A null, empty or parsed-to-null error field means the account was created; any other
            // text is treated as the server's error.
            if (StringUtil.isNullOrEmptyOrParsedToNull(authResponse.error)) {
                RavidLog.d(" is2XX");
                AuthHelper.setRavidToken(authResponse.ravid_token);
                AuthHelper.setRavidTokenExpiresAt(authResponse.expires_at);
                AuthHelper.setUserEmail(email);
                // The account exists and its token is stored, so a failure from here on still
                // counts as a successful signup.
                signupWasSuccessful = true;
                onboardingActivity.callGetS3InfoAPI();
                onboardingActivity.callStartupInfo();

                Contact currentUser = ContactDatabaseManager.getInstance().getCurrentUser();
                currentUser.fetchContactDetails();
            }
            else {
                RavidLog.d(" not is2XX");
                // A failed signup clears any stored token and sets its expiry to 0.
                AuthHelper.setRavidToken("");
                AuthHelper.setRavidTokenExpiresAt(0l);
                signupError = authResponse.error;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // This fixed message is shown only while the flag is still false, for example when the
            // request throws or returns null.
            signupError = "Sign up could not be completed. Please check your connection and try again.";
        }
        // Hide and result are posted to the same handler in this order, so the progress dialog
        // closes first.
        hideEmailSignupProgressDialog();
        showEmailSignupResult(signupWasSuccessful, signupError);
    }

    @UiThread
    void showEmailSignupProgressDialog() {
        // The final true makes the dialog indeterminate, so it shows no progress value.
        emailSignupProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.signup_creating_account), true);
        emailSignupProgressDialog.show();
    }

    @UiThread
    void hideEmailSignupProgressDialog() {
        emailSignupProgressDialog.dismiss();
    }

    @UiThread
    void showEmailSignupResult(Boolean signupWasSuccessful, String signupError) {

        // On success, OK marks the user as free, runs the first-run call and opens the inbox, in
        // that order. On failure the message is signupError: either the server's error text or the
        // fixed connection message.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (signupWasSuccessful) {

            builder.setTitle("Welcome to Ravid!")
                    .setMessage("Sign up was successful.  Please check your email to verify your account.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            onboardingActivity.setUserToFreeUser();
                            onboardingActivity.callFirstRunAPI();
                            onboardingActivity.startInboxActivity();
                        }
                    });
        }
        else {
            builder.setTitle("Error during Sign Up")
                    .setMessage(signupError)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }
}
