/*
 * Validates an email and password typed on a login screen, then signs the user in off the main
 * thread and reports the outcome in a dialog. A click on the login button runs local checks, and
 * only when both pass does callLoginAPI start. callLoginAPI shows a progress dialog and calls
 * loginEmail. On success it stores the token, expiry and email through AuthHelper, starts the
 * storage-info and startup-info requests, and fetches the current contact's details. It then hides
 * the dialog, and showLoginResult offers either opening the inbox or switching to the signup
 * screen. The host OnboardingActivity, captured in onCreate, supplies the autocomplete email list
 * and the screen switches.
 */
package com.syvinia.videomessenger.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.syvinia.videomessenger.DB.Contact;
import com.syvinia.videomessenger.DB.ContactDatabaseManager;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Services.GetSentMessagesIntentService;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.S3InfoHelper;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.UpsellHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.AuthResponse;
import com.syvinia.videomessenger.WebServices.S3Info;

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

@EFragment(R.layout.onboarding_email_login_fragment)
public class OnboardingEmailLoginFragment extends Fragment {

    @ViewById EditText loginPassword;
    @ViewById AutoCompleteTextView loginEmail;

    /**
     * Set by showLoginProgressDialog and dismissed by hideLoginProgressDialog; it stays null until
     * the first login attempt.
     */
    ProgressDialog loginProgressDialog = null;

    /**
     * Cast from the host in onCreate, so this fragment only works inside OnboardingActivity; any
     * other host throws ClassCastException there.
     */
    private OnboardingActivity onboardingActivity;
    /**
     * Used only by callLoginAPI; the storage-info and startup calls each create their own client.
     */
    ApiClient apiClient = new ApiClient ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onboardingActivity = ((OnboardingActivity)getActivity());
    }

    public void onStart()
    {
        super.onStart();
        // Reports a screen view under the name set as "&cd" each time the fragment becomes
        // visible.
        EasyTracker trackr = EasyTracker.getInstance(getActivity());
        trackr.set("&cd", "Onboarding Login fragment");
        trackr.send(MapBuilder.createAppView().build());
    }

    @Click(R.id.login_button)
    void loginButtonClicked() {
        // The email is trimmed for validation but the password is not, so spaces count as password
        // characters.
        String emailString = loginEmail.getText().toString().trim();
        String passwordString = loginPassword.getText().toString();

        // Clears the errors left by a previous click before validating again.
        loginEmail.setError(null);
        loginPassword.setError(null);

        // The email check runs first, so at most one field shows an error per click; for example,
        // a malformed email with an empty password only marks the email field.
        if (!StringUtil.emailValid(emailString) || StringUtil.IsNullOrEmpty(emailString)) {
            loginEmail.setError(getString(R.string.email_is_invalid));
        }
        else if (StringUtil.IsNullOrEmpty(passwordString)) {
            loginPassword.setError(getString(R.string.password_is_invalid));
        }
        else {
            callLoginAPI();
        }
    }

    @AfterViews
    void loginEmailAutocompleteAdapter() {
        // Suggestions come from the host's possibleAccountEmails, and a threshold of 1 opens the
        // dropdown after one typed character. This runs only after the views are bound, because
        // loginEmail is null before that.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, onboardingActivity.possibleAccountEmails);
        loginEmail.setThreshold(1);
        loginEmail.setAdapter(adapter);
    }

    @Click(R.id.forgot_password_button)
    void forgotPasswordButtonClicked() {
        onboardingActivity.showEmailForgotPasswordFragment();
    }

    @UiThread
    void showLoginProgressDialog() {
        // The final true makes the dialog indeterminate, so it shows no progress value.
        loginProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.logging_in), true);
        loginProgressDialog.show();
    }

    @UiThread
    void hideLoginProgressDialog() {
        loginProgressDialog.dismiss();
    }

    @Background
    void callLoginAPI() {
        // The result starts as failure. Any exception inside the try before the token is stored,
        // including a null response, ends in the failure dialog.
        Boolean loginWasSuccessful = false;
        String loginError = "";
        showLoginProgressDialog();
        try {
            String email = loginEmail.getText().toString();
            String password = loginPassword.getText().toString();
            AuthResponse authResponse = null;

            authResponse = apiClient.loginEmail(email, password);
            // A null, empty or parsed-to-null error field counts as success; any other error text
            // takes the failure branch.
            if ( StringUtil.isNullOrEmptyOrParsedToNull(authResponse.error) ) {
                AuthHelper.setRavidToken(authResponse.ravid_token);
                AuthHelper.setRavidTokenExpiresAt(authResponse.expires_at);
                AuthHelper.setUserEmail(email);
                loginWasSuccessful = true;
                // Both calls are @Background, so they are queued and do not block this method, and
                // success is reported whatever their outcome.
                callGetS3InfoAPI();
                callStartupInfo();

                Contact currentUser = ContactDatabaseManager.getInstance().getCurrentUser();
                currentUser.fetchContactDetails();

                RavidLog.d(" - mediaControlsAnimateFromHidden token received");
            }
            else {
                // A rejected login clears any stored token and sets its expiry to 0.
                AuthHelper.setRavidToken("");
                AuthHelper.setRavidTokenExpiresAt(0l);
                RavidLog.e(" - authResponse error: " + authResponse.error);
                loginError = authResponse.error;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after either branch and after a caught exception. Because the hide and result
        // steps are posted to the same handler in this order, the progress dialog closes before
        // the result dialog appears.
        hideLoginProgressDialog();
        showLoginResult(loginWasSuccessful, loginError);
    }

    @UiThread
    void showLoginResult(Boolean loginWasSuccessful, String loginError) {

        // On success there is one OK button, which opens the inbox. On failure there are two: Sign
        // Up switches the host to the signup fragment, and OK only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (loginWasSuccessful) {
            builder.setTitle("Welcome to Ravid!")
                    .setMessage("Login was successful.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startInboxActivity();
                        }
                    });
        }
        else {
            builder.setTitle("Error logging in")
                    .setMessage("Please sign up, or try again.")
                    .setPositiveButton("Sign Up", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            onboardingActivity.showEmailSignupFragment();
                        }
                    })
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Background
    void callGetS3InfoAPI() {
        // Fetches the storage access key, secret key and bucket name, then saves them through
        // S3InfoHelper. Any exception, including one from a null result, is printed and reported
        // as a handled exception rather than passed on.
        try {
            ApiClient apiClient  = new ApiClient();
            S3Info result = apiClient.getS3Info();

            S3InfoHelper.setAccessKey(result.access_key);
            S3InfoHelper.setSecretKey(result.secret_key);
            S3InfoHelper.setBucketName(result.bucket_name);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Crittercism.logHandledException(ex);
        }
    }

    @Background
    void callStartupInfo() {
        try {
            // Resets the upsell expiry to 0, then sends the device registration id through
            // updateDevice before asking for startup info.
            UpsellHelper.setExpirationDate(0l);
            String gcm_id = GCMRegistrar.getRegistrationId(getActivity());
            ApiClient apiClient  = new ApiClient();
            apiClient.updateDevice(gcm_id);
            apiClient.startupInfo (false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Crittercism.logHandledException(ex);
        }
    }

    @UiThread
    void startInboxActivity() {

        // Queues a sent-message fetch with a priority extra of -10 before opening the inbox. It
        // then finishes the host activity, so Back does not return to onboarding.
        Intent getSentMessagesIntent = new Intent(getActivity(), GetSentMessagesIntentService.class);
        getSentMessagesIntent.putExtra("priority", -10);
        getActivity().startService(getSentMessagesIntent);

        InboxActivity_.intent(getActivity())
            .start();
        getActivity().finish();
    }
}
