/*
 * Drives the resend-verification screen. onCreate settles which address to verify and creates the
 * ApiClient. After the views are bound, showEmailToVerify displays that address. A button click
 * sets a progress text and calls requestVerificationEmail, which InboxVerificationFragment_ runs
 * on a background executor. Its result, an error text or null, goes to showVerificationResult,
 * which that subclass posts back to the UI thread.
 */
package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.SuccessOrErrorResponse;

import java.util.Iterator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Asks the server to send the verification email again. The address is the first one the startup
 * info lists as unverified, or the account's email when none is listed.
 */
@EFragment(R.layout.inbox_verification_fragment)
public class InboxVerificationFragment extends Fragment {

	@ViewById(R.id.inbox_verification_fragment_text)
	TextView verificationText;

	@ViewById(R.id.inbox_verification_fragment_result)
	TextView verificationResult;

	String emailToVerify;

	/**
	 * Created per fragment in onCreate and used from the background thread by
	 * requestVerificationEmail.
	 */
	ApiClient apiClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiClient = new ApiClient();
		// The account email is only the fallback. Example: with {"a@x":"true","b@x":"FALSE"}, the
		// loop picks b@x, the first key, in keys() order, whose value reads "false" ignoring case.
		emailToVerify = AuthHelper.getUserEmail();
		JSONObject verificationInfo = SystemHelper.getVerificationInfoAsJson();
		if (verificationInfo != null) {
			Iterator<?> keys = verificationInfo.keys();
			while (keys.hasNext()) {
				String email = (String) keys.next();
				// optString turns a JSON boolean false into the text "false" as well, so both
				// forms match. A missing or null value yields a non-matching string instead of
				// throwing.
				if (verificationInfo.optString(email).equalsIgnoreCase("false")) {
					emailToVerify = email;
					break;
				}
			}
		}
	}

	@AfterViews
	void showEmailToVerify() {
		// Runs only after view binding, so verificationText is set. emailToVerify was fixed
		// earlier in onCreate.
		verificationText.setText("Your address " + emailToVerify + " is not verified yet. Tap the button and follow the link in the email we send you.");
	}

	@Click(R.id.inbox_verification_fragment_button)
	void verificationButtonClicked() {
		// The progress text is set on the click's thread before the request starts, so the user
		// sees it until the result replaces it.
		verificationResult.setText("Sending the verification email...");
		requestVerificationEmail();
	}

	@Background
	void requestVerificationEmail() {
		String error;
		// Any exception, such as a network failure or a null response, becomes a fixed message.
		// Every request therefore ends in exactly one showVerificationResult call.
		try {
			SuccessOrErrorResponse response = apiClient.requestEmailVerification(emailToVerify);
			error = response.error;
		} catch (Exception ex) {
			RavidLog.e("InboxVerificationFragment - verification request failed", ex);
			error = "Unable to reach the server. Please try again later.";
		}
		showVerificationResult(error);
	}

	/**
	 * An empty error means the server sent the email; otherwise the server's error is shown.
	 */
	@UiThread
	void showVerificationResult(String error) {
		if (StringUtil.isNullOrEmptyOrParsedToNull(error)) {
			verificationResult.setText("A verification email was sent to " + emailToVerify + ".");
		} else {
			verificationResult.setText(error);
		}
	}
}
